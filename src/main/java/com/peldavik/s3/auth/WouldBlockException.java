/*
 * Thrown when a read cannot go ahead because the underlying stream is not yet ready.
 */
package com.peldavik.s3.auth;

import java.io.IOException;

public class WouldBlockException extends IOException {

  private static final long serialVersionUID = 1L;
}
