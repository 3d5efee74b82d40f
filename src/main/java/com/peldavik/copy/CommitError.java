package com.peldavik.copy;

/** Failure of committing one copied file, reported as a commit failure of that file. */
public class CommitError extends TaskResult {
  private final String details;

  /**
   * details is free text, stored for reporting and toString.
   */
  public CommitError(String details) {
    this.details = details;
  }

  public String getDetails() {
    return details;
  }

  @Override
  public String toString() {
    return "CommitError(" + details + ")";
  }
}
