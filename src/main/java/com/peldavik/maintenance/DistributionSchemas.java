/*
 * Static helpers that read the coding method and stripe count of a DistributionSchema. The private
 * constructor and abstract modifier prevent instances.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;

public abstract class DistributionSchemas {

    private DistributionSchemas() {
        super();
    }

    public static boolean isReedSolomon(
                FILEDATAMODEL.DistributionSchema distribution) {
        return distribution.getCodingMethod()
            == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON;
    }

    public static int getDataStripeCount(
                FILEDATAMODEL.DistributionSchema distribution) {
        if (isReedSolomon(distribution)) {
            // One code stripe is subtracted and the result is kept at 1 or more: 4 code stripes
            // give 3, and 1 gives max(1, 0) = 1. Schemas that are not Reed-Solomon always count 1.
            return Math.max(1, distribution.getCodeStripeCount() - 1);
        }
        return 1;
    }

    private static final int MIN_DATA_STRIPES = 1;
}
