/*
 * Holds the payload length and checksum decoded from one frame header.
 */
package com.peldavik.foundation;

class FrameHeader {
    final int dataLength;
    final int checksum;

    FrameHeader(int dataLength, int checksum) {
        this.dataLength = dataLength;
        this.checksum = checksum;
    }

}
