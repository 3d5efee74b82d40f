package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Retention rules for files together with a default retention duration in seconds.
 */
public class FileRetentionPolicy implements Serializable {

    public static enum RetentionProperty {
        /**
         * The file is written to retention and can not be deleted before.
         */
        RETAIN_UNTIL,

        /**
         * After the retention has expired, the file is considered for
         * deletion.
         */
        DELETE_AFTER,

        /**
         * Allows extending the retention duration.
         */
        MAY_EXTEND_RETENTION,

        /**
         * Enables shortening of the retention duration during retention
         */
        MAY_SHORTEN_RETENTION,

        /**
         * The file cannot be modified.
         */
        IMMUTABLE
        ;

        /**
         * Returns a new mutable set of the constant names on each call. Renaming a constant
         * changes the strings that match.
         */
        public static final Set<String> valuesAsStringSet() {
            Set<String> values = Sets.newHashSet();
            for (RetentionProperty s : RetentionProperty.values()) {
                values.add(s.name());
            }
            return values;
        }

    }

    public static class Builder {

        /**
         * The properties list is stored as given. It is neither copied nor deduplicated, and null
         * means unset.
         */
        private List<RetentionProperty> properties;
        private Long defaultRetentionDurationInS;

        /**
         * @param properties
         *            Retention properties applied to the file.
         */
        public Builder properties(List<RetentionProperty> properties) {
            // The caller's list is kept by reference, so later changes to it show through.
            this.properties = properties;
            return this;
        }

        /**
         * @param defaultRetentionDurationInS
         *            The default retention duration, specified in seconds.
         */
        public Builder defaultRetentionDurationInS(Long defaultRetentionDurationInS) {
            this.defaultRetentionDurationInS = defaultRetentionDurationInS;
            return this;
        }

        public FileRetentionPolicy build() {
            return new FileRetentionPolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private List<RetentionProperty> properties;
    private Long defaultRetentionDurationInS;

    public FileRetentionPolicy() {
    }

    public FileRetentionPolicy(Builder builder) {
        properties = builder.properties;
        defaultRetentionDurationInS = builder.defaultRetentionDurationInS;
    }

    public List<RetentionProperty> getProperties() {
        return properties;
    }

    public Long getDefaultRetentionDurationInS() {
        return defaultRetentionDurationInS;
    }

    /**
     * An unset duration reads as 0 seconds.
     */
    public long getDefaultRetentionDurationInSAsPrimitive() {
        return defaultRetentionDurationInS == null ? 0 : defaultRetentionDurationInS;
    }

}
