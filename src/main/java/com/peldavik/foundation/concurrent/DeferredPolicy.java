/*
 * Concrete policy that passes only the exclusive flag, so shared stays false.
 */
package com.peldavik.foundation.concurrent;

class DeferredPolicy extends ExecutionPolicy {
    DeferredPolicy(boolean exclusive) {
        super(exclusive);
    }
}
