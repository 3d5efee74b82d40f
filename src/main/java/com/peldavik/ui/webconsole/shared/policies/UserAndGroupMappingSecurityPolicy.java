/*
 * Serializable holder of one MappingPolicy value, set through a Builder and copied in by the
 * builder constructor; the no-argument constructor and a builder never given a value both leave
 * the policy null, so callers of getMappingPolicy must handle null.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class UserAndGroupMappingSecurityPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private MappingPolicy mappingPolicy;

    public static enum MappingPolicy {
        DENY_UNKNOWN, USE_NUMERIC_ID_FOR_UNKNOWN
    }

    public static class Builder {

        private MappingPolicy mappingPolicy;

        public Builder mappingPolicy(MappingPolicy mappingPolicy) {
            this.mappingPolicy = mappingPolicy;
            return this;
        }

        public UserAndGroupMappingSecurityPolicy build() {
            return new UserAndGroupMappingSecurityPolicy(this);
        }

    }

    public UserAndGroupMappingSecurityPolicy() {
    }

    public UserAndGroupMappingSecurityPolicy(Builder builder) {
        this.mappingPolicy = builder.mappingPolicy;
    }

    public MappingPolicy getMappingPolicy() {
        return mappingPolicy;
    }
}
