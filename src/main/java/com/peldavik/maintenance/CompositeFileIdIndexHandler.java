/*
 * Combines two or more TaskContext handlers behind a single TaskContext. Session start, describe
 * and close fan out to every handler in array order. claim offers a file to the handlers in that
 * order and stops at the first one that accepts it. The accepting handler is recorded per file id
 * in a concurrent map, so the later fetch for that id goes to the same handler, and the entry is
 * then forgotten.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class CompositeFileIdIndexHandler implements TaskContext {

    CompositeFileIdIndexHandler(TaskContext... handlers) {
        super();
        // At least two handlers are expected; this is checked only when assertions are enabled.
        assert handlers.length > 1;
        this.handlers = handlers;
        handlerByFileId = new ConcurrentHashMap();
    }

    @Override
    public void beginSession(AccessSession session) {
        for (TaskContext h : handlers) {
            h.beginSession(session);
        }
    }

    // Remembers which handler claimed the file so that fetch() can route to it.
    @Override
    public boolean claim(
                long fileId,
                MRCDATAMODEL.FileIdIndexEntry entry) {
        // A file id must not be claimed again before its fetch has removed the entry.
        assert !handlerByFileId.containsKey(fileId);
        for (TaskContext h : handlers) {
            if (h.claim(fileId, entry)) {
                handlerByFileId.put(fileId, h);
                return true;
            }
        }
        return false;
    }

    @Override
    public void fetch(
                FileIdIndexRecord entry,
                Callback callback) {
        // remove rather than get, so each successful claim routes exactly one fetch; a fetch with
        // no prior successful claim for that id finds a null handler.
        TaskContext handler = (TaskContext) handlerByFileId.remove(entry.getFileId());
        handler.fetch(entry, callback);
    }

    @Override
    public String describe(boolean verbose) {
        StringBuilder builder = new StringBuilder();
        int length = handlers.length;
        for (int i = 0; i < length; i++) {
            // Each handler's text is followed by an HTML line break, the last one included.
            builder.append(handlers[i].describe(verbose) + "<br>\n");
        }
        return builder.toString();
    }

    @Override
    public void close() {
        for (TaskContext h : handlers) {
            h.close();
        }
    }

    private final TaskContext[] handlers;
    private final ConcurrentMap handlerByFileId;
}
