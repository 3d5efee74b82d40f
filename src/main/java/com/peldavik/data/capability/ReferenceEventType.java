package com.peldavik.data.capability;

/**
 * Kind of holder of a reference to a replicated file, as recorded by {@link ReferenceTracker}.
 */
public enum ReferenceEventType {
  RPC_REQUEST,
  REPLICATION_EVENT,
  CLOSE_EVENT
}
