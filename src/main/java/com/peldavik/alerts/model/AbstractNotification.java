/*
 * Base class for notifications. Subclasses supply source, severity, state, target, text, subjects
 * and qualifiers through the abstract getters. This class keeps the entity maps, action maps,
 * positional parameters and timestamp given at construction. getSourceLabel turns the subclass's
 * source into a display label, and sha256Hex gives subclasses a hashing helper.
 */
package com.peldavik.alerts.model;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public abstract class AbstractNotification {
    
    public AbstractNotification(ImmutableList<com.google.common.collect.ImmutableMap<String, String>> entities,
			ImmutableList<com.google.common.collect.ImmutableMap<String, String>> actions,
			List<String> parameters,
			Long timestamp) {
		this.entities = entities;
		this.actions = actions;
		this.parameters = parameters;
		// A null timestamp means now, read from Clock in milliseconds, so every instance has a
		// time.
		this.timestamp = timestamp == null ? Clock.currentTimeMillis() : timestamp;
	}
    
    public abstract NOTIFICATIONSDATAMODEL.NotificationSource getSource();
    public abstract NOTIFICATIONSDATAMODEL.Severity getSeverity();
    public abstract String getTargetType();
    public abstract String getTargetId();
    public abstract String getTitle();
    public abstract String getDetails();
    public abstract String getSuggestedAction();
    public abstract ImmutableList<String> getSubjects();
    public abstract Map<String, String> getQualifiers();
    public abstract DIRDATAMODEL.AuditEvent.SubjectType getSubjectType();
    public abstract String getTimestampIso();
    public abstract String getTenant();

    protected final ImmutableList<ImmutableMap<String, String>> entities;
	private final ImmutableList<ImmutableMap<String, String>> actions;
	private final List<String> parameters;
    private final long timestamp;

    public ImmutableList<ImmutableMap<String, String>> getEntities() {
        return this.entities;
    }

    public ImmutableList<ImmutableMap<String, String>> getActions() {
        return this.actions;
    }
    
    public List<String> getParameters() {
        return this.parameters;
    }
    
    public long getTimestamp() {
		return timestamp;
	}
    
    /**
     * Maps HEALTH_MANAGER, ALERT_MANAGER and QUOTA_MANAGER to display names encoded as UTF-8; any
     * other source, including null, yields null rather than an empty ByteString.
     */
    public ByteString getSourceLabel() {
		String source = null;
		if(NOTIFICATIONSDATAMODEL.NotificationSource.HEALTH_MANAGER.equals(getSource())) {
			source = "Health Manager";
		} else if (NOTIFICATIONSDATAMODEL.NotificationSource.ALERT_MANAGER.equals(getSource())) {
			source = "Alert Manager";
		} else if (NOTIFICATIONSDATAMODEL.NotificationSource.QUOTA_MANAGER.equals(getSource())) {
			source = "Quota Manager";
		}
		return !Strings.isNullOrEmpty(source) ? ByteString.copyFromUtf8(source) : null;
	}

        /**
         * Returns the SHA-256 of the UTF-8 bytes of ids as 64 lowercase hex characters, so equal
         * input strings always give equal results.
         */
        protected static String sha256Hex(String ids) {
        return Hashing.sha256().hashString(ids, StandardCharsets.UTF_8).toString();
    }
    
    public abstract AlertState getState();
}
