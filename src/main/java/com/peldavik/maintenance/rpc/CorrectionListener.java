package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;

/** The task a {@link FileProcessingPool} hands its files to. */
public interface CorrectionListener {

    /** A file to process; the task marks it finished in the pool when done. */
    void onCorrection(CorrectionEvent event);

    /** Fetching the next batch of files failed. */
    void handleError(RPC.RPCHeader.ErrorResponse error);

    /** The source has no more files and none is in progress: the task is done. */
    void finish();
}
