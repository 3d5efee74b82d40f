package com.peldavik.ui.webconsole.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Carries an error type together with a flag telling the client whether OIDC login is in use.
 */
public class AuthorizationException extends RemoteException {
  private static final long serialVersionUID = 1L;
  private AuthorizationErrorType error;
  private boolean isOidc;

  public static enum AuthorizationErrorType implements IsSerializable {
    /** The user was not logged in. */
    NOT_LOGGED_IN,
    /** The provided username and/or password were incorrect. */
    NOT_AUTHORIZED,
    /** The login failed but no additional details can be disclosed. */
    FAILED,
    /** Cannot connect to the Authorization API Service. */
    CONNECTION_ERROR,
  };

  /**
   * No-argument constructor kept for serialization; it leaves the error type null.
   */
  @Deprecated
  public AuthorizationException() {
  }

  public AuthorizationException(AuthorizationErrorType error) {
    // The enum name becomes the message, e.g. "NOT_LOGGED_IN".
    super(error.name());
    this.error = error;
  }

  public AuthorizationException(AuthorizationErrorType error, String message) {
    super(message);
    this.error = error;
  }

  public AuthorizationException(String message) {
    super(message);
    // A bare message always means NOT_AUTHORIZED.
    this.error = AuthorizationErrorType.NOT_AUTHORIZED;
  }

  public AuthorizationErrorType getError() {
    return error;
  }

  public boolean isOidc() {
    return isOidc;
  }

  public void setOidc(boolean isOidc) {
    this.isOidc = isOidc;
  }
}
