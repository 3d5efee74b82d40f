package com.peldavik.copy;

import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.copyfiles.FileAction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.layout.LayoutCheckResult;
import com.peldavik.metadata.layout.LayoutValidator;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.TransactionBody;
import com.peldavik.metadata.volume.VolumeManager;

/**
 * Chooses the action for each listed file of a copy job. A recode compares the file's layout with
 * the layout its volume's policies give it now: a mismatching layout is recoded, a mismatching
 * replication factor only updated, a matching file left alone.
 */
public class JobVolumeContext {
    private final VolumeManager metadataStore;
    private final LayoutValidator locationStore;
    private final CopyJobInfo job;

    public JobVolumeContext(VolumeManager metadataStore, LayoutValidator locationStore, CopyJobInfo job) {
        this.metadataStore = metadataStore;
        this.locationStore = locationStore;
        this.job = job;
    }

    /**
     * Throws UnsupportedOperationException for entries that cannot be copied (neither file nor
     * symlink).
     */
    public FileAction determineAction(final CopyFileInfo entry) throws ErrorResponseException {
        FileType type = entry.getStorageInfo();
        // Directories and other types are rejected before the copy type is looked at, so every
        // copy type gets the same check.
        if (type != FileType.FILE && type != FileType.SYMLINK) {
            throw new UnsupportedOperationException("Unsupported file type " + type + " of " + entry);
        }
        switch (job.getCopyType()) {
            case RECODE:
                // Symlinks are never recoded.
                if (type != FileType.FILE) {
                    return FileAction.NONE;
                }
                // The check runs as a transaction of the source volume; a failure surfaces as
                // ErrorResponseException.
                LayoutCheckResult result = (LayoutCheckResult) metadataStore.runTransaction(
                        job.getSource().getVolumeUuid(), new LayoutCheck(entry));
                switch (result.getType()) {
                    case MISMATCHING_LAYOUT:
                        return FileAction.RECODE;
                    case MISMATCHING_REPLICATION_FACTOR:
                        // The data keeps its layout; only the replication factor changes, to the
                        // expected one.
                        return FileAction.of(result.getExpectedReplicationFactor());
                    // Any other check result, a match included, needs no action.
                    default:
                        return FileAction.NONE;
                }
            case CLOUD_TO_PELDAVIK:
                return FileAction.CLOUD_TO_PELDAVIK_COPY;
            // Every other copy type is a plain copy.
            default:
                return FileAction.COPY;
        }
    }

    /** Reads the layout check of one file in an isolated session of its volume. */
    private final class LayoutCheck implements TransactionBody<LayoutCheckResult> {
        private final CopyFileInfo entry;

        LayoutCheck(CopyFileInfo entry) {
            this.entry = entry;
        }

        @Override
        public LayoutCheckResult execute(AccessSession session) {
            LayoutCheckResult result = locationStore.checkLayout(session.getStore(), entry.getFileStatus());
            session.commit();
            return result;
        }
    }
}
