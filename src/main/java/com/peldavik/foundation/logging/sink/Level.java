package com.peldavik.foundation.logging.sink;

/** Minimum level by which formatted log lines are filtered (see {@link LogFilters}). */
public enum Level {
    /**
     * Declared from most to least severe; reordering the constants changes their ordinals.
     */
    ERROR,
    WARNING,
    INFO,
    DEBUG
}
