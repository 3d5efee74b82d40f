/*
 * Holds a success and a failure fraction, given directly or computed as counts over their total,
 * with success trimmed so that the two sum to at most 1.0.
 */
package com.peldavik.maintenance.progress;

class FractionPair {
    public final float successFraction;
    public final float failureFraction;

    public FractionPair(float successFraction, float failureFraction) {
        assert successFraction <= 1.0 && successFraction >= 0.0
                : "Success fraction must be in range [0.0, 1.0], but is: " + successFraction;
        assert failureFraction <= 1.0 && failureFraction >= 0.0
                : "Failure fraction must be in range [0.0, 1.0], but is: " + failureFraction;

        // Ensure that success + failure does not exceed 1.0.
        this.successFraction = Math.max(0.0f, Math.min(1.0f, successFraction + failureFraction))
                - failureFraction;
        // Failure is kept as given, so when the sum exceeds 1.0 it is success that shrinks: 0.7
        // and 0.5 give min(1.0, 1.2) - 0.5 = 0.5.
        this.failureFraction = failureFraction;
    }

    public FractionPair(ProgressCounts counts) {
        // A zero or negative total yields 0 for both fractions instead of dividing by it.
        this(counts.total > 0 ? ((float) counts.succeeded) / ((float) counts.total) : 0,
                counts.total > 0 ? ((float) counts.errors) / ((float) counts.total) : 0);
    }
}
