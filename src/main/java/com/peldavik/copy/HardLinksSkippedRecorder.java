/*
 * Records files skipped because of hard links. It appends "path: message" when a path is given. It
 * always bumps the skipped-with-hard-links counter, so over-limit calls with null still count.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class HardLinksSkippedRecorder implements BiConsumer<String, String> {

    final CopyFilesProgressTracker progress;

    HardLinksSkippedRecorder(final CopyFilesProgressTracker progressTracker) {
        progress = progressTracker;
    }

    @Override
    public synchronized void accept(final String path, final String message) {
        if (path != null) {
            progress.filesSkippedWithHardLinks.add(path + ": " + message);
        }
        progress.progressBuilder.setFilesSkippedWithHardLinks(progress.progressBuilder.getFilesSkippedWithHardLinks() + 1);
    }
}
