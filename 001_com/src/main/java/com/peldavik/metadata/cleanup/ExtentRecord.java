package com.peldavik.metadata.cleanup;

/**
 * Holds one extent's position, length, flags and payload; the array is shared with the caller, not
 * copied.
 */
public
class ExtentRecord {

    private final int extentId;
    private final int extentOffset;
    private final int extentLength;
    private final int extentFlags;
    private final byte[] extentData;

    ExtentRecord(int extentId,
            int extentOffset, int extentLength, int extentFlags,
            byte[] extentData) {
        this.extentId = extentId;
        this.extentOffset = extentOffset;
        this.extentLength = extentLength;
        this.extentFlags = extentFlags;
        this.extentData = extentData;
    }


    /**
     * Only a null payload counts as empty; a zero-length array does not, unlike BlockRecord.
     */
    public boolean isEmpty() {
        return extentData == null;
    }


    public int getExtentId() {
        return extentId;
    }


    public int getExtentOffset() {
        return extentOffset;
    }


    public int getExtentLength() {
        return extentLength;
    }


    public int getExtentFlags() {
        return extentFlags;
    }


    public byte[] getExtentData() {
        return extentData;
    }

}
