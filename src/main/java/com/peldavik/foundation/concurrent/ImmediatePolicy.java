/*
 * Concrete policy that passes only the exclusive flag, so shared stays false.
 */
package com.peldavik.foundation.concurrent;

class ImmediatePolicy extends ExecutionPolicy {
    ImmediatePolicy(boolean exclusive) {
        super(exclusive);
    }
}
