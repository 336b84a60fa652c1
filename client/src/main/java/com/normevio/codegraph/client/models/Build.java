package com.normevio.codegraph.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;
import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A build of a code graph, as the CodeGraph REST service describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Data class Build {

  /**
   * Unknown fields are ignored, so extra fields from the service do not break reading. requestId
   * is the key for getBuild and the sandbox calls.
   */
  private String requestId;

  private String accountId;

  private Language language;

  private URI sourceLocation;

  private String branch;

  private String commit;

  private boolean runPdg;

  private String status;

  private OffsetDateTime createdAt;

  private OffsetDateTime updatedAt;
}
