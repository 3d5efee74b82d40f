/*
 * Immutable pair of a file size and a validity flag; its only constructor is private, so instances
 * can only be created inside this class.
 */
package com.peldavik.client;

public class ValidatedFileSize {
  private final long fileSize;
  private final boolean valid;

  private ValidatedFileSize(
      long fileSize,
      boolean valid) {
    this.fileSize = fileSize;
    this.valid = valid;
  }

  public long getFileSize() {
    return fileSize;
  }

  public boolean isValid() {
    return valid;
  }
}
