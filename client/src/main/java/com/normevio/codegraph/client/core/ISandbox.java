/*
 * Declares the read-only view of a build's query sandbox: its HTTP and Bolt endpoints, its status
 * and timestamps, the client it came from, and a method that runs a query of a given type against
 * it.
 */
package com.normevio.codegraph.client.core;

import com.normevio.codegraph.client.exceptions.CodegraphClientException;
import com.normevio.codegraph.client.models.QueryType;
import com.normevio.codegraph.client.models.SandboxStatus;

import java.time.OffsetDateTime;

import lombok.NonNull;

public interface ISandbox {

  String executeQuery(@NonNull String query, @NonNull QueryType queryType)
      throws CodegraphClientException;

  ICodegraphClient getClient();

  String getHttpUrl();

  String getBoltUrl();

  String getRequestId();

  SandboxStatus getStatus();

  OffsetDateTime getCreatedAt();

  OffsetDateTime getUpdatedAt();
}
