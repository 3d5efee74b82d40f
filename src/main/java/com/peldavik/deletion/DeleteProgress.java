/*
 * Accumulates deletion progress on top of the generic file progress recorder. Successful deletions
 * add to the processed, byte and OK counters, while every error path funnels into addError, which
 * counts the file as processed and as failed and keeps a capped list of "path:message" texts.
 * fillProgress copies the counters and the error list into the task progress message. Every entry
 * point is synchronized, so file and directory listeners can report concurrently.
 */
package com.peldavik.deletion;

import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.copyfiles.FileSink;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC.RPCHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeleteProgress extends FileProgressRecorder implements FileSink {

    /**
     * Configurable cap on the number of error texts kept, 100 unless overridden; errors beyond the
     * cap are still counted.
     */
    private static final IntegerConstant errorCountLimit =
            new IntegerConstant("tasks.deleteFilesProgress.errorCountLimit", 100);

    private final List<String> errors;
    private final MAINTENANCEDATAMODEL.DeleteFilesProgress.Builder progressBuilder;

    public DeleteProgress(MAINTENANCEDATAMODEL.TaskProgress progress) {
        super(progress);
        this.progressBuilder = progress.getDeleteFilesProgress().toBuilder();
        // Seeded from the stored progress so errors recorded before the task was restored stay in
        // the list and count toward the cap.
        this.errors = new ArrayList<>(progressBuilder.getFileDeletionErrorList());
    }

    /**
     * Adds the file's size from its status to the bytes processed; failed files add no bytes.
     */
    synchronized void onFileDeleted(CopyFileInfo file) {
        incrementFilesProcessed();
        addBytesProcessed(file.getFileStatus().getSize());
        incrementFilesOk();
    }

    synchronized void recordFileError(CopyFileInfo file, IOException error) {
        assert !file.getObjectName().equals(PathConstants.ROOT);
        addError(file.getObjectName(), error.getMessage());
    }

    synchronized void recordPathError(ByteString path, RPCHeader.ErrorResponse error) {
        assert !path.equals(PathConstants.ROOT);
        addError(path, error.getErrorMessage());
    }

    /**
     * With the default cap of 100, list sizes 0 to 99 each add a plain entry, size 100 adds a
     * 101st entry carrying the last-error marker, and from size 101 on errors only raise the
     * counters.
     */
    private synchronized void addError(ByteString path, String error) {
        incrementFilesProcessed();
        progressBuilder.setFilesWithDeletionErrors(progressBuilder.getFilesWithDeletionErrors() + 1);
        if (errors.size() < errorCountLimit.get()) {
            errors.add(path.toStringUtf8() + ":" + error);
        } else if (errors.size() == errorCountLimit.get()) {
            errors.add(path.toStringUtf8() + ":" + error + " - IS THE LAST ERROR THAT WILL BE LISTED");
        }
    };

    @Override public synchronized MAINTENANCEDATAMODEL.TaskProgress.Builder fillProgress() {
        // The stored error list is cleared and refilled from the in-memory list on every call, so
        // repeated calls do not duplicate entries.
        progressBuilder.setFilesWithDeletionErrors(progressBuilder.getFilesWithDeletionErrors())
                .clearFileDeletionError()
                .addAllFileDeletionError(errors);
        return super.fillProgress()
                .clearDeleteFilesProgress()
                .setDeleteFilesProgress(progressBuilder);
    }

    /**
     * An entry the permission guard denied counts as a processed file with a deletion error, using
     * a fixed message.
     */
    @Override public synchronized void reportAccessDenied(FileInfo entry) {
        addError(entry.getObjectName(), "Access denied to the file");
    }
}
