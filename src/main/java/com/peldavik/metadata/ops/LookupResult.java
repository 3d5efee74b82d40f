package com.peldavik.metadata.ops;

import com.peldavik.metadata.InodeMetadata;

/**
 * Result of looking up a file, together with whether the file was newly
 * created.
 */
public class LookupResult {
  /**
   * created is true only when this lookup made the file.
   */
  public LookupResult(boolean created, InodeMetadata metadata) {
    this.created = created;
    this.metadata = metadata;
  }
  public final boolean created;
  public final InodeMetadata metadata;
}
