/*
 * A maintenance task whose resume position is a single string key, read from the continuation
 * bytes as UTF-8 and written back the same way.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;

public class KeyedTask extends MaintenanceTask {
    /**
     * Volatile, so a key set by one thread is seen when another thread reads the cursor.
     */
    private  volatile String keyString;

    public KeyedTask(MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor,
                     ByteString continuationData, TaskProgressRecorder taskProgressRecorder) {
        super(taskDescriptor, taskProgressRecorder);
        this.keyString = continuationData.toStringUtf8();
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        assert keyString != null;
        this.keyString = keyString;
    }

    @Override
    public ByteString getContinuationCursor() {
        return ByteString.copyFromUtf8(keyString);
    }
}
