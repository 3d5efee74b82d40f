package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Result of a user validity check; a null error type means no error was reported.
 */
public class CheckUserValidityResponse implements Serializable {
  private static final long serialVersionUID = 1L;
  private ResponseErrorType errorType;

  public enum ResponseErrorType {
    /** User had already logout from Web Console. */
    NOT_LOGGED_IN,

    /** User permission were changed by an administrator */
    USER_ROLE_CHANGE,
    
    /** User was deleted by an adminstrator and is not valid anymore */
    INVALID_USER,

    /** There was an unexpected error */
    UNEXPECTED_ERROR
  }

  public static class Builder {
    private ResponseErrorType errorType;

    public Builder errorType(ResponseErrorType errorType) {
      this.errorType = errorType;
      return this;
    }

    public CheckUserValidityResponse build() {
      return new CheckUserValidityResponse(this);
    }
  }

  /**
   * No-argument constructor kept for serialization; it leaves the error type null.
   */
  @Deprecated
  public CheckUserValidityResponse() {}

  public CheckUserValidityResponse(Builder builder) {
    this.errorType = builder.errorType;
  }

  @Nullable
  public ResponseErrorType getErrorType() {
    return errorType;
  }
}
