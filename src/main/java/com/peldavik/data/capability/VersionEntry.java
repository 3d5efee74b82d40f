/*
 * Holds a replica version with its expiry in seconds; equality and hash use only the version, so a
 * removal can match an entry by version alone.
 */
package com.peldavik.data.capability;

class VersionEntry {
  final long version;
  final long expiry;

  VersionEntry(long version, long expiry) {
    this.version = version;
    this.expiry = expiry;
  }

  @Override
  public boolean equals(Object other) {
    return (other instanceof VersionEntry) && (((VersionEntry)other).version == version);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(version);
  }
}
