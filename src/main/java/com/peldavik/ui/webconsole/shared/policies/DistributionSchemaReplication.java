package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Replication layout, where the data stripe count is the number of mirror locations.
 */
public class DistributionSchemaReplication implements Serializable {

    public static enum StripingMethod {
        /**
         * A block from the file goes to one data stripe location.
         */
        BLOCK_LEVEL,

        /**
         * An object gets allocated for writing on one storage location.
         */
        OBJECT_LEVEL

    }

    public static class Builder {

        /**
         * Null means unset. The value is not validated.
         */
        private Integer dataStripeCount;
        private StripingMethod stripingMethod;

        /**
         * @param dataStripeCount
         *            Number of storage locations used for mirror storage.
         */
        public Builder dataStripeCount(Integer dataStripeCount) {
            this.dataStripeCount = dataStripeCount;
            return this;
        }

        /**
         * @param stripingMethod
         *            Specifies the replication striping method.
         */
        public Builder stripingMethod(StripingMethod stripingMethod) {
            this.stripingMethod = stripingMethod;
            return this;
        }

        public DistributionSchemaReplication build() {
            return new DistributionSchemaReplication(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private Integer dataStripeCount;
    private StripingMethod stripingMethod;

    public DistributionSchemaReplication() {
    }

    public DistributionSchemaReplication(Builder builder) {
        dataStripeCount = builder.dataStripeCount;
        stripingMethod = builder.stripingMethod;
    }

    public Integer getDataStripeCount() {
        return dataStripeCount;
    }

    /**
     * A null count is returned as 0, so unset and zero look the same to callers.
     */
    public int getDataStripeCountAsPrimitive() {
        return dataStripeCount == null ? 0 : dataStripeCount;
    }

    public StripingMethod getStripingMethod() {
        return stripingMethod;
    }

}
