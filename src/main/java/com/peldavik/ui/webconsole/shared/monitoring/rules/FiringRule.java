/*
 * Describes one alert raised by a monitoring rule: its rule and alert ids, severity, state,
 * message, firing and silencing times in seconds, and optional labels naming the affected device,
 * volume, service, client, tenant and so on. Plain setters fill it; determineStatus and
 * determineSubject then classify it, and extractGroupIdByGroupType turns either into a group key,
 * with UNGROUPED_ID when no grouping is asked for. getDerivedAlertId appends a 32-bit hash of the
 * message and most labels to the alert id so that instances with different labels get distinct
 * ids.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FiringRule implements Serializable {
  private static final long serialVersionUID = 2L;

  public enum AlertGroupType {
    STATUS,
    SUBJECT,
    NONE
  }

  public enum GroupByStatus {
    ERROR,
    WARNING,
    INFO,
    SILENCED,
    ACKNOWLEDGED
  }

  /**
   * Seven days in milliseconds, 604,800,000.
   */
  public static final long ACKNOWLEDGE_TIME_LOW_BOUNDARY = TimeUnit.DAYS.toMillis(7);

  public static final String UNGROUPED_ID = "ungroupedForUI";
  public enum Severity {
    ERROR,
    WARNING,
    INFO
  }

  private String ruleIdentifier;
  private String alertIdentifier;  // optional: identifies an instance of a ruleIdentifier
  private Severity severity;
  private RuleDescriptor.AlertState alertState;
  private String userMessage;
  private String userSuggestedAction;
  private long firingSinceTimestampInS;
  /**
   * Zero means not silenced; determineStatus reads Long.MAX_VALUE as acknowledged and any other
   * positive value as a silence end in epoch seconds.
   */
  private long silencedUntilTimestampInS;

  // optional labels

  /** The device uuid. */
  private @Nullable String deviceId;

  /** The volume uuid. */
  private @Nullable String volumeUuid;

  /** The service uuid. */
  private @Nullable String serviceUuid;

  /** The client uuid. */
  private @Nullable String clientUuid;

  /** The tenant id. */
  private @Nullable String tenantId;

  /** "user"@tenant. */
  private @Nullable String userAtTenant;

  /** "group"@tenant. */
  private @Nullable String groupAtTenant;

  private @Nullable String externalLocationId;

  private @Nullable String db;

  private @Nullable String config;

  private @Nullable String hostname;

  private @Nullable String taskId;

  public String getRuleIdentifier() {
    return ruleIdentifier;
  }

  public void setRuleIdentifier(String ruleIdentifier) {
    this.ruleIdentifier = ruleIdentifier;
  }

  public String getAlertIdentifier() {
    return alertIdentifier;
  }

  public void setAlertIdentifier(String alertIdentifier) {
    this.alertIdentifier = alertIdentifier;
  }

  public Severity getSeverity() {
    return severity;
  }

  public void setSeverity(Severity severity) {
    this.severity = severity;
  }

  public String getUserMessage() {
    return userMessage;
  }

  public void setUserMessage(String message) {
    this.userMessage = message;
  }

  public String getUserSuggestedAction() {
    return userSuggestedAction;
  }

  public void setUserSuggestedAction(String suggestedAction) {
    this.userSuggestedAction = suggestedAction;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public void setVolumeUuid(String volumeUuid) {
    this.volumeUuid = volumeUuid;
  }

  public String getClientUuid() {
    return clientUuid;
  }

  public void setClientUuid(String clientUuid) {
    this.clientUuid = clientUuid;
  }

  public String getDb() {
    return db;
  }

  public void setDb(String db) {
    this.db = db;
  }

  public String getServiceUuid() {
    return serviceUuid;
  }

  public void setServiceUuid(String serviceUuid) {
    this.serviceUuid = serviceUuid;
  }

  /**
   * Timestamp when the rule triggered for the first time.
   *
   * @return timestamp in seconds.
   */
  public long getFiringSinceTimestampInS() {
    return firingSinceTimestampInS;
  }

  public void setFiringSinceTimestampInS(long firingSinceTimestampInS) {
    this.firingSinceTimestampInS = firingSinceTimestampInS;
  }

  public RuleDescriptor.AlertState getAlertState() {
    return alertState;
  }

  public void setAlertState(RuleDescriptor.AlertState alertState) {
    this.alertState = alertState;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getConfig() {
    return config;
  }

  public void setConfig(String config) {
    this.config = config;
  }

  public String getUserAtTenant() {
    return userAtTenant;
  }

  public void setUserAtTenant(String userAtTenant) {
    this.userAtTenant = userAtTenant;
  }

  public String getGroupAtTenant() {
    return groupAtTenant;
  }

  public void setGroupAtTenant(String groupAtTenant) {
    this.groupAtTenant = groupAtTenant;
  }

  public String getExternalLocationId() {
    return externalLocationId;
  }

  public void setExternalLocationId(String externalLocationId) {
    this.externalLocationId = externalLocationId;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public long getSilencedUntilTimestampInS() {
    return silencedUntilTimestampInS;
  }

  public void setSilencedUntilTimestampInS(long silencedUntilTimestampInS) {
    this.silencedUntilTimestampInS = silencedUntilTimestampInS;
  }

  @Nonnull
  public String extractGroupIdByGroupType(AlertGroupType type) {
    // A null type makes the switch throw NullPointerException; the throw below is reached only if
    // a constant is added to AlertGroupType without a case here.
    switch (type) {
      case STATUS:
        return determineStatus().name();
      case SUBJECT:
        return determineSubject().name();
      case NONE:
        return UNGROUPED_ID;
    }
    throw new IllegalStateException("Unknown alert group type: " + type.name());
  }

  /**
   * Derived from the ruleIdentifier prefix, so an alert for rule "volume/full" falls in VOLUME and
   * one with a null rule id in MISC.
   */
  public RuleDescriptor.RuleSubject determineSubject() {
    return RuleDescriptor.determineRuleSubject(ruleIdentifier);
  }

  /**
   * Checks in fixed order: acknowledged first, then a silence still running, then the severity.
   */
  public GroupByStatus determineStatus() {
    if (silencedUntilTimestampInS == Long.MAX_VALUE) {
      return GroupByStatus.ACKNOWLEDGED;
    }

    // Seconds are turned into milliseconds before comparing with the current time; for a silence
    // ending 60 s from now the remainder is about 60,000 ms, giving SILENCED, while an end in the
    // past is clamped to 0 and falls through to the severity.
    long msRemainingAcknowledged = 0;
    if (silencedUntilTimestampInS > 0) {
      long now = System.currentTimeMillis();
      msRemainingAcknowledged = silencedUntilTimestampInS * 1000 - now;
      if (msRemainingAcknowledged <= 0) {
        msRemainingAcknowledged = 0;
      }
    }
    if (msRemainingAcknowledged > 0) {
      return GroupByStatus.SILENCED;
    } else {
      // A null severity makes this switch throw NullPointerException.
      switch (getSeverity()) {
        case ERROR:
          return GroupByStatus.ERROR;
        case WARNING:
          return GroupByStatus.WARNING;
        case INFO:
          return GroupByStatus.INFO;
      }
    }
    throw new IllegalStateException("Unknown alert severity: " + getSeverity().name());
  }

  /**
   * A null alertIdentifier appears as "null" in the result, and a negative hash gives a double
   * dash, as in "id--123".
   */
  public String getDerivedAlertId() {
    return alertIdentifier + "-" + generateHashCode();
  }

  /**
   * externalLocationId, taskId, ruleIdentifier, severity, state and timestamps are left out, so
   * alerts differing only in those share the derived id; null fields count as 0, and the order of
   * the calls fixes the result.
   */
  private int generateHashCode() {
    // Combines the hash codes of the message and the labels into one id suffix.
    int hash = 1;
    hash = hashForJS(hash, userMessage == null ? 0 : userMessage.hashCode());
    hash = hashForJS(hash, deviceId == null ? 0 : deviceId.hashCode());
    hash = hashForJS(hash, volumeUuid == null ? 0 : volumeUuid.hashCode());
    hash = hashForJS(hash, serviceUuid == null ? 0 : serviceUuid.hashCode());
    hash = hashForJS(hash, clientUuid == null ? 0 : clientUuid.hashCode());
    hash = hashForJS(hash, tenantId == null ? 0 : tenantId.hashCode());
    hash = hashForJS(hash, userAtTenant == null ? 0 : userAtTenant.hashCode());
    hash = hashForJS(hash, groupAtTenant == null ? 0 : groupAtTenant.hashCode());
    hash = hashForJS(hash, db == null ? 0 : db.hashCode());
    hash = hashForJS(hash, config == null ? 0 : config.hashCode());
    hash = hashForJS(hash, hostname == null ? 0 : hostname.hashCode());
    return hash;
  }

  /**
   * Parsed as ((hash << 5) - hash + value) | 0, which equals hash * 31 + value with 32-bit
   * wraparound; the | 0 changes nothing in Java but gives the same result the expression yields in
   * JavaScript. Starting from 1 with a field hashing to 97, the step gives 31 + 97 = 128.
   */
  private static int hashForJS(final int hash, int value) {
    return (hash << 5) - hash + value | 0;
  }
}
