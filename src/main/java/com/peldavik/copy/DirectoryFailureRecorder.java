/*
 * Records directory-creation failures. It appends "path: message" to the tracker's directory list
 * when a path is given. It always bumps the failed-directory counter, so over-limit calls with
 * null still count.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class DirectoryFailureRecorder implements BiConsumer<String, String> {

    final CopyFilesProgressTracker progress;

    DirectoryFailureRecorder(final CopyFilesProgressTracker progressTracker) {
        progress = progressTracker;
    }

    @Override
    public synchronized void accept(final String path, final String message) {
        if (path != null) {
            progress.directoriesWithFailedCreation.add(path + ": " + message);
        }
        progress.progressBuilder.setDirectoriesWithFailedCreations(progress.progressBuilder.getDirectoriesWithFailedCreations() + 1);
    }
}
