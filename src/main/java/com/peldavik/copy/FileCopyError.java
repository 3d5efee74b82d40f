package com.peldavik.copy;

/** Failure of copying the data of one file, reported as a copy failure of that file. */
public class FileCopyError extends TaskResult {
  private final String details;

  /**
   * details is free text, stored for reporting and toString.
   */
  public FileCopyError(String details) {
    this.details = details;
  }

  public String getDetails() {
    return details;
  }

  @Override
  public String toString() {
    return "FileCopyError(" + details + ")";
  }
}
