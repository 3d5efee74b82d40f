/*
 * Collects a file's access capability, storage and file layouts, an ignore flag and an encryption
 * context through chained setters, then turns the MRC data model layout into FILEDATAMODEL
 * messages for renewed credentials, segment responses and storage descriptors. Every fill and
 * build path except buildFileLayout and the getters first requires the capability to be set. The
 * ignoreSegmentStorage flag decides where on-disk format, distribution and replication factor go:
 * on the descriptor itself, or on each converted segment. Segment encryption keys are derived only
 * when both the key source and an encryption context are present.
 */
package com.peldavik.metadata;

import com.google.common.base.Preconditions;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchemaOrBuilder;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.FileLayoutOrBuilder;
import com.peldavik.proto.MRCDATAMODEL.StorageLayoutOrBuilder;
import com.peldavik.proto.MRCHIGHLEVEL.GetOrCreateSegmentResponse;
import com.peldavik.proto.MRCHIGHLEVEL.RenewedCredentials;

public class StorageDescriptorBuilder {
  private final EncryptionKeySource keyProvider;

  private FileAccessCapability accessCapability;
  private StorageLayoutOrBuilder storageLayout;
  private FileLayoutOrBuilder fileLayout;
  private boolean ignoreSegmentStorage;
  private FILEDATAMODEL.FileEncryptionContext encryptionContext;

  /**
   * @param keyProvider if null, segment encryption keys will not be derived
   */
  public StorageDescriptorBuilder(EncryptionKeySource keyProvider) {
    this.keyProvider = keyProvider;
  }

  public StorageDescriptorBuilder withAccessCapability(
      FileAccessCapability accessCapability) {
    this.accessCapability = accessCapability;
    return this;
  }

  public StorageDescriptorBuilder withStorageLayout(
      StorageLayoutOrBuilder layout) {
    this.storageLayout = layout;
    return this;
  }

  public StorageDescriptorBuilder withFileLayout(FileLayoutOrBuilder layout) {
    this.fileLayout = layout;
    return this;
  }

  public StorageDescriptorBuilder withIgnoreSegmentStorage(
      boolean ignoreSegmentStorage) {
    this.ignoreSegmentStorage = ignoreSegmentStorage;
    return this;
  }

  public StorageDescriptorBuilder withEncryptionContext(
      FILEDATAMODEL.FileEncryptionContext encryptionContext) {
    this.encryptionContext = encryptionContext;
    return this;
  }

  public FileAccessCapability getAccessCapability() {
    return accessCapability;
  }

  /**
   * Returns an immutable layout: a builder is built into a snapshot, so later edits to the builder
   * do not change the returned value.
   */
  public FileLayout getFileLayout() {
    if (fileLayout == null) {
      return null;
    }
    return fileLayout instanceof FileLayout.Builder
        ? ((FileLayout.Builder) fileLayout).build() : (FileLayout) fileLayout;
  }

  /**
   * Requires a file layout to have been set, as convertFileLayout reads from it directly.
   */
  public FILEDATAMODEL.FileLayout buildFileLayout() {
    return convertFileLayout(fileLayout).build();
  }

  public RenewedCredentials.Builder fillRenewedCredentials(
      RenewedCredentials.Builder credentialsBuilder) {
    checkAccessCapability();
    if (accessCapability != null) {
      credentialsBuilder.setFileAccessCapability(accessCapability);
    }
    if (fileLayout != null) {
      credentialsBuilder.setFileLayout(convertFileLayout(fileLayout));
    }
    return credentialsBuilder;
  }

  public void fillSegmentResponse(GetOrCreateSegmentResponse.Builder segment) {
    checkAccessCapability();
    if (accessCapability != null) {
      segment.setAccessCapability(accessCapability);
    }
    if (fileLayout != null) {
      segment.setFileLayout(convertFileLayout(fileLayout));
    }
    // The layout may come from this builder or already be on the passed response; without either
    // an IllegalArgumentException is thrown after the capability has been set.
    Preconditions.checkArgument(segment.hasFileLayout(),
        "GetOrCreateSegmentResponse is missing a file layout: %s", segment);
  }

  public FILEDATAMODEL.FileStorageDescriptor buildStorageDescriptor() {
    return fillStorageDescriptor(FILEDATAMODEL.FileStorageDescriptor.newBuilder())
        .build();
  }

