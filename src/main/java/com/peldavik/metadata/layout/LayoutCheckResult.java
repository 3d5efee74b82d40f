/*
 * Holds the outcome of a layout check: a mismatch type and, only for a replication-factor
 * mismatch, the factor expected. Fields are final, so OK, MISMATCHING_LAYOUT and the factor 1 and
 * 3 mismatches are shared constants, while other factors get a new instance.
 */
package com.peldavik.metadata.layout;

public class LayoutCheckResult {

    /**
     * Stored in results that carry no factor; the constructor assert keeps it away from
     * replication-factor mismatches.
     */
    private static final int UNSET_EXPECTED_REPLICATION_FACTOR = -1;

    static final LayoutCheckResult OK =
            new LayoutCheckResult(LayoutMismatchType.OK, UNSET_EXPECTED_REPLICATION_FACTOR);

    static final LayoutCheckResult MISMATCHING_LAYOUT =
            new LayoutCheckResult(LayoutMismatchType.MISMATCHING_LAYOUT, UNSET_EXPECTED_REPLICATION_FACTOR);

    private static final LayoutCheckResult MISMATCHING_REPLICATION_FACTOR_1 =
            new LayoutCheckResult(LayoutMismatchType.MISMATCHING_REPLICATION_FACTOR, 1);

    private static final LayoutCheckResult MISMATCHING_REPLICATION_FACTOR_3 =
            new LayoutCheckResult(LayoutMismatchType.MISMATCHING_REPLICATION_FACTOR, 3);

    /**
     * Reuses the cached results for factors 1 and 3; a factor of 2, for example, allocates a new
     * result.
     */
    static LayoutCheckResult ofReplicationFactor(int expectedReplicationFactor) {
        assert expectedReplicationFactor > 0
                : "expectedReplicationFactor must be > 0: " + expectedReplicationFactor;

        switch(expectedReplicationFactor) {
            case 1: return MISMATCHING_REPLICATION_FACTOR_1;
            case 3: return MISMATCHING_REPLICATION_FACTOR_3;
            default:
                return new LayoutCheckResult(
                        LayoutMismatchType.MISMATCHING_REPLICATION_FACTOR,
                        expectedReplicationFactor);
        }
    }

    private final LayoutMismatchType type;
    private final int expectedReplicationFactor;

    private LayoutCheckResult(LayoutMismatchType type, int expectedReplicationFactor) {
        // The factor must be positive exactly when the type is a replication-factor mismatch.
        // Example: OK with -1 gives true XOR false, which passes.
        assert (type != LayoutMismatchType.MISMATCHING_REPLICATION_FACTOR) ^ (expectedReplicationFactor > 0)
                : "expectedReplicationFactor must be > 0 if type equals MISMATCHING_REPLICATION_FACTOR.";
        this.type = type;
        this.expectedReplicationFactor = expectedReplicationFactor;
    }

    public LayoutMismatchType getType() {
        return type;
    }

    public int getExpectedReplicationFactor() {
        // Meaningful only for replication-factor mismatches; other types hold -1.
        assert type == LayoutMismatchType.MISMATCHING_REPLICATION_FACTOR
                : "expectedReplicationFactor is not valid for type: " + type;
        return expectedReplicationFactor;
    }
}
