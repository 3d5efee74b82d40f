/*
 * Reads an HTTP request body without blocking, through the servlet read-listener callbacks. It
 * copies the body in chunks into pooled buffers and hands each filled buffer to a buffer sink and
 * then a data sink. Two buffers are used in turn. When the stream reports that it is finished, or
 * a read returns end of input, the sinks and stream are closed and the listener is told of success
 * or failure before the async context is completed. The constructor starts async mode and
 * registers the reader, so callbacks can arrive as soon as construction ends.
 */
package com.peldavik.s3.multipart;

import com.peldavik.client.ClientConfig;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.Metrics;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.auth.WouldBlockException;
import com.peldavik.s3.request.RequestContext;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;

public class AsyncBodyReader implements ReadListener {
    /**
     * Histogram bucket bounds, in bytes, for the number of bytes returned by each single read
     * call.
     */
    private static final long[] chunkSizeBounds = {0, 4096, 8192, 16384,
            32768, 65536, 131072};
    private static final Histogram chunkSizeMetric =
            new Histogram("/s3/chunk_read/size",
                    "Total number of different chunk sizes read " +
                            "during async object/part puts.",
                    chunkSizeBounds, Metrics.MetricDescription.Unit.BYTES);

    /**
     * Caps each read call. For example, an empty 1 MiB buffer takes reads of at most 73728 bytes.
     */
    public static final int CHUNK_BUFFER_SIZE = 72 * 1024;
    private static final int BUFFER_COUNT = 2;
    private final AsyncContext asyncContext;
    private final ServletInputStream inputStream;
    private final DataSink sink;
    private final BufferSink bufferSink;
    private final ExecutableTask listener;
    private final byte[] readChunk;
    private final ReusableBuffer[] buffers;
    /**
     * Index of the buffer being filled. It advances modulo two after each handoff.
     */
    private int currentIndex;
    /**
     * Ensures that success or failure is reported only once, whether completion comes from
     * drainInput or from onError.
     */
    private boolean finished = false;

    AsyncBodyReader(RequestContext requestContext, ServletInputStream inputStream, DataSink sink,
                    BufferSink bufferSink, ExecutableTask listener) throws IOException {
        this.inputStream = inputStream;
        this.sink = sink;
        this.bufferSink = bufferSink;
        this.listener = listener;
        this.asyncContext = requestContext.startAsync();
        this.readChunk = new byte[CHUNK_BUFFER_SIZE];
        // The first buffer is sized to the smaller of the decoded body length and the write buffer
        // size, so a 10-byte body gets a 10-byte buffer. Any later buffer always gets the full
        // write buffer size.
        int bufferSize = (int)Math.min(requestContext.getDecodedLength(),
                ClientConfig.WRITE_BUFFER_SIZE.get());
        this.buffers = new ReusableBuffer[BUFFER_COUNT];
        this.buffers[0] = BufferPool.allocate(bufferSize);
        inputStream.setReadListener(this);
    }

    @Override
    public void onAllDataRead() throws IOException {
        drainInput();
    }

    @Override
    public void onDataAvailable() throws IOException {
        drainInput();
    }

    /**
     * Synchronized because the container callbacks and onError share the buffers, the index and
     * the finished flag.
     */
    private synchronized void drainInput() throws IOException {
        int len = 0;
        boolean readMore = inputStream.isReady();
        // Keeps filling buffers while input is ready and no read has returned end of input.
        while (readMore && len >= 0) {
            ReusableBuffer currentBuffer = buffers[currentIndex];
            int currentOffset = 0;
            while (readMore && currentBuffer.capacity() - currentOffset > 0) {
                int maxLen = Math.min(readChunk.length,
                        currentBuffer.capacity() - currentOffset);
                try {
                    // A WouldBlockException here stops reading until the next callback, but bytes
                    // already in the current buffer are still handed off below.
                    len = inputStream.read(readChunk, 0, maxLen);
                    if (len >= 0) {
                        chunkSizeMetric.record(len);

                        currentBuffer.put(readChunk, 0, len);
                        currentOffset += len;
                    } else {
                        break;
                    }
                } catch (WouldBlockException e) {
                    readMore = false;
                }
            }
            // Nothing was read into this buffer, so it is not passed on and the drain ends.
            if (currentOffset <= 0) {
                break;
            }
            // Flips the buffer so that consumers see the written bytes from position zero.
            currentBuffer.flip();
            bufferSink.accept(currentBuffer);
            sink.write(currentBuffer);
            currentIndex = (currentIndex + 1) % buffers.length;
            // The second buffer is allocated only the first time the index reaches it.
            if (buffers[currentIndex] == null) {
                buffers[currentIndex] =
                        BufferPool.allocate(ClientConfig.WRITE_BUFFER_SIZE.get());
            } else {
                buffers[currentIndex].clear();
            }
        }
        // A negative len means a read hit end of input, even if isFinished was not yet true.
        if (!finished && (inputStream.isFinished() || len < 0)) {
            finished = true;
            // A failure while closing turns the result into a failure report instead of success.
            IOException exception = closeResources();
            if (exception != null) {
                fail(exception);
                return;
            }
            listener.onSuccess();
            asyncContext.complete();
        }
    }

    @Override
    public synchronized void onError(Throwable t) {
        if (finished) {
            return;
        }
        finished = true;
        IOException exception = closeResources();
        if (Logging.isDebug() && exception != null) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Closing resources in use failed %s",
                    exception);
        }
        fail(t);
    }

    /**
     * Maps the throwable to an S3Exception: an S3Exception is kept, a POSIX error is converted,
     * and anything else becomes InternalError.
     */
    private synchronized void fail(Throwable t) {
        S3Exception exception;
        if (t instanceof S3Exception) {
            exception = (S3Exception) t;
        } else if (t instanceof PosixErrorException) {
            exception = S3Exception.fromPosixError((PosixErrorException) t);
        } else {
            exception = new S3Exception(S3ErrorCode.InternalError, t);
        }

        try {
            listener.onFailure(exception);
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sending error response failed %s",
                    e);
        }
        // Completes the async context even when sending the error response threw.
        asyncContext.complete();
    }

    /**
     * Returns the sink's close error or, failing that, the buffer sink's error. Errors from
     * closing the input stream are only logged.
     */
    private synchronized IOException closeResources() {
        IOException exception = null;
        try {
            sink.close();
        } catch (IOException e) {
            exception = e;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Closing the servlet input stream " +
                    "failed %s", e);
        }
        try {
            // A null buffer tells the buffer sink that no more buffers will come.
            bufferSink.accept(null);
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
            }
        }
        for (ReusableBuffer b : buffers) {
            BufferPool.free(b);
        }
        return exception;
    }
}
