/*
 * Concrete policy that passes both its flags unchanged to the ExecutionPolicy constructor.
 */
package com.peldavik.foundation.concurrent;

class BoundedPolicy extends ExecutionPolicy {
    BoundedPolicy(boolean exclusive, boolean shared) {
        super(exclusive, shared);
    }
}
