/*
 * A serializable status snapshot for one support dump, built once through the Builder and then
 * only read. Status says which of three states applies and supportDumpId names the dump. The
 * ticket id and the upload status code are boxed Integers and stay null when the builder never
 * sets them.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * To report support dump status to web server and UI
 */
public class GetSupportDumpStatusResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Status {
    NOT_FOUND,      // Not found in generations list
    GENERATING,     // Obtained from generations list
    DONE            // Obtained from management service API endpoint
  }

  public static class Builder {
    private Status status;
    private String supportDumpId;
    private @Nullable Integer supportTicketId;
    private @Nullable Integer s3UploadStatusCode;

    public Builder status(Status status) {
      this.status = status;
      return this;
    }

    public Builder supportDumpId(String supportDumpId) {
      this.supportDumpId = supportDumpId;
      return this;
    }

    public Builder supportTicketId(Integer supportTicketId) {
      this.supportTicketId = supportTicketId;
      return this;
    }

    public Builder s3UploadStatusCode(Integer s3UploadStatusCode) {
      this.s3UploadStatusCode = s3UploadStatusCode;
      return this;
    }

    public GetSupportDumpStatusResponse build() {
      return new GetSupportDumpStatusResponse(this);
    }
  }

  private Status status;
  private String supportDumpId;
  @Nullable
  private Integer supportTicketId;
  /**
   * Can be null too: the builder's field is nullable and is copied across unchanged.
   */
  private Integer s3UploadStatusCode;


  public Status getStatus() {
    return status;
  }

  public String getSupportDumpId() {
    return supportDumpId;
  }

  /**
   * Returns a boxed value; unboxing it to int while it is null throws NullPointerException.
   */
  public Integer getSupportTicketId() {
    return supportTicketId;
  }

  public Integer getS3UploadStatusCode() {
    return s3UploadStatusCode;
  }

  /**
   * Leaves every field null, status included.
   */
  @Deprecated
  public GetSupportDumpStatusResponse() {
  }

  private GetSupportDumpStatusResponse(Builder builder) {
    this.status = builder.status;
    this.supportDumpId = builder.supportDumpId;
    this.supportTicketId = builder.supportTicketId;
    this.s3UploadStatusCode = builder.s3UploadStatusCode;
  }
}
