/*
 * Base for storage tasks that are queued under a caller-supplied key but not prioritized; results
 * reach the sink through an ErrorAwareCallback, priority is fixed at 0 and isRejected always
 * returns true.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ErrorAwareCallback;
import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.AbstractRpcTask;

/**
 * Task which is not prioritized.
 */
public abstract class NamedStorageTask extends AbstractRpcTask {
  private final String keyForQueue;

  public NamedStorageTask(final String keyForQueue, final ResponseSink sink) {
    super(new ErrorAwareCallback(sink, true));
    this.keyForQueue = keyForQueue;
  }

  @Override
  public String getKey() {
    return keyForQueue;
  }

  @Override
  public final long getSchedulingPriority() {
    return 0;
  }

  @Override
  public final boolean isRejected() {
    return true;
  }

  @Override
  public boolean isStarted() {
    return false;
  }
}
