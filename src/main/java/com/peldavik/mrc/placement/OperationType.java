package com.peldavik.mrc.placement;

/**
 * The replica operations sent to storage devices, as named to the task's operation tracker.
 */
enum OperationType {
  /**
   * Each constant names one kind of request sent to a storage device.
   */
  VERIFY_PLACEMENT,
  FORGET_ORPHANED_FILE,
  REMOVE_REPLICA,
  ADD_REPLICA,
  GET_SUITABLE_DATA_DEVICE,
  REPLICA_STRIPE
}
