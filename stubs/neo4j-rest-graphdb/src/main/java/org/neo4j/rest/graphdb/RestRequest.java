/*
 * Stand-in for RestRequest of Neo4j's REST binding (neo4j-rest-graphdb), which no registry
 * here serves: a JSON POST with basic auth to a path under the REST root.
 */
package org.neo4j.rest.graphdb;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

public class RestRequest {

  private static final String READ_TIMEOUT_PROPERTY = "org.neo4j.rest.read_timeout";

  private final String uri;
  private final String authorization;

  public RestRequest(String uri, String user, String password) {
    this.uri = uri;
    this.authorization = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Posts the data as JSON to the path under the REST root.
   */
  public RequestResult post(String path, Object data) {
    String location = uri + "/" + path;
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create(location))
          .timeout(Duration.ofSeconds(Long.getLong(READ_TIMEOUT_PROPERTY, 30)))
          .header("Authorization", authorization)
          .header("Content-Type", "application/json")
          .header("Accept", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(data)))
          .build();
      HttpResponse<String> response =
          HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      return new RequestResult(response.statusCode(), location, response.body());
    } catch (IOException | InterruptedException e) {
      throw new RuntimeException("POST " + location + " failed: " + e.getMessage(), e);
    }
  }
}
