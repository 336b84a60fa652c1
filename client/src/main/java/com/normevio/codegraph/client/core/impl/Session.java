package com.normevio.codegraph.client.core.impl;

import lombok.Data;

/**
 * A logged in account and its access token.
 */
@Data
public class Session {

  private final Account account;

  /**
   * Fills ${token} in every request URL until the next login replaces it.
   */
  private final String token;
}
