/*
 * Checks that pushing a zero-length buffer into a listener built with a null argument returns
 * within five seconds, run on a separate thread that assertTimeoutPreemptively abandons on
 * timeout.
 */
package com.peldavik.http;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class BlockingResponseListenerTest {

    @Test
    void emptyContentChunkDoesNotBlockTheJettyThread() {
        BlockingResponseListener listener = new BlockingResponseListener(null);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> listener.pushContent(ByteBuffer.allocate(0)));
    }
}
