package com.peldavik.f.scrub2;

import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyResponse.Result;

/**
 * Summarises the results of scrubbing a file.
 */
public class FileScrubResult
{
    final private VolumeRef file;
    boolean verified;
    boolean consistent;
    boolean checksumViolated;
    ScrubOutcome      dataState;
    ScrubOutcome parityState;
    ScrubOutcome checksumState;
    ScrubOutcome metaState;
    REMOTEMAINTENANCE.CheckConsistencyResponse.Result           consistencyResult;
    boolean           failed;
    // Set once the file has been reported lost; segment results arriving later are ignored
    boolean           ok;
    // Overall size of the file in bytes
    long              size;

    /**
     * All four states start OK, so a result that no step updates counts as clean and needs no
     * repair.
     */
    FileScrubResult(VolumeRef file)
    {
        this.file = file;
        this.dataState = ScrubOutcome.OK;
        this.parityState = ScrubOutcome.OK;
        this.checksumState = ScrubOutcome.OK;
        this.metaState = ScrubOutcome.OK;
    }

    public VolumeRef getFile()
    {
        return file;
    }

    public boolean isVerified()
    {
        return verified;
    }

    public boolean isConsistent()
    {
        return consistent;
    }

    boolean isChecksumViolated()
    {
        return checksumViolated;
    }

    REMOTEMAINTENANCE.CheckConsistencyResponse.Result getConsistencyResult()
    {
        return consistencyResult;
    }

    boolean isFailed()
    {
        return failed;
    }

    long size()
    {
        return size;
    }

    /**
     * Whether nothing failed and all states are OK.
     */
    boolean isClean()
    {
        // Stricter than needsRepair: a REPAIRED state is not OK here, while isHealthy may accept
        // it, so a repaired file needs no repair yet is not clean.
        return !checksumViolated && !failed &&
               dataState == ScrubOutcome.OK &&
               parityState == ScrubOutcome.OK &&
               checksumState == ScrubOutcome.OK &&
               metaState == ScrubOutcome.OK;
    }

    /**
     * Returns true if the scrub failed or one of the states is not healthy.
     */
    boolean needsRepair()
    {
        // Ignores checksumViolated, so a violation that was later repaired does not by itself ask
        // for another repair.
        return failed || !ScrubOutcome.isHealthy(dataState)
               || !ScrubOutcome.isHealthy(parityState)
               || !ScrubOutcome.isHealthy(checksumState)
               || !ScrubOutcome.isHealthy(metaState);
    }

    ScrubOutcome getDataState()
    {
        return dataState;
    }

    ScrubOutcome getParityState()
    {
        return parityState;
    }

    ScrubOutcome getChecksumState()
    {
        return checksumState;
    }

    ScrubOutcome getMetaState()
    {
        return metaState;
    }
}
