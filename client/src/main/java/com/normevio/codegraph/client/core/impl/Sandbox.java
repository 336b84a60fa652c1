/*
 * Holds a build's sandbox as read from the service's JSON and runs graph queries against it.
 * executeQuery first refreshes the fields from the server through the attached client, retrying
 * until the sandbox is active and has both URLs. It then opens a QueryExecutor for those URLs and
 * the query type, runs the query with its own retries, and returns pretty-printed JSON for Cypher
 * or GraphSON for other types. The client must be set before querying; CodegraphClient sets it on
 * every sandbox it returns.
 */
package com.normevio.codegraph.client.core.impl;

import com.normevio.codegraph.client.core.ICodegraphClient;
import com.normevio.codegraph.client.core.ISandbox;
import com.normevio.codegraph.client.exceptions.CodegraphClientException;
import com.normevio.codegraph.client.models.QueryType;
import com.normevio.codegraph.client.models.SandboxStatus;
import com.normevio.codegraph.client.query.executor.QueryExecutor;
import com.normevio.codegraph.client.utilities.RetryUtility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONMapper;
import org.apache.tinkerpop.gremlin.structure.io.graphson.TypeInfo;
import org.neo4j.rest.graphdb.RequestResult;

@Data
public class Sandbox implements ISandbox {

  /**
   * Retry budget for waiting until the sandbox is active and has its URLs.
   */
  private static final Integer DEFAULT_NUM_RETRIES = 5;
  private static final Integer DEFAULT_INITIAL_WAIT_TIME_IN_MILLIS = 1000;

  /**
   * A separate, slower retry budget for the query itself.
   */
  private static final Integer QUERY_NUM_RETRIES = 3;
  private static final Integer QUERY_INITIAL_WAIT_TIME_IN_MILLIS = 10000;

  /**
   * The service sends the HTTP endpoint under the name browserUrl.
   */
  @JsonProperty("browserUrl")
  private String httpUrl;
  private String boltUrl;
  private String requestId;
  private SandboxStatus status;
  private OffsetDateTime createdAt;
  private OffsetDateTime updatedAt;

  /**
   * Not part of the service JSON; it is set after deserialization and used to refresh this
   * sandbox.
   */
  private ICodegraphClient client;

  @Override
  public String executeQuery(@NonNull String query, @NonNull QueryType queryType)
      throws CodegraphClientException {
    try {
      RetryUtility.doWithRetry(
          this::refreshAndValidateSandbox,
          DEFAULT_NUM_RETRIES,
          DEFAULT_INITIAL_WAIT_TIME_IN_MILLIS,
          "Refreshing Sandbox");

      // try-with-resources closes the executor after the result is formatted, and also on failure.
      try (QueryExecutor queryExecutor =
          QueryExecutor.getQueryExecutor(httpUrl, boltUrl, queryType)) {
        Object result =
            RetryUtility.doWithRetry(
                () -> queryExecutor.execute(query),
                QUERY_NUM_RETRIES,
                QUERY_INITIAL_WAIT_TIME_IN_MILLIS,
                "Executing Query");
        // Only a Cypher result is cast to RequestResult; results of other query types are written
        // as GraphSON.
        if (QueryType.CYPHER.equals(queryType)) {
          ObjectMapper objectMapper = new ObjectMapper();
          // if we don't parse it into json first, even a prettyPrinter will spit out the json as a
          // single string
          Object json = objectMapper.readValue(((RequestResult) result).getText(), Object.class);
          return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
        } else {
          // PARTIAL_TYPES makes the mapper embed partial type information in the GraphSON output.
          final GraphSONMapper graphSonMapper =
              GraphSONMapper.build().typeInfo(TypeInfo.PARTIAL_TYPES).create();
          return graphSonMapper.createMapper().writeValueAsString(result);
        }
      }

    } catch (IOException e) {
      throw new CodegraphClientException("Error while processing result json", e);
    } catch (Exception e) {
      throw new CodegraphClientException(e);
    }
  }

  /**
   * Returns Void so it fits RetryUtility's value-returning task; each throw fails that attempt, so
   * an inactive sandbox or one still missing a URL is tried again.
   */
  private Void refreshAndValidateSandbox() throws CodegraphClientException {
    refreshSandbox();
    if (this.status.equals(SandboxStatus.INACTIVE)) {
      throw new CodegraphClientException("Please activate sandbox to query the graph");
    }
    if (StringUtils.isBlank(this.httpUrl) || StringUtils.isBlank(this.boltUrl)) {
      throw new CodegraphClientException("Please wait till ports are assigned to the sandbox");
    }
    return null;
  }

  /**
   * Updates this object in place from a fresh fetch, so holders of this reference see the new URLs
   * and status; requestId and client stay as they are.
   */
  private void refreshSandbox() throws CodegraphClientException {
    ISandbox sandbox = this.client.getSandbox(this.requestId);
    this.boltUrl = sandbox.getBoltUrl();
    this.httpUrl = sandbox.getHttpUrl();
    this.createdAt = sandbox.getCreatedAt();
    this.updatedAt = sandbox.getUpdatedAt();
    this.status = sandbox.getStatus();
  }

  void setClient(ICodegraphClient client) {
    this.client = client;
  }
}
