/*
 * Stand-in for RestAPIFacade of Neo4j's REST binding (neo4j-rest-graphdb), which no registry
 * here serves. It holds only what the CodeGraph client calls: the entry to a RestRequest.
 */
package org.neo4j.rest.graphdb;

public class RestAPIFacade {

  private final RestRequest restRequest;

  public RestAPIFacade(String uri, String user, String password) {
    this.restRequest = new RestRequest(uri, user, password);
  }

  /** The facade answers for its direct API itself. */
  public RestAPIFacade getDirect() {
    return this;
  }

  public RestRequest getRestRequest() {
    return restRequest;
  }
}
