package com.peldavik.core.repeats.decision;

import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.util.IsoTimestamp;

/** One decision of the health manager that was applied, with the time of its round. */
public class DecisionEntry {

    private final long timestampMs;
    private final HealthDecision decision;

    public DecisionEntry(long timestampMs, HealthDecision decision) {
        this.timestampMs = timestampMs;
        this.decision = decision;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public HealthDecision getDecision() {
        return decision;
    }

    /**
     * Example output: the ISO form of the round's time, a space, then the decision's own text.
     */
    @Override
    public String toString() {
        return IsoTimestamp.getIsoTimestamp(timestampMs) + " " + decision;
    }
}
