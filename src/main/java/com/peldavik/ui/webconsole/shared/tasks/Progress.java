/*
 * Captures a progress snapshot as a serializable value: success and failure fractions, elapsed
 * seconds, an optional ETA, stuck operations, an all-ok flag and a text summary. Callers fill the
 * nested Builder, and build copies every field into a new Progress whose getters are read-only.
 * Stuck operations arrive either as a whole list or one at a time, and the deprecated
 * stalledBySubject is still carried through.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.shared.SubjectList;

import java.io.Serializable;
import java.util.List;

public class Progress implements Serializable {
    private static final long serialVersionUID = 1L;
    private float successFraction;
    private float failureFraction;
    private long timeElapsedS;
    /**
     * Boxed Long, so null can mean no estimate, unlike timeElapsedS, which is 0 when unset.
     */
    private Long etaS;

    @Deprecated
    private SubjectList stalledBySubject;

    /**
     * Singular name, but it holds the builder's whole stuckOperations list; it is null when
     * neither stuckOperation nor addStuckOperation was called.
     */
    private List<StuckOperation> stuckOperation;
    private boolean areAllSubjectOperationsOk;
    private String humanReadableSummary;

    public static class Builder {
        private String humanReadableSummary;
        private float successFraction;
        private float failureFraction;
        private long timeElapsedS;
        private Long etaS;

        @Deprecated
        private SubjectList stalledBySubject;

        private List<StuckOperation> stuckOperations;
        private boolean areAllSubjectOperationsOk;

        public Builder successFraction(float successFraction) {
            this.successFraction = successFraction;
            return this;
        }

        public Builder failureFraction(float failureFraction) {
            this.failureFraction = failureFraction;
            return this;
        }

        public Builder timeElapsedS(long timeElapsedS) {
            this.timeElapsedS = timeElapsedS;
            return this;
        }

        public Builder etaS(Long etaS) {
            this.etaS = etaS;
            return this;
        }

        @Deprecated
        public Builder stalledBySubject(SubjectList stalledBySubject) {
            this.stalledBySubject = stalledBySubject;
            return this;
        }

        /**
         * Replaces the held list with the caller's object, so calling it after addStuckOperation
         * discards the operations added so far.
         */
        public Builder stuckOperation(List<StuckOperation> stuckOperations) {
            this.stuckOperations = stuckOperations;
            return this;
        }

        /**
         * Creates a Guava ArrayList on the first call and appends. If a list was set through
         * stuckOperation, the entry goes into that caller's list object. Null entries are
         * accepted.
         */
        public Builder addStuckOperation(StuckOperation stuckOperation) {
            if (this.stuckOperations == null) {
                this.stuckOperations = Lists.newArrayList();
            }
            this.stuckOperations.add(stuckOperation);
            return this;
        }

        public Builder areAllSubjectOperationsOk(boolean areAllSubjectOperationsOk) {
            this.areAllSubjectOperationsOk = areAllSubjectOperationsOk;
            return this;
        }

        public Builder humanReadableSummary(String humanReadableSummary) {
            this.humanReadableSummary = humanReadableSummary;
            return this;
        }

        public Progress build() {
            return new Progress(this);
        }
    }

    public Progress() {
    }

    /**
     * Copies every builder field, including the deprecated stalledBySubject. Fractions are not
     * validated, so values such as 1.5 or -0.2 pass through unchanged, and the stuck-operation
     * list is shared by reference with the builder.
     */
    private Progress(final Builder builder) {
        successFraction = builder.successFraction;
        failureFraction = builder.failureFraction;
        stalledBySubject = builder.stalledBySubject;
        stuckOperation = builder.stuckOperations;
        timeElapsedS = builder.timeElapsedS;
        etaS = builder.etaS;
        areAllSubjectOperationsOk = builder.areAllSubjectOperationsOk;
        humanReadableSummary = builder.humanReadableSummary;
    }

    public float getSuccessFraction() {
        return successFraction;
    }

    public float getFailureFraction() {
        return failureFraction;
    }

    public long getTimeElapsedS() {
        return timeElapsedS;
    }

    public Long getEtaS() {
        return etaS;
    }

    @Deprecated
    public SubjectList getStalledBySubject() {
        return stalledBySubject;
    }

    public List<StuckOperation> getStuckOperation() {
        return stuckOperation;
    }

    public boolean getAreAllSubjectOperationsOk() {
        return areAllSubjectOperationsOk;
    }

    public String getHumanReadableSummary() {
        return humanReadableSummary;
    }
}
