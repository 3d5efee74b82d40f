/*
 * A serializable rule that selects notifications by severity filter and by source, sends them to a
 * list of targets, and can be switched on or off. Rules are assembled through the Builder, or
 * copied into one with toBuilder. DEFAULT_CONFIG_FOR_UI is the shared source of fallback values
 * for the getters ending in OrDefault. The plain getters return the raw fields, nulls included.
 * equals compares all six fields.
 */
package com.peldavik.ui.webconsole.shared.notifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationRule implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum NotificationSource {
        ALERT_MANAGER,
        HEALTH_MANAGER,
        QUOTA_MANAGER
    }

    public enum Severity {
        INFO_WARN_ERROR,
        WARN_ERROR,
        ERROR
    }

    /**
     * Collects values for a rule; every method returns this builder so calls chain, and nothing is
     * validated before build().
     */
    public static class Builder {
        private String uuid;
        private String description;
        private Severity filterSeverity;
        
        private List<NotificationSource> filterSources;
        private List<NotificationTarget> notificationTargets;
        private Boolean enabled;
        
        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }
        
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        
        public Builder filterSeverity(Severity filterSeverity) {
            this.filterSeverity = filterSeverity;
            return this;
        }
        
        /**
         * Creates the list lazily, then appends to whatever list is present. After
         * setFilterSources(list) this appends to the caller's own list, which throws
         * UnsupportedOperationException if that list is unmodifiable; after setFilterSources(null)
         * a fresh list is started.
         */
        public Builder addFilterSources(NotificationSource filterSource) {
            if (this.filterSources == null) {
                this.filterSources = new ArrayList<>();
            }
            this.filterSources.add(filterSource);
            return this;
        }
        
        /**
         * Replaces the list reference outright, discarding anything added earlier; null is
         * accepted.
         */
        public Builder setFilterSources(List<NotificationSource> sources) {
            this.filterSources = sources;
            return this;
        }
        
        /**
         * Works like addFilterSources: lazy creation, then appending to any list set earlier.
         */
        public Builder addNotificationTarget(NotificationTarget target) {
            if (this.notificationTargets == null) {
                this.notificationTargets = new ArrayList<>();
            }
            this.notificationTargets.add(target);
            return this;
        }
        
        public Builder setNotificationTargets(List<NotificationTarget> targets) {
            this.notificationTargets = targets;
            return this;
        }
        
        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        
        public NotificationRule build() {
            return new NotificationRule(this);
        }
    }

    /**
     * Built once during class initialisation. It supplies INFO_WARN_ERROR as the fallback
     * severity, true as the fallback enabled flag, and the fallback description; both lists are
     * explicitly null.
     */
    private static final NotificationRule DEFAULT_CONFIG_FOR_UI = new Builder()
            .uuid("")
            .description("")
            .filterSeverity(Severity.INFO_WARN_ERROR)
            .setFilterSources(null)
            .setNotificationTargets(null)
            .enabled(true)
            .build();

    private String uuid;
    private String description;
    private Severity filterSeverity;
    private List<NotificationSource> filterSources;
    private List<NotificationTarget> notificationTargets;
    private Boolean enabled;
    
    public NotificationRule() {
    }

    /**
     * Copies references, so the rule and the builder share the same list objects.
     */
    public NotificationRule(Builder builder) {
        this.uuid = builder.uuid;
        this.description = builder.description;
        this.filterSeverity = builder.filterSeverity;
        this.filterSources = builder.filterSources;
        this.notificationTargets = builder.notificationTargets;
        this.enabled = builder.enabled;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A rule built without a description returns the default rule's description instead of null.
     */
    public String getDescriptionOrDefault() {
        return this.description == null ? DEFAULT_CONFIG_FOR_UI.getDescription() : this.description;
    }
    
    public Severity getFilterSeverity() {
        return filterSeverity;
    }

    /**
     * Example: new NotificationRule().getFilterSeverityOrDefault() returns INFO_WARN_ERROR, while
     * getFilterSeverity() returns null.
     */
    public Severity getFilterSeverityOrDefault() {
        return this.filterSeverity == null ? DEFAULT_CONFIG_FOR_UI.getFilterSeverity() : this.filterSeverity;
    }
    
    public List<NotificationSource> getFilterSources() {
        return filterSources;
    }

    public List<NotificationTarget> getNotificationTargets() {
        return notificationTargets;
    }

    public Boolean getEnabled() {
        return enabled;
    }
    
    /**
     * Treats an unset flag as false; contrast getEnabledOrDefault.
     */
    public boolean getEnabledAsPrimitive() {
        return this.enabled == null ? false : this.enabled;
    }

    /**
     * Example: for new NotificationRule(), getEnabledAsPrimitive() gives false but this gives
     * true, taken from the default rule's enabled flag.
     */
    public boolean getEnabledOrDefault() {
        return this.enabled == null ? DEFAULT_CONFIG_FOR_UI.getEnabledAsPrimitive() : this.enabled;
    }

    /**
     * The lists are shared rather than copied, so calling addFilterSources or
     * addNotificationTarget on the returned builder also appends to this rule's lists.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.uuid = uuid;
        builder.description = description;
        builder.filterSeverity = filterSeverity;
        builder.filterSources = filterSources;
        builder.notificationTargets = notificationTargets;
        builder.enabled = enabled;
        return builder;
    }
    
    /**
     * Compares uuid, description, severity, sources, targets and enabled. List comparison uses
     * List.equals, which is order-sensitive, so the same sources in a different order make two
     * rules unequal. Targets compare by NotificationTarget.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NotificationRule other = (NotificationRule) obj;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (enabled == null) {
            if (other.enabled != null)
                return false;
        } else if (!enabled.equals(other.enabled))
            return false;
        if (filterSeverity != other.filterSeverity)
            return false;
        if (filterSources == null) {
            if (other.filterSources != null)
                return false;
        } else if (!filterSources.equals(other.filterSources))
            return false;
        if (notificationTargets == null) {
            if (other.notificationTargets != null)
                return false;
        } else if (!notificationTargets.equals(other.notificationTargets))
            return false;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
    }

    /**
     * Every call returns the same shared instance.
     */
    public static final NotificationRule getDefault() {
        return DEFAULT_CONFIG_FOR_UI;
    }
}
