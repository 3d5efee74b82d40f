package com.peldavik.rpc.admission;

import com.google.common.collect.Lists;
import com.peldavik.util.UnitFormatter;

import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Tracks the state of the pending requests for one RPC target or for all requests.
 */
class AdmissionQueue
{
  /**
   * Field updaters give atomic counters without an extra object per queue; the fields they name
   * must stay volatile and keep these names.
   */
  private final static AtomicLongFieldUpdater<AdmissionQueue> bytesInFlightUpdater =
      AtomicLongFieldUpdater.newUpdater(AdmissionQueue.class, "bytesInFlight");

  private final static AtomicIntegerFieldUpdater<AdmissionQueue> requestsInFlightUpdater =
      AtomicIntegerFieldUpdater.newUpdater(AdmissionQueue.class, "requestsInFlight");

  private final AdmissionPolicy policy;

  /**
   * Waiters to resume once capacity is available; changed under this queue's lock.
   */
  private volatile List workersToNotify;

  private volatile long bytesInFlight;
  private volatile int requestsInFlight;

  private final static AtomicLongFieldUpdater<AdmissionQueue> maxBytesInFlightUpdater =
      AtomicLongFieldUpdater.newUpdater(AdmissionQueue.class, "maxBytesInFlight");

  private final static AtomicIntegerFieldUpdater<AdmissionQueue> maxRequestsInFlightUpdater =
      AtomicIntegerFieldUpdater.newUpdater(AdmissionQueue.class, "maxRequestsInFlight");

  private final static AtomicLongFieldUpdater<AdmissionQueue> blockedConnectionsUpdater =
      AtomicLongFieldUpdater.newUpdater(AdmissionQueue.class, "totalConnectionsBlocked");

  volatile private long maxBytesInFlight;
  volatile private int maxRequestsInFlight;
  volatile private long totalConnectionsBlocked;

  AdmissionQueue(AdmissionPolicy policy)
  {
    this.policy = policy;
  }

  /**
   * Checks if the policy allows to immediately admit this waiter
   *
   * @return true if the waiter can be admitted immediately
   */
  boolean tryAdmitOrWait(AdmissionWaiter waiter)
  {
    // fast path without locking
    final long bytes = bytesInFlightUpdater.get(this);
    final int requests = requestsInFlightUpdater.get(this);

    // Checks capacity without locking. Concurrent admissions can both see capacity, so the limit
    // can be overshot.
    if (policy.hasCapacity(bytes, requests))
      return true;

    // slow path that aggregates all waiters in a collection until
    // it is woken up
    synchronized (this)
    {
      if (this.workersToNotify == null)
        this.workersToNotify = Lists.newArrayList();

      // Each waiter appears at most once. The blocked counter rises only when a new waiter is
      // added.
      if (!workersToNotify.contains(waiter))
      {
        workersToNotify.add(waiter);
        blockedConnectionsUpdater.incrementAndGet(this);
      }

      // A release may have run before this waiter was listed; check again now that it is visible.
      if (policy.hasCapacity(bytesInFlightUpdater.get(this), requestsInFlightUpdater.get(this)))
      {
        workersToNotify.remove(waiter);
        return true;
      }
    }

    return false;
  }

  /**
   * Just add the bytes in-flight without any checking.
   */
  void addBytes(long bytes)
  {
    final long newBytesInFlight = bytesInFlightUpdater.addAndGet(this, bytes);
    // A single compareAndSet that may lose under contention, so the recorded maximum can stay
    // below the true peak.
    if (newBytesInFlight > this.maxBytesInFlight)
      maxBytesInFlightUpdater.compareAndSet(this, this.maxBytesInFlight, newBytesInFlight);

    // Each addBytes call also counts as exactly one request.
    final int newRequestsInFlight = requestsInFlightUpdater.incrementAndGet(this);
    if (newRequestsInFlight > this.maxRequestsInFlight)
      maxRequestsInFlightUpdater.compareAndSet(this, this.maxRequestsInFlight, newRequestsInFlight);
  }

  void release(int requests, long bytes)
  {
    final long newBytesInFlight = bytesInFlightUpdater.addAndGet(this, -bytes);
    final int newRequestsInFlight = requestsInFlightUpdater.addAndGet(this, -requests);

    // Waiters are woken only once the policy reports capacity again after this release.
    if (!policy.hasCapacity(newBytesInFlight, newRequestsInFlight))
      return;

    List workersToNotify = this.workersToNotify;
    if (workersToNotify == null)
      return;

    // The list is swapped out under the lock, so each waiter is resumed by exactly one releaser;
    // resume() is called outside the lock.
    synchronized (this)
    {
      // worker list might have changed...
      workersToNotify = this.workersToNotify;
      if (workersToNotify != null)
        this.workersToNotify = null;
    }

    if (workersToNotify == null)
      return;

    for (final AdmissionWaiter victim : (List<AdmissionWaiter>) workersToNotify)
    {
      victim.resume();
    }
  }

  @Override
  public String toString()
  {
    final List workersToNotify = this.workersToNotify;

    String result = this.requestsInFlight + " requests (" +
        this.maxRequestsInFlight + " max), " +
        UnitFormatter.formatBinaryBytes(this.bytesInFlight) + " (" +
        UnitFormatter.formatBinaryBytes(this.maxBytesInFlight) + " max) , limited on " +
        this.policy.toString() + ", " +
        ((workersToNotify != null) ?
         workersToNotify.size() + " socket workers that have blocked connections, " : "")
        + blockedConnectionsUpdater.get(this) + " times blocked since start";

    // Queues that have blocked waiters are shown in bold in the HTML description.
    if (workersToNotify != null)
      return "<b>" + result + "</b>";
    else
      return result;
  }

  synchronized int size()
  {
    return this.workersToNotify == null ? 0 : this.workersToNotify.size();
  }
}
