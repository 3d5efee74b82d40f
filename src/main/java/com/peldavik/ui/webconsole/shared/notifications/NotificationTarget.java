/*
 * A serializable description of where a notification goes: a target type plus whichever of email
 * address, email domain or role applies. The Builder and the constructor do not check that the
 * filled fields match the type. equals and hashCode both use all four fields, so equal targets
 * hash alike. That lets targets be used as hash keys and lets NotificationRule's list comparison
 * treat them as values.
 */
package com.peldavik.ui.webconsole.shared.notifications;

import java.io.Serializable;

public class NotificationTarget implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum TargetType {
        EMAIL, 
        EMAIL_DOMAIN,
        EMAIL_ROLE,
        AUDIT_LOG
    }

    public enum RoleType {
        SUPERUSER,
        TENANT_ADMIN
    }

    /**
     * Chained setters that store values without checks; build() copies them into a new target.
     */
    public static class Builder {
        private TargetType targetType;
        private String emailDomain;
        private RoleType roleType;
        private String emailAddress;
        
        public Builder targetType(TargetType targetType) {
            this.targetType = targetType;
            return this;
        }
        
        public Builder emailDomain(String emailDomain) {
            this.emailDomain = emailDomain;
            return this;
        }

        public Builder roleType(RoleType roleType) {
            this.roleType = roleType;
            return this;
        }
        
        public Builder emailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }
        
        public NotificationTarget build() {
            return new NotificationTarget(this);
        }
    }

    private TargetType targetType;
    private String emailDomain;
    private RoleType roleType;
    private String emailAddress;
    
    /**
     * Leaves every field null.
     */
    public NotificationTarget() {
    }

    public NotificationTarget(Builder builder) {
        this.targetType = builder.targetType;
        this.emailDomain = builder.emailDomain;
        this.roleType = builder.roleType;
        this.emailAddress = builder.emailAddress;
    }
    
    public TargetType getTargetType() {
        return targetType;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    public RoleType getRoleType() {
        return roleType;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Combines the fields with multiplier 31, using 0 for a null field. Example: with all four
     * fields null, the result goes 1, 31, 961, 29791, 923521. Enum hash codes are identity-based,
     * so once a role or type is set, the value can differ between JVM runs.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
        result = prime * result + ((emailDomain == null) ? 0 : emailDomain.hashCode());
        result = prime * result + ((roleType == null) ? 0 : roleType.hashCode());
        result = prime * result + ((targetType == null) ? 0 : targetType.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NotificationTarget other = (NotificationTarget) obj;
        if (emailAddress == null) {
            if (other.emailAddress != null)
                return false;
        } else if (!emailAddress.equals(other.emailAddress))
            return false;
        if (emailDomain == null) {
            if (other.emailDomain != null)
                return false;
        } else if (!emailDomain.equals(other.emailDomain))
            return false;
        if (roleType != other.roleType)
            return false;
        if (targetType != other.targetType)
            return false;
        return true;
    }
}
