/*
 * Holds a block id, version and data array exactly as passed in; the constructor stores the array
 * reference and the getter hands back that same reference.
 */
package com.peldavik.metadata.cleanup;

public
class BlockRecord {

    private final int blockId;
    private final int blockVersion;
    private final byte[] blockData;

    BlockRecord(int blockId, int blockVersion, byte[] blockData) {
        this.blockId = blockId;
        this.blockVersion = blockVersion;
        this.blockData = blockData;
    }


    /**
     * Null data and a zero-length array both count as empty.
     */
    public boolean isEmpty() {
        return blockData == null || blockData.length == 0;
    }


    public int getBlockId() {
        return blockId;
    }


    public int getBlockVersion() {
        return blockVersion;
    }


    public byte[] getBlockData() {
        return blockData;
    }

}
