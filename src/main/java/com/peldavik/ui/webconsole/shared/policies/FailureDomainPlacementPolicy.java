package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Placement constraint that keeps a new file location off any failure domain already holding one.
 */
public class FailureDomainPlacementPolicy implements Serializable {

    /**
     * The levels range from a single disk up to a metro, plus two power domains. The chosen level
     * sets how far apart the locations must be.
     */
    public static enum Type {
        /**
         * A file location cannot be placed on the same disk that hosts an
         * existing file location.
         */
        DISK,

        /**
         * A file location cannot be placed on the same machine that hosts an
         * existing file location.
         */
        MACHINE,

        /**
         * A file location cannot be placed on the same rack that hosts an
         * existing file location.
         */
        RACK,

        /**
         * A file location cannot be placed on the same room that hosts an
         * existing file location.
         */
        ROOM,

        /**
         * A file location cannot be placed on the same cluster that hosts an
         * existing file location.
         */
        CLUSTER,

        /**
         * A file location cannot be placed on the same metro that hosts an
         * existing file location.
         */
        METRO,

        /**
         * A file location cannot be placed on the same power 1 that hosts an
         * existing file location.
         */
        POWER_1,

        /**
         * A file location cannot be placed on the same power 2 that hosts an
         * existing file location.
         */
        POWER_2

    }

    public static class Builder {

        /**
         * A null type means no failure-domain restriction is set by this policy.
         */
        private Type type;

        /**
         * @param type
         *            Placement restrictions to be applied to the redundancy
         *            storage location of the file. Exclude locations that are
         *            on the same part of the hierarchy as the existing locations
         *            for the type specified.
         */
        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public FailureDomainPlacementPolicy build() {
            return new FailureDomainPlacementPolicy(this);
        }

    }

    /**
     * Changing this value breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 1L;
    private Type type;

    public FailureDomainPlacementPolicy() {
    }

    public FailureDomainPlacementPolicy(Builder builder) {
        type = builder.type;
    }

    public Type getType() {
        return type;
    }

}
