/*
 * Selects whether a filter tests for a substring or for exact string equality.
 */
package com.peldavik.health.values;

enum MatchMode {
    CONTAINS_ANY_OF,
    EQUALS
}
