/*
 * A plain checked exception for parse failures, with or without a message; it adds no fields.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

public class ParseException extends Exception implements Serializable {
  private static final long serialVersionUID = 1L;

  public ParseException() {
  }

  public ParseException(String message) {
    super(message);
  }
}
