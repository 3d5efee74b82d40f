package com.peldavik.copyfiles;

/** The entry lies in (or is) a locked temp copy directory and is skipped. */
public class MappingSkipped extends MappingFailure {
  /**
   * Carries no data, so every skip prints the same.
   */
  @Override
  public String toString() {
    return "MappingSkipped";
  }
}
