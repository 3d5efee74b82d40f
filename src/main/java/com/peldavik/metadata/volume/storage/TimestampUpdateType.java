package com.peldavik.metadata.volume.storage;

/**
 * The timestamps of an inode a {@link TimestampUpdate} sets.
 */
public enum TimestampUpdateType {
  /** ctime and mtime together. */
  CTIME_AND_MTIME,
  /** The access time. */
  ATIME
}
