/*
 * Adapts the positional read and write calls of DirectIoFile to a SeekableByteChannel by keeping
 * its own cursor, which each read or write advances by the count the file returns.
 */
package com.peldavik.data.metadata;

import com.peldavik.bridge.DirectIoFile;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Non-threadsafe SeekableByteChannel that uses DirectIoFile underneath. */
class DirectIoFileChannel implements SeekableByteChannel {

    private final DirectIoFile file;
    private long filePosition;

    DirectIoFileChannel(DirectIoFile file) {
        super();
        this.file = file;
    }

    @Override
    public void close() {
        file.close();
    }

    @Override
    public boolean isOpen() {
        return file.isOpen();
    }

    @Override
    public long position() {
        return filePosition;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        filePosition = newPosition;
        return this;
    }

    @Override
    public int read(ByteBuffer dst) {
        // Direct buffers are checked only when assertions are enabled. The cursor moves by exactly
        // the returned count, so after a short read it sits just past the bytes received.
        assert dst.isDirect();

        int readBytes = file.read(dst, filePosition);
        filePosition += readBytes;
        return readBytes;
    }

    @Override
    public int write(ByteBuffer src) {
        assert src.isDirect();

        int writtenBytes = file.write(src, filePosition);
        filePosition += writtenBytes;
        return writtenBytes;
    }


    @Override
    public long size() {
        return file.size();
    }

    @Override
    public SeekableByteChannel truncate(long newSize) {
        file.truncate(newSize);
        return this;
    }

}
