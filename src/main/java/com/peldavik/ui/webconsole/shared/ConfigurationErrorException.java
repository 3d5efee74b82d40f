/*
 * A RemoteException tagged with one of three error kinds, which callers read through getErrorType.
 * When only a type is given, the message is the constant's name, for example ACCESS_DENIED. The
 * deprecated no-argument constructor leaves the type null.
 */
package com.peldavik.ui.webconsole.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ConfigurationErrorException extends RemoteException {
  private static final long serialVersionUID = 1L;

  public static enum ConfigurationErrorType implements IsSerializable {
    INVALID_ARGUMENTS,
    ACCESS_DENIED,
    REMOTE_ERROR
  };

  @Deprecated
  public ConfigurationErrorException() {
  }

  private ConfigurationErrorType errorType;

  public ConfigurationErrorException(ConfigurationErrorType errorType) {
    super(errorType.name());
    this.errorType = errorType;
  }

  public ConfigurationErrorException(ConfigurationErrorType errorType, String message) {
    super(message);
    this.errorType = errorType;
  }

  public ConfigurationErrorType getErrorType() {
    return errorType;
  }
}
