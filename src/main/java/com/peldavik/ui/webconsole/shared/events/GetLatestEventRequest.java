package com.peldavik.ui.webconsole.shared.events;

import java.io.Serializable;

/** Used to fetch the latest events for a given filter from the Peldavik backend. */
public class GetLatestEventRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The subject type and id used as the filter. Both are null if the builder never set them.
   */
  private AuditEvent.SubjectType subjectType;
  private String subjectId;

  /** Builder for {@link GetLatestEventRequest}. */
  public static class Builder {
    private AuditEvent.SubjectType subjectType;
    private String subjectId;

    public Builder subjectType(AuditEvent.SubjectType val) {
      subjectType = val;
      return this;
    }

    public Builder subjectId(String val) {
      subjectId = val;
      return this;
    }

    public GetLatestEventRequest build() {
      return new GetLatestEventRequest(this);
    }
  }

  /** Used during (de)serialization. */
  public GetLatestEventRequest() {
    // For serialization only.
  }

  /**
   * This constructor is public, unlike AuditEvent's, so callers can pass a builder directly.
   */
  public GetLatestEventRequest(Builder builder) {
    subjectType = builder.subjectType;
    subjectId = builder.subjectId;
  }

  public AuditEvent.SubjectType getSubjectType() {
    return subjectType;
  }

  public String getSubjectId() {
    return subjectId;
  }
}
