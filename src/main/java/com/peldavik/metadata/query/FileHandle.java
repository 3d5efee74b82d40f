/*
 * Lazily loads and caches a file's inode, metadata and error details through a non-transactional
 * session, one lookup per part. A lookup is repeated on later calls until it returns non-null.
 * Each loader turns a RetryableException from the session into an INTERNAL_SERVER_ERROR response
 * (after an assertion failure when assertions are enabled) and rethrows any other exception
 * unchanged. The fields are protected so subclasses can fill the same caches.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

/**
 * In-memory handle to a metadata file whose parts are loaded lazily.
 */
class FileHandle implements FileView {
  protected final AccessSession tx;
  protected final long fileId;

  protected InodeMetadata cachedFile;
  protected FileMetadata cachedInfo;
  protected MRCDATAMODEL.FileErrorDetails cachedErrorDetails;

  FileHandle(long fileId, AccessSession tx) {
    // Precondition: the session must be non-transactional; this is checked only when assertions
    // are enabled.
    assert !tx.isTransactional();

    this.fileId = fileId;
    this.tx = tx;
  }

  @Override
  public long getFileId() {
    return fileId;
  }

  // The rest of lazy loads are tx-bound.

  @Override
  @SneakyThrows
  public InodeMetadata getInodeMetadata() {
    // A null result is not remembered, so the next call queries the session again.
    if (null == cachedFile) {
      try {
        cachedFile = tx.getFile(fileId);
      } catch (Exception e) { // the session throws RetryableException undeclared (sneaky)
        // Exceptions other than RetryableException propagate as they are.
        if (!(e instanceof RetryableException)) throw e;
        assert false : "Unexpected transaction abort for " + tx;
        throw new ErrorResponseException(
            RPC.ErrorType.INTERNAL_SERVER_ERROR, "Unexpected transaction abort");
      }
    }
    return cachedFile;
  }

  @Override
  public FileMetadata getFileMetadata() throws ErrorResponseException {
    if (null != cachedInfo) {
      return cachedInfo;
    }
    try {
      cachedInfo = tx.getFileMetadata(fileId);
    } catch (Exception e) { // the session throws RetryableException undeclared (sneaky)
      if (!(e instanceof RetryableException)) throw e;
      assert false : "Unexpected transaction abort for " + tx;
      throw new ErrorResponseException(
          RPC.ErrorType.INTERNAL_SERVER_ERROR, "Unexpected transaction abort");
    }
    return cachedInfo;
  }

  /**
   * Same caching as getFileMetadata: a null result is not remembered.
   */
  @Override
  public MRCDATAMODEL.FileErrorDetails getFileError() throws ErrorResponseException {
    if (null != cachedErrorDetails) {
      return cachedErrorDetails;
    }
    try {
      cachedErrorDetails = tx.getFileErrorDetails(fileId);
    } catch (Exception e) { // the session throws RetryableException undeclared (sneaky)
      if (!(e instanceof RetryableException)) throw e;
      assert false : "Unexpected transaction abort for " + tx;
      throw new ErrorResponseException(
          RPC.ErrorType.INTERNAL_SERVER_ERROR, "Unexpected transaction abort");
    }
    return cachedErrorDetails;
  }
}
