package com.peldavik.ui.webconsole.shared.events;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/** The unique identifier for an audit log event that can be stored in a database */
public class AuditDatabaseKey implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The fingerprint uses this separator, so a subject id that contains a comma is cut at its first
   * comma when parsed back.
   */
  private static final String SEPARATOR = ",";

  /**
   * These three fields together make up the key. Their order in the fingerprint is timestamp,
   * type, id.
   */
  private AuditEvent.SubjectType subjectType;
  private String subjectId;
  private long timestampInMs;

  /** Used during (de)serialization. */
  @Deprecated
  public AuditDatabaseKey() {
    // For serialization only.
  }

  public AuditDatabaseKey(AuditEvent.SubjectType subjectType, String subjectId, long timestampInMs) {
    this.subjectType = subjectType;
    this.subjectId = subjectId;
    this.timestampInMs = timestampInMs;
  }

  public AuditEvent.SubjectType getSubjectType() {
    return subjectType;
  }

  public String getSubjectId() {
    return subjectId;
  }

  public long getTimestampInMs() {
    return timestampInMs;
  }

  /**
   * Returns the 'fingerprint' of this key. The returned string is suitable as a database key. The
   * format of the returned string is timestamp,subjectType,subjectId. Where timestamp is the
   * numeric value of the audit log event timestamp.
   */
  public String getFingerprint() {
    // All three checks run before any string is built, so a key that is only partly set fails here
    // with a clear message instead of producing a fingerprint that cannot be parsed back.
    Preconditions.checkNotNull(subjectType, "Subject type of event is null. Cannot generate eventKey.");
    Preconditions.checkNotNull(subjectId, "Subject id of event is null. Cannot generate eventKey.");
    Preconditions.checkArgument(timestampInMs != 0, "Timestamp has invalid value of 0. Cannot generate eventKey.");
    // Example: timestamp 1500, subject type VOLUME and id abc give "1500,VOLUME,abc".
    return String.valueOf(timestampInMs) + SEPARATOR + subjectType.name() + SEPARATOR + subjectId;
  }

  @Nullable
  public static final AuditDatabaseKey parseFromFingerprint(@Nullable final String fingerprint) {
    if (Strings.isNullOrEmpty(fingerprint)) {
      return null;
    }

    // Empty pieces are dropped, so ",,1500,VOLUME,abc" still parses. Pieces after the third are
    // ignored.
    List<String> parts = Splitter.on(SEPARATOR).omitEmptyStrings().splitToList(fingerprint);
    if (parts.size() < 3) {
      throw new IllegalArgumentException("Invalid key format: " + fingerprint);
    }
    // A non-numeric timestamp throws NumberFormatException, and an unknown subject type name
    // throws IllegalArgumentException.
    final long timestampInMs = Long.parseLong(parts.get(0));
    final AuditEvent.SubjectType subjectType = AuditEvent.SubjectType.valueOf(parts.get(1));
    final String subjectId = parts.get(2);
    return new AuditDatabaseKey(subjectType, subjectId, timestampInMs);
  }
}
