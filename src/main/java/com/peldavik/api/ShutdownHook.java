package com.peldavik.api;

import com.peldavik.foundation.buffer.BufferPool;

/**
 * Shuts the API service down first, then the buffer pool bridge, when the JVM exits.
 */
class ShutdownHook extends Thread {
    final ApiService service;

    ShutdownHook(ApiService service) {
        this.service = service;
    }

    public void run() {
        // If service.shutdown() throws, the buffer pool bridge is left running.
        service.shutdown();
        BufferPool.shutdownBridge();
    }
}
