/*
 * A serializable value object holding one notification's headline and message, plus an optional
 * last-seen ISO timestamp string, affected service UUID, hostname and help id. Populated instances
 * come from the nested Builder: its chained setters collect values, and build() hands the builder
 * to the private constructor, which copies each field. The public no-argument constructor leaves
 * every field null. There are no setters, so the getters are the only way to read the state.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import java.io.Serializable;

import javax.annotation.Nullable;

public class SystemNotification implements Serializable {
    private static final long serialVersionUID = 1L;

    private String headline;
    private String message;
    private @Nullable String lastSeenIsoTimestamp;
    private @Nullable String affectedServiceUUID;
    private @Nullable String hostname;
    private @Nullable String helpId;

    /**
     * Each setter stores its argument and returns the same builder so calls can be chained;
     * nothing is validated, and the order of calls does not matter.
     */
    public static class Builder {
        private String headline;
        private String message;
        private String lastSeenIsoTimestamp;
        private String affectedServiceUUID;
        private String hostname;
        private String helpId;
        
        public Builder lastSeenIsoTimestamp(String lastSeenIsoTimestamp) {
            this.lastSeenIsoTimestamp = lastSeenIsoTimestamp;
            return this;
        }
        
        public Builder headline(String headline) {
            this.headline = headline;
            return this;
        }
        
        public Builder message(String message) {
            this.message = message;
            return this;
        }
        
        public Builder affectedServiceUUID(String affectedServiceUUID) {
            this.affectedServiceUUID = affectedServiceUUID;
            return this;
        }
        
        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder helpId(String helpId) {
            this.helpId = helpId;
            return this;
        }
        
        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several notifications, and later setter calls do not reach ones already built.
         */
        public SystemNotification build() {
            return new SystemNotification(this);
        }
    }
    
    /**
     * Leaves every field null; the getters then return null.
     */
    public SystemNotification() {
        
    }
    
    /**
     * Private, so the Builder is the only way to get a populated instance; every field is copied
     * by reference.
     */
    private SystemNotification(Builder builder) {
        this.headline = builder.headline;
        this.message = builder.message;
        this.affectedServiceUUID = builder.affectedServiceUUID;
        this.hostname = builder.hostname;
        this.helpId = builder.helpId;
        this.lastSeenIsoTimestamp = builder.lastSeenIsoTimestamp;
    }

    public String getHeadline() {
        return headline;
    }

    public String getMessage() {
        return message;
    }

    public String getAffectedServiceUUID() {
        return affectedServiceUUID;
    }

    public String getHostname() {
        return hostname;
    }

    public String getHelpId() {
        return helpId;
    }

    public String getLastSeenIsoTimestamp() {
        return lastSeenIsoTimestamp;
    }
}
