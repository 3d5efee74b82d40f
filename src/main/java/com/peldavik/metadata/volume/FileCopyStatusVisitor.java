package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;

/**
 * Visits the file copy statuses kept in a volume's accounting index, by copy path.
 */
public interface FileCopyStatusVisitor {

  /**
   * Called once for each status found, with the path of the copy.
   */
  void visit(String path, MRCDATAMODEL.FileCopyStatus status);
}
