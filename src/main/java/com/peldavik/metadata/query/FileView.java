package com.peldavik.metadata.query;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCDATAMODEL;

/** A file met by a query; its parts are loaded on first use, each may be null. */
interface FileView {

  long getFileId();

  InodeMetadata getInodeMetadata();

  /**
   * Unlike getInodeMetadata, loading these two may fail with ErrorResponseException.
   */
  FileMetadata getFileMetadata() throws ErrorResponseException;

  MRCDATAMODEL.FileErrorDetails getFileError() throws ErrorResponseException;
}
