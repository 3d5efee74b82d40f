package com.peldavik.copyfiles;

/** Receives the listed entries a task could not access (its progress tracker counts them). */
public interface FileSink {
  /**
   * Called for each listed entry the task had no access to.
   */
  void reportAccessDenied(FileInfo entry);
}
