/*
 * Turns Jetty's push-style response callbacks into a pull-style reader for another thread.
 * onHeaders stores the response and releases awaitResponse, and onContent hands each chunk to the
 * subclass through pushContent. Success, complete and failure events all end in onFinished; a
 * failure is first converted to an ErrorResponseException and stored so it can be rethrown later.
 * The reading thread calls awaitResponse first, which turns a non-2xx status into an exception
 * built by the ErrorMapper from the body. It then pulls the content through nextBuffer or
 * fillBuffer.
 */
package com.peldavik.http;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.BufferUtil;

public abstract class AbstractResponseListener
        implements Response.CompleteListener, Response.ContentListener, Response.FailureListener,
                   Response.HeadersListener, Response.SuccessListener
{
    /**
     * Size cap for readContentAsString: a declared Content-Length counts double against it, and it
     * also bounds the decoded string length.
     */
    public static final int MAX_STRING_BYTES = 2048;

    private final ErrorMapper errorMapper;
    /**
     * Counted down by onHeaders or onFailure, so awaitResponse wakes on either headers or a
     * failure.
     */
    private CountDownLatch headersLatch = new CountDownLatch(1);
    /**
     * Volatile because Jetty callback threads write it and the reading thread reads it.
     */
    private volatile Response response;
    private volatile ErrorResponseException failure;
    /**
     * Chunk that fillBuffer is partway through; its remaining bytes are used first on the next
     * fillBuffer call.
     */
    private ByteBuffer currentBuffer = null;

    public AbstractResponseListener(ErrorMapper errorMapper) {
        this.errorMapper = errorMapper;
    }

    protected abstract void onFinished();

    public void completeSuccess() {
        onFinished();
    }

    public void fail(Throwable e) {
        // Stored so that throwIfFailed, and through it awaitResponse and subclasses, can rethrow
        // the failure on the reading thread.
        failure = toErrorResponse(response, e);
        onFinished();
    }

    public void throwIfFailed() throws ErrorResponseException {
        if (failure != null) {
            throw failure;
        }
    }

    public abstract void pushContent(ByteBuffer buffer);

    /**
     * Fill the buffer with the received content until the buffer is full or
     * there is no more content, then flip it.
     */
    public void fillBuffer(ReusableBuffer buffer) throws ErrorResponseException {
        // A new chunk is fetched only when the held one is used up, so bytes left over from the
        // previous call come first.
        if (currentBuffer == null || !currentBuffer.hasRemaining()) {
            currentBuffer = nextBuffer();
        }
        // Example: the held chunk has 10 bytes left and the target has room for 4, so 4 bytes are
        // copied and 6 stay for the next call. The loop also ends when nextBuffer returns null.
        while (currentBuffer != null && currentBuffer.hasRemaining() && buffer.hasRemaining()) {
            buffer.put(currentBuffer.get());
            if (!currentBuffer.hasRemaining()) {
                currentBuffer = nextBuffer();
            }
        }
        // Switches the target to read mode, so the caller reads from position 0 up to the bytes
        // copied.
        buffer.flip();
    }

    /**
     * Return the next ByteBuffer of received content, or null if there is no
     * more content.
     * @return the next ByteBuffer of received content, or null if there is no
     * more content.
     */
    public abstract ByteBuffer nextBuffer() throws ErrorResponseException;

    /** The response once its headers arrived, else null. */
    public Response getResponse() {
        return response;
    }

    /**
     * Waits for the response headers and returns the response.
     * If an error response code was received from the server, turns this error into an ErrorResponseException.
     * Should be used together with fillBuffer or nextBuffer to read the content.
     *
     * @return the response
     */
    public Response awaitResponse() throws ErrorResponseException {
        try {
            headersLatch.await();

            int code = response.getStatus();
            // Any status outside 200..299 counts as an error, for example 404 or 302.
            if (code < 200 || code >= 300) {
                // A transport failure stored by fail takes precedence over mapping the status and
                // body.
                throwIfFailed();
                if (code == 0) {
                    throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                                                     "Unexpected response code 0");
                }

                // The body is read here, bounded by MAX_STRING_BYTES, so the mapper can build the
                // error from the body, status, URI, method and Content-Encoding.
                RPC.RPCHeader.ErrorResponse error = errorMapper.mapError(readContentAsString(), response.getStatus(), response.getRequest().getURI().toString(), response.getRequest().getMethod(),
                        response.getHeaders().get(HttpHeader.CONTENT_ENCODING));
                throw new ErrorResponseException(error);
            }
            return response;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared before the exception is converted.
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        } finally {
            // a failure may have been reported in the meantime
            throwIfFailed();
        }
    }

    @Override
    public void onHeaders(Response response) {
        // The response is stored before countDown, so a thread released from await sees it.
        this.response = response;
        headersLatch.countDown();
    }

    @Override
    public void onContent(Response response, ByteBuffer content) {
        pushContent(content);
    }

    @Override
    public void onSuccess(Response response) {
        completeSuccess();
    }

    @Override
    public void onComplete(Result result) {
        if (result.isSucceeded())
            completeSuccess();
        else
            fail(result.getFailure());
    }

    @Override
    public void onFailure(Response response, Throwable failure) {
        // Response and failure are recorded before the latch is released, so the waiting thread
        // finds the failure set and rethrows it.
        this.response = response;
        fail(failure);
        headersLatch.countDown();
    }

    public String readContentAsString() throws ErrorResponseException {
        String contentLengthStr = null;
        if (response != null) {
            contentLengthStr = response.getHeaders().get(HttpHeader.CONTENT_LENGTH);
        }
        // With no Content-Length, the declared length counts as unbounded and only the read-loop
        // limit applies.
        int contentLength = Integer.MAX_VALUE;
        if (!Strings.isNullOrEmpty(contentLengthStr)) {
            contentLength = Integer.parseInt(contentLengthStr);
        }
        // Example: Content-Length 1024 gives 2048 and passes; 1025 gives 2050 and is rejected.
        ErrorResponses.checkArgument(Strings.isNullOrEmpty(contentLengthStr) || 2 * contentLength <= MAX_STRING_BYTES,
                "Response content length %d bytes cannot be read as string. Only <= %d bytes are allowed to be read as string response.",
                new Object[]{2 * contentLength, MAX_STRING_BYTES});

        ByteBuffer buffer;
        int limit = Math.min(contentLength, MAX_STRING_BYTES);
        String result = "";
        // Appends decoded chunks until the string's character count exceeds the limit or
        // nextBuffer returns null.
        do {
            buffer = nextBuffer();
            if (buffer != null) {
                result += BufferUtil.toUTF8String(buffer);
            }
        } while (result.length() <= limit && buffer != null);

        // Passes when the content ran out, or when the last chunk read reports no remaining bytes.
        ErrorResponses.checkArgument(buffer == null || !buffer.hasRemaining(),
                "Only <= %d bytes are allowed to be read as string response as string response",
                new Object[]{MAX_STRING_BYTES});
        return result;
    }

    /**
     * Checks run in order: an ErrorResponseException is returned as is, unknown host and SSL
     * handshake map to INVALID_ARGUMENTS, timeout maps to TIMEOUT, refused connection maps to
     * NETWORK_ERROR, and anything else maps to IO_ERROR with the exception class name.
     */
    public static ErrorResponseException toErrorResponse(final Response response, Throwable ex)
    {
        // The response is needed only for the request's host name in the messages.
        assert (response != null);
        if (ex instanceof ErrorResponseException) {
            return (ErrorResponseException) ex;
        } else if (ex instanceof UnknownHostException) {
            return new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                                              "Unknown host %s", response.getRequest().getHost());
        } else if (ex instanceof SSLHandshakeException) {
            return new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                                              "Cannot establish SSL connection to the host %s", response.getRequest().getHost());
        } else if (ex instanceof TimeoutException) {
            return new ErrorResponseException(RPC.ErrorType.TIMEOUT,
                                              "Request timed out (may be triggered by connection idle timeout)");
        } else if (ex instanceof ConnectException) {
            return new ErrorResponseException(RPC.ErrorType.NETWORK_ERROR,
                                              "Cannot connect to %s. Service seems to be down.", response.getRequest().getHost());
        }
        return new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                                          "IO error while communicating with %s (exception type: %s)",
                                          response.getRequest().getHost(),
                                          ex.getClass().getName());
    }
}
