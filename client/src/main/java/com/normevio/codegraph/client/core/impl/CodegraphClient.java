/*
 * Implements a client for a code graph REST service that logs in, triggers and lists builds, and
 * activates, deactivates or fetches sandboxes. Login stores a Session holding the account and
 * token, and every build or sandbox call needs that session and fails at once without it. Each
 * call builds its URL from a path template whose ${token}, ${accountId} and ${requestId}
 * placeholders constructUrl fills in, sends it through RestUtility, and binds one named field of
 * the JSON reply to a model. doWithErrorHandling turns failures into CodegraphClientException and,
 * when the token is rejected, logs in again and reruns the whole public call.
 */
package com.normevio.codegraph.client.core.impl;

import com.normevio.codegraph.client.core.ICodegraphClient;
import com.normevio.codegraph.client.core.ISandbox;
import com.normevio.codegraph.client.exceptions.CodegraphClientException;
import com.normevio.codegraph.client.exceptions.RestUtilityException;
import com.normevio.codegraph.client.models.Build;
import com.normevio.codegraph.client.models.Request;
import com.normevio.codegraph.client.utilities.RestUtility;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.tinkerpop.gremlin.util.function.ThrowingConsumer;
import org.apache.tinkerpop.gremlin.util.function.ThrowingSupplier;

@Slf4j
public class CodegraphClient implements ICodegraphClient {

  /**
   * Server root; each endpoint path is appended to its string form.
   */
  private final URI baseURL;
  /**
   * Shared Jackson mapper for every request and response body.
   */
  private final ObjectMapper objectMapper;
  /**
   * Null until a login succeeds; each successful login replaces it, including the automatic
   * re-login after a rejected token.
   */
  private Session session;

  /**
   * The system property for the Neo4j REST read timeout and the value written to it.
   */
  private static final String NEO4J_REST_READ_TIMEOUT_PROPERTY = "org.neo4j.rest.read_timeout";
  private static final String NEO4J_REST_READ_TIMEOUT = "601";

  /**
   * Creates a client without logging in, so build and sandbox calls throw until login is called;
   * findAndRegisterModules loads any Jackson modules found on the classpath.
   */
  public CodegraphClient(@NonNull URI baseURL) {
    this.baseURL = baseURL;
    objectMapper = new ObjectMapper();
    objectMapper.findAndRegisterModules();
    // A system property applies to the whole JVM, so this setting reaches every Neo4j REST client
    // in the process, not only this instance.
    System.setProperty(NEO4J_REST_READ_TIMEOUT_PROPERTY, NEO4J_REST_READ_TIMEOUT);
  }

  public CodegraphClient(
      @NonNull URI baseURL, @NonNull String username, @NonNull String password)
      throws CodegraphClientException {
    this(baseURL);
    // Login runs inside the constructor, so a failed login makes construction throw and no
    // unauthenticated client is returned.
    login(username, password);
  }

  @Override
  public void login(@NonNull String username, @NonNull String password)
      throws CodegraphClientException {
    log.info("Attempting to login");
    // Credentials are sent as a JSON object with username and password keys.
    Map<String, String> requestMap = new HashMap<>();
    requestMap.put("username", username);
    requestMap.put("password", password);
    authWithErrorHandling(
        "LOGIN",
        v -> {
          String requestBody = objectMapper.writeValueAsString(requestMap);
          // This path has no placeholders, so the null requestId and a possibly absent session
          // leave it unchanged.
          URI uri = constructUrl("/accounts/token/", null);
          log.info("Attempting to login, URL: {}", uri);
          String responseBody = RestUtility.post(uri.toURL(), requestBody);
          // The reply must look like {"auth": {"token": ..., "accountId": ...}}; a missing node
          // raises NullPointerException, which authWithErrorHandling reports as an unhandled
          // exception.
          Map responseMap = objectMapper.readValue(responseBody, Map.class);
          String token = ((Map) responseMap.get("auth")).get("token").toString();
          String accountId = ((Map) responseMap.get("auth")).get("accountId").toString();
          log.info("Attempting to login, accountId: {}", accountId);

          // The password is kept in the Account so doWithErrorHandling can log in again when the
          // token is rejected.
          Account account = new Account(accountId, username, password);
          // The session is replaced only after the whole reply has been parsed, so a failed login
          // leaves any earlier session in place.
          this.session = new Session(account, token);
        });
    log.info("Login successful");
  }

