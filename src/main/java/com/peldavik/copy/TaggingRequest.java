package com.peldavik.copy;

/**
 * Runs a due retry of an external copy task. A task bound to an external storage location first
 * looks the location up again, so that the retry applies the location's current settings.
 */
class TaggingRequest implements Runnable {

    final RetryDispatcher dispatcher;
    final ExternalCopyTask task;

    TaggingRequest(RetryDispatcher dispatcher, ExternalCopyTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        // Without an external location there is nothing to look up again, so the task runs at
        // once.
        if (task.getExternalLocationId() == null) {
            task.run();
        } else {
            // LocationLookupCallback continues with the location just looked up.
            task.getMetadata().resolveExternalLocation(task.getExternalLocationKey(), task.getExternalLocationId(),
                    new LocationLookupCallback(this));
        }
    }
}
