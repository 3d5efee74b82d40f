/*
 * A RemoteException that carries only a message. The deprecated no-argument constructor leaves the
 * message null.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

public class CommunicationErrorException extends RemoteException implements Serializable {
  private static final long serialVersionUID = 1L;

  @Deprecated
  public CommunicationErrorException() {
  }

  public CommunicationErrorException(String message) {
    super(message);
  }
}
