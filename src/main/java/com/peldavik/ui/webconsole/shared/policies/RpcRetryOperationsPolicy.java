/*
 * Holds a single retry mode chosen from Mode, set through the nested Builder; the class only
 * carries the value and interprets none of the modes.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class RpcRetryOperationsPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Mode {
        RETRY_FOREVER,
        RETRY_FOREVER_UNLESS_FULL,
        RETRY_INTERACTIVE,
        RETRY_NEVER
    }

    /**
     * Null when the builder never set a mode; getMode returns it as stored.
     */
    private Mode mode;

    /** For serialization only */
    public RpcRetryOperationsPolicy() {
    }

    public RpcRetryOperationsPolicy(Builder builder) {
        this.mode = builder.mode;
    }

    public Mode getMode() {
        return mode;
    }

    public static class Builder {

        private Mode mode;

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public RpcRetryOperationsPolicy build() {
            return new RpcRetryOperationsPolicy(this);
        }

    }

}
