/*
 * A MaintenanceTask that keeps a mutable ContinuationCursor parsed from the supplied bytes and
 * re-encodes it whenever the continuation cursor is read. As a result, the base getTaskState
 * reflects any changes made through getCursor().
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;

public class CursorMaintenanceTask extends MaintenanceTask {

    public CursorMaintenanceTask(
                MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor,
                ByteString continuationCursor,
                TaskProgressRecorder progressTracker) {
        super(taskDescriptor, progressTracker);
        // ByteString.EMPTY is accepted and yields a cursor with both longs zero and no payload.
        assert continuationCursor != null;
        cursor = new ContinuationCursor(continuationCursor);
    }

    public ContinuationCursor getCursor() {
        return cursor;
    }

    @Override
    public ByteString getContinuationCursor() {
        return cursor.toByteString();
    }

    private final ContinuationCursor cursor;
}
