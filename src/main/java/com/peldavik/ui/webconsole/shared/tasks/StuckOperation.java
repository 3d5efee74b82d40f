/*
 * Describes one stuck operation: its id, subject, details, the RPC targets involved, its start
 * time and the time spent processing, both in milliseconds. Instances come from the nested
 * Builder, and the no-argument constructor is deprecated. Progress collects these objects through
 * its addStuckOperation.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class StuckOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String operationId;
    private String subject;
    private String details;
    /**
     * Null until addRpcTarget is first called on the builder; no method sets a whole list.
     */
    private List<String> rpcTargets;
    private long startTimestampInMs;
    private long timeSpendProcessingInMs;

    public static class Builder {
        private String operationId;
        private String subject;
        private String details;
        private List<String> rpcTargets;
        private long startTimestampInMs;
        private long timeSpendProcessingInMs;

        public Builder operationId(String operationId) {
            this.operationId = operationId;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder details(String details) {
            this.details = details;
            return this;
        }

        /**
         * Creates a Guava ArrayList on the first call and appends, so targets keep insertion
         * order. Calling it twice with the same target stores that target twice.
         */
        public Builder addRpcTarget(String rpcTarget) {
            if (this.rpcTargets == null) {
                this.rpcTargets = Lists.newArrayList();
            }
            this.rpcTargets.add(rpcTarget);
            return this;
        }

        public Builder startTimestampInMs(long startTimestampInMs) {
            this.startTimestampInMs = startTimestampInMs;
            return this;
        }

        public Builder timeSpendProcessingInMs(long timeSpendProcessingInMs) {
            this.timeSpendProcessingInMs = timeSpendProcessingInMs;
            return this;
        }

        public StuckOperation build() {
            return new StuckOperation(this);
        }
    }

    @Deprecated
    public StuckOperation() {
    }

    public StuckOperation(Builder builder) {
        operationId = builder.operationId;
        subject = builder.subject;
        details = builder.details;
        // The targets list is shared with the builder, so addRpcTarget calls on the same builder
        // after build also appear in this object.
        rpcTargets = builder.rpcTargets;
        startTimestampInMs = builder.startTimestampInMs;
        timeSpendProcessingInMs = builder.timeSpendProcessingInMs;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getSubject() {
        return subject;
    }

    public List<String> getRpcTargets() {
        return rpcTargets;
    }

    public String getDetails() {
        return details;
    }

    public long getStartTimestampInMs() {
        return startTimestampInMs;
    }

    public long getTimeSpendProcessingInMs() {
        return timeSpendProcessingInMs;
    }
}
