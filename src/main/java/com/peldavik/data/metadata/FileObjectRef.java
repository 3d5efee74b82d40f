package com.peldavik.data.metadata;

import com.peldavik.data.buffer.ChunkBuffer;

/**
 * Immutable reference to an object version, optionally backed by the chunk buffer it came from.
 */
public class FileObjectRef {
  public final long objectId;

  public final long objectVersion;

  public FileObjectRef(final long objectId, final long objectVersion) {
    // Without a backing buffer, source is null.
    this(objectId, objectVersion, null);
  }

  FileObjectRef(ChunkBuffer objectResource) {
    // The object id is taken from the buffer's remaining count, exactly as the buffer reports it.
    this(objectResource.getRemaining(), objectResource.getObjectVersion(), objectResource);
  }

  private FileObjectRef(final long objectId, final long objectVersion, final ChunkBuffer source) {
    this.objectId = objectId;
    this.objectVersion = objectVersion;
    this.source = source;
  }

  public final ChunkBuffer source;
}
