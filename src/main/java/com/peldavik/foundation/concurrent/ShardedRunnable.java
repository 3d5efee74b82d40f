package com.peldavik.foundation.concurrent;

/**
 * A runnable that is scheduled by its shard key.
 */

public abstract class ShardedRunnable extends ErrorAwareRunnable {

  /**
   * The batch bound to the current thread.
   */
  private static final ThreadLocal<BatchContext> currentBatch = new ThreadLocal<>();

  ShardExecutor flags;
  /**
   * The batch this operation runs in.
   */
  private BatchContext batch;

  /**
   * Key of the shard this operation is scheduled in.
   */
  public abstract Object getShardKey();

  @Override
  protected String getName() {
    return "SimpleShardedRunnable";
  }

  /**
   * Attaches the given batch to this operation and binds it to the current
   * thread.
   */
  public void attachBatch(BatchContext batch) {
    // A second, different batch is rejected because the first batch would never complete.
    assert ((this.batch == null) || (batch == this.batch))
        : "Operation has already batchContext, would leak control flows";
    assert (batch != null);
    this.batch = batch;
    // The thread-local keeps the batch after the run; bindCurrentBatch can replace it.
    currentBatch.set(this.batch);
  }

  /**
   * Changes the batch that is bound to the running operation.
   */
  public void rebindBatch(BatchContext batch) {
    // Unlike attachBatch, this may replace an existing batch.
    assert (batch != null);
    this.batch = batch;
    currentBatch.set(this.batch);
  }

  /**
   * Returns the batch context of this task.
   */
  public BatchContext getBatch() {
    return this.batch;
  }

  /**
   * Whether it is safe to only lock this shard for reading.
   */
  public abstract boolean isReadOnly();

  /**
   * A short human readable description, otherwise empty.
   */
  public String getDescription() {
    return "";
  }

  @Override
  public String toString() {
    return super.toString() + "|" + getDescription() + "|" + batch;
  }

  // -- Debugging helpers ------------------------------------------

  public static void assertBatchPresent() {
    assert (currentBatch.get() != null);
  }

  public static void assertBatchBound(BatchContext batch) {
    // Only checks that some batch is bound, not that it is the given one.
    assert (currentBatch.get() != null);
  }

  public static void bindCurrentBatch(BatchContext batch) {
    currentBatch.set(batch);
  }
}
