package com.peldavik.systemstate;

import com.google.protobuf.Message;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;

import java.util.function.Consumer;

/**
 * Loads the stored task records into a cache being built; the records may come from several
 * threads at once. Deferred tasks are recorded, but not attached to their devices and volumes.
 */
class TaskRecordLoader implements Consumer<Message> {
    private final SystemStateFactory factory;
    private final SystemStateCache cache;

    TaskRecordLoader(SystemStateFactory factory, SystemStateCache cache) {
        this.factory = factory;
        this.cache = cache;
    }

    @Override
    public void accept(Message record) {
        // Every record must be a PersistentTaskState; a message of any other type throws
        // ClassCastException here and loads nothing.
        cache.applyTaskState(null, (PersistentTaskState) record, false);
    }
}
