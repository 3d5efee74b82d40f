/*
 * Holds one audit log entry as a serializable value: who (username) performed which action on
 * which subject, when, and an optional comment. The nested Builder collects the six values, and
 * build() hands it to the private constructor, which copies each one into a new event, so later
 * builder calls do not affect an event already built. The no-argument constructor leaves every
 * field at its default for serialization.
 */
package com.peldavik.ui.webconsole.shared.events;

import java.io.Serializable;

/** Audit log event of the Peldavik system. */
public class AuditEvent implements Serializable {
  private static final long serialVersionUID = 1L;

  private long timestampInMs;
  private String username;
  private SubjectType subjectType;
  private String subjectId;
  private String action;
  private String comment;

  /** The type of subject that this audit log event applies to. */
  public static enum SubjectType {
    DEVICE,
    VOLUME,
    TASK,
    CONFIGURATION,
    USER,
    VOLUME_CONFIGURATION,
    QUOTA,
    RULE,
    POLICY_RULE,
    KEY_STORE,
    X509;
  }

  /** Builder for {@link AuditEvent}. */
  public static class Builder {
    private long timestampInMs;
    private String username;
    private SubjectType subjectType;
    private String subjectId;
    private String action;
    private String comment;

    public Builder timestampInMs(long val) {
      timestampInMs = val;
      return this;
    }

    public Builder username(String val) {
      username = val;
      return this;
    }

    public Builder subjectType(SubjectType val) {
      subjectType = val;
      return this;
    }

    public Builder subjectId(String val) {
      subjectId = val;
      return this;
    }

    public Builder action(String val) {
      action = val;
      return this;
    }

    public Builder comment(String val) {
      comment = val;
      return this;
    }

    public AuditEvent build() {
      return new AuditEvent(this);
    }
  }

  /** Used during (de)serialization. */
  public AuditEvent() {
    // For serialization only.
  }

  private AuditEvent(Builder builder) {
    timestampInMs = builder.timestampInMs;
    username = builder.username;
    subjectType = builder.subjectType;
    subjectId = builder.subjectId;
    action = builder.action;
    comment = builder.comment;
  }

  public long getTimestampInMs() {
    return timestampInMs;
  }

  public String getUsername() {
    return username;
  }

  public SubjectType getSubjectType() {
    return subjectType;
  }

  public String getSubjectId() {
    return subjectId;
  }

  public String getAction() {
    return action;
  }

  public String getComment() {
    return comment;
  }

  /**
   * Builds a new key on each call. Fingerprinting it later throws if the subject type or id is
   * null or the timestamp is 0, and those are exactly the values a builder leaves when they are
   * never set.
   */
  public AuditDatabaseKey getEventKey() {
    return new AuditDatabaseKey(subjectType, subjectId, timestampInMs);
  }
}
