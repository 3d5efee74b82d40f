/*
 * Base for scheduled operations that open a file by id through the owner's connection, let a
 * subclass turn the open response into a callback result, and then close the returned handle
 * whether conversion succeeded or not. execute records in-flight count and latency under "jni="
 * plus the description, maps caught exceptions onto the callback, and returns false only to
 * request a retry. EAGAIN while retryOnEagain is false produces no callback and a false return;
 * any other POSIX error, or EAGAIN with the flag set, goes to onFailure.
 */
package com.peldavik.client;

import com.peldavik.proto.JNI;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.JNI.OpenResponse;
import com.peldavik.proto.MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode;
import com.peldavik.proto.RPC.POSIXErrno;

import java.io.IOException;

/**
 * Helper class to wrap a JNI call in an Operations used by the internal scheduler in
 * MaintenanceJniClient
 */
abstract class JniOpenOperation implements Operation {

  protected final String jniName;
  private final int flags;
  private final String description;
  final long jniId;
  private final MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode mode;
  private final boolean retryOnEagain;
  private final boolean closeAfter;
  final MaintenanceJniClient owner;

  JniOpenOperation(
      MaintenanceJniClient owner,
      String description,
      String jniName,
      long jniId,
      int flags,
      boolean retryOnEagain,
      boolean closeAfter) {
    // Without an explicit mode, the open is restricted to THIS_OVERLAY_ONLY.
    this(owner, description, jniName, jniId, flags, retryOnEagain, closeAfter,
        MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.THIS_OVERLAY_ONLY);
  }

  JniOpenOperation(
      MaintenanceJniClient owner,
      String description,
      String jniName,
      long jniId,
      int flags,
      boolean retryOnEagain,
      boolean closeAfter,
      MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode mode) {
    this.owner = owner;
    this.description = description;
    this.flags = flags;
    this.jniName = jniName;
    this.jniId = jniId;
    this.retryOnEagain = retryOnEagain;
    this.closeAfter = closeAfter;
    this.mode = mode;
  }


  @Override
  public boolean execute(Callback callback) {
    MaintenanceJniClient.jniInflightMetric.add(describeOperation(), 1.0);
    MetricTimer timer = MaintenanceJniClient.jniLatencyMetric.qualifiedTimer(describeOperation());

    boolean success = true;
    IOException exception = null;
    Object result = null;
    JNI.OpenResponse response = null;

    try {
      response =
          owner.connection.openByIdWithXid(null, jniName, jniId, flags,
              0L, false, true,
              MaintenanceJniClient.ioPolicyBytes, closeAfter, mode);
      // If convertResponse throws IllegalArgumentException or IllegalStateException, response is
      // already set, so the handle is still closed below.
      result = convertResponse(response);
    } catch (IllegalArgumentException | IllegalStateException e) {
      // Only the cause of e is wrapped, and the message names stack frame [1], the caller of the
      // method that threw.
      exception =
          new IOException("JniAdapter illegal arg or state: " + description + " at " +
              e.getStackTrace()[1].toString(), e.getCause());
    } catch (PosixErrorException e) {
      MaintenanceJniClient.jniErrnoMetric.record(e.getPosixError().getNumber());
      // With retryOnEagain false, EAGAIN leaves exception null and success false; every other
      // combination records the error for onFailure.
      if (retryOnEagain || e.getPosixError() != RPC.POSIXErrno.POSIX_ERROR_EAGAIN) {
        exception = e;
      } else {
        success = false;
      }
    }

    // close open files on success or error
    if (response != null) {
      try {
        owner.connection.close(null, response.getFileHandle());
      } catch (PosixErrorException e) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "could not close %s:%d because %s", jniName, jniId, e);
        MaintenanceJniClient.jniErrnoMetric.record(e.getPosixError().getNumber());
        if (retryOnEagain || e.getPosixError() != RPC.POSIXErrno.POSIX_ERROR_EAGAIN) {
          exception = e;
        } else {
          success = false;
        }
      }
    }

    timer.stop();
    MaintenanceJniClient.jniInflightMetric.add(describeOperation(), -1.0);
    // An exception takes precedence; when success is false without one, neither callback method is
    // called.
    if (exception != null) {
      callback.onFailure(exception);
    } else if (success) {
      callback.onSuccess(result);
    }

    return success;
  }

  abstract Object convertResponse(JNI.OpenResponse response);

  private String describeOperation() {
    return "jni=" + description;
  }

  /**
   * True means EAGAIN is reported as a failure at once rather than left for a retry.
   */
  @Override
  public boolean isFailFast() {
    return retryOnEagain;
  }
}