  @Override
  public void register(@NonNull String username, @NonNull String password)
      throws CodegraphClientException {
    log.info("Attempting to register new user {}.", username);
    Map<String, String> requestMap = new HashMap<>();
    requestMap.put("username", username);
    requestMap.put("password", password);
    authWithErrorHandling(
        "REGISTRATION",
        v -> {
          String requestBody = objectMapper.writeValueAsString(requestMap);
          URI uri = constructUrl("/accounts/register/", null);
          log.info("Attempting to register new user, URL: {}", uri);
          // The reply body is ignored; registering does not log in or create a session.
          RestUtility.post(uri.toURL(), requestBody);
        });
    log.info("Registered new user {}.", username);
  }

  /**
   * Runs a login or registration step and maps each failure to CodegraphClientException with a
   * message naming its kind; only RestUtility errors carry operationName. Unlike
   * doWithErrorHandling it never retries, because there is no token to renew.
   */
  private void authWithErrorHandling(
      String operationName, ThrowingConsumer<Void> processingFunction)
      throws CodegraphClientException {
    try {
      // The consumer needs no input; null only fills the Void parameter.
      processingFunction.accept(null);
    } catch (URISyntaxException e) {
      log.error("URL syntax error : {}", e.getMessage());
      throw new CodegraphClientException("URL syntax error : " + e.getMessage(), e);
    } catch (MalformedURLException e) {
      log.error("URL malformed error : {}", e.getMessage());
      throw new CodegraphClientException("URL malformed error : " + e.getMessage(), e);
    } catch (JsonProcessingException e) {
      log.error("Error while processing json : {}", e.getMessage());
      throw new CodegraphClientException("Error while processing json : " + e.getMessage(), e);
    } catch (RestUtilityException e) {
      log.error("{} FAILED : {}", operationName, e.getMessage(), e);
      throw new CodegraphClientException(operationName + " FAILED : " + e.getMessage(), e);
    } catch (Exception e) {
      log.error("UNHANDLED {} EXCEPTION: {}", operationName, e);
      throw new CodegraphClientException(e);
    }
  }

  @Override
  public Build triggerBuild(@NonNull Request request) throws CodegraphClientException {
    log.info("Attempting to trigger build : {}", request);
    // Checked before any request, so a call without a session fails with a clear message instead
    // of sending an unfilled ${token}.
    if (session == null) {
      throw new CodegraphClientException("Please login to trigger build");
    }
    return doWithErrorHandling(
        "TRIGGERING BUILD",
        () -> triggerBuild(request),
        () -> {
          // The request model is turned into a map so the session's accountId can be added to the
          // body.
          final Map requestBodyMap = objectMapper.convertValue(request, Map.class);
          requestBodyMap.put("accountId", session.getAccount().getId());
          String requestBody = objectMapper.writeValueAsString(requestBodyMap);
          URI uri = constructUrl("/codegraph/builds/?token=${token}", null);
          String responseBody = RestUtility.post(uri.toURL(), requestBody);
          Map responseMap = objectMapper.readValue(responseBody, Map.class);
          // The "build" node comes back as a plain map; writing it back to JSON and reading it as
          // Build lets Jackson bind it to the typed model.
          String buildJson = objectMapper.writeValueAsString(responseMap.get("build"));
          Build build = objectMapper.readValue(buildJson, Build.class);
          log.info("Triggered build : {}", request);
          return build;
        });
  }

