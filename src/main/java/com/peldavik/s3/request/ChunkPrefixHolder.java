package com.peldavik.s3.request;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Config;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a slow request's connection alive (CompleteMultipartUpload): the answer's status 200, its
 * headers and the start of its XML body (PREFIX, the XML declaration every answer body starts
 * with) are sent at once, then a space at every interval until the request's own answer follows,
 * without the PREFIX it begins with. Not at all when keep-alive is disabled.
 */
public class ChunkPrefixHolder {

    public static final byte[] PREFIX =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes(StandardCharsets.UTF_8);

    private static final TimeConstant KEEP_ALIVE_INTERVAL =
            new TimeConstant("s3.keepAliveInterval", 10, TimeUnit.SECONDS);
    private static final byte[] WHITESPACE = {' '};

    private final ScheduledExecutorService executor;

    public ChunkPrefixHolder(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /** Starts the answer and the periodic keep-alive; cancelling the future stops it. */
    ScheduledFuture createChunkHandler(HttpServletResponse response) throws IOException {
        // Null when disabled; then nothing has been written and the answer can still carry any
        // status.
        if (S3Config.disableKeepAlive.get()) {
            return null;
        }
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/xml");
        response.getOutputStream().write(PREFIX);
        // Status and headers are committed here; from now on an error can only be reported inside
        // the body.
        response.flushBuffer();
        long interval = KEEP_ALIVE_INTERVAL.getInMs();
        // The first space goes out one interval after the prefix, then one at every interval.
        return executor.scheduleAtFixedRate(() -> {
            try {
                // Whitespace after the XML declaration is still valid XML, so the spaces keep the
                // body parseable.
                response.getOutputStream().write(WHITESPACE);
                response.flushBuffer();
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_INFO, ChunkPrefixHolder.class,
                        "Keep-alive of a pending answer failed: %s", e);
                // Throwing ends this periodic task, so no more spaces are sent once writing
                // failed.
                throw new IllegalStateException(e);
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }
}
