/*
 * Wraps a fixed-capacity ArrayBlockingQueue and reports each enqueue, dequeue and refused offer to
 * a QueueMetrics listener. Producers call offer, which fails once the queue is full or closed.
 * Consumers use take, poll or drainAll. Closing only stops new offers, so elements already queued
 * can still be taken or drained.
 */
package com.peldavik.foundation.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A bounded queue with a single priority.
 */
public class BoundedQueue implements Takeable {

  private final QueueMetrics listener;
  private final ArrayBlockingQueue<Object> queue;
  private volatile boolean closed;

  public BoundedQueue(int capacity, QueueMetrics listener) {
    this.listener = listener;
    queue = new ArrayBlockingQueue<>(capacity);
  }

  public boolean offer(Object element) {
    // After close, offers are refused and counted the same way as a full queue.
    if (closed) {
      listener.recordQueueFull();
      return false;
    }
    // The size is read before the insert, so the listener gets the length the element joined.
    // Under concurrent producers this is only a snapshot.
    int queueSizeBefore = queue.size();
    if (queue.offer(element)) {
      listener.recordEnqueue(queueSizeBefore);
      return true;
    }
    listener.recordQueueFull();
    return false;
  }

  @Override
  public Object take() throws InterruptedException {
    Object item = queue.take();
    listener.recordDequeue();
    return item;
  }

  public Object poll() {
    Object item = queue.poll();
    // poll returns null on an empty queue, so only a real removal is counted.
    if (item != null) {
      listener.recordDequeue();

    }
    return item;
  }

  boolean isEmpty() {
    return queue.isEmpty();
  }

  int size() {
    return queue.size();
  }

  /**
   * Transfer all elements into the returned list, leaving queue empty.
   */
  public List drainAll() {
    List<Object> result = new ArrayList<>();
    queue.drainTo(result);
    // This is recorded once as a batch of the drained size, which may be 0.
    listener.recordDequeueBatch(result.size());
    return result;
  }

  public void close() {
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }

  public Map<Integer, Integer> sizeByPriority() {
    Map<Integer, Integer> queueLengthByPriority = new TreeMap<>();
    // Every element sits at the single priority 0, so five queued elements give {0=5}.
    queueLengthByPriority.put(0 /* priority */, this.size());
    return queueLengthByPriority;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder("SinglePriorityQueue:");
    buffer.append(queue.toString());
    return buffer.toString();
  }
}
