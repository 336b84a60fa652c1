/*
 * Runs Cypher over Neo4j's HTTP transactional endpoint rather than the Bolt driver. execute builds
 * one statement that asks for row and graph results plus stats. It posts the statement to
 * transaction/commit under the base URL plus "/db/data", using the interface credentials. It then
 * checks the status and the "errors" array, and returns the raw RequestResult. The driver is kept
 * only so close can shut it down.
 */
package com.normevio.codegraph.client.query.executor.impl;

import com.normevio.codegraph.client.exceptions.CodegraphClientException;
import com.normevio.codegraph.client.query.executor.QueryExecutor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.Session;
import org.neo4j.helpers.collection.MapUtil;
import org.neo4j.rest.graphdb.RequestResult;
import org.neo4j.rest.graphdb.RestAPIFacade;
import org.neo4j.rest.graphdb.RestRequest;

/***
 * Class provides support for executing cypher query and retrieve neo4J database response via API.
 * Query hits http post end point: http://<neo4jHost>:<neo4JPort>/db/data/transaction/commit
 */
public class Neo4jQueryExecutorImpl implements QueryExecutor {

  private Session session;

  private Driver neo4jGraphDriver;

  private String httpUrl;

  /**
   * Used only to parse the response body and look for the "errors" array.
   */
  private ObjectMapper objectMapper;

  /***
   * neo4J cypher query executor constructor.
   * @param neo4jGraphDriver - Database driver.
   * @param neo4jGraphHttpUrl - http url to retrieve neo4j response using API.
   */
  public Neo4jQueryExecutorImpl(Driver neo4jGraphDriver, String neo4jGraphHttpUrl) {
    this.neo4jGraphDriver = neo4jGraphDriver;
    this.session = neo4jGraphDriver.session();
    this.httpUrl = neo4jGraphHttpUrl;
    this.objectMapper = new ObjectMapper();
  }

  @Override
  public Object execute(String query) throws Exception {
    String httpRestUrl = this.httpUrl + "/db/data";

    // BOTH expands to ROW and GRAPH, so the server returns each result both as a table and as
    // nodes and relationships.
    List<Neo4jDbResultType> resultDataContents = getResultDataContents(Neo4jDbResultType.BOTH);

    // The endpoint takes a "statements" list. Here it holds exactly one statement, which runs and
    // commits in one round trip.
    List<Map<String, Object>> statementArr =
      Collections.singletonList(getStatement(query, resultDataContents));

    // A new REST facade is built on every call, with the credentials read from system properties
    // or their defaults.
    RestRequest request = new RestAPIFacade(httpRestUrl, USERNAME, PASSWORD)
      .getDirect().getRestRequest();

    RequestResult results = request
      .post("transaction/commit", MapUtil.map("statements", statementArr));

    // This throws before returning, so callers only get results whose status is 200 or 201 and
    // whose errors array is empty.
    this.handleBadRequestResultsStatus(results, USERNAME, PASSWORD);

    return results;
  }

  private List<Neo4jDbResultType> getResultDataContents(Neo4jDbResultType resultTypeReq) {

    if (resultTypeReq == Neo4jDbResultType.BOTH) {
      return ImmutableList.of(Neo4jDbResultType.ROW, Neo4jDbResultType.GRAPH);
    }

    return ImmutableList.of(resultTypeReq);
  }

  private Map<String, Object> getStatement(String query,
                                           List<Neo4jDbResultType> resultDataContents) {

    Map<String, Object> statement = new HashMap<>();
    statement.put("statement", query);
    // No parameters are sent, so any values the query needs must be written into the query text.
    statement.put("parameters", null);
    statement.put("resultDataContents", resultDataContents);
    // Asks the server to include update counters with the results.
    statement.put("includeStats", true);

    return statement;
  }

  private void handleBadRequestResultsStatus(RequestResult requestResults, String username,
                                             String password)
      throws CodegraphClientException, IOException {

    if (requestResults.getStatus() == 200 || requestResults.getStatus() == 201) {
      // the endpoint answers 200 for a failed statement too, with the failure in "errors"
      JsonNode errors = this.objectMapper.readTree(requestResults.getText()).path("errors");
      // When the body has no "errors" field, path returns a missing node of size 0, so the call
      // also passes.
      if (errors.size() == 0) {
        return;
      }
      // The message includes the JSON text of the whole errors array.
      throw new CodegraphClientException(String.format("Error executing Cypher query %s", errors));
    }

    // Any other positive status, such as 400 or 500, is reported with the request location.
    if (requestResults.getStatus() > 0) {
      throw new CodegraphClientException(
        String.format("Internal Server Error When Calling Neo4j Database Rest Service Url %s",
          requestResults.getLocation()));
    }

    // A status of zero or below, meaning no HTTP answer was recorded, gets the same message.
    throw new CodegraphClientException(
      String.format("Internal Server Error When Calling Neo4j Database Rest Service Url %s",
        requestResults.getLocation()));
  }

  @Override
  public void close() {
    this.neo4jGraphDriver.close();
  }

  private enum Neo4jDbResultType {
    ROW,
    GRAPH,
    BOTH;

    @Override
    public String toString() {
      // Gives the lowercase form, for example ROW becomes "row".
      return name().toLowerCase();
    }
  }
}
