/*
 * Queued storage task that, when run, calls doFreeze on its FreezeOps with the file and epoch
 * captured at construction and the callback held by its base task, which is built from the file
 * key and response sink.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;

class FreezeTask extends NamedStorageTask {
    final ReplicatedFile file;
    final int epoch;

    final FreezeOps freezeOps;

    FreezeTask(FreezeOps freezeOps, final String fileKey, ResponseSink sink, ReplicatedFile file, int epoch) {
        super(fileKey, sink);
        this.freezeOps = freezeOps;
        this.file = file;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        freezeOps.doFreeze(this.file, this.epoch, this.getCallback());
    }

    @Override
    public String getDescription() {
        return "freezeFile";
    }
}
