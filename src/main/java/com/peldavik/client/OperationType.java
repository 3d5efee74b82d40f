package com.peldavik.client;

/** The kinds of operations MaintenanceJniClient reports to a task's operation tracker. */
enum OperationType {
  GET_EC_REBUILD_STATE,
  UPDATE_FILE_SIZE,
  UNLINK_FILE,
  DELETE_FILE_DATA,
  SYMLINK,
  RMDIR,
  CONDITIONAL_UNLINK,
  CONDITIONAL_RENAME
}
