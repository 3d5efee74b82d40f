/*
 * Remapping function for ConcurrentMap.compute: it keeps an existing entry unless the new version
 * is higher, and then creates one that expires KEEP_ALIVE_TIME after deadlineBase.
 */
package com.peldavik.data.capability;

import com.google.protobuf.ByteString;

import java.util.function.BiFunction;

class VersionUpdater implements BiFunction<ByteString, VersionEntry, VersionEntry> {
  final long version;
  final long deadlineBase;
  final ReplicaDeleteVersions owner;

  VersionUpdater(ReplicaDeleteVersions owner, long version, long deadlineBase) {
    this.owner = owner;
    this.version = version;
    this.deadlineBase = deadlineBase;
  }

  @Override
  public VersionEntry apply(ByteString deviceId, VersionEntry versionEntry) {
    // Example: with an existing version 5, recording 5 or 3 keeps the old entry and its expiry,
    // while recording 6 replaces it with a fresh expiry.
    if (versionEntry == null || versionEntry.version < version) {
      return new VersionEntry(version, deadlineBase + ReplicaDeleteVersions.KEEP_ALIVE_TIME.getInS());
    }
    return versionEntry;
  }
}
