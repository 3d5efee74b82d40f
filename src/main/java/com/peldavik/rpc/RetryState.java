/*
 * Accumulates what has happened across the retries it records: failed attempts, runs of redirects,
 * retry-other-immediately and no-delay errors, the current backoff delay, and which target/address
 * pairs have failed. recordError and resetAttempt are the only mutators. The getters expose the
 * counters and three derived flags to whoever decides whether and when to retry.
 */
package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.google.common.collect.Sets;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.RPC.ErrorType;

import java.net.InetSocketAddress;
import java.util.Set;

public class RetryState {
  /**
   * The fourth retry-other-immediately error in a row is the first to exceed this and set the
   * flag.
   */
  static final int maxRetryAttempts = 3;
  private RPC.ErrorType latestErrorType;
  private int attempt;
  private int redirectsInARow;
  private int retryOtherImmediatelyInARow;
  private int attemptNumber;
  private int noDelayErrorsInARow;
  private long retryDelayInMs;
  private long startTimeMs;
  // Holds rpcTarget + "/" + address for errors other than REDIRECT and RETRY_OTHER_IMMEDIATELY.
  private Set targetsWithErrors;
  private boolean targetTriedMoreThanOnce;
  private boolean severalConsecutiveRedirects;
  private boolean severalConsecutiveRetryOtherImmediately;

  public RetryState() {
    startTimeMs = Clock.currentTimeMillis();
  }

  void recordError(
      RPC.ErrorType errorType,
      String rpcTarget,
      InetSocketAddress address,
      ExponentialBackoff backoffStrategy,
      int maxRetries) {
    // Overwritten on every call, so it reflects the latest maxRetries plus one.
    this.attemptNumber = maxRetries + 1;
    if (RetryPolicy.noDelayErrorTypes.contains(errorType)) {
      this.noDelayErrorsInARow++;
    } else {
      this.noDelayErrorsInARow = 0;
    }
    if (errorType == RPC.ErrorType.REDIRECT) {
      // Redirects do not count as attempts.
      this.redirectsInARow++;
      this.retryOtherImmediatelyInARow = 0;
    } else if (errorType == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY) {
      this.retryOtherImmediatelyInARow++;
      this.redirectsInARow = 0;
    } else {
      this.redirectsInARow = 0;
      this.retryOtherImmediatelyInARow = 0;
      this.severalConsecutiveRedirects = false;
      this.severalConsecutiveRetryOtherImmediately = false;
      // Grow the delay unless no-delay errors in a row are still within the attempt number.
      if (noDelayErrorsInARow == 0 || noDelayErrorsInARow > attemptNumber) {
        // With maxRetries 2, attemptNumber is 3: three consecutive no-delay errors keep the delay,
        // and the fourth grows it.
        this.retryDelayInMs = backoffStrategy.computeDelay(retryDelayInMs);
      }
      this.attempt++;
    }

    // This runs after the backoff step, so an error of a new type ends with the initial delay
    // whatever computeDelay returned; the first call always lands here because latestErrorType
    // starts null.
    if (this.latestErrorType != errorType) {
      // Reset backoff delay if error type changed.
      this.retryDelayInMs = backoffStrategy.getInitialDelay();
    }
    this.latestErrorType = errorType;
    // Both run counters are zero only after an error of neither special kind, so only those errors
    // are tracked per target.
    if (this.redirectsInARow == 0 && this.retryOtherImmediatelyInARow == 0) {
      assert errorType != RPC.ErrorType.REDIRECT;
      assert errorType != RPC.ErrorType.RETRY_OTHER_IMMEDIATELY;
      if (this.targetsWithErrors == null) {
        this.targetsWithErrors = Sets.newHashSet();
      }
      // Target tried multiple times if it was already recorded before.
      this.targetTriedMoreThanOnce =
          !this.targetsWithErrors.add(rpcTarget + "/" + address);
    } else if (this.redirectsInARow > 1) {
      // Reached on the second redirect in a row; the flag stays set until an error of neither
      // special kind clears it.
      assert errorType == RPC.ErrorType.REDIRECT;
      this.severalConsecutiveRedirects = true;
    } else if (this.retryOtherImmediatelyInARow > maxRetryAttempts) {
      // Like the redirect flag, this is cleared only by an error of neither special kind; a
      // redirect does not clear it.
      this.severalConsecutiveRetryOtherImmediately = true;
    }
  }

  int getAttempt() {
    return attempt;
  }

  /**
   * Clears only the attempt count; run counters, delay and flags are kept.
   */
  void resetAttempt() {
    this.attempt = 0;
  }

  int getRedirectsInARow() {
    return redirectsInARow;
  }

  int getNoDelayErrorsInARow() {
    return noDelayErrorsInARow;
  }

  int getAttemptNumber() {
    return attemptNumber;
  }

  long getRetryDelayInMs() {
    return retryDelayInMs;
  }

  RPC.ErrorType getLatestErrorType() {
    return latestErrorType;
  }

  boolean isTargetTriedMoreThanOnce() {
    return targetTriedMoreThanOnce;
  }

  boolean isSeveralConsecutiveRedirects() {
    return severalConsecutiveRedirects;
  }

  boolean isSeveralConsecutiveRetryOtherImmediately() {
    return severalConsecutiveRetryOtherImmediately;
  }

  long getStartTimeMs() {
    return startTimeMs;
  }

  @Override
  public String toString() {
    return "latestErrorType: "
        + this.latestErrorType
        + ", attempt: "
        + this.attempt
        + ", redirectsInARow: "
        + this.redirectsInARow
        + ", retryOtherImmediatelyInARow: "
        + this.retryOtherImmediatelyInARow
        + ", noDelayErrorsInARow: "
        + this.noDelayErrorsInARow
        + ", retryDelayInMs: "
        + this.retryDelayInMs
        + ", targetsWithErrors: "
        + this.targetsWithErrors
        + ", targetTriedMoreThanOnce: "
        + this.targetTriedMoreThanOnce
        + ", severalConsecutiveRedirects: "
        + this.severalConsecutiveRedirects
        + ", severalConsecutiveRetryOtherImmediately: "
        + this.severalConsecutiveRetryOtherImmediately;
  }
}
