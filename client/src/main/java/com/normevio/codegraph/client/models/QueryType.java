package com.normevio.codegraph.client.models;

/**
 * Types of queries supported by graph database,
 * 1.  cypher - https://neo4j.com/developer/cypher-query-language/
 * 2.  gremlin - http://tinkerpop.apache.org/gremlin.html
 */
public enum QueryType {
  /**
   * Without a custom creator or serializer, Jackson uses these constant names as is.
   */
  CYPHER,
  GREMLIN
}
