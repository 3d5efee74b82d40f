/*
 * Records files whose action is unknown. It appends "path: message" when a path is given. It
 * always bumps the unknown-action counter, so over-limit calls with null still count.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class UnknownActionRecorder implements BiConsumer<String, String> {

    final CopyFilesProgressTracker progress;

    UnknownActionRecorder(final CopyFilesProgressTracker progressTracker) {
        this.progress = progressTracker;
    }

    @Override
    public synchronized void accept(final String path, final String message) {
        if (path != null) {
            progress.filesWithUnknownAction.add(path + ": " + message);
        }
        progress.progressBuilder.setFilesWithUnknownAction(progress.progressBuilder.getFilesWithUnknownAction() + 1);
    }
}
