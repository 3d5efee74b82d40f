package com.peldavik.f.retention;

import java.util.function.Function;

/** Makes the pending counter of a directory the first time one of its children is seen. */
class PendingCounterFactory implements Function {

    @Override
    public Object apply(Object parentId) {
        // The id is ignored: every directory gets a new counter of its own.
        return new PendingCounter();
    }
}
