package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Erasure coding layout with k data stripes and m coding stripes.
 */
public class DistributionSchemaEc implements Serializable {

    public static enum StripingMethod {
        /**
         * A block from the file goes to K (data_stripes + coding_stripes)
         * individual storage locations.
         */
        BLOCK_LEVEL,

        /**
         * An object gets allocated for writing on K (data_stripes +
         * coding_stripes) individual storage locations.
         */
        OBJECT_LEVEL

    }

    public static class Builder {

        /**
         * The counts are boxed, so null stands for unset. Nothing here checks them for range, zero
         * or negative values.
         */
        private Integer dataStripeCount;
        private Integer codeStripeCount;
        private StripingMethod stripingMethod;

        /**
         * @param dataStripeCount
         *            Number (k) of storage locations used for data in EC mode.
         */
        public Builder dataStripeCount(Integer dataStripeCount) {
            this.dataStripeCount = dataStripeCount;
            return this;
        }

        /**
         * @param codeStripeCount
         *            Number (m) of storage locations used for coding (erasure
         *            protection) in EC mode.
         */
        public Builder codingStripeCount(Integer codeStripeCount) {
            this.codeStripeCount = codeStripeCount;
            return this;
        }

        /**
         * @param stripingMethod
         *            Specifies the EC striping method.
         */
        public Builder stripingMethod(StripingMethod stripingMethod) {
            this.stripingMethod = stripingMethod;
            return this;
        }

        public DistributionSchemaEc build() {
            return new DistributionSchemaEc(this);
        }
    }

    private static final long serialVersionUID = 1L;

    private Integer dataStripeCount;

    private Integer codeStripeCount;

    private StripingMethod stripingMethod;

    public DistributionSchemaEc() {
    }

    public DistributionSchemaEc(Builder builder) {
        dataStripeCount = builder.dataStripeCount;
        codeStripeCount = builder.codeStripeCount;
        stripingMethod = builder.stripingMethod;
    }

    public Integer getDataStripeCount() {
        return dataStripeCount;
    }

    /**
     * An unset k reads as 0. Example: a null count returns 0.
     */
    public int getDataStripeCountAsPrimitive() {
        return dataStripeCount == null ? 0 : dataStripeCount;
    }

    public Integer getCodingStripeCount() {
        return codeStripeCount;
    }

    /**
     * An unset m reads as 0, in the same way as the data count.
     */
    public int getCodingStripeCountAsPrimitive() {
        return codeStripeCount == null ? 0 : codeStripeCount;
    }

    public StripingMethod getStripingMethod() {
        return stripingMethod;
    }

}
