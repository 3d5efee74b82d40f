package com.peldavik.rpc.admission;

/**
 * A policy that limits the number of requests
 * being handled concurrently.
 */
public class RequestCountPolicy implements AdmissionPolicy
{
  private final int maxRequests;

  public RequestCountPolicy(int maxRequests)
  {
    this.maxRequests = maxRequests;
  }

  @Override
  public boolean hasCapacity(long bytesInFlight, int requestsInFlight)
  {
    // The comparison is strict: with 500 as the limit, at most 500 requests are admitted.
    return (requestsInFlight < this.maxRequests);
  }

  @Override
  public String toString()
  {
    return this.maxRequests + " requests";
  }
}
