/*
 * A mutable holder for a closed flag and a connection count.
 */
package com.peldavik.rpc.admission;

class PendingState
{
  boolean closed;
  int numConnections;
}
