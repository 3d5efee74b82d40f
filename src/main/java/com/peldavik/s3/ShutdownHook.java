package com.peldavik.s3;

import com.peldavik.foundation.buffer.BufferPool;

/**
 * Shuts the S3 gateway service down first, then the buffer pool bridge, when the JVM exits.
 */
class ShutdownHook extends Thread {
    final S3ProxyService service;

    ShutdownHook(S3ProxyService service) {
        this.service = service;
    }

    public void run() {
        service.shutdown();
        // The bridge goes only after the service's shutdown has returned.
        BufferPool.shutdownBridge();
    }
}
