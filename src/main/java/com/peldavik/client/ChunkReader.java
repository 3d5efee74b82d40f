/*
 * Reads the byte range from the starting position up to the fixed limit of an open file through
 * JniClientAdapter, one chunk per read call, into a buffer the caller supplies. The position field
 * is the only read state and moves forward after each chunk. Both read and close time themselves
 * under their file-operation name and rethrow PosixErrorException as ErrorResponseException. After
 * close, fileId is -1, so a second close makes no backend call.
 */
package com.peldavik.client;

import com.peldavik.metrics.BucketedTimer;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;

import lombok.SneakyThrows;

public class ChunkReader implements ChunkedReader {

    public ChunkReader(RPC.UserCredentials credentials, JniClientAdapter source,
            long fileId, long position, long limit) {
        this.source = source;
        this.credentials = credentials;
        this.position = position;
        this.fileId = fileId;
        this.limit = limit;
    }

    @Override
    @SneakyThrows
    public void read(ReusableBuffer buffer) {
        // The buffer must arrive fresh, at position 0 and open to its full capacity, so the chunk
        // is written from its start.
        assert buffer.position() == 0;
        assert buffer.remaining() == buffer.capacity();

        final BucketedTimer timer = ClientConfig.metrics.startTimer();

        try {
            if (limit - position > 0) {
                // The chunk size is the bytes left, capped at buffer capacity. For example,
                // position 100, limit 1000 and capacity 256 read 256 bytes. The int cast holds
                // because the minimum never exceeds the int capacity.
                int readSize = (int) Math.min(limit - position, buffer.capacity());

                source.read(fileId, buffer, position, readSize);
                // Advancing by the buffer's limit after the read makes the next call continue
                // where this chunk ended.
                position += buffer.limit(); // one chunk per read call.
            } else {
                // Nothing left to read: hand back an empty buffer.
                buffer.limit(buffer.position());
            }
        } catch (PosixErrorException e) {
            throw new ErrorResponseException(e);
        } finally {
            // Stopping the timer in finally records failed reads too.
            timer.stopQualified(FileOperation.READ.toString());
        }
    }

    @Override
    public void close() throws ErrorResponseException {
        final BucketedTimer timer = ClientConfig.metrics.startTimer();
        try {
            // A fileId of -1 marks the file as closed, so a repeated close skips the backend.
            if (fileId != -1) {
                source.close(credentials, fileId);
            }
            fileId = -1;
        } catch (PosixErrorException e) {
            throw new ErrorResponseException(e);
        } finally {
            timer.stopQualified(FileOperation.CLOSE.toString());
        }
    }

    private final JniClientAdapter source;
    private final RPC.UserCredentials credentials;
    private final long limit;
    private long position;
    private long fileId;
}