  private FILEDATAMODEL.FileStorageDescriptor.Builder fillStorageDescriptor(
      FILEDATAMODEL.FileStorageDescriptor.Builder builder) {
    checkAccessCapability();
    builder.setAccessCapability(accessCapability);

    // When the flag is false the file-level storageLayout must be set here; when true, storage
    // details go per segment in convertSegment instead.
    if (!ignoreSegmentStorage) {
      builder.setOnDiskFormat(ensurePersistentFormat(withCodingExtensions(
              storageLayout.getOnDiskFormat(), storageLayout.getDistribution())))
          .setDistribution(storageLayout.getDistribution())
          .setReplicationFactor(storageLayout.getReplicationFactor());
    }

    if (fileLayout != null) {
      builder.setFileLayout(convertFileLayout(fileLayout));
    }

    return builder;
  }

  private void checkAccessCapability() {
    Preconditions.checkState(accessCapability != null,
        "File access capability missing.");
  }

  private FILEDATAMODEL.FileLayout.Builder convertFileLayout(
      FileLayoutOrBuilder layout) {
    FILEDATAMODEL.FileLayout.Builder ret = FILEDATAMODEL.FileLayout.newBuilder();
    for (MRCDATAMODEL.Segment segment : layout.getSegmentList()) {
      ret.addSegment(convertSegment(segment));
    }
    ret.setVersion(layout.getVersion());
    return ret;
  }

  private FILEDATAMODEL.Segment.Builder convertSegment(
      MRCDATAMODEL.Segment segment) {
    FILEDATAMODEL.Segment.Builder ret = FILEDATAMODEL.Segment.newBuilder();
    // convert MRC data model to FILE data model
    ret.setStartOffset(segment.getStartOffset());
    ret.setLength(segment.getLength());

    for (MRCDATAMODEL.ReplicaSet stripe : segment.getStripeList()) {
      ret.addStripe(convertReplicaSet(stripe));
    }

    // Each segment gets its own key derived from the shared context and that segment's stored key.
    if (keyProvider != null && encryptionContext != null) {
      ret.setEncryptionKey(keyProvider.deriveSegmentKey(encryptionContext,
          segment.getSegmentEncryptionKey()));
    }

    // A segment's own storage layout takes precedence; without one, the file-level storageLayout
    // is used and must then be non-null.
    if (ignoreSegmentStorage && segment.hasStorageLayout()) {
      ret.setOnDiskFormat(ensurePersistentFormat(withCodingExtensions(
              segment.getStorageLayout().getOnDiskFormat(),
              segment.getStorageLayout().getDistribution())))
          .setDistribution(segment.getStorageLayout().getDistribution())
          .setReplicationFactor(segment.getStorageLayout().getReplicationFactor());
    } else if (ignoreSegmentStorage) {
      ret.setOnDiskFormat(ensurePersistentFormat(withCodingExtensions(
              storageLayout.getOnDiskFormat(), storageLayout.getDistribution())))
          .setDistribution(storageLayout.getDistribution())
          .setReplicationFactor(storageLayout.getReplicationFactor());
    }

    return ret;
  }

  /**
   * Sets the persistent format explicitly to its current value, so a message that lacked the field
   * now reports it as present with the default value.
   */
  private static OnDiskFormat ensurePersistentFormat(OnDiskFormat onDiskFormat) {
    if (onDiskFormat.hasPersistentFormat()) {
      return onDiskFormat;
    } else {
      return onDiskFormat
          .toBuilder()
          .setPersistentFormat(onDiskFormat.getPersistentFormat())
          .build();
    }
  }

  /**
   * Forces the extensions to match the coding method: NONE gets Extensions.NONE and REED_SOLOMON
   * gets EC_COMMIT_IDS. The input instance is returned unchanged when it already matches, and any
   * other method throws UnsupportedOperationException.
   */
  private static OnDiskFormat withCodingExtensions(OnDiskFormat onDiskFormat,
      DistributionSchemaOrBuilder distributionSchema) {
    switch (distributionSchema.getCodingMethod()) {
      case NONE:
        return onDiskFormat.getExtensions() ==
            OnDiskFormat.Extensions.NONE ? onDiskFormat
            : onDiskFormat.toBuilder().setExtensions(
                    OnDiskFormat.Extensions.NONE).build();
      case REED_SOLOMON:
        return onDiskFormat.getExtensions()
            == OnDiskFormat.Extensions.EC_COMMIT_IDS ? onDiskFormat
            : onDiskFormat.toBuilder().setExtensions(
                    OnDiskFormat.Extensions.EC_COMMIT_IDS).build();
      default:
        throw new UnsupportedOperationException(
            "Unsupported coding method: " + distributionSchema.getCodingMethod());
    }
  }

  /**
   * Copies only the version and device ids, keeping device order.
   */
  private static FILEDATAMODEL.ReplicaSet.Builder convertReplicaSet(
      MRCDATAMODEL.ReplicaSet stripe) {
    return FILEDATAMODEL.ReplicaSet.newBuilder()
        .setVersion(stripe.getVersion())
        .addAllDeviceId(stripe.getDeviceIdList());
  }
}