  @Override
  public Build getBuild(@NonNull String requestId) throws CodegraphClientException {
    if (session == null) {
      throw new CodegraphClientException("Please login to describe build");
    }
    return doWithErrorHandling(
        "GET BUILD",
        () -> getBuild(requestId),
        () -> {
          // Example: requestId r1 and token abc give .../codegraph/builds/r1/?token=abc.
          URI uri = constructUrl("/codegraph/builds/${requestId}/?token=${token}", requestId);
          String responseBody = RestUtility.get(uri.toURL());
          Map responseMap = objectMapper.readValue(responseBody, Map.class);
          String buildJson = objectMapper.writeValueAsString(responseMap.get("build"));
          return objectMapper.readValue(buildJson, Build.class);
        });
  }

  @Override
  public List<Build> getAllBuilds() throws CodegraphClientException {
    if (session == null) {
      throw new CodegraphClientException("Please login to describe build");
    }
    return doWithErrorHandling(
        "GET ALL BUILDS",
        () -> getAllBuilds(),
        () -> {
          URI uri =
              constructUrl(
                  "/codegraph/builds/filterByAccountId/?accountId=${accountId}&token=${token}",
                  null);
          String responseBody = RestUtility.get(uri.toURL());
          Map responseMap = objectMapper.readValue(responseBody, Map.class);
          String buildJson = objectMapper.writeValueAsString(responseMap.get("builds"));
          // TypeReference keeps the List<Build> element type, which a Class literal would erase,
          // so the elements come back as Build and not as maps.
          return objectMapper.readValue(buildJson, new TypeReference<List<Build>>() {});
        });
  }

  @Override
  public ISandbox activateSandbox(@NonNull String requestId) throws CodegraphClientException {
    log.info("Performing operation: ACTIVATE on sandbox {}", requestId);
    // Activate, deactivate and get all share the private getSandbox and differ only in the path.
    ISandbox sandbox =
        getSandbox(requestId, "/codegraph/builds/${requestId}/sandbox/activate/?token=${token}");
    log.info("Performed operation: ACTIVATE on sandbox {}", requestId);
    return sandbox;
  }

  @Override
  public ISandbox deactivateSandbox(@NonNull String requestId) throws CodegraphClientException {
    log.info("Performing operation: DEACTIVATE on sandbox {}", requestId);
    ISandbox sandbox =
        getSandbox(requestId, "/codegraph/builds/${requestId}/sandbox/deactivate/?token=${token}");
    log.info("Performed operation: DEACTIVATE on sandbox {}", requestId);
    return sandbox;
  }

  @Override
  public ISandbox getSandbox(@NonNull String requestId) throws CodegraphClientException {
    log.info("Performing operation: GET on sandbox {}", requestId);
    ISandbox sandbox = getSandbox(requestId, "/codegraph/builds/${requestId}/sandbox/?token=${token}");
    log.info("Performed operation: GET on sandbox {}", requestId);
    return sandbox;
  }

  @Override
  public List<ISandbox> getAllSandboxes() throws CodegraphClientException {
    log.info("Getting list of all sandboxes");
    if (session == null) {
      throw new CodegraphClientException("Please login to perform operations");
    }
    return doWithErrorHandling(
        "GET ALL SANDBOXES",
        () -> getAllSandboxes(),
        () -> {
          URI uri =
              constructUrl(
                  "/codegraph/sandboxes/filterByAccountId/?accountId=${accountId}&token=${token}",
                  null);
          String responseBody = RestUtility.get(uri.toURL());
          Map responseMap = objectMapper.readValue(responseBody, Map.class);
          String sandboxesJson = objectMapper.writeValueAsString(responseMap.get("sandboxes"));
          List<Sandbox> sandboxes =
              objectMapper.readValue(sandboxesJson, new TypeReference<List<Sandbox>>() {});
          // Deserialized sandboxes have no client; setting it lets executeQuery refresh them
          // through this client.
          sandboxes.forEach(sandbox -> sandbox.setClient(this));
          log.info("Got list of all sandboxes");
          // The double cast through List<?> reuses the list as List<ISandbox>, which holds because
          // Sandbox implements ISandbox.
          return (List<ISandbox>) (List<?>) sandboxes;
        });
  }

