/*
 * An admission policy that caps only bytes in flight and ignores the request count. Because the
 * bound is strict, admission stops once bytes reach maxBytes.
 */
package com.peldavik.rpc.admission;

import com.peldavik.util.UnitFormatter;

class MemoryLimitPolicy implements AdmissionPolicy
{
  private final long maxBytes;

  MemoryLimitPolicy(long maxBytes)
  {
    this.maxBytes = maxBytes;
  }

  @Override
  public boolean hasCapacity(long bytesInFlight, int requestsInFlight)
  {
    return (bytesInFlight < this.maxBytes);
  }

  @Override
  public String toString()
  {
    return UnitFormatter.formatBinaryBytes(this.maxBytes) + " RAM";
  }
}
