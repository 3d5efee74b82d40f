/*
 * Holds an optional snapshot interval in seconds, set through a Builder, and exposes it boxed, as
 * an int with 0 for unset, and as summary entries.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class VolumeSnapshotFrequencyPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer intervalInSec;

    public static class Builder {

        private Integer intervalInSec;

        public Builder intervalInSec(Integer intervalInSec) {
            this.intervalInSec = intervalInSec;
            return this;
        }

        public VolumeSnapshotFrequencyPolicy build() {
            return new VolumeSnapshotFrequencyPolicy(this);
        }

    }

    public VolumeSnapshotFrequencyPolicy() {
    }

    public VolumeSnapshotFrequencyPolicy(Builder builder) {
        this.intervalInSec = builder.intervalInSec;
    }

    public Integer getIntervalInSec() {
        return intervalInSec;
    }

    public int getIntervalInSecAsPrimitive() {
        return intervalInSec == null ? 0 : intervalInSec;
    }

    public List<PolicySummaryMessage.PolicySummaryEntity> getSummary() {
        List<PolicySummaryMessage.PolicySummaryEntity> summaryList = Lists.newArrayList();
        // Null and 0 both mean no entry; any other value, including a negative one such as -60,
        // adds one VOLUME_SNAPSHOT entry with the text "enabled" rather than the interval itself.
        // A new list is returned on each call.
        if (intervalInSec != null && intervalInSec != 0) {
            summaryList.add(new PolicySummaryMessage.PolicySummaryEntity(
                    PolicySummaryMessage.PolicyEntityType.VOLUME_SNAPSHOT, "enabled"));
        }
        return summaryList;
    }
}
