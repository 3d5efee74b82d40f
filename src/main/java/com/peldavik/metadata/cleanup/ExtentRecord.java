/*
 * Carries the result of one extent cleanup scan, which is four counters plus a resume key. The
 * counters come from the constructor's positional int parameters. getProcessedCount returns the
 * first, getHardlinksCorrectedCount the second, getTombstonesDeletedCount the third and
 * getLayoutsCorrectedCount the fourth.
 */
package com.peldavik.metadata.cleanup;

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
     * Only a null resume key means the scan is done; a zero-length array does not, unlike BlockRecord.
     */
    public boolean isDone() {
        return extentData == null;
    }


    public int getProcessedCount() {
        return extentId;
    }


    public int getHardlinksCorrectedCount() {
        return extentOffset;
    }


    public int getTombstonesDeletedCount() {
        return extentLength;
    }


    public int getLayoutsCorrectedCount() {
        return extentFlags;
    }


    /**
     * Returns the stored array itself, and null once the scan is done.
     */
    public byte[] getNextStart() {
        return extentData;
    }

}
