/*
 * Converts the data format of the files of one volume with the single step named in the settings,
 * reporting progress and resuming from a cursor. start counts files when no metrics were collected
 * yet, and initialize then looks up the layout version. createFileIterator builds a
 * FileProcessingPool that feeds files back through onCorrection. Each file goes to its own
 * FileLayoutConverter, whose result reaches ConvertStepCallback, and files without a layout are
 * marked finished directly. The cursor's first long holds the file ID that iteration resumes from,
 * and handleError turns errors into abandon or finish.
 */
package com.peldavik.f.convertfiles;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import lombok.SneakyThrows;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.NoSuchElementException;
import java.util.Set;

public class ConvertFilesTask implements CopyTask, CorrectionListener {

    /**
     * The steps the constructor accepts; any other step, or a missing one, makes construction fail
     * with unsupportedFormatError.
     */
    private static final Set<MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep> supportedSteps =
            Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep.ENCRYPTED_EC_BLOCKS_OF_ZEROES));

    /**
     * Uses INVALID_PROC_ID, the type that handleError maps to the incompatible-versions message.
     */
    private static final RPC.RPCHeader.ErrorResponse unsupportedFormatError =
            ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_PROC_ID,
                    "Unsupported data format conversion requested. Please update the Metadata Service.");

    /**
     * The steps that initialize can drive by iterating files; it holds the same single step as
     * supportedSteps, so an accepted step never reaches the UnsupportedOperationException branch.
     */
    private static final Set<MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep> iterableSteps =
            Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep.ENCRYPTED_EC_BLOCKS_OF_ZEROES));

    final CursorMaintenanceTask context;

    private final MetadataRequests metadataService;

    private final LocalStorageTarget connection;

    private final MaintenanceDispatcher segmentStore;

    private final MAINTENANCEDATAMODEL.ConvertFilesSettings.ConvertFilesStep step;

    /**
     * Shared by every FileLayoutConverter this task creates, and receives each file's
     * ConversionState.
     */
    private final Callback<ConversionState, RPC.RPCHeader.ErrorResponse> stepCallback;

    private TaskCallback completion;

    /**
     * Null until createFileIterator runs; describe omits it while it is null.
     */
    private FileProcessingPool fileIterator;

    @SneakyThrows
    public ConvertFilesTask(CursorMaintenanceTask context, MetadataRequests metadataService,
            LocalStorageTarget connection, MaintenanceDispatcher segmentStore) {
        this.context = context;
        this.metadataService = metadataService;
        this.connection = connection;
        this.segmentStore = segmentStore;
        if (!context.getTaskDescriptor()
                .getConvertFilesSettings().hasStep()) {
            throw new ErrorResponseException(unsupportedFormatError);
        }
        step = context.getTaskDescriptor()
                .getConvertFilesSettings().getStep();
        if (!supportedSteps.contains(step)) {
            throw new ErrorResponseException(unsupportedFormatError);
        }
        stepCallback = new ConvertStepCallback(this, context);
    }

    @Override
    public void start(TaskCallback completion) {
        assert this.completion == null : "Task already started.";
        this.completion = completion;

        MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor = context.getTaskDescriptor();
        // Only one volume and no device filter are supported, and these are checked only when
        // assertions are enabled.
        assert taskDescriptor.getRestrictToVolumesCount() == 1;
        assert taskDescriptor.getRestrictToDevicesList()
                .isEmpty() : "Device filter is not supported!";
        // Already collected metrics mean a resumed run, so the file count is not requested again.
        if (!((FileProgressRecorder) context.getProgressTracker()).getCollectedMetrics().hasCollectedMetrics()) {
            metadataService.getSizeAndFileCount(taskDescriptor.getRestrictToVolumesBytes(0),
                    DemandType.NONE,
                    new ConvertFileCountCallback(this));
        } else {
            initialize();
        }
    }

    final void initialize() {
        if (iterableSteps.contains(step)) {
            metadataService.getMetadataLayoutVersion(context.getTaskDescriptor()
                    .getRestrictToVolumes(0), new LayoutVersionCallback(this));
        } else {
            throw new UnsupportedOperationException(
                    "iteration of other indices is not yet supported, step " + step);
        }
    }

    /**
     * Iteration starts at the cursor's first long, so a resumed run continues from the stored file
     * ID. The file provider is registered as the progress tracker's filtered file counter before
     * the pool asks for the first files.
     */
    void createFileIterator(Comparator<Long> comparator) {
        FileRequestSink fileProvider =
                metadataService
                        .iterateFiles(context.getTaskDescriptor().getRestrictToVolumesBytes(0),
                                context.getCursor().getFirstLong());
        ((FileProgressRecorder) context.getProgressTracker()).setFilteredFileCounter(fileProvider);
        fileIterator = new FileProcessingPool(fileProvider, this, comparator);
        fileIterator.requestMore();
    }

    @Override
    public void onCorrection(CorrectionEvent value) {
        // Every correction event from the pool is treated as a VolumeRef; any other type would
        // fail the cast.
        convertFile((VolumeRef) value);
    }

    public void convertFile(VolumeRef file) {
        // Files without a layout are skipped.
        if (file.getFileLayout() == null) {
            ((FileProgressRecorder) context.getProgressTracker()).incrementFilesSkipped();
            // Skipped files still go through onFileConverted, so the cursor can move past them.
            onFileConverted(file);
        } else {
            // A new converter is made for each file, and it reports through stepCallback instead
            // of returning to this method.
            new FileLayoutConverter(file, step, metadataService, segmentStore, connection,
                    (FileProgressRecorder) context.getProgressTracker(), stepCallback)
                            .convertSegments();
        }
    }

    @Override
    public void finish() {
        completion.finish(null);
    }

    @Override
    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        // Retryable errors abandon the task for a restart elsewhere; INVALID_PROC_ID finishes it
        // with a version-mismatch message; any other error finishes it with the error message and
        // type.
        if (ErrorClassifier.isRetryable(error)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Convert task '%s' abandoned because of a possible database failover: %s / %s",
                    context.getTaskDescriptor().getTaskId(), error.getErrorMessage(), error.getErrorType());
            completion.abandon("Abandoned to be restarted elsewhere, because " + error.getErrorMessage() + " / " + error.getErrorType());
        } else if (error.getErrorType() == RPC.ErrorType.INVALID_PROC_ID) {
            completion.finish("Examplestore service release versions are incompatible. Please updated outdated services.");
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Convert task '%s' failed because of the unrecoverable error: %s / %s",
                    context.getTaskDescriptor().getTaskId(), error.getErrorMessage(), error.getErrorType());
            completion.finish(error.getErrorMessage() + " / " + error.getErrorType());
        }
    }

    @Override
    public String describe(boolean html) {
        // Joins the pool's description, if there is one, with the connection's string form; the
        // html flag reaches only the pool.
        return (fileIterator == null ? "" : fileIterator.describe(html)) + connection;
    }

    @Override
    public void close() {
        connection.close();
    }

    /**
     * Marks the file done in the pool and moves the cursor to the pool's first() entry, so a
     * resumed run restarts there; when first() throws NoSuchElementException, the cursor keeps its
     * last value.
     */
    final void onFileConverted(VolumeRef file) {
        fileIterator.markFinished(file.getFileId());
        try {
            context.getCursor().setFirstLong((Long) fileIterator.first());
        } catch (NoSuchElementException noMore) {
            // no pending files left
        }
    }
}
