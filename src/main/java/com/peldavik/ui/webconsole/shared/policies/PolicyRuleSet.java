/*
 * Holds a version number, a creator and a comment, set through the nested fluent Builder and read
 * back through getters. Every field may be null.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Immutable.
 */
public class PolicyRuleSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long version;
    private String creator;
    private String comment;

    public PolicyRuleSet() {
    }

    public static class Builder {

        private Long version;
        private String creator;
        private String comment;

        public Builder version(Long version) {
            this.version = version;
            return this;
        }

        public Builder creator(String creator) {
            this.creator = creator;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public PolicyRuleSet build() {
            return new PolicyRuleSet(this);
        }
    }

    /**
     * Copies the builder's current values, and the builder can be reused to make further
     * instances.
     */
    public PolicyRuleSet(Builder builder) {
        this.version = builder.version;
        this.creator = builder.creator;
        this.comment = builder.comment;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * A missing version reads as 0, so it cannot be told apart from an explicit version 0.
     */
    public long getVersionAsPrimitive() {
        return version == null ? 0 : version;
    }

    public String getCreator() {
        return creator;
    }

    public String getComment() {
        return comment;
    }
}
