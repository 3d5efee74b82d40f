package com.peldavik.data;

import com.peldavik.foundation.buffer.BufferPool;

/**
 * Shuts the data service down first, then the buffer pool bridge, when the JVM exits.
 */
class ShutdownHook extends Thread {
    final DataService2 service;

    ShutdownHook(DataService2 service) {
        this.service = service;
    }

    /**
     * The data service stops before the buffer pool bridge it may still use while shutting down.
     */
    public void run() {
        service.shutdown();
        BufferPool.shutdownBridge();
    }
}
