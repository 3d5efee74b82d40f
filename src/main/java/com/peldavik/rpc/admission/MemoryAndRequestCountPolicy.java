/*
 * An admission policy that admits only while both bytes and requests in flight stay below their
 * limits.
 */
package com.peldavik.rpc.admission;

import com.peldavik.util.UnitFormatter;

public class MemoryAndRequestCountPolicy implements AdmissionPolicy
{
  private final int maxRequests;
  private final long maxBytes;

  public MemoryAndRequestCountPolicy(int maxRequests, long maxBytes)
  {
    this.maxRequests = maxRequests;
    this.maxBytes = maxBytes;
  }

  @Override
  public boolean hasCapacity(long bytesInFlight, int requestsInFlight)
  {
    // Both bounds are strict: with maxRequests 10, nine requests in flight still admit and ten do
    // not.
    return (bytesInFlight < this.maxBytes) && (requestsInFlight < this.maxRequests);
  }

  @Override
  public String toString()
  {
    return UnitFormatter.formatBinaryBytes(this.maxBytes) + " RAM + " + this.maxRequests + " requests";
  }
}
