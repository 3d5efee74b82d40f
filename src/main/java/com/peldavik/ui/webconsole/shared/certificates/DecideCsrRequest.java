/*
 * Records a decision on one signing request: its id, the subject to use and whether to approve it.
 * The Builder gathers the three values and the public Builder constructor copies them.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class DecideCsrRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private long csrId;
    private String effectiveSubject;
    /**
     * Defaults to false, so if approve is never called on the Builder, the request does not
     * approve.
     */
    private boolean approve;

    public Builder csrId(long csrId) {
      this.csrId = csrId;
      return this;
    }

    public Builder effectiveSubject(String effectiveSubject) {
      this.effectiveSubject = effectiveSubject;
      return this;
    }

    public Builder approve(boolean approve) {
      this.approve = approve;
      return this;
    }

    public DecideCsrRequest build() {
      return new DecideCsrRequest(this);
    }
  }

  private long csrId;
  private String effectiveSubject;
  private boolean approve;

  public DecideCsrRequest() {}

  public DecideCsrRequest(Builder builder) {
    this.csrId = builder.csrId;
    this.effectiveSubject = builder.effectiveSubject;
    this.approve = builder.approve;
  }

  public long getCsrId() {
    return csrId;
  }

  public String getEffectiveSubject() {
    return effectiveSubject;
  }

  public boolean isApprove() {
    return approve;
  }
}
