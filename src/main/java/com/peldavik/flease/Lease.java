/*
 * Pairs a holder name with an absolute expiry time in milliseconds. NONE has a null holder and a
 * timeout of 0, which isEmpty detects.
 */
package com.peldavik.flease;

import com.peldavik.foundation.Clock;

/** A lease holder with its timeout. */
public class Lease {
  public static final Lease NONE = new Lease(null, 0L);

  private final String holder;
  private final long timeoutMs;
  
  public Lease(
    String holder,
    long timeoutMs)
    {
    this.holder = holder;
    this.timeoutMs = timeoutMs;
    }
  
  public String getHolder() {
    return holder;
    }  
  
  public long getLeaseTimeoutMs() {
    return timeoutMs;
    }

  /** Answers whether this lease is still valid immediately. */
  public boolean isValid() {
    // The timeout is an absolute clock value, so validity is re-checked against the current time
    // on every call.
    return Clock.currentTimeMillis() < timeoutMs;
    }

  public boolean isEmpty() {
    // Only the timeout is tested, so a lease with a holder and a timeout of 0 also counts as
    // empty.
    return timeoutMs == 0L;
    }
  
  @Override
  public boolean equals(Object o) {
    if (o instanceof Lease) {
      Lease that = (Lease) o;
      return
          that.timeoutMs == timeoutMs
          && sameHolder(that);
      }
    return false;
    }

  @Override
  public int hashCode() {
    // Leases cannot serve as hash keys, because this always throws.
    throw new UnsupportedOperationException("Not implemented.");
    }

  public boolean sameHolder(Lease that) {
    // Null-safe: two null holders match, and a single null holder does not.
    return
      that.holder == holder 
      || that.holder != null
      && holder != null
      && that.holder.equals(holder);
    }
  
  @Override
  public String toString() {
    return holder + "/" + timeoutMs;
    }
  }
