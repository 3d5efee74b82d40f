package com.peldavik.common.copy;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;

import java.util.List;

/**
 * One job of a copy files task, read for the copy: its source and destination as {@link
 * CopyLocation}s (kept, so a destination filled in from an external storage location stays filled),
 * what kind of copy it is, and its settings.
 */
public class CopyJobInfo {
    private final MAINTENANCEDATAMODEL.CopyFilesSettings.Job job;
    private final CopyLocation source;
    private final CopyLocation destination;

    public CopyJobInfo(MAINTENANCEDATAMODEL.CopyFilesSettings.Job job) {
        this.job = job;
        // Null when the job has no source; getSourcePath and validate dereference it.
        this.source = job.hasSource() ? CopyLocation.fromLocation(job.getSource()) : null;
        this.destination = job.hasDestination() ? CopyLocation.fromLocation(job.getDestination()) : null;
    }

    public CopyLocation getSource() {
        return source;
    }

    /** Null when the job names none. */
    public CopyLocation getDestination() {
        return destination;
    }

    /**
     * From the commit action: to or from an external location (push, pull), deleting the source
     * (move); without one, a job whose destination is its source volume itself (no path of its
     * own) recodes the files in place, any other copies them.
     */
    public CopyType getCopyType() {
        // Deleting an external location counts as a pull; every commit action not listed falls
        // through to the in-place test.
        switch (job.getCommitAction()) {
        case COPY_TO_EXTERNAL_LOCATION:
        case MOVE_TO_EXTERNAL_LOCATION:
            return CopyType.PELDAVIK_TO_CLOUD;
        case COPY_FROM_EXTERNAL_LOCATION:
        case MOVE_FROM_EXTERNAL_LOCATION:
        case DELETE_EXTERNAL_LOCATION:
            return CopyType.CLOUD_TO_PELDAVIK;
        case DELETE_SOURCE_FILE:
            return CopyType.MOVE;
        default:
            return isInPlace() ? CopyType.RECODE : CopyType.COPY;
        }
    }

    private boolean isInPlace() {
        // A job with no destination at all counts as in place, so it recodes.
        if (!job.hasDestination()) {
            return true;
        }
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location from = job.getSource();
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location to = job.getDestination();
        // Both locations must be on the same volume; a destination path, even one equal to the
        // source path, makes the job a copy.
        return from.hasPeldavik() && to.hasPeldavik()
                && to.getPeldavik().getVolumeBytes().equals(from.getPeldavik().getVolumeBytes())
                && to.getPeldavik().getPathBytes().isEmpty();
    }

    public MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction getCommitAction() {
        return job.getCommitAction();
    }

    public MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior getCreateBehavior() {
        return job.getDestinationFileSettings().getCreateBehavior();
    }

    public boolean getChangeOwnership() {
        return job.getDestinationFileSettings().getChangeOwnership();
    }

    /**
     * The user the job acts for: the delegation credentials of its volume location (the source's, or
     * the destination's when the source lies outside); null for root.
     */
    public RPC.UserCredentials getDelegationCredentials() {
        // With neither location on a volume there are no credentials, and the job runs as root.
        CopyLocation location = getVolumeLocation();
        return location == null ? null : location.getDelegationCredentials();
    }

    /** Whether the job runs with a user's permissions instead of root's. */
    public boolean isRunAsUser() {
        return getDelegationCredentials() != null;
    }

    public ByteString getSourcePath() {
        return source.getPath();
    }

    /** The number of files the job copies at a time. */
    public int getLimit() {
        return job.getMaxConcurrency();
    }

    /** The filters a file must pass to be copied. */
    public List<MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter> getFilter() {
        return job.getFilterList();
    }

    /** Whether a file modified while it is copied is skipped instead of failing the job. */
    public boolean getCopyOptions() {
        return job.getDoNotFailOnModifiedFiles();
    }

    /** The uuid of the job's volume (the source's, or the destination's), whose copy worker runs it. */
    public ByteString getCopyId() {
        CopyLocation location = getVolumeLocation();
        // ByteString.EMPTY, never null, when neither location is on a volume.
        return location == null ? ByteString.EMPTY : location.getVolumeUuid();
    }

    /** Checks the source and the destination (if any) before the job starts. */
    public void validate() {
        source.validateSource();
        if (destination != null) {
            destination.validateDestination();
        }
    }

    /** Completes a job: nothing is left to commit once its files are copied. */
    public static void finish(Callback callback) {
        // The callback receives null as its result.
        callback.onSuccess(null);
    }

    private CopyLocation getVolumeLocation() {
        // The source is checked first, so a job between two volumes belongs to the source volume
        // and its worker.
        if (source != null && source.getLocationType() == LocationType.PELDAVIK) {
            return source;
        }
        if (destination != null && destination.getLocationType() == LocationType.PELDAVIK) {
            return destination;
        }
        return null;
    }
}
