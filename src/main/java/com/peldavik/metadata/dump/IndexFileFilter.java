package com.peldavik.metadata.dump;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the block files (*.idx) of an index checkpoint directory. */
class IndexFileFilter implements FilenameFilter {

  @Override
  public boolean accept(File dir, String name) {
    // Matches the name only, case-sensitively: "a.IDX" is rejected.
    return name.endsWith(".idx");
  }
}
