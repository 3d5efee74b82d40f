/*
 * Completes one file unlink started by DeleteDirectoryTask.deleteFile: success updates the
 * progress counters, an IOException is recorded as a deletion error, and either way the traversal
 * is advanced so one failed unlink does not stop the run.
 */
package com.peldavik.deletion;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copyfiles.CopyFileInfo;

import java.io.IOException;

class FileDeleteListener extends Callback<Void, IOException> {

    final DeleteDirectoryTask owner;
    final CopyFileInfo file;

    FileDeleteListener(DeleteDirectoryTask owner, CopyFileInfo file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void handle(Void ignored) {
        ((DeleteProgress) owner.context.getProgressTracker()).onFileDeleted(file);
        owner.traversal.fetchNext(file, owner.context.getCursor());
    }

    @Override
    public void onError(IOException e) {
        ((DeleteProgress) owner.context.getProgressTracker()).recordFileError(file, e);
        owner.traversal.fetchNext(file, owner.context.getCursor());
    }
}
