/*
 * Immutable record of one segment placement correction, created by FilePlacementPage for
 * maintenance and rebalance events and formatted by describeCorrection.
 */
package com.peldavik.metadata.layout;

import com.google.protobuf.ByteString;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.proto.MRCDATAMODEL.FileLayoutOrBuilder;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfigurationOrBuilder;

import java.net.InetAddress;

/** To describe a to-be placed segment. */
class PlacementSegment {
    final PlacementConfigurationOrBuilder configuration;
    final String key;
    final int segmentId;
    final int stripeNumber;
    final InetAddress clientAddress;
    final FileLayoutOrBuilder fileLayout;
    final CorrectionList corrections;
    final int replicationFactor;

    PlacementSegment(ByteString file, long fileVersion,
            int segmentId, int stripeNumber, InetAddress clientAddress,
            FileLayoutOrBuilder fileLayout, CorrectionList corrections,
            PlacementConfigurationOrBuilder pc, int replicationFactor) {
        // Joins the file name and its version into one label; for example, file bytes "vol/f1" at
        // version 7 give "vol/f1:7", so entries for different versions of one file stay apart.
        this.key = file.toStringUtf8() + ":" + fileVersion;
        this.segmentId = segmentId;
        this.stripeNumber = stripeNumber;
        // May be null, in which case describeCorrection skips the client row.
        this.clientAddress = clientAddress;
        this.fileLayout = fileLayout;
        this.corrections = corrections;
        this.configuration = pc;
        this.replicationFactor = replicationFactor;
    }
}
