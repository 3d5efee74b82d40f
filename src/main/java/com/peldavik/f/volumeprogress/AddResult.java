/*
 * Enumerates three result values for callers to compare: SUCCESS, EXISTS and LIMIT_REACHED.
 */
package com.peldavik.f.volumeprogress;

public enum AddResult {
    SUCCESS, EXISTS, LIMIT_REACHED
}
