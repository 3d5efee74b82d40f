/*
 * Sends one request carrying a pooled data buffer through a RetryingChannel whose resolver fails
 * the first resolve and whose client fails the first send. The request is expected to succeed on a
 * later attempt. The client records whether any attempt arrives after the buffer was freed. The
 * latch is released either by the successful send or by such a freed-buffer send. The test then
 * checks the response, the send count, and that the buffer's reference count ends at zero.
 */
package com.peldavik.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.Ping;
import com.peldavik.proto.RPC;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** A retrying channel over a resolver and a client that fail first. */
class RetryingChannelTest {

    @Test
    void retryAfterFailedResolveAndSendStillHasTheData() throws Exception {
        // A 16-byte pooled buffer is passed as the request's data, and its freed state and
        // reference count are what the test checks.
        ReusableBuffer data = BufferPool.allocate(16);
        AtomicInteger resolves = new AtomicInteger();
        TargetResolver resolver = new TargetResolver() {
            public boolean isInvalidated(String target) { return false; }
            public void evict(String target) { }
            public void resolve(String target, Callback callback) {
                if (resolves.getAndIncrement() == 0) {
                    callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.NETWORK_ERROR, "no registry"));
                } else {
                    callback.onSuccess(Collections.singletonList(
                            new Endpoint(target, new InetSocketAddress("127.0.0.1", 7861))));
                }
            }
        };
        NamedThreadPool pool = NamedThreadPool.create("retryTest", 1);
        AtomicInteger sends = new AtomicInteger();
        AtomicBoolean sentFreed = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        RpcClientSpi client = new RpcClientSpi() {
            public NamedThreadPool getLogger() { return pool; }
            public void sendRequest(RpcClientRequest request) {
                // The freed check runs first, so any attempt made after the buffer went back to
                // the pool is recorded and ends the wait, whatever the send count.
                if (data.isFreed()) {
                    sentFreed.set(true);
                    done.countDown();
                } else if (sends.getAndIncrement() == 0) {
                    request.fail(RPC.ErrorType.NETWORK_ERROR, "connection reset");
                } else {
                    request.handleResponse(RPC.RPCHeader.newBuilder().setCallId(1)
                            .setMessageType(RPC.MessageType.RPC_RESPONSE_SUCCESS).build(), null, null);
                    done.countDown();
                }
            }
        };
        try {
            RpcControl control = RpcControl.create(Ping.PingResponse.getDefaultInstance());
            // INFINITELY keeps the channel retrying past the failed resolve and the failed send.
            // The single target name is resolved through the resolver above.
            new RetryingChannel(Collections.singletonList("registry:"), client, resolver,
                    RetryOptions.RetryBehavior.INFINITELY, null)
                    .send(1, 2, Ping.PingRequest.getDefaultInstance(), Collections.singletonList(data),
                            control, null, RpcChannel.DEFAULT);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertFalse(sentFreed.get(), "an attempt sent data already returned to the pool");
            assertNotNull(control.getResponse(10_000));
            // The count is two: the reset send and the successful one. The failed resolve never
            // reaches the client.
            assertEquals(2, sends.get());
            // Once the call has completed, no reference to the data buffer may remain.
            assertEquals(0, data.getRefCount());
        } finally {
            // The pool is shut down in finally, so its thread does not outlive a failing test.
            pool.shutdown();
        }
    }
}
