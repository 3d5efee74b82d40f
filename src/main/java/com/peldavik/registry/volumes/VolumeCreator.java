/*
 * Creates a new volume within a cache transaction and returns the pending update for it.
 * createVolume runs its checks in a fixed order. The tenant must exist, a missing volume id is
 * generated, the name is validated, the tenant must not be over quota, and the id must be neither
 * a live volume id nor an existing volume name. It then builds a placement from the volume's
 * policy and asks the placement service for a metadata replica set, given the placements of every
 * volume in the transaction. Finally it creates the update and records an audit event, first
 * attaching a validated async replication source for mirrored volumes.
 */
package com.peldavik.registry.volumes;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.HighLoadChecker;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.AsyncReplicationSource.Builder;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation.LocationType;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.PolicyView;
import com.peldavik.registry.database.accounting.TenantConfigManager;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.externallocation.ExternalLocationHandler;
import com.peldavik.registry.certificate.QuotaManager;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.placement.VolumePlacement;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.util.AclPrinter;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class VolumeCreator {
  private final TenantConfigManager tenantTable;
  private final VolumeDatabase volumeTable;
  private final QuotaManager quotaChecker;
  private final ExternalLocationHandler locationRegistry;
  private final VolumeConfigFactory volumeConfigFactory;
  private final HighLoadChecker highLoadChecker;
  private final NameValidator nameValidator;
  private final PlacementService replicaPlacer;

  public VolumeCreator(
      TenantConfigManager tenantTable,
      VolumeDatabase volumeTable,
      QuotaManager quotaChecker,
      ExternalLocationHandler locationRegistry,
      VolumeConfigFactory volumeConfigFactory,
      HighLoadChecker highLoadChecker,
      NameValidator nameValidator,
      PlacementService replicaPlacer) {
    this.tenantTable = tenantTable;
    this.volumeTable = volumeTable;
    this.quotaChecker = quotaChecker;
    this.locationRegistry = locationRegistry;
    this.volumeConfigFactory = volumeConfigFactory;
    this.highLoadChecker = highLoadChecker;
    this.nameValidator = nameValidator;
    this.replicaPlacer = replicaPlacer;
  }

  /**
   * Lombok's SneakyThrows lets any checked exception from the calls below propagate although the
   * method declares none.
   */
  @SneakyThrows
  public AbstractVolume createVolume(
      CacheTransaction cacheTransaction,
      ByteString tenantId,
      String volumeName,
      String volumeId,
      List requiredDeviceTags,
      DIRVOLUMES.AsyncReplicationSource asyncReplicationSource,
      InetAddress creatorRemoteAddress,
      ByteString authIdentifier,
      DIRDATAMODEL.S3Metadata s3Metadata,
      long maxSizeResourceUnits) {
    // The tenant id arrives as bytes and is decoded as UTF-8 into the uuid string used by the
    // lookups below; the quota check still takes the raw bytes.
    String tenantUuid = tenantId.toStringUtf8();
    ErrorResponses.checkFound(this.tenantTable.getTenantConfiguration(tenantUuid,
            cacheTransaction.getTransaction()),
        "Tenant '%s' does not exist to create volume %s", tenantUuid, volumeName);

    // Only null triggers generation; an empty string is kept as the id.
    if (volumeId == null) {
      volumeId = cacheTransaction.generateVolumeUuid(tenantUuid);
    }

    // Runs after id generation because the validator receives the final volume id alongside the
    // name.
    nameValidator.validate(volumeName, null, volumeId, tenantUuid,
        cacheTransaction.getTransaction());

    boolean isOutOfQuota = quotaChecker.isTenantOutOfQuota(tenantId);
    if (isOutOfQuota) {
      throw new ErrorResponseException(
          RPC.ErrorType.OUT_OF_QUOTA, "Could not create volume because quota limit exceeded.");
    }

    // Fails before any placement work if the id clashes with a live volume or with a volume name.
    checkVolumeNotRegistered(tenantUuid, volumeId, cacheTransaction.getTransaction());
    // Every volume visible through the cache transaction is turned into a placement and handed to
    // the placer as the existing layout.
    Collection<VolumePlacement> otherReplicationSets = new ArrayList<>();
    for (AbstractVolume volumeRecord : cacheTransaction.getVolumes()) {
      otherReplicationSets.add(VolumePlacement.fromVolumeRecord(volumeRecord, 0L));
    }
    PolicyView policy =
        volumeConfigFactory.createPolicyView(tenantUuid, volumeId, volumeName);
    // The requested placement combines the policy's metadata configuration with the caller's
    // required device tags.
    VolumePlacement replicationSet =
        VolumePlacement.fromMetadataConfiguration(
            policy.toMetadataConfiguration(), volumeId, volumeName, requiredDeviceTags);
    Collection replicas;
    try {
      replicas = replicaPlacer.createMetadataReplicaSet(otherReplicationSets, replicationSet);
    } catch (ErrorResponseException ex) {
      // Only a NOT_ENOUGH_RESOURCES failure is logged, together with the configuration that could
      // not be placed; every failure, logged or not, is rethrown unchanged.
      if (ex.getErrorType() == RPC.ErrorType.NOT_ENOUGH_RESOURCES) {
        Logging.logMessage(
            6,
            this,
            "Not enough suitable devices for placing volume %s with configuration %s",
            volumeId,
            policy.toMetadataConfiguration());
      }
      throw ex;
    }
    // These invariants are checked only when assertions are enabled: at least one replica, and no
    // duplicates as counted through a HashSet.
    assert (replicas.size() > 0) : "Volume '" + volumeName + "' must not have an empty replica set.";
    assert new HashSet<>(replicas).size() == replicas.size() : "Replicas not unique " + replicas;
    // A single clock read supplies the creation time stored in the update.
    long now = Clock.currentTimeMillis();
    VolumeUpdate update = cacheTransaction.createVolumeUpdate(tenantId, volumeId, volumeName, now,
        replicas, s3Metadata, maxSizeResourceUnits);

    // Without an async source the volume is a plain one, and its audit event carries no detail
    // payload.
    if (asyncReplicationSource == null) {
      cacheTransaction.recordAuditEvent(
          authIdentifier,
          "Created volume '" + volumeName + "'.",
          DIRDATAMODEL.AuditEvent.SubjectType.VOLUME,
          volumeId,
          null);
    } else {
      // A mirrored volume needs the remote volume uuid; this check runs before any builder is
      // created.
      ErrorResponses.checkArgument(
          !asyncReplicationSource.getRemoteVolumeUuid().isEmpty(),
          "Missing async replication source volume uuid: %s",
          asyncReplicationSource);
      DIRDATAMODEL.AsyncReplicationSource.Builder replicationSourceBuilder =
          DIRDATAMODEL.AsyncReplicationSource.newBuilder()
              .setRemoteVolumeUuidBytes(asyncReplicationSource.getRemoteVolumeUuidBytes());
      // An external storage location takes precedence over explicit remote registry targets: when
      // both are set the targets are not copied, and when neither is set the source holds only the
      // remote volume uuid.
      if (!asyncReplicationSource.getExternalStorageLocationUuid().isEmpty()) {
        GLOBALCONFIGURATION.ExternalStorageLocation impl = locationRegistry.getLocation(
                asyncReplicationSource.getExternalStorageLocationUuid(),
                cacheTransaction.getTransaction());
        // The location must exist, be of type PELDAVIK, not be deleted, and have at least one
        // registry target; the checks run in that order.
        ErrorResponses.checkArgument(
            impl != null,
            "External storage location with uuid "
                + asyncReplicationSource.getExternalStorageLocationUuid()
                + " does not exist");
        ErrorResponses.checkArgument(
            impl.getLocationType()
                == GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.PELDAVIK,
            "External storage location "
                + impl.getId()
                + " is not of type PELDAVIK, but "
                + impl.getLocationType());
        ErrorResponses.checkArgument(
            !impl.getDeleted(), "External storage location " + impl.getId() + " has been deleted");
        ErrorResponses.checkArgument(
            impl.getPeldavik().getRegistryCount() > 0,
            "External storage location " + impl.getId() + " has no Registry target defined");

        // Only the location uuid is stored, not the resolved location record.
        replicationSourceBuilder.setExternalStorageLocationUuid(
            asyncReplicationSource.getExternalStorageLocationUuid());
      } else if (!asyncReplicationSource.getRemoteRegistryTargetList().isEmpty()) {
        replicationSourceBuilder.addAllRemoteRegistryTarget(
            asyncReplicationSource.getRemoteRegistryTargetList());
      }

      // The source is attached to the update before the audit event is recorded.
      update.updateAsyncReplicationSource(replicationSourceBuilder);
      // The audit detail is the formatted request source, encoded as UTF-8 bytes.
      cacheTransaction.recordAuditEvent(
          authIdentifier,
          "Created mirrored volume '" + volumeName + "'",
          DIRDATAMODEL.AuditEvent.SubjectType.VOLUME,
          volumeId,
          ByteString.copyFromUtf8(
              AclPrinter.format(
                  asyncReplicationSource)));
    }
    return update;
  }

  /**
   * A uuid held by a deleted volume may be reused, but a uuid that findVolumesByName finds as a
   * volume name for this tenant is rejected, so ids and names cannot be confused.
   */
  private void checkVolumeNotRegistered(
      String tenantId, String volumeUuid, DatabaseTransaction transaction) {
    DIRDATAMODEL.FilesystemVolume volume = this.volumeTable.getVolume(volumeUuid, transaction);
    ErrorResponses.checkArgument(
        volume == null || volume.getDeleted(),
        "Volume UUID " + volumeUuid + " has already been registered.");
    List vols = this.volumeTable
        .findVolumesByName(volumeUuid, tenantId, transaction);
    ErrorResponses.checkArgument(vols.isEmpty(), "Volume UUID " + volumeUuid + " is already used as a volume name.");
  }
}
