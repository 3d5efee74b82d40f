package com.peldavik.copy;

/** Kind of a successful file copy result. */
public enum UpdateType {
  /** The file needed no copy. */
  NO_ACTION_REQUIRED,
  /** The file was copied and committed. */
  FINISHED,
  /** Only the replication factor of the target file was updated. */
  UPDATED_REPLICATION_FACTOR
}
