package com.peldavik.webconsole;

import com.peldavik.foundation.buffer.BufferPool;

/**
 * Shuts the web console service down first, then the buffer pool bridge, when the JVM exits.
 */
class ShutdownHook extends Thread {
    final WebconsoleService service;

    ShutdownHook(WebconsoleService service) {
        this.service = service;
    }

    public void run() {
        // The service stops before the buffer pool bridge; if service.shutdown throws, the bridge
        // is not shut down.
        service.shutdown();
        BufferPool.shutdownBridge();
    }
}
