/*
 * Immutable record of one creation-time placement decision, built by
 * FilePlacementPage.recordCreate and read by describeCreate.
 */
package com.peldavik.metadata.layout;

import com.google.protobuf.ByteString;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfigurationOrBuilder;

/** To describe the to-be placed file/segment. */
class PlacementRequest {
    final PlacementConfigurationOrBuilder configuration;
    final ByteString firstKey;
    final ByteString lastKey;
    final int replicationFactor;
    final int stripeCount;
    /**
     * Keeps the reference the caller passed without copying it, so later changes to that Iterable
     * appear when the page renders.
     */
    final Iterable<?> selectedDevices;

    PlacementRequest(ByteString firstKey, ByteString lastKey,
            int replicationFactor, int stripeCount,
            Iterable<?> selectedDevices,
            PlacementConfigurationOrBuilder pc) {
        this.firstKey = firstKey;
        this.lastKey = lastKey;
        this.replicationFactor = replicationFactor;
        this.stripeCount = stripeCount;
        this.selectedDevices = selectedDevices;
        this.configuration = pc;
    }
}
