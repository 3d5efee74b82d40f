package com.peldavik.metadata.volume.storage;

import com.google.common.primitives.Longs;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.metadata.volume.VolumeAccounting;

/**
 * The counters a new volume starts with.
 */
public final class VolumeCounters {

  private VolumeCounters() {
  }

  /** Sets the last inode id handed out (the root's id for a new volume). */
  public static void initialize(long lastInodeId, IndexWriter2 writer) {
    // A new volume passes its root's id, e.g. 1, so the first id DeviceSettings.createInodeId
    // hands out is 2.
    writer.write(0, VolumeAccounting.INODE_COUNT_KEY, Longs.toByteArray(lastInodeId));
  }
}
