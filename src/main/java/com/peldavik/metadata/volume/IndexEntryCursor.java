package com.peldavik.metadata.volume;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;

/**
 * Told when the mirroring of a volume has set up the volume database (the first checkpoint of the
 * source is in): the backend, whose initialization waited for the database, is initialized then.
 */
class IndexEntryCursor extends Callback<Object, Object> {

    final VolumeBackend backend;

    IndexEntryCursor(VolumeBackend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(Object result) {
        // Runs once the mirroring has set up the database; the backend is not initialized before
        // that.
        try {
            backend.initialize();
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Initialized mirrored volume %s",
                    backend.deviceId, backend.getVolumeUuid().toStringUtf8());
        } catch (ErrorResponseException e) {
            // An initialization failure is logged like a failed setup; nothing is retried here.
            onError(e);
        }
    }

    @Override
    public void onError(Object error) {
        // Only logs; the backend stays as it was.
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%d) Mirroring of volume %s could not set up the volume database: %s",
                backend.deviceId, backend.getVolumeUuid().toStringUtf8(), error);
    }
}
