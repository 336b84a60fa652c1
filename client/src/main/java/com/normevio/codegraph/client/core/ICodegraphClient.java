/*
 * Declares the client's calls to the CodeGraph REST service. Account calls set up the Session, and
 * build calls are keyed by a build's request id. Sandbox calls return an ISandbox for that build's
 * graph. Every method except getBaseURL and getSession reports failure as
 * CodegraphClientException.
 */
package com.normevio.codegraph.client.core;

import com.normevio.codegraph.client.core.impl.Session;
import com.normevio.codegraph.client.exceptions.CodegraphClientException;
import com.normevio.codegraph.client.models.Build;
import com.normevio.codegraph.client.models.Request;

import java.net.URI;
import java.util.List;

import lombok.NonNull;

/**
 * Client of the CodeGraph REST service.
 */
public interface ICodegraphClient {

  void login(@NonNull String username, @NonNull String password) throws CodegraphClientException;

  void register(@NonNull String username, @NonNull String password)
      throws CodegraphClientException;

  Build triggerBuild(@NonNull Request request) throws CodegraphClientException;

  Build getBuild(@NonNull String requestId) throws CodegraphClientException;

  List<Build> getAllBuilds() throws CodegraphClientException;

  /**
   * Sandbox calls take the request id of a build, as triggerBuild returns it, rather than an id of
   * their own.
   */
  ISandbox activateSandbox(@NonNull String requestId) throws CodegraphClientException;

  ISandbox deactivateSandbox(@NonNull String requestId) throws CodegraphClientException;

  ISandbox getSandbox(@NonNull String requestId) throws CodegraphClientException;

  List<ISandbox> getAllSandboxes() throws CodegraphClientException;

  URI getBaseURL();

  Session getSession();
}
