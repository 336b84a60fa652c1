package com.normevio.codegraph.client.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

/**
 * Class represents input data needed by a rest client to integrate
 * with CodeGraph REST service.
 */
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public @Data class Request {

  /**
   * The builder throws NullPointerException if language, sourceLocation or branch is null.
   */
  @NonNull private final Language language;

  @NonNull private final URI sourceLocation;

  @NonNull private final String branch;

  /**
   * Optional; may stay null.
   */
  private final String commit;

  private final boolean runPdg;
}
