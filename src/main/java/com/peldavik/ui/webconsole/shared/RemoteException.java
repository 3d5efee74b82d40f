/*
 * Base checked exception for the shared error types, marked IsSerializable for GWT RPC. Subclasses
 * add only messages or error types.
 */
package com.peldavik.ui.webconsole.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RemoteException extends Exception implements IsSerializable {
  private static final long serialVersionUID = 1L;

  @Deprecated
  public RemoteException() {
  }

  public RemoteException(String message) {
    super(message);
  }
}
