package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.Callback;

import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

/**
 * Entry points for the flease thread; the enqueue methods hand work to that thread and return
 * without waiting.
 */
public interface FleaseService
  {
  public Membership getDeviceKey();

  /**
   * Lease for the cell answered directly, without going through the queue.
   */
  public Lease acquireLease(ByteString id);

  /** Enqueues a proposal for the cell with the given acceptor list. */
  public void enqueueLeaseList(
      ByteString id,
      List acceptorIds);

  public void enqueueLeaseRemoval(ByteString id, List acceptorIds);

  /**
   * Change the state of an individual cell.
   */
  public void enqueueSetting(
      ByteString id,
      boolean setting,
      Callback callback);

  /**
   * Change the state of the entire service.
   */
  public void enqueueToggle(boolean setting, Callback callback);

  public void logCellStatus(ByteString id);

  /** Answers a snapshot taken on the flease thread; blocks until it is available. */
  public SortedMap snapshotLeases()
    throws InterruptedException;

  public String describeLease(ByteString id);

  /** Enqueues a message for processing on the flease thread. */
  public void enqueueMessage(Message2 message);

  /**
   * Items are handled together as a single queued task.
   */
  public void enqueueBatch(Collection<Message2> items);

  /**
   * Removes all cells from the store.
   */
  public void flushState();

  int getLeaseCount();
}
