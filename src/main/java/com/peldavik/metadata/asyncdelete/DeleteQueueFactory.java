package com.peldavik.metadata.asyncdelete;

import java.util.function.Function;

/**
 * Creates the delete queue of a stream id on first use.
 */
class DeleteQueueFactory implements Function<Object, Object> {
    final AsyncFileDeleter owner;
    final String volume;

    DeleteQueueFactory(AsyncFileDeleter owner, String volume) {
        this.owner = owner;
        this.volume = volume;
    }

    @Override
    public Object apply(Object streamId) {
        // Every call builds a queue, and so schedules a new polling task.
        return new DeleteQueue(owner, (String) streamId, volume);
    }
}
