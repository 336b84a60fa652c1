/*
 * Stand-in for RequestResult of Neo4j's REST binding (neo4j-rest-graphdb), which no registry
 * here serves: the status, the address called and the body of an answer.
 */
package org.neo4j.rest.graphdb;

public class RequestResult {

  private final int status;
  private final String location;
  private final String text;

  public RequestResult(int status, String location, String text) {
    this.status = status;
    this.location = location;
    this.text = text;
  }

  public int getStatus() {
    return status;
  }

  public String getLocation() {
    return location;
  }

  public String getText() {
    return text;
  }
}
