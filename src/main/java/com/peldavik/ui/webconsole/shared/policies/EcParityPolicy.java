package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Chooses how much parity is read when EC data is read back.
 */
public class EcParityPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * RELAXED reads parity only when needed. STRONG reads and checks every fragment.
     */
    public static enum Mode {
        /**
         * Read parity fragments only if strictly necessary to obtain data.
         */
        RELAXED,

        /**
         * Read and test all EC fragments before returning data.
         */
        STRONG

        ;
    }

    public static class Builder {

        private Mode mode;

        /**
         * @param mode
         *            Allows to set how file data should be read via erasure
         *            code parity.
         */
        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public EcParityPolicy build() {
            return new EcParityPolicy(this);
        }

    }

    private Mode mode;

    public EcParityPolicy() {
    }

    public EcParityPolicy(Builder builder) {
        mode = builder.mode;
    }

    public Mode getMode() {
        return mode;
    }

}
