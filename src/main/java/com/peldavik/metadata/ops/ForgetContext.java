/*
 * Holds the FileOpener, FileMetadata, StorageDescriptorBuilder and SegmentLayoutConfig given at
 * construction. The constructor is package-private, so only this package creates instances. The
 * FileOpener field is package-visible with no getter, and the other three are exposed read-only.
 */
package com.peldavik.metadata.ops;

import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.StorageDescriptorBuilder;
import com.peldavik.metadata.layout.SegmentLayoutConfig;

public class ForgetContext {
    final FileOpener forgetter;
    private final FileMetadata transaction;
    private final StorageDescriptorBuilder descriptorBuilder;
    private final SegmentLayoutConfig volumeLocator;

    ForgetContext(
            FileOpener forgetter,
            FileMetadata transaction,
            StorageDescriptorBuilder descriptorBuilder,
            SegmentLayoutConfig volumeLocator) {

        this.forgetter = forgetter;
        this.transaction = transaction;
        this.descriptorBuilder = descriptorBuilder;
        this.volumeLocator = volumeLocator;
    }

    public FileMetadata getTransaction() {
        return transaction;
    }

    public StorageDescriptorBuilder getDescriptorBuilder() {
        return descriptorBuilder;
    }

    public SegmentLayoutConfig getVolumeLocator() {
        return volumeLocator;
    }
}
