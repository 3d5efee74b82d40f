/*
 * Keeps the progress of a copy-files task: counters in a CopyFilesProgress builder plus capped
 * lists of per-path error messages, seeded from a saved TaskProgress snapshot and merged back by
 * fillProgress. Each error method counts the file as processed and passes the path and message to
 * the recorder for its category. That recorder appends the entry and bumps the matching counter.
 * addError decides whether the entry is listed plainly, listed as the last one, or only counted.
 * Every non-private method locks on the tracker, so the recorders run under that lock.
 */
package com.peldavik.copy;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.copyfiles.FileCopyTask;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.copyfiles.FileSink;
import com.peldavik.placement.FileTaskState;
import com.peldavik.f.volumeprogress.PlacementProgressRecorder;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class CopyFilesProgressTracker extends PlacementProgressRecorder implements FileSink {

    // @formatter:off
    final MAINTENANCEDATAMODEL.CopyFilesProgress.Builder progressBuilder;

    /**
     * There is one error list per category. Each list starts as a mutable copy of the snapshot's
     * list, so a resumed task keeps its earlier entries, and fillProgress writes every list back
     * in full.
     */
    final List<String> directoriesWithFailedCreation;
    final List<String> filesWithUnknownAction;
    final List<String> filesSkippedWithHardLinks;
    final List<String> filesSkippedWithRecentTime;
    final List<String> filesWithReplicaSetUpdate;
    final List<String> filesWithCreation;
    final List<String> filesWithCopy;
    final List<String> filesWithCommit;
    final List<String> filesWithSourceAccessDenied;

    /**
     * There is one recorder per list. addError calls each with (path, message), and passes both as
     * null once the list is past the limit.
     */
    private final BiConsumer<String, String> directoryErrorRecorder;
    private final BiConsumer<String, String> unknownActionRecorder;
    private final BiConsumer<String, String> hardLinksRecorder;
    private final BiConsumer<String, String> recentTimeRecorder;
    private final BiConsumer<String, String> replicaSetUpdateRecorder;
    private final BiConsumer<String, String> creationErrorRecorder;
    private final BiConsumer<String, String> copyErrorRecorder;
    private final BiConsumer<String, String> commitErrorRecorder;
    private final BiConsumer<String, String> sourceAccessDeniedRecorder;

    /**
     * Maximum plain entries per category, default 100; addError then adds one more entry marked as
     * the last.
     */
    private static final IntegerConstant errorCountLimit =
            new IntegerConstant("tasks.copyFilesProgress.errorCountLimit", 100);
    /**
     * The default message for recent-time skips is built once, when the class loads, from the
     * threshold in seconds.
     */
    private static final String recentTimeMessage = ("Last change or access needs to be older than "
            + (FileCopyTask.RECENT_TIME_THRESHOLD.getInS()) + "s.");
    // @formatter:on

    public CopyFilesProgressTracker(final MAINTENANCEDATAMODEL.TaskProgress snapshot, final boolean copyFiles) {
        super(snapshot);
        final MAINTENANCEDATAMODEL.CopyFilesProgress p = snapshot.getCopyFilesProgress();
        // Counters carry over through the builder copy. The lists are copied separately because
        // fillProgress clears the repeated fields and refills them from these lists.
        progressBuilder = p.toBuilder();

        directoriesWithFailedCreation = new ArrayList<>(p.getDirectoryWithFailedCreationErrorList());
        filesWithUnknownAction = new ArrayList<>(p.getFileWithUnknownActionErrorList());
        filesSkippedWithHardLinks = new ArrayList<>(p.getFileSkippedWithHardLinksErrorList());
        filesSkippedWithRecentTime = new ArrayList<>(p.getFileSkippedWithRecentTimeErrorList());
        filesWithReplicaSetUpdate = new ArrayList<>(p.getFileWithReplicaSetUpdateErrorList());
        filesWithCreation = new ArrayList<>(p.getFileWithCreationErrorList());
        filesWithCopy = new ArrayList<>(p.getFileWithCopyErrorList());
        filesWithCommit = new ArrayList<>(p.getFileWithCommitErrorList());
        filesWithSourceAccessDenied = new ArrayList<>(p.getFileWithSourceAccessDeniedErrorList());

        // Each recorder keeps a reference back to this tracker and writes its list and the builder
        // directly; the recent-time recorder also receives copyFiles.
        directoryErrorRecorder = new DirectoryFailureRecorder(this);
        unknownActionRecorder = new UnknownActionRecorder(this);
        hardLinksRecorder = new HardLinksSkippedRecorder(this);
        recentTimeRecorder = new RecentTimeSkipCounter(this, copyFiles);
        replicaSetUpdateRecorder = new ReplicaSetErrorCounter(this);
        creationErrorRecorder = new CreationErrorCounter(this);
        copyErrorRecorder = new CopyErrorCounter(this);
        commitErrorRecorder = new CommitErrorCounter(this);
        sourceAccessDeniedRecorder = new SourceAccessDeniedCounter(this);
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL.TaskProgress.Builder fillProgress() {
        final MAINTENANCEDATAMODEL.TaskProgress.Builder builder = super.fillProgress();
        // Each repeated field is cleared before addAll, so repeated calls don't stack duplicate
        // entries. The superclass's placement progress is copied into
        // updateReplicationFactorProgress and then cleared from the outer builder. The getter runs
        // as an argument before clearPlacementProgress, so the copy sees the filled value.
        builder.setCopyFilesProgress(
                progressBuilder.clearDirectoryWithFailedCreationError().addAllDirectoryWithFailedCreationError(
                        directoriesWithFailedCreation).clearFileWithUnknownActionError()
                        .addAllFileWithUnknownActionError(filesWithUnknownAction).clearFileSkippedWithHardLinksError()
                        .addAllFileSkippedWithHardLinksError(filesSkippedWithHardLinks).clearFileSkippedWithRecentTimeError()
                        .addAllFileSkippedWithRecentTimeError(filesSkippedWithRecentTime).clearFileWithReplicaSetUpdateError()
                        .addAllFileWithReplicaSetUpdateError(filesWithReplicaSetUpdate)
                        .setUpdateReplicationFactorProgress(builder.getPlacementProgress()).clearFileWithCreationError()
                        .addAllFileWithCreationError(filesWithCreation).clearFileWithCopyError().addAllFileWithCopyError(filesWithCopy)
                        .clearFileWithCommitError().addAllFileWithCommitError(filesWithCommit).clearFileWithSourceAccessDeniedError()
                        .addAllFileWithSourceAccessDeniedError(filesWithSourceAccessDenied))
                .clearPlacementProgress();
        return builder;
    }

    synchronized void countNoActionFile() {
        incrementFilesProcessed();
        incrementFilesOk();
        progressBuilder.setFilesThatRequireNoAction(progressBuilder.getFilesThatRequireNoAction() + 1);
    }

    synchronized void recordSuccessfulCopy(final FileInfo file) {
        // Bytes come from the file size, falling back to the remote stub size when the size is 0.
        // For example, a 0-byte entry with a 4096-byte stub adds 4096.
        final long bytes =
                (file.size() != 0) ? file.size() : file.getFileStatus().getSystemAttrs().getRemoteFileStubSize();
        incrementFilesProcessed();
        addBytesProcessed(bytes);
        incrementFilesOk();
        progressBuilder.setSuccessfulFileCopies(progressBuilder.getSuccessfulFileCopies() + 1);
    }

    synchronized void recordDirectoryFailure(final FileInfo dir, final String message) {
        // The assertion only fires with assertions enabled. The path overload below has no
        // FileInfo to check, so it passes DIRECTORY itself.
        assert dir.getStorageInfo() == FileType.DIRECTORY : "Expected directory, but got: " + dir;
        addError(directoriesWithFailedCreation, directoryErrorRecorder, dir, message);
    }

    /** Records a directory failure for the given path. */
    synchronized void recordDirectoryFailure(final String path, final String message) {
        addError(directoriesWithFailedCreation, directoryErrorRecorder, FileType.DIRECTORY, path, message);
    }

    synchronized void recordUnknownAction(final FileInfo file, final String message) {
        addError(filesWithUnknownAction, unknownActionRecorder, file, message);
    }

    /**
     * Symbolic links only bump their own counter; unlike the error paths, this does not count the
     * file as processed.
     */
    synchronized void countSymbolicLinkSkipped() {
        progressBuilder.setSymbolicLinkSkipped(progressBuilder.getSymbolicLinkSkipped() + 1);
    }

    synchronized void recordHardLinksSkipped(final FileInfo file) {
        // The message is the link count, for example "3 hard links.".
        addError(filesSkippedWithHardLinks, hardLinksRecorder, file, file.getFileStatus().getNlinks() + " hard links.");
    }

    synchronized void recordRecentTimeSkip(final FileInfo file, final String message) {
        // A null message falls back to the default message that names the age threshold.
        addError(filesSkippedWithRecentTime, recentTimeRecorder, file, message != null ? message : recentTimeMessage);
    }

    synchronized void recordReplicaSetUpdateError(final FileInfo file, final String message) {
        assert file.getStorageInfo() == FileType.FILE : "Expected file, but got: " + file;
        addError(filesWithReplicaSetUpdate, replicaSetUpdateRecorder, file, message);
    }

    synchronized void recordCreationError(final FileInfo file, final String message) {
        addError(filesWithCreation, creationErrorRecorder, file, message);
    }

    synchronized void recordCopyError(final FileInfo file, final String message) {
        addError(filesWithCopy, copyErrorRecorder, file, message);
    }

    synchronized void recordCommitError(final FileInfo file, final String message) {
        addError(filesWithCommit, commitErrorRecorder, file, message);
    }

    synchronized void recordFileState(final FileTaskState fileState) {
        // Files on an unknown volume are not counted at all. Deferred files count only as skipped,
        // so neither kind adds bytes or an event.
        if (fileState.isVolumeUnknown()) {
            return;
        }
        if (fileState.isDeferred()) {
            incrementFilesSkipped();
            return;
        }
        incrementFilesProcessed();
        addBytesProcessed(fileState.getFile().getFileSize());

        // For a skip-delete file, its volume is recorded as unsatisfiable before the status event
        // is recorded.
        if (fileState.isSkipDelete()) {
            recordUnsatisfiableVolume(fileState.getFile());
        }
        recordEvent(fileState.getStatus());
    }

    private void addError(final List<String> errors, final BiConsumer<String, String> recorder, final FileInfo file,
            final String message) {
        // The path is the object name decoded as UTF-8.
        addError(errors, recorder, file.getStorageInfo(), file.getObjectName().toStringUtf8(), message);
    }

    private void addError(final List<String> errors, final BiConsumer<String, String> recorder, final FileType type,
            final String path, final String message) {
        // Every error counts as a processed file, even once its list is full.
        incrementFilesProcessed();
        // With the default limit of 100, sizes 0 to 99 list the message and size 100 lists it with
        // the marker. After that the recorder gets nulls and only its counter grows, so counters
        // stay exact while a list stops at 101 entries.
        if (errors.size() < errorCountLimit.get()) {
            recorder.accept(path, message);
        } else if (errors.size() == errorCountLimit.get()) {
            recorder.accept(path, message + " - IS THE LAST ERROR THAT WILL BE LISTED");
        } else {
            recorder.accept(null, null);
        }
    }

    @Override
    public synchronized void reportAccessDenied(final FileInfo file) {
        // Reached through FileSink when the source denies access. It is recorded like any other
        // error, with a fixed message.
        addError(filesWithSourceAccessDenied, sourceAccessDeniedRecorder, file, "Access denied to the file");
    }
}
