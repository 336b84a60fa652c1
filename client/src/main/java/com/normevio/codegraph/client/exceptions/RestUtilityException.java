package com.normevio.codegraph.client.exceptions;

/**
 * Checked, so callers must catch or declare it; the two cause-taking constructors keep the
 * original failure reachable through getCause.
 */
public class RestUtilityException extends Exception {

  /**
   * Simple custom exception.
   */
  public RestUtilityException() {
    super();
  }

  /**
   * Simple custom exception with description.
   * @param description description
   */
  public RestUtilityException(String description) {
    super(description);
  }

  /**
   * Exception with cause.
   * @param cause cause
   */
  public RestUtilityException(Throwable cause) {
    super(cause);
  }

  /**
   * Exception with description and cause.
   * @param description description
   * @param cause cause
   */
  public RestUtilityException(String description, Throwable cause) {
    super(description, cause);
  }
}
