/*
 * When run, shuts down the metadata server first and then the buffer pool bridge.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.buffer.BufferPool;

class ShutdownHook extends Thread {
    final MetadataService2 server;

    ShutdownHook(MetadataService2 server) {
        this.server = server;
    }

    public void run() {
        server.shutdown();
        BufferPool.shutdownBridge();
    }
}
