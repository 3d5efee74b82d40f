/*
 * Declares every table of the directory database in one static array of definitions and passes it
 * to the TableRegistry2 superclass at construction, together with the database and update
 * listener. Each definition pairs a table handle with an integer record number. Exclusive tables
 * use their record number alone. Shared tables split one number by a string key prefix. Secondary
 * tables index a primary table under a prefix, using a key function taken from another class. Only
 * the maintenance task table is declared with a custom codec, and getVersion reports a fixed
 * schema version.
 */
package com.peldavik.registry.database.definition;

import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.FEDERATION;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.TENANTDATAMODEL;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.VIRTUALIP;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.peldavik.proto.ACCOUNTINGDATAMODEL.VolumeUsage;
import com.peldavik.proto.AUTOMATION.PersistentAlert;
import com.peldavik.proto.AUTOMATION.RuleDescriptor;
import com.peldavik.proto.CERTIFICATE.Certificate;
import com.peldavik.proto.CERTIFICATE.CertificateAuthorityRecord;
import com.peldavik.proto.CERTIFICATE.CertificateSigningRequest;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent;
import com.peldavik.proto.DIRDATAMODEL.DeviceIdCounter;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.SharedSecrets;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRDATAMODEL.UuidRecord;
import com.peldavik.proto.DIRDATAMODEL.VersionInformation;
import com.peldavik.proto.FEDERATION.RemoteClusterConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.ClusterMetadata;
import com.peldavik.proto.GLOBALCONFIGURATION.ExportGroup;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.LicenseKey;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.VirtualIpGroup;
import com.peldavik.proto.KEYSTORE.EncryptedKey;
import com.peldavik.proto.KEYSTORE.KeyStoreSlot;
import com.peldavik.proto.KEYSTORE.VolumeKeyStore;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationRule;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyRuleSet;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration;
import com.peldavik.proto.USERDATAMODEL.UserConfiguration;
import com.peldavik.proto.VIRTUALIP.VirtualIpLease;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeConfiguration;
import com.peldavik.registry.audit.AuditLog;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.MaintenanceTaskCodec;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TableRegistry2;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.accounting.QuotaManager;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.maintenance.TaskRecordStore;

/**
 * Keeps no fields of its own, so all of its behaviour beyond the table list and version number
 * comes from the superclass; every instance is built from the same static definition array
 * whatever database it is given.
 */
public class DirectoryTables extends TableRegistry2 {

