package com.peldavik.monitoring;

import java.util.function.Predicate;

/**
 * True for strings that are neither null nor empty.
 */
class NonEmptyPredicate implements Predicate<String> {

    @Override
    public boolean test(String value) {
        // Null is tested first, so isEmpty() is never called on it.
        return value != null && !value.isEmpty();
    }
}
