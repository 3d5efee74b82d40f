/*
 * Holds one file stripe's maintenance state: the stripe it refers to, its detected condition, an
 * optional storage descriptor, and the correction outcome (error code, target replicas, scheduled
 * flag). Identity getters delegate to the wrapped FileStripe, and the storage name serves as both
 * its id and its sort key for CorrectionEvent ordering. A correction starts as CORRECTABLE with no
 * targets; setCorrection overwrites it and resetCorrection returns it to that start state.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.google.common.base.Strings;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.MRCMANAGEMENT.Condition;
import com.peldavik.proto.MRCMANAGEMENT.CorrectionErrorCode;

import java.util.Collection;
import java.util.Collections;

public class FileEntry implements CorrectionEvent {
    private final FileStripe file;
    private final boolean reportOnly;
    private boolean correctionScheduled;

    private MRCMANAGEMENT.CorrectionErrorCode errorCode;
    private Collection correctionTargets;
    private MRCMANAGEMENT.Condition condition;
    private FILEDATAMODEL.FileStorageDescriptor descriptor;

    /**
     * Starts with no descriptor, as CORRECTABLE with no targets and unscheduled, so it must not be
     * used for a replica-set-policy mismatch, which needs a descriptor.
     */
    public FileEntry(FileStripe file, MRCMANAGEMENT.Condition condition) {
        this(file, null, condition, MRCMANAGEMENT.CorrectionErrorCode.CORRECTABLE,
             Collections.emptyList(), false, false);
        assert condition != MRCMANAGEMENT.Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY;
    }

    public FileEntry(FileStripe file, FILEDATAMODEL.FileStorageDescriptor descriptor,
                     MRCMANAGEMENT.Condition condition,
                     MRCMANAGEMENT.CorrectionErrorCode errorCode,
                     Collection correctionTargets,
                     boolean correctionScheduled, boolean reportOnly) {
        // A replica-set-policy mismatch is only meaningful with a descriptor; every other
        // condition may come with a null one.
        assert condition != MRCMANAGEMENT.Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY
                || descriptor != null;

        this.file = file;
        this.descriptor = descriptor;
        this.condition = condition;
        this.errorCode = errorCode;
        this.correctionTargets = correctionTargets;
        this.correctionScheduled = correctionScheduled;
        this.reportOnly = reportOnly;
    }

    public FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() {
        return descriptor;
    }

    public FileStripe getFile() {
        return file;
    }

    public String getGlobalFileId() {
        return file.getGlobalFileId();
    }

    public FILEDATAMODEL.PersistentFormat getPersistentFormat() {
        return file.getPersistentFormat();
    }

    public String getStorageFileId() {
        return file.getStorageFileId();
    }

    public String getVolumeId() {
        return file.getVolumeId();
    }

    public long getFileId() {
        return file.getFileId();
    }

    /**
     * Only valid for stripes built with a storage name; stripes built from volume bytes have a
     * null name and trip this assertion.
     */
    public String getId() {
        assert !Strings.isNullOrEmpty(file.getStorageName());
        return file.getStorageName();
    }

    public long getFileSize() {
        return file.getEstimatedFileSize();
    }

    public void setCondition(MRCMANAGEMENT.Condition condition) {
        this.condition = condition;
    }

    public MRCMANAGEMENT.Condition getCondition() {
        return condition;
    }

    /**
     * Clears only the correction outcome; condition and descriptor are kept.
     */
    public void resetCorrection() {
        this.errorCode = MRCMANAGEMENT.CorrectionErrorCode.CORRECTABLE;
        this.correctionTargets = Collections.emptyList();
        this.correctionScheduled = false;
    }

    /**
     * Leaves the scheduled flag as it is.
     */
    public void setCorrection(MRCMANAGEMENT.CorrectionErrorCode errorCode, Collection correctionTargets) {
        assert correctionTargets != null;
        this.errorCode = errorCode;
        this.correctionTargets = correctionTargets;
    }

    public MRCMANAGEMENT.CorrectionErrorCode getErrorCode() {
        return errorCode;
    }

    public Collection<MRCMANAGEMENT.ReplicaCorrection> getCorrectionTargets() {
        return correctionTargets;
    }

    public boolean isReportOnly() {
        return reportOnly;
    }

    public boolean isCorrectionScheduled() {
        return correctionScheduled;
    }

    /**
     * Keeps the newer layout: with a stored layout version of 5, a descriptor at 5 or 6 replaces
     * it while one at 4 is ignored; equal versions replace, so the latest copy wins.
     */
    public void updateDescriptor(FILEDATAMODEL.FileStorageDescriptor descriptor) {
        if (this.descriptor == null
                || descriptor.getFileLayout().getVersion()
                       >= this.descriptor.getFileLayout().getVersion()) {
            this.descriptor = descriptor;
        }
    }

    @Override
    public String toString() {
        return getGlobalFileId();
    }

    @Override
    public Comparable getSortKey() {
        return this.getId();
    }
}
