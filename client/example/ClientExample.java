/*
 * Walks one account through the client from start to end. It registers and logs in, triggers a
 * build, reads the build back and lists all builds. It then activates that build's sandbox, runs
 * one Cypher and one Gremlin query, lists sandboxes and deactivates the sandbox. Each step after
 * login relies on the session that login set up.
 */
import com.normevio.codegraph.client.core.ISandbox;
import com.normevio.codegraph.client.core.impl.CodegraphClient;
import com.normevio.codegraph.client.models.Build;
import com.normevio.codegraph.client.models.Language;
import com.normevio.codegraph.client.models.QueryType;
import com.normevio.codegraph.client.models.Request;

import java.net.URI;

/**
 * Example use of the CodeGraph client. Arguments: the service's URL, a new username, a password.
 */
public class ClientExample {

  public static void main(String[] args) throws Exception {
    // args[0] is the service's base URL, and args[1] and args[2] are the new username and the
    // password. A missing argument throws ArrayIndexOutOfBoundsException before any call is made.
    CodegraphClient client = new CodegraphClient(URI.create(args[0]));
    client.register(args[1], args[2]);
    client.login(args[1], args[2]);
    System.out.println("Logged in: " + client.getSession().getAccount().getId());

    Build build = client.triggerBuild(Request.builder()
        .language(Language.JAVA)
        .sourceLocation(URI.create("https://example.org/hello-world.git"))
        .branch("main")
        .build());
    System.out.println("Triggered: " + build);
    System.out.println("Read back: " + client.getBuild(build.getRequestId()));
    System.out.println("All builds: " + client.getAllBuilds());

    ISandbox sandbox = client.activateSandbox(build.getRequestId());
    System.out.println("Activated: " + sandbox.getStatus() + " " + sandbox.getHttpUrl()
        + " " + sandbox.getBoltUrl());
    // Both query languages act on the same graph, so the Gremlin query lists the name of the
    // Method node that the Cypher query just created.
    System.out.println("Cypher: " + sandbox.executeQuery(
        "CREATE (m:Method {name: 'main'}) RETURN m.name", QueryType.CYPHER));
    System.out.println("Gremlin: " + sandbox.executeQuery(
        "graph.traversal().V().hasLabel('Method').values('name').toList()", QueryType.GREMLIN));
    System.out.println("All sandboxes: " + client.getAllSandboxes());
    System.out.println("Deactivated: "
        + client.deactivateSandbox(build.getRequestId()).getStatus());
  }
}
