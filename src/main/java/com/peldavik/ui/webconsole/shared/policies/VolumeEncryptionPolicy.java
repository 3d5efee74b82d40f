/*
 * Stores an optional encryption Profile and turns it into summary entries for display. The Builder
 * sets the profile, the constructor copies it, and getSummary reads it.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class VolumeEncryptionPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    private Profile profile;

    public static enum Profile {
        NONE,
        SYSTEM_AES_128,
        SYSTEM_AES_256
    }

    public static class Builder {
        private Profile profile;

        public Builder profile(Profile profile) {
            this.profile = profile;
            return this;
        }

        public VolumeEncryptionPolicy build() {
            return new VolumeEncryptionPolicy(this);
        }
    }

    public VolumeEncryptionPolicy() {

    }

    public VolumeEncryptionPolicy(Builder builder) {
        this.profile = builder.profile;
    }

    public Profile getProfile() {
        return profile;
    }

    public List<PolicySummaryMessage.PolicySummaryEntity> getSummary() {
        List<PolicySummaryMessage.PolicySummaryEntity> summaryList = Lists.newArrayList();
        // Null and NONE both give an empty list; any other profile gives exactly one
        // VOLUME_ENCRYPTION entry whose text is the enum name, so SYSTEM_AES_128 yields
        // "SYSTEM_AES_128". A new list is built on each call.
        if (profile != null && profile != Profile.NONE) {
            summaryList.add(new PolicySummaryMessage.PolicySummaryEntity(
                    PolicySummaryMessage.PolicyEntityType.VOLUME_ENCRYPTION, profile.name()));
        }
        return summaryList;
    }
}
