/*
 * Chooses which transaction class ErrorClassifier.create builds.
 */
package com.peldavik.database.transaction;

public enum ReadIsolation {
    ISOLATED,
    NON_ISOLATED;
}
