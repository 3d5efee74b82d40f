package com.peldavik.common.device;

import java.io.File;

/**
 * The setup file of a device directory. A device whose setup file exists needs setup until the
 * entry is marked as handled.
 */
class SetupFile {

    private final File file;
    private boolean handled;

    SetupFile(File file) {
        this.file = file;
    }

    /**
     * Synchronized, so a mark made on one thread is seen by another. Once handled, the entry never
     * needs setup again, even if the file comes back.
     */
    synchronized boolean needsSetup() {
        return !handled && file.exists();
    }

    synchronized void markHandled() {
        handled = true;
    }
}
