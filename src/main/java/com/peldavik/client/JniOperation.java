/*
 * Same control flow as JniOpenOperation, but around an arbitrary subclass run() with no handle to
 * close. In-flight count and latency are recorded under "jni=" plus the description,
 * IllegalArgumentException and IllegalStateException are wrapped in IOException, and POSIX errors
 * are counted by errno. EAGAIN without retryOnEagain gives no callback and a false return,
 * requesting a retry. Other caught errors reach onFailure, and a normal return passes run's value
 * to onSuccess.
 */
package com.peldavik.client;

import com.peldavik.proto.RPC;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.POSIXErrno;

import java.io.IOException;

/**
 * Helper class to wrap a JNI call in an Operations used by the internal scheduler in
 * MaintenanceJniClient
 */
abstract class JniOperation implements Operation {

  private final boolean retryOnEagain;

  private final String description;
  final MaintenanceJniClient owner;

  JniOperation(
      MaintenanceJniClient owner,
      String description,
      boolean retryOnEagain) {
    this.owner = owner;
    this.description = description;
    this.retryOnEagain = retryOnEagain;
  }


  @Override
  public boolean execute(Callback callback) {
    MaintenanceJniClient.jniInflightMetric.add(describeOperation(), 1.0);
    MetricTimer timer = MaintenanceJniClient.jniLatencyMetric.qualifiedTimer(describeOperation());

    boolean success = true;
    IOException exception = null;
    Object result = null;

    try {
      result = run();
    } catch (IllegalArgumentException | IllegalStateException e) {
      // The wrapped IOException carries e's cause, not e, and its message names stack frame [1].
      exception =
          new IOException("JniAdapter illegal arg or state: " + description + " at " +
              e.getStackTrace()[1].toString(), e.getCause());
    } catch (PosixErrorException e) {
      MaintenanceJniClient.jniErrnoMetric.record(e.getPosixError().getNumber());
      // Example: EAGAIN with retryOnEagain false leaves exception null and success false, so no
      // callback fires and execute returns false.
      if (retryOnEagain || e.getPosixError() != RPC.POSIXErrno.POSIX_ERROR_EAGAIN) {
        exception = e;
      } else {
        success = false;
      }
    }

    timer.stop();
    MaintenanceJniClient.jniInflightMetric.add(describeOperation(), -1.0);
    if (exception != null) {
      callback.onFailure(exception);
    } else if (success) {
      callback.onSuccess(result);
    }

    return success;
  }

  /**
   * The returned value is what onSuccess receives.
   */
  abstract Object run() throws PosixErrorException;

  @Override
  public boolean isFailFast() {
    return retryOnEagain;
  }

  private String describeOperation() {
    return "jni=" + description;
  }
}
