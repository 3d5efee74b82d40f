/*
 * Loops pulling batches of RDMA messages for one context from RdmaBridge and passes each to the
 * client connection, until the connection reports shutdown. Each batch call fills a fixed array of
 * 1000 reusable Message objects, and only the first n entries are valid for that batch. Any
 * exception or error from the loop goes to FatalErrorHandler instead of ending the thread
 * unnoticed.
 */
package com.peldavik.rdma;

import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;

public class RdmaCompletionHandler implements Runnable {
    private final RdmaClient connection;
    private final int contextId;

    public RdmaCompletionHandler(RdmaClient connection, int contextId) {
        this.connection = connection;
        this.contextId = contextId;
    }

    @Override
    public void run() {
        try {
            // Allocated once and reused, so entries from one batch may be overwritten by the next
            // call.
            RdmaBridge.Message[] messages = new RdmaBridge.Message[1000];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = new RdmaBridge.Message();
            }
            while (true) {
                // Shutdown is checked only between batches.
                if (connection.isShutdown()) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Java RDMA client completion handler thread shutdown");

                    return;
                }
                int n = RdmaBridge.getNextClientMessageBatch(messages, contextId);
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "RDMA getNextMessage returned %d messages", n);
                }
                for (int i = 0; i < n; i++) {
                    RdmaBridge.Message m = messages[i];
                    connection.handleMessage(m);
                }
            }
        } catch (Throwable t) {
            FatalErrorHandler.handle(t);
        }
    }
}
