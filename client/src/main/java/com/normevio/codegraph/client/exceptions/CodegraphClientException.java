package com.normevio.codegraph.client.exceptions;

/**
 * Checked exception, so callers must catch or declare it; the cause-taking constructors keep the
 * underlying stack trace.
 */
public class CodegraphClientException extends Exception {

  /**
   * Simple custom exception.
   */
  public CodegraphClientException() {
    super();
  }

  /**
   * Simple custom exception with description.
   * @param description description
   */
  public CodegraphClientException(String description) {
    super(description);
  }

  /**
   * Exception with cause.
   * @param cause cause
   */
  public CodegraphClientException(Throwable cause) {
    super(cause);
  }

  /**
   * Exception with description and cause.
   * @param description description
   * @param cause cause
   */
  public CodegraphClientException(String description, Throwable cause) {
    super(description, cause);
  }
}
