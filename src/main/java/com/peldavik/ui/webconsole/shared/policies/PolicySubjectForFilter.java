/*
 * Carries the subject that a filtered policy query asks about: an optional global flag and at most
 * one tenant, volume, file and client subject, each possibly null. It is filled through the nested
 * Builder, and hasNoFilter tells whether any of these parts actually restricts the query.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * {@link PolicySubject} which is used to return filter based results, e.g. effective policies
 * for specific file.
 */
public class PolicySubjectForFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null means unset; getGlobalAsPrimitive maps null to false.
     */
    private Boolean global;
    private TenantPolicySubjectForFilter tenant;
    private VolumePolicySubjectForFilter volume;
    private FilePolicySubjectForFilter file;
    private ClientPolicySubjectForFilter client;

    /** For serialization only */
    public PolicySubjectForFilter() {
    }

    public PolicySubjectForFilter(Builder builder) {
        this.global = builder.global;
        this.tenant = builder.tenant;
        this.volume = builder.volume;
        this.file = builder.file;
        this.client = builder.client;
    }

    public Boolean getGlobal() {
        return global;
    }

    public boolean getGlobalAsPrimitive() {
        return global == null ? false : global;
    }

    public TenantPolicySubjectForFilter getTenant() {
        return tenant;
    }

    public VolumePolicySubjectForFilter getVolume() {
        return volume;
    }

    public FilePolicySubjectForFilter getFile() {
        return file;
    }

    public ClientPolicySubjectForFilter getClient() {
        return client;
    }

    public boolean hasNoFilter() {
        // Any non-null global counts as a filter, even false. A sub-subject only counts when it is
        // present and its own hasNoFilter returns false. For example, global null plus a tenant
        // subject with an empty uuid still yields true.
        return this.global == null
                && (this.tenant == null || this.tenant.hasNoFilter())
                && (this.volume == null || this.volume.hasNoFilter())
                && (this.file == null || this.file.hasNoFilter())
                && (this.client == null || this.client.hasNoFilter());
    }

    /**
     * Fields start null and each setter overwrites the previous value; unset parts stay null in
     * the built subject.
     */
    public static class Builder {

        private Boolean global;
        private TenantPolicySubjectForFilter tenant;
        private VolumePolicySubjectForFilter volume;
        private FilePolicySubjectForFilter file;
        private ClientPolicySubjectForFilter client;

        public Builder global(Boolean global) {
            this.global = global;
            return this;
        }

        public Builder tenant(TenantPolicySubjectForFilter tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder volume(VolumePolicySubjectForFilter volume) {
            this.volume = volume;
            return this;
        }

        public Builder file(FilePolicySubjectForFilter file) {
            this.file = file;
            return this;
        }

        public Builder client(ClientPolicySubjectForFilter client) {
            this.client = client;
            return this;
        }

        public PolicySubjectForFilter build() {
            return new PolicySubjectForFilter(this);
        }

    }

}
