/*
 * Runs Gremlin-Groovy scripts against a TinkerPop graph view of Neo4j, built on the Bolt driver
 * passed in. The constructor wraps the driver in a Neo4JGraph once. Each execute call exposes that
 * graph to the script under the name "graph". close shuts down the shared driver.
 */
package com.normevio.codegraph.client.query.executor.impl;

import com.normevio.codegraph.client.query.executor.QueryExecutor;
import com.steelbridgelabs.oss.neo4j.structure.Neo4JElementIdProvider;
import com.steelbridgelabs.oss.neo4j.structure.Neo4JGraph;
import com.steelbridgelabs.oss.neo4j.structure.providers.Neo4JNativeElementIdProvider;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.tinkerpop.gremlin.groovy.jsr223.GremlinGroovyScriptEngine;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.neo4j.driver.v1.Driver;

public class GremlinQueryExecutorImpl implements QueryExecutor {

  private final ScriptEngine scriptEngine;

  private Driver graphDriver;

  private Graph neo4jGraph;

  private String httpUrl;

  /***
   * Gremlin query executor class.
   * @param neo4jGraphDriver neo4jGraphDriver
   * @param neo4jGraphHttpUrl neo4jGraphHttpUrl
   */
  public GremlinQueryExecutorImpl(Driver neo4jGraphDriver, String neo4jGraphHttpUrl) {
    this.httpUrl = neo4jGraphHttpUrl;
    this.scriptEngine = new GremlinGroovyScriptEngine();
    this.graphDriver = neo4jGraphDriver;
    // Separate native id providers are created for vertices and edges, so elements are identified
    // by Neo4j's own ids.
    Neo4JElementIdProvider<?> vertexIdProvider = new Neo4JNativeElementIdProvider();
    Neo4JElementIdProvider<?> edgeIdProvider = new Neo4JNativeElementIdProvider();
    this.neo4jGraph = new Neo4JGraph(neo4jGraphDriver, vertexIdProvider, edgeIdProvider);
  }

  @Override
  public Object execute(String query) throws Exception {
    try {
      // Each call gets its own bindings, so scripts can only count on "graph" being defined.
      Bindings bindings = this.scriptEngine.createBindings();
      bindings.put("graph", this.neo4jGraph);
      return this.scriptEngine.eval(query, bindings);
    } catch (ScriptException sexc) {
      String errorMessage = String.format("Error executing Gremlin query %s", sexc.getMessage());
      // The ScriptException is rewrapped as a plain Exception, keeping it as the cause and copying
      // its message.
      throw new Exception(errorMessage, sexc);
    }
  }

  @Override
  public void close() {
    // The Neo4JGraph runs on this same driver, so no query can run after this.
    this.graphDriver.close();
  }
}
