/*
 * Holds a serializable snapshot of asynchronous replication progress: a count of files still in
 * progress, a timestamp, and a connected flag. The nested Builder fills these values, and the
 * no-argument constructor leaves them at their defaults. The static convertToStatus combines one
 * snapshot with a separately supplied logical age into a single Status, testing conditions in a
 * fixed order so that earlier tests take priority.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

public class AsyncReplicationProgress implements Serializable {
    public enum Status {
        CONNECTING,
        INITIALIZING,
        IN_SYNC,
        IN_SYNC_UP_TO,
        NOT_IN_SYNC
    }

    private static final long serialVersionUID = 1L;

    private long filesInProgress;
    private long inSyncUpToTimestampS;
    private boolean connected;

    public static class Builder {
        private long filesInProgress;
        private long inSyncUpToTimestampS;
        private boolean connected;

        public Builder filesInProgress(long filesInProgress) {
            this.filesInProgress = filesInProgress;
            return this;
        }

        public Builder inSyncUpToTimestampS(long inSyncUpToTimestampS) {
            this.inSyncUpToTimestampS = inSyncUpToTimestampS;
            return this;
        }

        public Builder connected(boolean connected) {
            this.connected = connected;
            return this;
        }

        public AsyncReplicationProgress build() {
            return new AsyncReplicationProgress(this);
        }
    }

    /**
     * Leaves the counts at 0 and connected false, which convertToStatus reports as CONNECTING.
     */
    public AsyncReplicationProgress() {}

    public AsyncReplicationProgress(Builder builder) {
        this.filesInProgress = builder.filesInProgress;
        this.inSyncUpToTimestampS = builder.inSyncUpToTimestampS;
        this.connected = builder.connected;
    }

    public long getFilesInProgress() {
        return filesInProgress;
    }

    public long getInSyncUpToTimestampS() {
        return inSyncUpToTimestampS;
    }

    public boolean getConnected() {
        return connected;
    }

    /**
     * Tests run top to bottom and the first match wins. For example, connected with logicalAge 5,
     * filesInProgress 3 and timestamp 120 gives IN_SYNC_UP_TO, while the same input with timestamp
     * 0 gives NOT_IN_SYNC. A null or disconnected snapshot returns CONNECTING before logicalAge is
     * checked.
     */
    public static Status convertToStatus(AsyncReplicationProgress rpInfo, long logicalAge) {
        if (rpInfo == null) {
            return Status.CONNECTING;
        }
        if (!rpInfo.getConnected()) {
            return Status.CONNECTING;
        }
        if (logicalAge == 0) {
            return Status.INITIALIZING;
        }
        if (rpInfo.getFilesInProgress() == 0) {
            return Status.IN_SYNC;
        }
        // Only a positive file count paired with a nonzero timestamp reaches IN_SYNC_UP_TO, so a
        // negative count falls through to NOT_IN_SYNC.
        if (rpInfo.getFilesInProgress() > 0 && rpInfo.getInSyncUpToTimestampS() != 0) {
            return Status.IN_SYNC_UP_TO;
        }
        return Status.NOT_IN_SYNC;
    }
}
