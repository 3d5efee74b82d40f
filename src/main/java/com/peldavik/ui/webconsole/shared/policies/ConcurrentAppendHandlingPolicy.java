package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/** Configures how Peldavik treats concurrent append operations on the same file. */
public class ConcurrentAppendHandlingPolicy implements Serializable {

  private static final long serialVersionUID = 1;

  /** Defines the behavior of Peldavik's concurrent append handling mechanism. */
  public enum Behavior {
    /**
     * Return an IO error if a file has already been opened for appending when an application
     * concurrently attempts to open the file again for appending. Enable this mode if you do not
     * use concurrent append workflows. It increases both the write speed and the data
     * uploaded/downloaded when writing to Peldavik.
     */
    IO_ERROR,

    /**
     * Attempt to allow concurrent append operations. The client will start a read-modify-write
     * operation when it opens the file. This behavior has no effect if the file is not open more
     * than once. Disabling the policy can increase performance and reduces the data transferred
     * upon opening a file for write.
     */
    ALLOW_READ_MODIFY_WRITE;
  }

  /**
   * The behavior stays null unless set; the system default is IO_ERROR, as in
   * DefaultPolicies.CONCURRENT_APPEND_HANDLING.
   */
  public static class Builder {
    private Behavior behavior;

    public Builder behavior(Behavior behavior) {
      this.behavior = behavior;
      return this;
    }

    public ConcurrentAppendHandlingPolicy build() {
      return new ConcurrentAppendHandlingPolicy(this);
    }
  }

  /**
   * Leaves the behavior null, which means no behavior was chosen.
   */
  public ConcurrentAppendHandlingPolicy() {}

  public ConcurrentAppendHandlingPolicy(final Builder builder) {
    this.behavior = builder.behavior;
  }

  private Behavior behavior;

  /** Defines Peldavik's behavior for concurrent append operations on the same file. */
  public Behavior getBehavior() {
    // May return null; no default is applied here.
    return behavior;
  }
}
