/*
 * Converts one file's segments for the requested step and combines the per-segment answers into
 * one result. convertSegments sets a counter to the segment count and sends a conversion request
 * for each segment that needs one. This object is the callback for those requests, and each
 * answer, or each segment skipped through onSuccess(FALSE), counts down under its lock. When the
 * count reaches zero, an INVALID_PROC_ID error fails the whole file, and any other error marks the
 * file lost through setFileError and LostFileCallback. Otherwise a changed file has its conversion
 * time stored before the state goes to the step callback.
 */
package com.peldavik.f.convertfiles;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.proto.RPC;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.FILEDATAMODEL.Segment;
import com.peldavik.proto.MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails.ErrorCode;
import com.peldavik.proto.REMOTEMAINTENANCE.ConvertFileRequest.ConvertFileStep;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileLayoutConverter extends Callback<Boolean, RPC.RPCHeader.ErrorResponse> {

    final VolumeRef file;

    private final MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep step;

    private final MetadataRequests metadataService;

    /**
     * Sends the conversion request for each segment.
     */
    private final MaintenanceDispatcher layoutWriter;

    private final LocalStorageTarget connection;

    final ConversionState state;

    final Callback<ConversionState, RPC.RPCHeader.ErrorResponse> callback;

    /**
     * Progress recorder that LostFileCallback uses to count files newly marked with an error.
     */
    final FileProgressRecorder completion;

    // number of segments whose conversion result is still outstanding
    private int pendingSegments;

    FileLayoutConverter(VolumeRef file,
            MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep step,
            MetadataRequests metadataService,
            MaintenanceDispatcher layoutWriter,
            LocalStorageTarget connection,
            FileProgressRecorder completion,
            Callback<ConversionState, RPC.RPCHeader.ErrorResponse> callback) {
        this.file = file;
        this.step = step;
        this.metadataService = metadataService;
        this.layoutWriter = layoutWriter;
        this.connection = connection;
        this.completion = completion;
        this.callback = callback;
        this.state = new ConversionState(this);
    }

    void convertSegments() {
        switch (step) {
        case ENCRYPTED_EC_BLOCKS_OF_ZEROES:
            // Unencrypted or already converted files finish at once with an unchanged state, with
            // no request sent.
            if (!file.isEncrypted() || file.isConverted()) {
                callback.onSuccess(state);
                return;
            }

            // Set before the first request so that early answers, including synchronous onSuccess
            // calls from the loop, cannot bring the counter to zero too soon.
            pendingSegments = file.getFileLayout().getSegmentCount();
            for (FILEDATAMODEL.Segment seg : file.getFileLayout().getSegmentList()) {
                // segments that need no conversion count as unchanged
                if (!file.needsConversion(seg)) {
                    onSuccess(Boolean.FALSE);
                    continue;
                }
                // Each request carries the segment's start offset and the whole file layout, and
                // its answer comes back to handle or onError on this object, possibly on another
                // thread, which is why the state updates there are locked.
                layoutWriter.startConvertFile(file.getVolumeId(),
                        file.getFileId(),
                        seg.getStartOffset(),
                        file.getFileLayout(),
                        REMOTEMAINTENANCE.ConvertFileRequest.ConvertFileStep.ENCRYPTED_EC_BLOCKS_OF_ZEROES,
                        connection,
                        this);
            }
            break;
        default:
            throw new UnsupportedOperationException("Unknown convert steps requested: " + step);
        }
    }

    @Override
    public void handle(Boolean result) {
        synchronized (this) {
            // The OR keeps true once any segment has changed: answers false, true, false give
            // converted == true.
            state.converted |= result;
        }
        onSegmentDone();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // An INVALID_PROC_ID error is kept for the failure report; other errors are only logged
        // and summed up, and a later error of the same kind overwrites an earlier one.
        if (errorResponse.getErrorType() == RPC.ErrorType.INVALID_PROC_ID) {
            state.errorResponse = errorResponse;
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Encrypted EC conversion failed for file %s with error %s/%s",
                    file.getPath().toStringUtf8(), errorResponse.getErrorType(),
                    errorResponse.getErrorMessage());
            state.errorMessage = "Encrytped EC conversion failed";
        }
        onSegmentDone();
    }

    private void onSegmentDone() {
        final boolean last;
        synchronized (this) {
            // Only the answer that brings the counter to zero reports, so the outcome is sent
            // once. Example: with three segments, one skipped, the count goes from 3 to 2 at once,
            // then to 1 and 0 as the two answers arrive.
            last = --pendingSegments == 0;
        }
        if (last) {
            // An INVALID_PROC_ID error takes precedence over other segment errors and over
            // success.
            if (state.errorResponse == null) {
                handleFileOutcome();
            } else {
                callback.onFailure(state.errorResponse);
            }
        }
    }

    private void handleFileOutcome() {
        if (state.errorMessage == null) {
            finishSuccessfully();
        } else {
            state.failed = true;
            // Marks the file LOST with the summary message; LostFileCallback then reports the
            // state, which now has failed set.
            metadataService.setFileError(state.getFile().getVolumeId(),
                    state.getFile().getFileId(), MRCDATAMODEL.FileErrorDetails.ErrorCode.LOST,
                    state.errorMessage, new LostFileCallback(this));
        }
    }

    private void finishSuccessfully() {
        // Nothing changed, so no metadata update is needed.
        if (!state.converted) {
            callback.onSuccess(state);
            return;
        }
        // Records the conversion time for the file; ConvertCompletionCallback reports the state
        // afterwards.
        metadataService.updateConvertedEncrEcBlocksTime(state.getFile().getVolumeId(),
                state.getFile().getFileId(),
                new ConvertCompletionCallback(this));
    }
}
