/*
 * Collects each message passed to onError into the owning MakeDeviceTask's statusLog, one line per
 * message, and ignores successful results.
 */
package com.peldavik.makedevice;

import com.peldavik.foundation.concurrent.Callback;

class LogListener extends Callback<Void, String> {
    final MakeDeviceTask owner;

    LogListener(MakeDeviceTask owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Void aVoid) {
    }

    public void appendLine(String message) {
        owner.statusLog.append(message + "\n");
    }

    @Override
    public void onError(String errorMessage) {
        appendLine(errorMessage);
    }
}
