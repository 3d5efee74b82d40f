/*
 * Holds a serializable choice of how tenants are matched: by uuid, by name regex, or by a
 * LabelPattern. The nested Builder keeps at most one of the three non-null, the constructor copies
 * the builder's fields as they stand, and getFilterType reports which one is in effect. The
 * no-argument constructor leaves all three null.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.base.Strings;

import java.io.Serializable;

public class TenantScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uuid;
    private String nameRegex;
    private LabelPattern labelPattern;

    public enum FilterType {
        UUID, NAME_REGEX, LABEL_PATTERN
    }

    /**
     * Enter an option for matching with tenants.
     * Setting a non-null option clears the other ones.
     */
    public static class Builder {
        private String uuid;
        private String nameRegex;
        private LabelPattern labelPattern;

        /**
         * Passing null clears only the uuid and keeps any name regex or label pattern already set,
         * so uuid(null) does not reset the builder.
         */
        public Builder uuid(String uuid) {
            this.uuid = uuid;
            // In case more than one input option was set.
            if (this.uuid != null) {
                this.nameRegex = null;
                this.labelPattern = null;
            }
            return this;
        }

        public Builder nameRegex(String nameRegex) {
            this.nameRegex = nameRegex;
            // In case more than one input option was set.
            if (this.nameRegex != null) {
                this.uuid = null;
                this.labelPattern = null;
            }
            return this;
        }

        public Builder labelPattern(LabelPattern labelPattern) {
            this.labelPattern = labelPattern;
            // In case more than one input option was set.
            if (this.labelPattern != null) {
                this.uuid = null;
                this.nameRegex = null;
            }
            return this;
        }

        public TenantScope build() {
            return new TenantScope(this);
        }
    }

    public TenantScope() {

    }
    
    public TenantScope(Builder builder) {
         this.uuid = builder.uuid;
         this.nameRegex = builder.nameRegex;
         this.labelPattern = builder.labelPattern;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNameRegex() {
        return nameRegex;
    }

    public LabelPattern getLabelPattern() {
        return labelPattern;
    }

    public FilterType getFilterType() {
        // Strings.isNullOrEmpty treats "" as unset, so calling uuid("") on the builder clears the
        // other two options and still yields a null filter type here.
        if (!Strings.isNullOrEmpty(uuid)) {
            return FilterType.UUID;
        } else if (!Strings.isNullOrEmpty(nameRegex)) {
            return FilterType.NAME_REGEX;
        } else if (labelPattern != null) {
            return FilterType.LABEL_PATTERN;
        } else {
            // Null means no option is set, as after the no-argument constructor or an empty
            // Builder.
            return null;
        }
    }
}
