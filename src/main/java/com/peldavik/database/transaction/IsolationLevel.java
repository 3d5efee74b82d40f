/*
 * Fixed combinations of read isolation, read-only, primary restriction and priority that
 * ErrorClassifier.create and the transaction constructors read.
 */
package com.peldavik.database.transaction;

public enum IsolationLevel {

    ISOLATED_RW_PRIMARY(ReadIsolation.ISOLATED, false, true, false),
    ISOLATED_RO_PRIMARY(ReadIsolation.ISOLATED, true, true, false),
    ISOLATED_RW_PRIMARY_LOW_PRIORITY(ReadIsolation.ISOLATED, false, true, true),
    NON_ISOLATED_RW_PRIMARY(ReadIsolation.NON_ISOLATED, false, true, false),
    NON_ISOLATED_RO_PRIMARY(ReadIsolation.NON_ISOLATED, true, true, false),
    /**
     * Only this level lets reads go to a non-primary replica; every ISOLATED level is
     * primary-only, as ErrorClassifier.create asserts.
     */
    NON_ISOLATED_RO_ANY(ReadIsolation.NON_ISOLATED, true, false, false);

    public final boolean restrictToPrimary;
    public final ReadIsolation readIsolation;
    public final boolean readOnly;
    public final boolean lowPriority;

    private IsolationLevel(ReadIsolation isolation, boolean readOnly, boolean restrictToPrimary, boolean lowPriority) {
        this.readIsolation = isolation;
        this.readOnly = readOnly;
        this.restrictToPrimary = restrictToPrimary;
        this.lowPriority = lowPriority;
    }
}
