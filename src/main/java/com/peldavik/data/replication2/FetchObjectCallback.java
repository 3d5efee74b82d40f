package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Task;

/**
 * Passes the result of a backup's fetch (the backup flag cleared) on to the caller.
 */
class FetchObjectCallback extends PassThroughHandler {

    /**
     * Only cb is stored. The other arguments are not kept.
     */
    FetchObjectCallback(BackupHandler owner, ReplicationFileRef fileRef, ResponseSink cb, Task task) {
        super(cb);
    }
}
