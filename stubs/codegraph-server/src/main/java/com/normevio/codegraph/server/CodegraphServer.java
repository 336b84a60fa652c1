/*
 * Stand-in for the CodeGraph REST service, which builds code graphs on builder machines and serves
 * each in a Neo4j sandbox. This one keeps accounts, tokens, builds and sandboxes in memory, parses
 * no code (a build is recorded, and its sandbox starts as an empty graph), and runs each active
 * sandbox as a real Neo4j 3.5 in this JVM. It listens on loopback, on the port given as argument.
 */
package com.normevio.codegraph.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.neo4j.harness.ServerControls;
import org.neo4j.harness.TestServerBuilders;

public class CodegraphServer {

  private final ObjectMapper json = new ObjectMapper();
  private final HttpServer server;
  /** username to {account id, password}. */
  private final Map<String, String[]> accounts = new HashMap<>();
  /** token to account id; an account has one token at a time. */
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, Map<String, Object>> builds = new LinkedHashMap<>();
  private final Map<String, Sandbox> sandboxes = new HashMap<>();

  public CodegraphServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    CodegraphServer codegraphServer = new CodegraphServer(Integer.parseInt(args[0]));
    codegraphServer.start();
    System.out.println("CodeGraph service stand-in on http://127.0.0.1:" + codegraphServer.getPort());
  }

  public void start() {
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Stops listening and stops every running Neo4j. */
  public void stop() {
    server.stop(0);
    sandboxes.values().forEach(Sandbox::deactivate);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    int status = path.equals("/accounts/register/") ? 201 : 200;
    Object answer;
    try {
      answer = answer(exchange.getRequestMethod(), path, query(exchange), exchange.getRequestBody());
    } catch (Exception e) {
      status = e instanceof Failure ? ((Failure) e).status : 500;
      answer = Map.of("error", String.valueOf(e.getMessage()));
    }
    byte[] bytes = json.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Object answer(String method, String path, Map<String, String> query, InputStream body)
      throws IOException {
    if (method.equals("POST") && path.startsWith("/accounts/")) {
      Map<String, String> credentials = json.readValue(body, Map.class);
      String username = credentials.get("username");
      String[] account = accounts.get(username);
      if (path.equals("/accounts/register/")) {
        if (account != null) {
          throw new Failure(409, "username " + username + " is taken");
        }
        accounts.put(username, new String[] {id(), credentials.get("password")});
        return Map.of("username", username);
      }
      if (account == null || !account[1].equals(credentials.get("password"))) {
        throw new Failure(401, "wrong username or password");
      }
      tokens.values().remove(account[0]);
      String token = id();
      tokens.put(token, account[0]);
      return Map.of("auth", Map.of("token", token, "accountId", account[0]));
    }
    if (!tokens.containsKey(query.get("token"))) {
      throw new Failure(401, "invalid access token");
    }
    // "", "codegraph", "builds" or "sandboxes", request id or "filterByAccountId", ...
    String[] parts = path.split("/");
    if (method.equals("POST") && path.equals("/codegraph/builds/")) {
      Map<String, Object> build = json.readValue(body, Map.class);
      String requestId = id();
      build.put("requestId", requestId);
      build.put("status", "COMPLETED");
      build.put("createdAt", now());
      build.put("updatedAt", build.get("createdAt"));
      builds.put(requestId, build);
      sandboxes.put(requestId, new Sandbox(requestId));
      return Map.of("build", build);
    }
    if (parts.length == 4 && parts[3].equals("filterByAccountId")) {
      return Map.of(parts[2], builds.values().stream()
          .filter(build -> build.get("accountId").equals(query.get("accountId")))
          .map(build -> parts[2].equals("builds")
              ? build : sandboxes.get(build.get("requestId")).json())
          .collect(Collectors.toList()));
    }
    Sandbox sandbox = parts.length > 3 ? sandboxes.get(parts[3]) : null;
    if (sandbox == null || !parts[2].equals("builds")) {
      throw new Failure(404, "no such build: " + path);
    }
    if (parts.length == 4) {
      return Map.of("build", builds.get(parts[3]));
    }
    if (parts.length == 6 && parts[5].equals("activate")) {
      sandbox.activate();
    } else if (parts.length == 6 && parts[5].equals("deactivate")) {
      sandbox.deactivate();
    }
    return Map.of("sandbox", sandbox.json());
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(keyValue[0],
          keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  private static String id() {
    return UUID.randomUUID().toString();
  }

  private static String now() {
    return OffsetDateTime.now().toString();
  }

  /** A build's sandbox: a running Neo4j while it is active. */
  private static class Sandbox {

    private final String requestId;
    private final String createdAt = now();
    private String updatedAt = createdAt;
    private ServerControls neo4j;

    Sandbox(String requestId) {
      this.requestId = requestId;
    }

    void activate() {
      if (neo4j == null) {
        neo4j = TestServerBuilders.newInProcessBuilder().newServer();
        updatedAt = now();
      }
    }

    void deactivate() {
      if (neo4j != null) {
        neo4j.close();
        neo4j = null;
        updatedAt = now();
      }
    }

    Map<String, Object> json() {
      Map<String, Object> json = new LinkedHashMap<>();
      json.put("requestId", requestId);
      json.put("status", neo4j == null ? "INACTIVE" : "ACTIVE");
      // no trailing slash: the client appends /db/data
      json.put("browserUrl", neo4j == null ? null : neo4j.httpURI().toString().replaceAll("/$", ""));
      json.put("boltUrl", neo4j == null ? null : neo4j.boltURI().toString());
      json.put("createdAt", createdAt);
      json.put("updatedAt", updatedAt);
      return json;
    }
  }

  /** An error answer: its status, and its message as {"error": ...}. */
  private static class Failure extends RuntimeException {

    private final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
