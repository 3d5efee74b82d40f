package com.peldavik.copy;

/**
 * The source file changed while it was copied (its timestamps no longer match), so the copy is
 * not committed; details may be null.
 */
public class TimestampsMismatchEvent extends TaskResult {
  final String details;

  public TimestampsMismatchEvent(String details) {
    this.details = details;
  }

  @Override
  public String toString() {
    // A null details prints as "TimestampsMismatchEvent(null)".
    return "TimestampsMismatchEvent(" + details + ")";
  }
}
