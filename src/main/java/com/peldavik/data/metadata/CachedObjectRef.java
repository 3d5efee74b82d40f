/*
 * Pairs a FileObjectRef with a cacheable flag; the ChunkBuffer constructor builds the reference
 * from that buffer and always marks it cacheable.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.buffer.ChunkBuffer;

public class CachedObjectRef {
  public final FileObjectRef objectRef;

  public final boolean cacheable;

  public CachedObjectRef(ChunkBuffer resources) {
    this(new FileObjectRef(resources), true);
  }

  public CachedObjectRef(final FileObjectRef resources, final boolean cacheable) {
    this.objectRef = resources;

    this.cacheable = cacheable;
  }
}
