/*
 * Pairs returned bytes with a separate length; GzipFileReader sets that length before filtering
 * and the final cut, so it can exceed the data length.
 */
package com.peldavik.statusserver;

public class ReadResult {

    private int uncompressedLength;
    private byte[] data;

    public ReadResult(int length, byte[] data) {
        this.uncompressedLength = length;
        this.data = data;
    }

    public int getLength() {
        return uncompressedLength;
    }

    public byte[] getData() {
        return data;
    }

}
