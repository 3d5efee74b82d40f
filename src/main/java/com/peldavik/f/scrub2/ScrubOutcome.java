package com.peldavik.f.scrub2;

/**
 * Results of scrubbing. OK, REPAIRED and PERMANENT_ERROR are the state of a checked part (a
 * stripe, a replica, a segment, a file aspect), ordered from best to worst; the others are the
 * outcome a scrubbed file is counted under (see ScrubProgressCounter.countScrubOutcome).
 */
public enum ScrubOutcome {
    /**
     * Declaration order is the severity order for merge and isWorseThan; reordering changes which
     * state wins.
     */
    OK,
    REPAIRED,
    PERMANENT_ERROR,

    /**
     * By ordinal these rank above PERMANENT_ERROR, so merge would pick them.
     */
    WRONG_FILE_SIZE_CORRECTED,
    INCONSISTENT_REPLICA_SET_RESET,
    EC_ENCODING_REPAIRED,
    CRC_REPAIRED,
    FILE_SIZE_CORRECTION_FAILURE,
    REPLICA_CONSISTENCY_RESET_FAILURE,
    EC_REPAIR_FAILURE,
    CRC_REPAIR_FAILURE,
    DATA_FILE_LOSS;

    /** A part is healthy unless it has an error that could not be repaired. */
    public static boolean isHealthy(ScrubOutcome state) {
        // REPAIRED counts as healthy.
        return state != PERMANENT_ERROR;
    }

    /** The worse of two states. */
    public static ScrubOutcome merge(ScrubOutcome a, ScrubOutcome b) {
        // On a tie a is kept; e.g. merge(REPAIRED, OK) is REPAIRED.
        return b.ordinal() > a.ordinal() ? b : a;
    }

    /** The worst of the states; OK if there are none. */
    public static ScrubOutcome aggregate(ScrubOutcome... states) {
        ScrubOutcome result = OK;
        for (ScrubOutcome state : states) {
            result = merge(result, state);
        }
        return result;
    }

    /** Whether the given state is worse than this one. */
    public boolean isWorseThan(ScrubOutcome state) {
        return state.ordinal() > ordinal();
    }
}
