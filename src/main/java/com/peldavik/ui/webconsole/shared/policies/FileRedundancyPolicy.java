package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Chooses the redundancy mode for a file.
 */
public class FileRedundancyPolicy implements Serializable {

    /**
     * AUTO_WRITE_SEQUENTIAL lets the redundancy be chosen automatically for sequentially written
     * files, instead of fixing REPLICATION or EC.
     */
    public static enum Redundancy {
        /**
         * Data is stored replicated on multiple storage locations.
         */
        REPLICATION,

        /**
         * Data is stored redundantly encoded for erasure protection on multiple
         * storage locations.
         */
        EC,

        /**
         * Automatically choose the redundancy for sequentially written files.
         */
        AUTO_WRITE_SEQUENTIAL

        ;
    }

    public static class Builder {

        private Redundancy redundancy;

        /**
         * @param redundancy
         *            Choose the file redundancy.
         */
        public Builder redundancy(Redundancy redundancy) {
            this.redundancy = redundancy;
            return this;
        }

        public FileRedundancyPolicy build() {
            return new FileRedundancyPolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    /**
     * A null redundancy means the policy leaves the mode unset.
     */
    private Redundancy redundancy;

    public FileRedundancyPolicy() {
    }

    public FileRedundancyPolicy(Builder builder) {
        redundancy = builder.redundancy;
    }

    public Redundancy getRedundancy() {
        return redundancy;
    }

}
