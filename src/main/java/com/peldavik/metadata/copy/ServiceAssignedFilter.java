package com.peldavik.metadata.copy;

import java.util.function.Predicate;

/** Jobs that are assigned to a copy worker service. */
class ServiceAssignedFilter implements Predicate<Object> {

    @Override
    public boolean test(Object job) {
        // Any object that is not a CopyworkerJob throws ClassCastException.
        return ((CopyworkerJob) job).hasService();
    }
}
