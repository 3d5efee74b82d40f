package com.peldavik.data.metadata;

import com.peldavik.data.buffer.ChunkBuffer;

/**
 * Immutable reference to an object version, optionally backed by the chunk buffer it came from.
 */
public class FileObjectRef {
  public final long size;

  public final long objectVersion;

  public FileObjectRef(final long size, final long objectVersion) {
    // Without a backing buffer, source is null.
    this(size, objectVersion, null);
  }

  FileObjectRef(ChunkBuffer objectResource) {
    // The size is taken from the buffer's remaining count, exactly as the buffer reports it.
    this(objectResource.getRemaining(), objectResource.getObjectVersion(), objectResource);
  }

  private FileObjectRef(final long size, final long objectVersion, final ChunkBuffer source) {
    this.size = size;
    this.objectVersion = objectVersion;
    this.source = source;
  }

  public final ChunkBuffer source;
}
