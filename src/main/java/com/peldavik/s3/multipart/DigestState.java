package com.peldavik.s3.multipart;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.util.Codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Computes the MD5 of an upload's body (its ETag) on the worker pool while the body is read, one
 * buffer at a time and without moving the buffers' positions. The digest is there once the end
 * (null) was accepted.
 */
class DigestState implements BufferSink {
    private final MessageDigest md5;
    private final Executor executor;
    private CompletableFuture<Void> pending = CompletableFuture.completedFuture(null);
    private String digest;

    DigestState(Executor executor) {
        this.executor = executor;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void accept(ReusableBuffer buffer) throws IOException {
        // Waiting first keeps updates in order and one at a time, as a MessageDigest must not be
        // updated concurrently.
        await();
        if (buffer == null) {
            // Runs only after the last update has finished; the hex is lower-cased to match the
            // ETags.
            digest = Codec.toHex(md5.digest()).toLowerCase();
            return;
        }
        // duplicate() shares the bytes but has its own position, so the caller's buffer keeps its
        // position; its bytes must stay unchanged until the next accept or close.
        final ByteBuffer view = buffer.getBuffer().duplicate();
        // At most one update is pending; its failure is reported as IOException by the next accept
        // or close.
        pending = CompletableFuture.runAsync(() -> md5.update(view), executor);
    }

    /** The lower-case hex MD5 of the whole body; null before its end was accepted. */
    synchronized String getDigest() {
        return digest;
    }

    /** Drops a digest that is no longer needed, waiting for the buffer it may still read. */
    synchronized void close() throws IOException {
        await();
    }

    private void await() throws IOException {
        try {
            pending.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            // Reports the update's own failure rather than the wrapper.
            throw new IOException(e.getCause());
        }
    }
}
