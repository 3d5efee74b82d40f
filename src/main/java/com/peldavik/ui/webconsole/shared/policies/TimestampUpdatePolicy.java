/*
 * Serializable value object carrying two optional thresholds in seconds, one for files and one for
 * directories, whose names tie them to access-time updates. The Builder collects both
 * independently and the constructor copies them; either may stay null.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class TimestampUpdatePolicy implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer updateFileAtimeAfterSeconds;
    private Integer updateDirectoryAtimeAfterSeconds;

    public static class Builder {
        private Integer updateFileAtimeAfterSeconds;
        private Integer updateDirectoryAtimeAfterSeconds;

        public Builder updateFileAtimeAfterSeconds(Integer updateFileAtimeAfterSeconds) {
            this.updateFileAtimeAfterSeconds = updateFileAtimeAfterSeconds;
            return this;
        }

        public Builder updateDirectoryAtimeAfterSeconds(Integer updateDirectoryAtimeAfterSeconds) {
            this.updateDirectoryAtimeAfterSeconds = updateDirectoryAtimeAfterSeconds;
            return this;
        }

        public TimestampUpdatePolicy build() {
            return new TimestampUpdatePolicy(this);
        }
    }

    /**
     * Marked deprecated; an instance made this way has both thresholds null, so the plain getters
     * return null and the AsPrimitive getters return 0.
     */
    @Deprecated
    public TimestampUpdatePolicy() {

    }

    public TimestampUpdatePolicy(Builder builder) {
        this.updateFileAtimeAfterSeconds = builder.updateFileAtimeAfterSeconds;
        this.updateDirectoryAtimeAfterSeconds = builder.updateDirectoryAtimeAfterSeconds;
    }

    public Integer getUpdateFileAtimeAfterSeconds() {
        return updateFileAtimeAfterSeconds;
    }

    /**
     * Maps an unset threshold to 0: a builder never given a file value yields 0 here, while the
     * result is still a boxed Integer.
     */
    public Integer getUpdateFileAtimeAfterSecondsAsPrimitive() {
        return updateFileAtimeAfterSeconds == null ? 0 : updateFileAtimeAfterSeconds;
    }

    public Integer getUpdateDirectoryAtimeAfterSeconds() {
        return updateDirectoryAtimeAfterSeconds;
    }

    public Integer getUpdateDirectoryAtimeAfterSecondsAsPrimitive() {
        return updateDirectoryAtimeAfterSeconds == null ? 0 : updateDirectoryAtimeAfterSeconds;
    }
}