  /**
   * Record numbers are passed as the second argument of each definition below, and index numbers
   * share the same integer space. One number may back a single exclusive table, or several shared
   * and secondary tables that differ only in their prefix strings.
   */
  public final static int RECORD_VERSION_INFORMATION = 0;
  /**
   * Backs the exclusive volume table of UuidRecord messages; the volume-name, bucket-name and
   * default-bucket tenant indexes all name VOLUME_REGISTRY as their primary table.
   */
  public final static int RECORD_VOLUME_REGISTRY = 1;
  /**
   * Backs an exclusive table holding DeviceIdCounter messages, separate from the device records
   * themselves under RECORD_DEVICE.
   */
  public final static int RECORD_DEVICE_ID_COUNTER = 2;
  /**
   * Backs the exclusive DEVICES table of StorageDevice messages, which the three device indexes
   * name as their primary table.
   */
  public final static int RECORD_DEVICE = 3;
  /**
   * Serves as the record number of all three device indexes (fs UUID, service location, model
   * serial number), which are kept apart by the prefixes "2fu:", "2sl:" and "2ms:"; it is the
   * largest number declared here, though it is listed among the device constants.
   */
  public final static int INDEX_DEVICE_FS_UUID = 19;
  /**
   * Backs the exclusive SERVICE_REGISTRY table of NetworkServiceRegistration messages.
   */
  public final static int RECORD_SERVICE_REGISTRY = 5;
  /**
   * Backs the exclusive SECRETS table of SharedSecrets messages.
   */
  public final static int RECORD_SECRETS = 7;
  /**
   * Carries twenty shared configuration tables plus the quota-pool consumer index "2qpbc:". Each
   * prefix under this number is distinct and ends in a colon, so "pr:" is not a leading part of
   * "prs:", nor "vip:" of "vipc:". Any new shared table here needs a prefix that keeps that
   * property.
   */
  public final static int RECORD_KEYED_CONFIGURATION = 9;
  /**
   * Serves as the record number of three indexes over VOLUME_REGISTRY: volume name "2vn:", bucket
   * name "2bn:" and default-bucket tenant id "2dbt:". Each takes its key function from
   * VolumeDatabase.
   */
  public final static int INDEX_VOLUME_NAME = 10;
  /**
   * Backs the exclusive ALERTS table of PersistentAlert messages.
   */
  public final static int RECORD_ALERT = 11;
  /**
   * Backs the exclusive AUDITING table of AuditEvent messages; its only index is declared under
   * INDEX_AUDIT_EVENT_TIME.
   */
  public final static int RECORD_AUDIT_EVENT = 12;
  /**
   * Holds the audit time index, prefix "2et:", whose keys come from AuditLog.keyFunction applied
   * to AUDITING records.
   */
  public final static int INDEX_AUDIT_EVENT_TIME = 13;
  /**
   * Backs the maintenance task table, which is the only definition built with exclusiveWithCodec
   * and so the only one given a MaintenanceTaskCodec alongside its PersistentTaskState default
   * instance.
   */
  public final static int RECORD_MAINTENANCE_TASK = 14;
  /**
   * Serves as the record number of both maintenance task indexes, "2tu:" and "2rs:". Each uses a
   * key function from TaskRecordStore over MAINTENANCE_TASKS.
   */
  public final static int INDEX_MAINTENANCE_TASK_TARGET = 15;
  /**
   * Backs the exclusive VOLUME_USAGE table of VolumeUsage messages, kept apart from the volume
   * registry and its indexes.
   */
  public final static int RECORD_VOLUME_USAGE = 16;
  /**
   * Backs the exclusive LABELS table of StoredLabel messages.
   */
  public final static int RECORD_LABEL = 17;
  /**
   * Carries four shared key store tables with prefixes "v:", "km:", "kv:" and "s:". The master-key
   * and volume-key tables both hold EncryptedKey messages, so under this record number only the
   * prefix, "km:" against "kv:", tells a master key from a volume key.
   */
  public final static int RECORD_KEYSTORE = 18;

  // Collection of all table definitions for directory database
  static final TableDefinition[] TABLE_DEFINITIONS = {

    // Version
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.VERSION_INFORMATION,
        RECORD_VERSION_INFORMATION,
        DIRDATAMODEL.VersionInformation.getDefaultInstance()),

