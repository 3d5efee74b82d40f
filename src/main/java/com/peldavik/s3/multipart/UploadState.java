package com.peldavik.s3.multipart;

import com.peldavik.client.ChunkedWriter;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Writes an upload's body into its file on the worker pool, one buffer at a time: a buffer is
 * written while the next one is read, and write returns only once the previous write finished,
 * so the reader never reuses a buffer still being written. The first failure ends the writing
 * and is reported by close.
 */
class UploadState implements DataSink {
    private final ChunkedWriter writer;
    private final Executor executor;
    private CompletableFuture<Void> pending = CompletableFuture.completedFuture(null);

    UploadState(ChunkedWriter writer, long length, Executor executor) {
        this.writer = writer;
        this.executor = executor;
        // The length is set before any write reaches the writer.
        writer.setLength(length);
    }

    @Override
    public synchronized void write(ReusableBuffer buffer) {
        // Blocks until the previous buffer was written, so at most one write is in flight.
        awaitPending();
        // Chained on pending: once a write failed, every later stage fails without calling the
        // writer, so close sees the first failure.
        pending = pending.thenRunAsync(() -> {
            try {
                writer.write(buffer);
            } catch (IOException e) {
                // Made unchecked to leave the lambda; close unwraps it back to the IOException.
                throw new IllegalStateException(e);
            }
        }, executor);
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            pending.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            // The writer is closed on failure too, before the error is rethrown.
            writer.close();
            // For a write failure the cause is the IllegalStateException from write, and its cause
            // the writer's IOException; a cause without one is reported as it is.
            Throwable cause = e.getCause().getCause() != null ? e.getCause().getCause() : e.getCause();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
        writer.close();
    }

    /** Waits for the write before; a failed one stays in pending for close to report. */
    private void awaitPending() {
        try {
            pending.join();
        } catch (RuntimeException e) {
            // reported by close
        }
    }
}
