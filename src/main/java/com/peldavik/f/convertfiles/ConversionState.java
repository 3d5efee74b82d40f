/*
 * Holds the result for one file of one FileLayoutConverter run, filled in as segment answers and
 * follow-up calls arrive, and then handed to the step callback.
 */
package com.peldavik.f.convertfiles;

import com.peldavik.proto.RPC;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ConversionState {

    /**
     * Becomes true if any segment reports a change, and stays false when every segment was
     * unchanged.
     */
    boolean converted;

    boolean failed;

    boolean fileNotFound;

    /**
     * Non-null means at least one segment failed with an error other than INVALID_PROC_ID, so the
     * file is marked lost.
     */
    String errorMessage;

    /**
     * Holds an INVALID_PROC_ID error; when set, the whole file is reported as a failure instead of
     * an outcome.
     */
    RPC.RPCHeader.ErrorResponse errorResponse;

    final FileLayoutConverter owner;

    ConversionState(FileLayoutConverter owner) {
        this.owner = owner;
    }

    VolumeRef getFile() {
        return owner.file;
    }

    boolean isFileNotFound() {
        return fileNotFound;
    }

    boolean isFailed() {
        return failed;
    }

    boolean isConverted() {
        return converted;
    }
}
