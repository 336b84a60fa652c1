/*
 * Runs a Callable through a Spring RetryTemplate built fresh on each call, combining an attempt
 * limit with exponential back-off, and logs every attempt before invoking the callable; the last
 * failure is rethrown once attempts run out.
 */
package com.normevio.codegraph.client.utilities;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * Retry Utility class
 * 
 * Retry logic with Back off 
 */
public final class RetryUtility {

  private static final Logger log = LoggerFactory.getLogger(RetryUtility.class);

  private RetryUtility() {
  }

  /**
   * Runs the callable, retrying up to the given number of attempts with exponential back-off.
   */
  public static <V> V doWithRetry(Callable<V> callable, int timesToRetry, long initialWaitTimeInMillis,
      String operationDescription) throws Exception {
    RetryTemplate retryTemplate = new RetryTemplate();

    SimpleRetryPolicy simpleRetryPolicy = new SimpleRetryPolicy();
    // The limit counts all attempts including the first, so 3 means one call plus up to two
    // retries.
    simpleRetryPolicy.setMaxAttempts(timesToRetry);

    ExponentialBackOffPolicy exponentialBackOffPolicy = new ExponentialBackOffPolicy();
    // Waits grow from this value by the policy's multiplier, e.g. 100 ms then 200 ms with the
    // default of 2.
    exponentialBackOffPolicy.setInitialInterval(initialWaitTimeInMillis);

    retryTemplate.setBackOffPolicy(exponentialBackOffPolicy);
    retryTemplate.setRetryPolicy(simpleRetryPolicy);

    // Retry template execution 
    return retryTemplate.execute((context) -> {
      // Retry count is zero on the first attempt, so adding one gives a 1-based attempt number.
      log.info("Attempting number {}/{} for [{}]...", context.getRetryCount() + 1, timesToRetry, operationDescription);
      return callable.call();
    });
  }
}
