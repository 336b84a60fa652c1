/*
 * Checks that doWithRetry calls the callable again after each failure until it succeeds, within
 * the given number of attempts. Once the attempts run out, it rethrows the last attempt's own
 * exception.
 */
package com.normevio.codegraph.client.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryUtilityTest {

  @Test
  void returnsTheValueOnceTheCallableSucceedsAndRethrowsAfterTheLastAttempt() throws Exception {
    AtomicInteger attempts = new AtomicInteger();
    String value = RetryUtility.doWithRetry(() -> {
      if (attempts.incrementAndGet() < 3) {
        throw new IllegalStateException("not yet");
      }
      return "done";
    }, 3, 1, "succeeding");
    assertEquals("done", value);
    // Two failures and then a success take exactly three calls, so a success on the final allowed
    // attempt still returns its value.
    assertEquals(3, attempts.get());

    attempts.set(0);
    IllegalStateException failure = assertThrows(IllegalStateException.class,
        () -> RetryUtility.doWithRetry(() -> {
          throw new IllegalStateException("attempt " + attempts.incrementAndGet());
        }, 3, 1, "failing"));
    // "attempt 3" shows that the exception thrown is the third and final one, unwrapped, not the
    // first.
    assertEquals("attempt 3", failure.getMessage());
  }
}
