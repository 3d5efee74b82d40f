/*
 * Carries the filter and paging options for fetching audit events: optional subject type, subject
 * id and username restrictions, a key to start at, a maximum count and a sort direction. The
 * nested Builder collects them, and build() copies all six into a new request through the private
 * constructor. The public no-argument constructor is for serialization. Any value the builder
 * never sets stays null, 0 or false.
 */
package com.peldavik.ui.webconsole.shared.events;

import java.io.Serializable;

/** Used to fetch AuditLog events from the Peldavik backend. */
public class AuditLogRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  private AuditEvent.SubjectType onlySubjectType;
  private String onlySubjectId;
  private String onlyUsername;

  /**
   * Null unless startAtKey was called on the builder; a key of this type for a given event comes
   * from AuditEvent.getEventKey().
   */
  private AuditDatabaseKey startAtKey;
  /**
   * Stays 0 when never set; no range check is made here, so how 0 or a negative limit is treated
   * is left to whoever handles the request.
   */
  private int logsLimit;
  /**
   * Defaults to false when the builder's oldestLogFirst is never called.
   */
  private boolean oldestLogFirst;

  /** Builder for {@link AuditLogRequest}. */
  public static class Builder {
    private AuditEvent.SubjectType onlySubjectType;
    private String onlySubjectId;
    private String onlyUsername;
    private AuditDatabaseKey startAtKey;
    private int logsLimit;
    private boolean oldestLogFirst;

    public Builder onlySubjectType(AuditEvent.SubjectType val) {
      onlySubjectType = val;
      return this;
    }

    public Builder onlySubjectId(String val) {
      onlySubjectId = val;
      return this;
    }

    public Builder onlyUsername(String val) {
      onlyUsername = val;
      return this;
    }

    public Builder startAtKey(AuditDatabaseKey val) {
      startAtKey = val;
      return this;
    }

    public Builder logsLimit(int val) {
      logsLimit = val;
      return this;
    }

    public Builder oldestLogFirst(boolean val) {
      oldestLogFirst = val;
      return this;
    }

    public AuditLogRequest build() {
      return new AuditLogRequest(this);
    }
  }

  /** Used during (de)serialization. */
  public AuditLogRequest() {
    // For serialization only.
  }

  private AuditLogRequest(Builder builder) {
    onlySubjectType = builder.onlySubjectType;
    onlySubjectId = builder.onlySubjectId;
    onlyUsername = builder.onlyUsername;
    startAtKey = builder.startAtKey;
    logsLimit = builder.logsLimit;
    oldestLogFirst = builder.oldestLogFirst;
  }

  public AuditEvent.SubjectType getOnlySubjectType() {
    return onlySubjectType;
  }

  public String getOnlySubjectId() {
    return onlySubjectId;
  }

  public String getOnlyUsername() {
    return onlyUsername;
  }

  public AuditDatabaseKey getStartAtKey() {
    return startAtKey;
  }

  public int getLogsLimit() {
    return logsLimit;
  }

  public boolean isOldestLogFirst() {
    return oldestLogFirst;
  }
}
