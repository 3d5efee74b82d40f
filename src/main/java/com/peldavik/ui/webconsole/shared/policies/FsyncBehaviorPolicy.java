/*
 * Holds a single Mode that chooses how fsync and fdatasync treat metadata: always flush it, flush
 * it as requested, or never flush it. The mode stays null when it is unset, either through the
 * no-argument constructor or through a Builder whose mode setter was never called.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Sets the policy for fsync fdatasync behavior.
 *
 */
public class FsyncBehaviorPolicy implements Serializable  {

    private static final long serialVersionUID = 1L;

    public static enum Mode {
        ALWAYS_FLUSH_METADATA, FLUSH_METADATA_AS_REQUESTED, NEVER_FLUSH_METADATA;
    }

    private Mode mode;

    public static class Builder {

        private Mode mode;

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public FsyncBehaviorPolicy build() {
            return new FsyncBehaviorPolicy(this);
        }

    }
    
    public FsyncBehaviorPolicy() {
    }
    
    public FsyncBehaviorPolicy(Builder builder) {
        this.mode = builder.mode;
    }
    
    public Mode getMode() {
        return mode;
    }
}
