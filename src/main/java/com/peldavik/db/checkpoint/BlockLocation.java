/*
 * Pairs a block file index with an offset inside that file.
 */
package com.peldavik.db.checkpoint;

public class BlockLocation {

  public final short blockIndex;
  public final int blockOffset;
  
  BlockLocation(short blockIndex, int blockOffset) {
    this.blockIndex = blockIndex;
    this.blockOffset = blockOffset;
  }

}
