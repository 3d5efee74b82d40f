/*
 * Stores one Mode for O_SYNC handling: always enabled, honored as requested, or always disabled.
 * The mode stays null until it is set through the Builder, and no default is substituted here.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Sets the policy for O_SYNC behavior.
 *
 */
public class OSyncBehaviorPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum Mode {
        ENABLE_ALWAYS, AS_REQUESTED, DISABLE_ALWAYS;
    }

    private Mode mode;

    public static class Builder {

        private Mode mode;

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public OSyncBehaviorPolicy build() {
            return new OSyncBehaviorPolicy(this);
        }

    }

    public OSyncBehaviorPolicy() {
    }

    public OSyncBehaviorPolicy(Builder builder) {
        this.mode = builder.mode;
    }

    public Mode getMode() {
        return mode;
    }

}
