package com.peldavik.metadata.copy;

import java.util.function.Predicate;

/** Jobs whose copy worker has confirmed them, so that their state can be polled there. */
class PollableJobFilter implements Predicate<Object> {

    @Override
    public boolean test(Object job) {
        // Any object that is not a CopyworkerJob throws ClassCastException.
        return ((CopyworkerJob) job).isPollable();
    }
}
