/*
 * Runs the client against an in-process CodegraphServer, started once for the whole class on a
 * free loopback port. It covers registration and login, builds, the sandbox life cycle, queries in
 * both languages, and logging in again after a token is replaced. Every test except the first uses
 * a random username, so one test's builds and sandboxes never show up in another test's lists. The
 * server is shared static state, and stopping it after all tests also shuts down any sandbox
 * database still running.
 */
package com.normevio.codegraph.client.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normevio.codegraph.client.core.ISandbox;
import com.normevio.codegraph.client.exceptions.CodegraphClientException;
import com.normevio.codegraph.client.models.Build;
import com.normevio.codegraph.client.models.Language;
import com.normevio.codegraph.client.models.QueryType;
import com.normevio.codegraph.client.models.Request;
import com.normevio.codegraph.client.models.SandboxStatus;
import com.normevio.codegraph.client.query.executor.QueryExecutor;
import com.normevio.codegraph.server.CodegraphServer;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CodegraphClientTest {

  private static CodegraphServer server;
  private static URI uri;

  /**
   * Sets commit and runPdg as well as the required fields, so the build checks can see these
   * optional fields come back unchanged.
   */
  private static final Request REQUEST = Request.builder()
      .language(Language.CSHARP)
      .sourceLocation(URI.create("https://example.org/repo.git"))
      .branch("main")
      .commit("abc123")
      .runPdg(true)
      .build();

  @BeforeAll
  static void startService() throws Exception {
    // Port 0 asks the system for any free port, and getPort then reports the port actually bound.
    server = new CodegraphServer(0);
    server.start();
    uri = URI.create("http://127.0.0.1:" + server.getPort());
  }

  @AfterAll
  static void stopService() {
    server.stop();
  }

  /** A client logged in to a newly registered account. */
  private static CodegraphClient newAccount() throws CodegraphClientException {
    // A random name keeps accounts apart across tests, since registering a taken username fails.
    String username = "user-" + UUID.randomUUID();
    new CodegraphClient(uri).register(username, "secret");
    // The constructor that takes credentials logs in by itself. The wrong-password case in
    // registersAndLogsIn shows this, where the constructor throws LOGIN FAILED.
    return new CodegraphClient(uri, username, "secret");
  }

  @Test
  void registersAndLogsIn() throws Exception {
    CodegraphClient client = new CodegraphClient(uri);
    client.register("ada", "secret");
    client.login("ada", "secret");
    assertEquals("ada", client.getSession().getAccount().getUsername());
    assertTrue(client.getSession().getToken().length() > 0);

    // A second registration of the same username fails even with a different password. The server
    // answers 409, and the client reports it with the REGISTRATION FAILED prefix.
    CodegraphClientException taken =
        assertThrows(CodegraphClientException.class, () -> client.register("ada", "other"));
    assertTrue(taken.getMessage().startsWith("REGISTRATION FAILED : "), taken.getMessage());
    CodegraphClientException wrong = assertThrows(
        CodegraphClientException.class, () -> new CodegraphClient(uri, "ada", "wrong"));
    assertTrue(wrong.getMessage().startsWith("LOGIN FAILED : "), wrong.getMessage());
  }

  @Test
  void triggersDescribesAndListsBuilds() throws Exception {
    // A client that never logged in refuses to trigger a build and gives exactly this message.
    CodegraphClientException notLoggedIn = assertThrows(
        CodegraphClientException.class, () -> new CodegraphClient(uri).triggerBuild(REQUEST));
    assertEquals("Please login to trigger build", notLoggedIn.getMessage());

    CodegraphClient client = newAccount();
    Build build = client.triggerBuild(REQUEST);
    assertEquals(client.getSession().getAccount().getId(), build.getAccountId());
    assertEquals(Language.CSHARP, build.getLanguage());
    assertEquals(REQUEST.getSourceLocation(), build.getSourceLocation());
    assertEquals("abc123", build.getCommit());
    assertTrue(build.isRunPdg());
    // Build gets its equals from Lombok's @Data, so the build read back must match the triggered
    // one in every field.
    assertEquals(build, client.getBuild(build.getRequestId()));

    // Another account's build must not appear in this list, because the list is filtered by the
    // caller's account id.
    newAccount().triggerBuild(REQUEST);
    assertEquals(List.of(build), client.getAllBuilds());
  }

  @Test
  void activatesDescribesListsAndDeactivatesSandbox() throws Exception {
    CodegraphClient client = newAccount();
    String requestId = client.triggerBuild(REQUEST).getRequestId();
    // A new build's sandbox starts out inactive, and activating it is a separate call.
    assertEquals(SandboxStatus.INACTIVE, client.getSandbox(requestId).getStatus());

    ISandbox active = client.activateSandbox(requestId);
    assertEquals(SandboxStatus.ACTIVE, active.getStatus());
    assertTrue(active.getHttpUrl().startsWith("http://"), active.getHttpUrl());
    assertTrue(active.getBoltUrl().startsWith("bolt://"), active.getBoltUrl());
    // Reading the sandbox back gives the same Bolt URL, so getSandbox reports the database that
    // activateSandbox started rather than a new one.
    assertEquals(active.getBoltUrl(), client.getSandbox(requestId).getBoltUrl());
    List<ISandbox> all = client.getAllSandboxes();
    assertEquals(List.of(requestId),
        all.stream().map(ISandbox::getRequestId).collect(Collectors.toList()));
    // Each listed sandbox keeps a reference to the client that listed it.
    assertEquals(client, all.get(0).getClient());

    ISandbox inactive = client.deactivateSandbox(requestId);
    assertEquals(SandboxStatus.INACTIVE, inactive.getStatus());
    // Once the sandbox is inactive, the server sends a null Bolt URL.
    assertNull(inactive.getBoltUrl());
  }

  @Test
  void cypherAndGremlinQueriesSeeTheSameGraph() throws Exception {
    CodegraphClient client = newAccount();
    String requestId = client.triggerBuild(REQUEST).getRequestId();
    ISandbox sandbox = client.activateSandbox(requestId);

    String cypher = sandbox.executeQuery(
        "CREATE (m:Method {name: 'main'}) RETURN m.name", QueryType.CYPHER);
    // The Cypher answer is JSON text that carries query statistics. This check depends on the
    // exact spacing around the nodes_created counter.
    assertTrue(cypher.contains("\"nodes_created\" : 1"), cypher);
    assertEquals("[\"main\"]", sandbox.executeQuery(
        "graph.traversal().V().hasLabel('Method').values('name').toList()", QueryType.GREMLIN));
    // No thread named Neo4jDriverIO may remain, so any Bolt driver used for the two queries must
    // already be closed.
    assertTrue(Thread.getAllStackTraces().keySet().stream()
        .noneMatch(thread -> thread.getName().startsWith("Neo4jDriverIO")), "driver left open");
    // The executor is built straight from the sandbox's URLs and closed by try-with-resources. A
    // misspelled keyword must come back as CodegraphClientException carrying Neo4j's
    // Statement.SyntaxError code.
    try (QueryExecutor executor = QueryExecutor.getQueryExecutor(
        sandbox.getHttpUrl(), sandbox.getBoltUrl(), QueryType.CYPHER)) {
      CodegraphClientException syntax =
          assertThrows(CodegraphClientException.class, () -> executor.execute("RETRN 1"));
      assertTrue(syntax.getMessage().contains("Statement.SyntaxError"), syntax.getMessage());
    }

    // The sandbox object fetched before deactivation must still refuse queries once the server has
    // deactivated it.
    client.deactivateSandbox(requestId);
    CodegraphClientException inactive = assertThrows(CodegraphClientException.class,
        () -> sandbox.executeQuery("MATCH (n) RETURN n", QueryType.CYPHER));
    assertTrue(inactive.getMessage().contains("Please activate sandbox to query the graph"),
        inactive.getMessage());
  }

  @Test
  void logsInAgainWhenTheTokenIsReplaced() throws Exception {
    String username = "user-" + UUID.randomUUID();
    new CodegraphClient(uri).register(username, "secret");
    CodegraphClient first = new CodegraphClient(uri, username, "secret");
    String firstToken = first.getSession().getToken();
    // Logging in with a second client makes the server drop the first client's token, since the
    // server keeps one token per account.
    Build build = new CodegraphClient(uri, username, "secret").triggerBuild(REQUEST);

    // The first client's old token is rejected. The list still arrives because the client logs in
    // again with its stored credentials and gets a new token, which the next assertion confirms.
    assertEquals(List.of(build), first.getAllBuilds());
    assertNotEquals(firstToken, first.getSession().getToken());
  }
}
