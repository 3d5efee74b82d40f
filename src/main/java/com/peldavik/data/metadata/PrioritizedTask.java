/*
 * Holds a scheduling priority and a queue key for an RPC task, both fixed at construction; a task
 * built with skipQueue reports itself as started and has no key.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ErrorAwareCallback;
import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.AbstractRpcTask;

/**
 * Task ordered by an explicit priority; skipQueue marks it as already started.
 */
public abstract class PrioritizedTask extends AbstractRpcTask {
  private final long priority;
  private final String keyIfNotSkipQueue;
  private final boolean skipQueue;

  public PrioritizedTask(
      final String fileId,
      final long priority,
      final boolean skipQueue,
      final ResponseSink sink) {
    // Passes false to ErrorAwareCallback, where NamedStorageTask passes true.
    super(new ErrorAwareCallback(sink, false));
    // With skipQueue the key is null; otherwise it is the file id.
    this.keyIfNotSkipQueue = skipQueue ? null : fileId;
    this.priority = priority;
    this.skipQueue = skipQueue;
  }

  @Override
  public final String getKey() {
    return keyIfNotSkipQueue;
  }

  @Override
  public long getSchedulingPriority() {
    return priority;
  }

  @Override
  public boolean isStarted() {
    return skipQueue;
  }

  @Override
  public boolean isRejected() {
    // Every instance reports not rejected, whatever its arguments.
    return false;
  }
}
