package com.peldavik.copy;

/** The step of a file copy that a TaskFailure happened in. */
public enum TaskOperation {
  /**
   * Names the step in a TaskFailure; printed by its toString.
   */
  CREATE_TMP_FILE,
  SYMLINK,
  COPY_FILE_DATA,
  UPDATE_METADATA,
  UPDATE_REPLICATION_FACTOR,
  COMMIT_TMP_FILE,
  COMMIT_FILE_COPY,
  COMMIT_FILE_RECODE
}
