package com.peldavik.f.volumeprogress;

import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskFileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

/**
 * Extends the task counters with per-file counters kept in a private builder, which fillProgress
 * merges into the task progress.
 */
public class FileProgressRecorder extends TaskProgressRecorder {
    private final TaskFileProgress.Builder fileProgress;

    /**
     * Filtered-out count carried over from the TaskProgress this recorder resumes from; the live
     * counter's value is added on top of it.
     */
    private final long initialFilesFilteredOut;

    /**
     * Volatile because it is set once through the setter and read under the monitor by
     * fillProgress.
     */
    private volatile FileRequestSink filteredFileCounter;

    public FileProgressRecorder(TaskProgress taskProgress) {
        super(taskProgress);

        fileProgress = taskProgress.getFileProgress().toBuilder();
        initialFilesFilteredOut = fileProgress.getFilesFilteredOut();
    }

    public void setFilteredFileCounter(FileRequestSink filteredFileCounter) {
        // May be set only once and never to null; fillProgress reports only the initial count
        // until it is set.
        assert this.filteredFileCounter == null;
        assert filteredFileCounter != null;
        this.filteredFileCounter = filteredFileCounter;
    }

    @Override
    public synchronized TaskProgress.Builder fillProgress() {
        // Rewrites the filtered-out total on every call from the initial value, so repeated calls
        // never add it twice. For example, 10 carried over plus 4 from the counter reports 14.
        return super.fillProgress().setFileProgress(fileProgress.setFilesFilteredOut(initialFilesFilteredOut
            + (filteredFileCounter == null ? 0 : filteredFileCounter.getMinimumDelay())));
    }

    public void addBytesProcessed(long size) {
        // Zero and negative sizes are ignored, so the byte total never decreases.
        if (size <= 0) {
            return;
        }

        synchronized (this) {
            fileProgress.setBytesProcessed(fileProgress.getBytesProcessed() + size);
        }
    }

    public synchronized void incrementFilesSkipped() {
        fileProgress.setFilesSkipped(fileProgress.getFilesSkipped() + 1);
    }

    public synchronized void addFilesSkipped(long count) {
        fileProgress.setFilesSkipped(fileProgress.getFilesSkipped() + count);
    }

    public synchronized void incrementFilesProcessed() {
        addFilesProcessed(1);
    }

    /**
     * Adds a whole subtree at once. It is not range-checked, unlike addBytesProcessed.
     */
    public synchronized void addFilesProcessed(long subtreeSize) {
        fileProgress.setFilesProcessed(fileProgress.getFilesProcessed() + subtreeSize);
    }

    public synchronized void incrementNewFileWithErrorCount() {
        fileProgress.setNewFileWithErrorCount(fileProgress.getNewFileWithErrorCount() + 1);
    }

    protected synchronized void incrementFilesOk() {
        fileProgress.setFilesOk(fileProgress.getFilesOk() + 1);
    }

    public synchronized void incrementFilesCorrected() {
        fileProgress.setFilesCorrected(fileProgress.getFilesCorrected() + 1);
    }

    public synchronized void addFilesCorrected(long count) {
        fileProgress.setFilesCorrected(fileProgress.getFilesCorrected() + count);
    }

    protected synchronized void incrementLostFileCount() {
        fileProgress.setLostFileCount(fileProgress.getLostFileCount() + 1);
    }
}
