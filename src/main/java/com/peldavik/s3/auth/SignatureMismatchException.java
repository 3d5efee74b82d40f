/*
 * A single shared instance is exposed as MISMATCH; the private constructor prevents creating
 * others.
 */
package com.peldavik.s3.auth;

import java.io.IOException;

public class SignatureMismatchException extends IOException {

  private static final long serialVersionUID = 1L;

  static final SignatureMismatchException MISMATCH = new SignatureMismatchException();

  private SignatureMismatchException() {
  }
}
