/*
 * A checked parse failure that needs both an ErrorType and a message when built. It extends
 * Exception directly rather than RemoteException and has no no-argument constructor.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

public class ParseCIDRException extends Exception implements Serializable {
  private static final long serialVersionUID = 1L;

  public static enum ErrorType {
    INVALID_FORMAT,
    INVALID_ADDRESS,
    INVALID_NETMASK
  }

  private ErrorType errorType;

  public ParseCIDRException(ErrorType errorType, String message) {
    super(message);
    this.errorType = errorType;
  }

  public ErrorType getErrorType() {
    return errorType;
  }
}
