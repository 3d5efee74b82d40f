/*
 * Base for synchronous JNI operations: execute(Callback) wraps the subclass's execute(parent,
 * target, argument) with an in-flight gauge, a latency timer and errno counting, and turns its
 * outcome into at most one callback call. Argument and state errors become IOExceptions. POSIX
 * errors are reported as failures, except EAGAIN on a non-fail-fast task, which returns false
 * without touching the callback.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.RPC;

import java.io.IOException;

abstract class JniTask implements Operation {

  protected final ByteString parent;
  private final String name;
  private final ByteString target;
  private final boolean failFast;
  private final long argument;
  final MaintenanceJniClient owner;

  JniTask(
      MaintenanceJniClient owner,
      String name,
      ByteString parent,
      ByteString target,
      long argument,
      boolean failFast) {
    this.owner = owner;
    this.name = name;
    this.target = target;
    this.parent = parent;
    this.argument = argument;
    this.failFast = failFast;
  }

  @Override
  public boolean execute(Callback callback) {
    MaintenanceJniClient.jniInflightMetric.add(metricName(), 1.0);
    MetricTimer latency = MaintenanceJniClient.jniLatencyMetric.qualifiedTimer(metricName());
    IOException exception = null;
    Object result = null;
    boolean okay = true;
    try {
      result = execute(parent, target, argument);
    } catch (IllegalArgumentException | IllegalStateException e) {
      // The message names the operation and the second frame of the thrown exception's stack
      // trace.
      exception =
          new IOException(
              "JniAdapter illegal arg or state: "
                  + name
                  + " at "
                  + e.getStackTrace()[1].toString(),
              e.getCause());
    } catch (PosixErrorException e) {
      MaintenanceJniClient.jniErrnoMetric.record(e.getPosixError().getNumber());
      // Example: EAGAIN with failFast false sets okay to false and leaves exception null, so
      // neither callback method runs; with failFast true the same error is passed to onFailure.
      if (!failFast && e.getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EAGAIN) {
        okay = false;
      } else {
        exception = e;
      }
    }
    // The metrics close before the callback is invoked, on every caught outcome.
    latency.stop();
    MaintenanceJniClient.jniInflightMetric.add(metricName(), -1.0);

    if (exception != null) {
      callback.onFailure(exception);
    } else if (okay) {
      callback.onSuccess(result);
    }
    return okay;
  }

  @Override
  public boolean isFailFast() {
    return failFast;
  }

  private String metricName() {
    return "jni=" + name;
  }

  /**
   * @throws PosixErrorException when something goes wrong.
   */
  abstract Object execute(ByteString parent, ByteString target, long argument)
      throws PosixErrorException;

  /** The client's absolute path of a path in a volume: the volume, then the path ("vol/dir/file"). */
  static ByteString absolutePath(ByteString volume, ByteString path) {
    // Example: volume "vol" and path "dir" give vol + SEPARATOR + dir; a path that already starts
    // with SEPARATOR is appended as is, so the separator is not doubled.
    return path.startsWith(PathConstants.SEPARATOR) ? volume.concat(path)
        : volume.concat(PathConstants.SEPARATOR).concat(path);
  }
}
