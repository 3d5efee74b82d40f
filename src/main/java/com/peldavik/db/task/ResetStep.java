/*
 * Labels that PrimaryResetTask records in its ResetTimeline, one for each reset phase or ending.
 */
package com.peldavik.db.task;

enum ResetStep {
    GET_LATEST_LSN,
    FETCH_MISSING_STATE,
    ESTABLISH_NEW_EPOCH,
    FINISH,
    FAIL,
    ABORT,
}
