package com.peldavik.http;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.AsyncRequestContent;
import org.eclipse.jetty.util.Callback;

/**
 * Write a request's content to the socket.
 */
public class RequestBodyWriter  implements Closeable {

    private final AsyncRequestContent body;
    private final Request request;
    private final long idleTimeoutMillis;

    private static final long DEFAULT_TIMEOUT_MILLIS = 60000;

    /**
     * E.g. a request idle timeout of 0 or less gives 60000 ms, 120000 gives 60000, and 5000 gives
     * 5000.
     */
    RequestBodyWriter(Request request, AsyncRequestContent body) {
        this.body = body;
        this.request = request;

        // request's idle timeout, capped at the default
        this.idleTimeoutMillis = (request.getIdleTimeout() > 0)
                ? Math.min(request.getIdleTimeout(), DEFAULT_TIMEOUT_MILLIS) : DEFAULT_TIMEOUT_MILLIS;
    }

    /**
     * Queue content to be written to the connected socket.
     *
     * @param buffer the bytes to write.
     * @return {@code true} this ContentSource
     * does accept more calls to offer(ByteBuffer),
     * {@code false} otherwise.
     * @throws IllegalStateException if the body has already been closed
     */
    boolean offer(ByteBuffer buffer) {
        // Checked first so a write after close fails loudly instead of being passed to the closed
        // content.
        if (body.isClosed()) {
            throw new IllegalStateException("Request body has already been sent");
        }
        return body.offer(buffer);
    }

    /**
     * Write content to the connected socket and wait until it has been consumed.
     *
     * @param buffer the bytes to write.
     * @return {@code true} this ContentSource
     * does accept more calls to offer(ByteBuffer),
     * {@code false} otherwise.
     * @throws ErrorResponseException if the write fails, is interrupted or times out
     */
    boolean writeBlocking(ByteBuffer buffer) throws ErrorResponseException {
        // An empty buffer returns at once, since no write callback is waited for.
        if (!buffer.hasRemaining()) {
            return true;
        }

        boolean ret;
        Callback.Completable callback = new Callback.Completable();
        ret = body.offer(buffer, callback);
        try {
            // Waits for this buffer to be consumed, at most the idle timeout; the offer result is
            // returned only after that.
            callback.get(idleTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an IO_ERROR.
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                                             "Http request/response failed due to %s",
                                             e.getMessage());
        } catch (ExecutionException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                                             "Http request/response failed due to %s",
                                             e.getMessage());
        } catch (TimeoutException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                                             "Writing data failed due to timeout (%d millis)", idleTimeoutMillis);
        }
        return ret;
    }

    /**
     * Terminate the request/response exchange by aborting the request.
     *
     * @return true if the request was aborted, false otherwise
     */
    public boolean abort(final String message) {
        return request.abort(new CancellationException(message));
    }

    /**
     * Close the request content if it is not closed yet, which ends the body.
     */
    @Override
    public synchronized void close() {
        if (!body.isClosed()) {
            body.close();
        }
    }
}
