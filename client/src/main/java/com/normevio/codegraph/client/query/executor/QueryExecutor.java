package com.normevio.codegraph.client.query.executor;

import com.normevio.codegraph.client.models.QueryType;
import com.normevio.codegraph.client.query.executor.impl.GremlinQueryExecutorImpl;
import com.normevio.codegraph.client.query.executor.impl.Neo4jQueryExecutorImpl;

import org.neo4j.driver.v1.AuthToken;
import org.neo4j.driver.v1.AuthTokens;
import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.GraphDatabase;

/***
 * Interface used to execute queries against graph database.
 */
public interface QueryExecutor extends AutoCloseable {
  /**
   * Both are read once, when the interface is initialised; later changes to the properties have no
   * effect.
   */
  String USERNAME = System.getProperty("codegraph.neo4j.username", "neo4j");

  String PASSWORD = System.getProperty("codegraph.neo4j.password", "password");

  /***
   * Execute queries against a graph database.
   * @param query query
   * @return Object provided by implementation
   */
  Object execute(String query) throws Exception;

  /***
   * Closes the graph database driver.
   */
  @Override
  void close();

  /***
   * Creates query executor based on query type
   * @param neo4jRestUrl neo4jRestUrl
   * @param neo4jBoltUrl neo4jBoltUrl
   * @param queryType queryType
   * @return QueryExecutor
   */
  static QueryExecutor getQueryExecutor(String neo4jRestUrl, String neo4jBoltUrl,
                                        QueryType queryType) {
    AuthToken authToken = AuthTokens.basic(USERNAME, PASSWORD);
    Driver graphDriver = GraphDatabase.driver(neo4jBoltUrl, authToken);
    if (QueryType.CYPHER.equals(queryType)) {
      return new Neo4jQueryExecutorImpl(graphDriver, neo4jRestUrl);
    }
    // Any query type other than CYPHER gets the Gremlin executor.
    return new GremlinQueryExecutorImpl(graphDriver, neo4jRestUrl);
  }
}
