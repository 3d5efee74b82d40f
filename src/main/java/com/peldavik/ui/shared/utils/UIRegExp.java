package com.peldavik.ui.shared.utils;

import com.google.gwt.regexp.shared.RegExp;

/**
 * Regular expressions for checking what users type in.
 */
public final class UIRegExp {

  /**
   * One "@" with a non-empty local part before it and a domain of at least two dot-separated
   * labels after it, no blanks, e.g. "jane.doe@example.com".
   */
  public static final RegExp VALID_EMAIL_ADDRESS =
      RegExp.compile("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$");

  /**
   * No instances; the class only holds constants.
   */
  private UIRegExp() {
  }
}
