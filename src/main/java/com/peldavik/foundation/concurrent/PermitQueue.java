package com.peldavik.foundation.concurrent;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Unbounded queue for one or more consumers: each element added gives one permit, a consumer takes
 * a permit before it takes an element, waiting up to a timeout for one.
 */
public class PermitQueue<T> {

  private final ConcurrentLinkedQueue<T> elements = new ConcurrentLinkedQueue<>();
  /**
   * Starts with no permits: a consumer gets one only for an element added before.
   */
  private final Semaphore permits = new Semaphore(0);

  public void add(T element) {
    elements.add(element);
    // Released after the element is added, so a consumer holding a permit always finds an element
    // to poll.
    permits.release();
  }

  /**
   * @return the head of the queue, or null if none came within timeoutMs.
   */
  public T poll(long timeoutMs) throws InterruptedException {
    if (!permits.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
      return null;
    }
    return elements.poll();
  }

  /**
   * @return the head of the queue, or null if it is empty; does not wait.
   */
  public T tryPoll() {
    if (!permits.tryAcquire()) {
      return null;
    }
    return elements.poll();
  }

  public int size() {
    // May briefly lag the queue: an element counts only once its permit is released.
    return permits.availablePermits();
  }
}