  /**
   * Shared body of the three sandbox operations: fills in the requestId and session values, sends
   * the URL with RestUtility.get, and binds the reply's "sandbox" field to a Sandbox attached to
   * this client.
   */
  private Sandbox getSandbox(String requestId, String url) throws CodegraphClientException {
    log.info("Performing operation on sandbox for {}", requestId);
    if (session == null) {
      throw new CodegraphClientException("Please login to perform operations");
    }
    return doWithErrorHandling(
        "PERFORMING SANDBOX OPERATION",
        () -> getSandbox(requestId, url),
        () -> {
          URI uri = constructUrl(url, requestId);
          String responseBody = RestUtility.get(uri.toURL());
          Map responseMap = objectMapper.readValue(responseBody, Map.class);
          String sandboxJson = objectMapper.writeValueAsString(responseMap.get("sandbox"));
          Sandbox sandbox = objectMapper.readValue(sandboxJson, Sandbox.class);
          sandbox.setClient(this);
          log.info("Successfully performed operation on sandbox for {}", requestId);
          return sandbox;
        });
  }

  /**
   * Runs processingFunction and turns its failures into CodegraphClientException. If a RestUtility
   * error's message contains "invalid access token", it logs in again with the stored credentials
   * and returns recursiveCallFunction's result, which reruns the caller's public method with the
   * new token; other RestUtility errors are reported under operationName. MalformedURLException
   * has to be caught before IOException, its superclass.
   */
  private <T> T doWithErrorHandling(
      String operationName,
      ThrowingSupplier<T> recursiveCallFunction,
      ThrowingSupplier<T> processingFunction)
      throws CodegraphClientException {
    try {
      return processingFunction.get();
    } catch (URISyntaxException e) {
      log.error("URL syntax error : {}", e.getMessage());
      throw new CodegraphClientException("URL syntax error : " + e.getMessage(), e);
    } catch (MalformedURLException e) {
      log.error("URL Malformed error : {}", e.getMessage());
      throw new CodegraphClientException("URL Malformed error : " + e.getMessage(), e);
    } catch (IOException e) {
      log.error("Error while processing json : {}", e.getMessage());
      throw new CodegraphClientException("Error while processing json : " + e.getMessage(), e);
    } catch (RestUtilityException e) {
      // A case-sensitive substring match on the error text decides whether a re-login is tried.
      if (e.getMessage().contains("invalid access token")) {
        log.info("Login token expired. Session: {}", session);
        if (session != null) {
          log.info("Login token expired. Account: {}", session.getAccount());
          if (session.getAccount() != null) {
            log.info(
                "Login token expired. Username: {}",
                session.getAccount().getUsername());
          }
        }
        // The rerun goes through the public method, so it repeats the session check and, if the
        // token is rejected again, this same handling.
        this.login(
            session.getAccount().getUsername(),
            session.getAccount().getPassword());
        try {
          // Any failure in the rerun, even a CodegraphClientException, is wrapped once more.
          return recursiveCallFunction.get();
        } catch (Exception exc) {
          throw new CodegraphClientException(exc);
        }
      } else {
        throw new CodegraphClientException(operationName + " FAILED : " + e.getMessage(), e);
      }
    } catch (Exception e) {
      log.error("UNHANDLED EXCEPTION IN CodegraphClient: {}", e);
      throw new CodegraphClientException(e);
    }
  }

  private URI constructUrl(String path, String requestId) throws URISyntaxException {
    String url = baseURL + path;
    if (session != null) {
      url = url.replace("${token}", session.getToken())
          .replace("${accountId}", session.getAccount().getId());
    }
    if (requestId != null) {
      url = url.replace("${requestId}", requestId);
    }
    // Nothing is encoded, so a filled-in value with characters not allowed in a URI, such as a
    // space, makes this throw URISyntaxException.
    return new URI(url);
  }

  @Override
  public URI getBaseURL() {
    return baseURL;
  }

  @Override
  public Session getSession() {
    return session;
  }
}
