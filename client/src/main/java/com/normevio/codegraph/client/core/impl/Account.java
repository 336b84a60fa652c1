package com.normevio.codegraph.client.core.impl;

import lombok.Data;

/**
 * A CodeGraph account; its credentials let the client log in again when the token expires.
 */
@Data
public class Account {

  /**
   * Account id from the login answer; it fills ${accountId} in URLs.
   */
  private final String id;

  private final String username;

  private final String password;
}
