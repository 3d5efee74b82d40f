package com.peldavik.copy;

/** A file the copy does not support (e.g. a special file type); it is reported, not copied. */
public class UnsupportedFileError extends TaskResult {
  private final String details;

  /**
   * details is free text, stored for reporting and toString.
   */
  public UnsupportedFileError(String details) {
    this.details = details;
  }

  public String getDetails() {
    return details;
  }

  @Override
  public String toString() {
    return "UnsupportedFileError(" + details + ")";
  }
}
