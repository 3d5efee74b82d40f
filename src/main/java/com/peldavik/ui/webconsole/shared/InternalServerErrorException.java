/*
 * A message-only RemoteException. Its IsSerializable declaration repeats what RemoteException
 * already implements, and the no-argument constructor leaves the message null.
 */
package com.peldavik.ui.webconsole.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class InternalServerErrorException extends RemoteException implements IsSerializable {
  private static final long serialVersionUID = 1L;

  @Deprecated
  public InternalServerErrorException() {
  }

  public InternalServerErrorException(String message) {
    super(message);
  }
}