    // Volumes
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.VOLUME_REGISTRY,
        RECORD_VOLUME_REGISTRY,
        DIRDATAMODEL.UuidRecord.getDefaultInstance()),

    // Devices
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.DEVICE_ID_COUNTER,
        RECORD_DEVICE_ID_COUNTER,
        DIRDATAMODEL.DeviceIdCounter.getDefaultInstance()),
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.DEVICES,
        RECORD_DEVICE,
        DIRDATAMODEL.StorageDevice.getDefaultInstance()),
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.DEVICE_FS_UUID_INDEX,
        INDEX_DEVICE_FS_UUID,
        "2fu:",
        DIRDATAMODEL.TableHandle.DEVICES,
        DeviceRegistry.deviceIdMapper),
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.DEVICE_SERVICE_LOCATION_INDEX,
        INDEX_DEVICE_FS_UUID,
        "2sl:",
        DIRDATAMODEL.TableHandle.DEVICES,
        DeviceRegistry.serialMapper),
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.DEVICE_MODEL_SERIAL_NO_INDEX,
        INDEX_DEVICE_FS_UUID,
        "2ms:",
        DIRDATAMODEL.TableHandle.DEVICES,
        DeviceRegistry.uuidMapper),

    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.SERVICE_REGISTRY,
        RECORD_SERVICE_REGISTRY,
        DIRDATAMODEL.NetworkServiceRegistration.getDefaultInstance()),
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.SECRETS,
        RECORD_SECRETS,
        DIRDATAMODEL.SharedSecrets.getDefaultInstance()),

    // Misc key values
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.FAILURE_DOMAINS,
        RECORD_KEYED_CONFIGURATION,
        "fd:",
        GLOBALCONFIGURATION.FailureDomainConfiguration.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.TENANT_DOMAINS,
        RECORD_KEYED_CONFIGURATION,
        "td:",
        TENANTDATAMODEL.TenantDomainConfiguration.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.USERS,
        RECORD_KEYED_CONFIGURATION,
        "u:",
        USERDATAMODEL.UserConfiguration.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.QUOTA_POOLS,
        RECORD_KEYED_CONFIGURATION,
        "qp:",
        QUOTADATAMODEL.QuotaPool.getDefaultInstance()),
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.QUOTA_POOLS_BY_CONSUMER,
        RECORD_KEYED_CONFIGURATION,
        "2qpbc:",
        DIRDATAMODEL.TableHandle.QUOTA_POOLS,
        QuotaManager.KEY_FUNCTION),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.VOLUME_CONFIGURATIONS,
        RECORD_KEYED_CONFIGURATION,
        "vc:",
        VOLUMECONFIGURATION.VolumeConfiguration.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.RULES,
        RECORD_KEYED_CONFIGURATION,
        "ar:",
        AUTOMATION.RuleDescriptor.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.SYSTEM_CONFIGURATION,
        RECORD_KEYED_CONFIGURATION,
        "sy:",
        GLOBALCONFIGURATION.SystemConfiguration.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.LICENSE_KEY,
        RECORD_KEYED_CONFIGURATION,
        "lic:",
        GLOBALCONFIGURATION.LicenseKey.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.CERTIFICATE_AUTHORITIES,
        RECORD_KEYED_CONFIGURATION,
        "ca:",
        CERTIFICATE.CertificateAuthorityRecord.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.CERTIFICATES,
        RECORD_KEYED_CONFIGURATION,
        "crt:",
        CERTIFICATE.Certificate.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.CERTIFICATE_SIGNING_REQUESTS,
        RECORD_KEYED_CONFIGURATION,
        "csr:",
        CERTIFICATE.CertificateSigningRequest.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.VIRTUALIP,
        RECORD_KEYED_CONFIGURATION,
        "vip:",
        VIRTUALIP.VirtualIpLease.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.CLUSTER_CONFIGURATION,
        RECORD_KEYED_CONFIGURATION,
        "cc:",
        GLOBALCONFIGURATION.ClusterMetadata.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.POLICY_RULE_SETS,
        RECORD_KEYED_CONFIGURATION,
        "prs:",
        POLICIESDATAMODEL.PolicyRuleSet.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.POLICY_RULES,
        RECORD_KEYED_CONFIGURATION,
        "pr:",
        POLICIESDATAMODEL.PolicyRule.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.NOTIFICATION_RULES,
        RECORD_KEYED_CONFIGURATION,
        "nr:",
        NOTIFICATIONSDATAMODEL.NotificationRule.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.REMOTE_CLUSTERS,
        RECORD_KEYED_CONFIGURATION,
        "frc:",
        FEDERATION.RemoteClusterConfiguration.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.EXTERNAL_STORAGE_LOCATIONS,
        RECORD_KEYED_CONFIGURATION,
        "esl:",
        GLOBALCONFIGURATION.ExternalStorageLocation.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.EXPORTS,
        RECORD_KEYED_CONFIGURATION,
        "ex:",
        GLOBALCONFIGURATION.ExportGroup.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.VIRTUAL_IP_CONFIGURATION,
        RECORD_KEYED_CONFIGURATION,
        "vipc:",
        GLOBALCONFIGURATION.VirtualIpGroup.getDefaultInstance()),

    // Volume name to volume ID
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.VOLUME_NAME_INDEX,
        INDEX_VOLUME_NAME,
        "2vn:",
        DIRDATAMODEL.TableHandle.VOLUME_REGISTRY,
        VolumeDatabase.volumeNameKey),

    // Bucket name to volume ID
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.BUCKET_NAME_INDEX,
        INDEX_VOLUME_NAME,
        "2bn:",
        DIRDATAMODEL.TableHandle.VOLUME_REGISTRY,
        VolumeDatabase.bucketNameKey),

    // Tenant id and Bucket name to volume ID index
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.DEFAULT_BUCKET_TENANT_ID_INDEX,
        INDEX_VOLUME_NAME,
        "2dbt:",
        DIRDATAMODEL.TableHandle.VOLUME_REGISTRY,
        VolumeDatabase.defaultBucketTenantIdKey),

    // Alerts
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.ALERTS,
        RECORD_ALERT,
        AUTOMATION.PersistentAlert.getDefaultInstance()),

    // Auditing
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.AUDITING,
        RECORD_AUDIT_EVENT,
        DIRDATAMODEL.AuditEvent.getDefaultInstance()),
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.AUDIT_EVENT_TIME_INDEX,
        INDEX_AUDIT_EVENT_TIME,
        "2et:",
        DIRDATAMODEL.TableHandle.AUDITING,
        AuditLog.keyFunction),

    // Maintenance tasks
    TableDefinition.exclusiveWithCodec(
        DIRDATAMODEL.TableHandle.MAINTENANCE_TASKS,
        RECORD_MAINTENANCE_TASK,
        MAINTENANCEDATAMODEL.PersistentTaskState.getDefaultInstance(),
        new MaintenanceTaskCodec()),
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.MAINTENANCE_TASK_TARGET_INDEX,
        INDEX_MAINTENANCE_TASK_TARGET,
        "2tu:",
        DIRDATAMODEL.TableHandle.MAINTENANCE_TASKS,
        TaskRecordStore.idsFunction),
    TableDefinition.secondary(
        DIRDATAMODEL.TableHandle.MAINTENANCE_TASK_RUNNING_AT_INDEX,
        INDEX_MAINTENANCE_TASK_TARGET,
        "2rs:",
        DIRDATAMODEL.TableHandle.MAINTENANCE_TASKS,
        TaskRecordStore.targetsFunction),

    // Volume usage
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.VOLUME_USAGE,
        RECORD_VOLUME_USAGE,
        ACCOUNTINGDATAMODEL.VolumeUsage.getDefaultInstance()),

    // Labels
    TableDefinition.exclusive(
        DIRDATAMODEL.TableHandle.LABELS,
        RECORD_LABEL,
        DIRDATAMODEL.StoredLabel.getDefaultInstance()),

    // Key store
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.VOLUME_KEY_STORES,
        RECORD_KEYSTORE,
        "v:",
        KEYSTORE.VolumeKeyStore.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.ENCRYPTED_MASTER_KEYS,
        RECORD_KEYSTORE,
        "km:",
        KEYSTORE.EncryptedKey.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.ENCRYPTED_VOLUME_KEYS,
        RECORD_KEYSTORE,
        "kv:",
        KEYSTORE.EncryptedKey.getDefaultInstance()),
    TableDefinition.shared(
        DIRDATAMODEL.TableHandle.KEYSTORE_SLOTS,
        RECORD_KEYSTORE,
        "s:",
        KEYSTORE.KeyStoreSlot.getDefaultInstance()),
  };

  /**
   * Fixed at 10 and returned unchanged by getVersion, so every instance reports 10 whatever
   * database it wraps.
   */
  private static final int SCHEMA_VERSION = 10;

  /**
   * Passes the same static TABLE_DEFINITIONS reference to the superclass, in the order listed
   * above, together with the caller's database and listener; nothing else is set up here.
   */
  public DirectoryTables(Database database, UpdateListener listener) {
    super(database, listener, TABLE_DEFINITIONS);
  }

  /**
   * Overrides the superclass version hook with the constant declared above rather than a value
   * read from the database.
   */
  @Override
  public int getVersion() {
    // Any change to the table list that alters stored layout would have to be matched by changing
    // SCHEMA_VERSION, since this method has no other source for the number it reports.
    return SCHEMA_VERSION;
  }
}
