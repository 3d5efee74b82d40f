/*
 * Holds optional override modes for newly created files and for directories. They are set through
 * the Builder and are otherwise null. The values are plain integers with no range check, so any
 * bit pattern passes through.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Override create mode for files and directories.
 *
 */
public class OverrideCreateModePolicy implements Serializable  {

    private static final long serialVersionUID = 1L;

    private Integer overrideFileCreateMode;

    private Integer overrideDirectoryMode;

    public static class Builder {

        private Integer overrideFileCreateMode;

        private Integer overrideDirectoryMode;

        public Builder overrideFileCreateMode(Integer overrideFileCreateMode) {
            this.overrideFileCreateMode = overrideFileCreateMode;
            return this;
        }

        public Builder overrideDirectoryMode(Integer overrideDirectoryMode) {
            this.overrideDirectoryMode = overrideDirectoryMode;
            return this;
        }

        public OverrideCreateModePolicy build() {
            return new OverrideCreateModePolicy(this);
        }

    }
    
    public OverrideCreateModePolicy() {
    }
    
    public OverrideCreateModePolicy(Builder builder) {
        this.overrideFileCreateMode = builder.overrideFileCreateMode;
        this.overrideDirectoryMode = builder.overrideDirectoryMode;
    }
    
    public Integer getOverrideFileCreateMode() {
        return overrideFileCreateMode;
    }
    
    /**
     * Returns a boxed Integer but never null: an unset mode becomes 0. A stored 0 therefore reads
     * the same as an unset mode.
     */
    public Integer getOverrideFileCreateModeAsPrimitive() {
        return overrideFileCreateMode == null ? 0 : overrideFileCreateMode;
    }
    
    public Integer getOverrideDirectoryMode() {
        return overrideDirectoryMode;
    }
    
    /**
     * Uses the same null-to-0 mapping for the directory mode; getOverrideDirectoryMode keeps null
     * visible.
     */
    public Integer getOverrideDirectoryModeAsPrimitive() {
        return overrideDirectoryMode == null ? 0 : overrideDirectoryMode;
    }
}
