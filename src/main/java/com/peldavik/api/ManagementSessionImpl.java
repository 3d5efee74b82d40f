/*
 * Implements the management session by turning API-level protobuf requests into calls on internal
 * service clients and converting the replies back, mostly through ProtoConverter and
 * ConfigProtoConverter. The internal clients cover registry, volumes, maintenance, configuration,
 * certificates, policies, keystore and others. The constructor builds every client once from one
 * ChannelFactory with interactive retries. The methods share those clients plus a few helpers: an
 * EventDispatcher for volume and snapshot changes, a system metrics cache, a client list cache and
 * a query queue for analysis queries. Several methods build on others here; getSystemStatistics
 * calls getUnformattedDevices and getSystemMetric, and policy filtering calls findVolume,
 * getFileStat and getLabels to assemble a subject. The only non-final instance field is the
 * counter verifyLicense uses to delay repeated invalid verifications.
 */
package com.peldavik.api;

import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.common.lookup.MaintenanceFactory;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.common.queryengine.QueryQueue;
import com.peldavik.api.SystemMetric.QualifiersValue;
import com.peldavik.api.supportdump.DeviceListener;
import com.peldavik.api.supportdump.ResourceListener;
import com.peldavik.constants.LongConstant;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics.MetricStream;
import com.peldavik.proto.Metrics.ValueSample;
import com.peldavik.proto.MetricsDataSource;
import com.peldavik.proto.MetricsDataSource.PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RESOLVER;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.DIRREGISTRY.GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY.GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY.StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY.StorageDeviceState.Content;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES.GetVolumeMappingInfosResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES.VolumeMappingInfo;
import com.peldavik.proto.MGMTAPI.CreateMirroredVolumeRequest;
import com.peldavik.proto.MGMTAPI.CreateVolumeRequest;
import com.peldavik.proto.MGMTAPI.Device;
import com.peldavik.proto.MGMTAPI.DeviceContent.ContentType;
import com.peldavik.proto.MGMTAPI.DeviceHardwareType;
import com.peldavik.proto.MGMTAPI.DeviceList;
import com.peldavik.proto.MGMTAPI.DeviceNetworkEndpoint;
import com.peldavik.proto.MGMTAPI.GetDeviceListRequest;
import com.peldavik.proto.MGMTAPI.GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI.ListVolumeMirrorsRequest;
import com.peldavik.proto.MGMTAPI.ListVolumeMirrorsResponse;
import com.peldavik.proto.MGMTAPI.UnregisterVolumeMirrorRequest;
import com.peldavik.proto.QUOTA.GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTADATAMODEL.QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RESOLVER.ResolveTargetRequest;
import java.io.IOException;
import java.util.stream.Collectors;
import lombok.SneakyThrows;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.DIRREPLICATION;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.client.EntityNotFoundException;
import com.peldavik.client.bucket.BucketAlreadyExistsException;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATION.ActiveAlert;
import com.peldavik.proto.AUTOMATION.AlertState;
import com.peldavik.proto.AUTOMATION.GetActiveAlertsResponse;
import com.peldavik.proto.AUTOMATION.SignalingEntity;
import com.peldavik.proto.DIRREPLICATION.AddDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION.ListDirReplicasRequest;
import com.peldavik.proto.DIRREPLICATION.RemoveDirReplicaRequest;
import com.peldavik.proto.DIRVOLUMES.RenameVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameResponse;
import com.peldavik.proto.MAINTENANCEAPI.ResumeTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.RetryTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.StopTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo;
import com.peldavik.proto.MGMTAPI.CreateTaskRequest;
import com.peldavik.proto.MGMTAPI.FiringRule;
import com.peldavik.proto.MGMTAPI.GetFiringRulesRequest;
import com.peldavik.proto.MGMTAPI.GetSupportDumpResponse;
import com.peldavik.proto.MGMTAPI.GetSupportDumpStatusResponse;
import com.peldavik.proto.MGMTAPI.GetTaskListRequest;
import com.peldavik.proto.MGMTAPI.ListSnapshotsResponse;
import com.peldavik.proto.MGMTAPI.TaskType;
import com.peldavik.proto.MGMTAPI.TriggerVolumeCheckpointResponse;
import com.peldavik.proto.MGMTAPI.UpdateVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT.CreateSnapshotRequest;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import static com.peldavik.rpc.RpcPreconditions.checkArgument;
import com.peldavik.api.supportdump.ServiceDump;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.ACCOUNTING.Entity.Type;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.google.protobuf.TextFormat;
import com.peldavik.proto.AUTOMATION.RuleDescriptor;
import com.peldavik.proto.CERTIFICATE.AddCaRequest;
import com.peldavik.proto.CERTIFICATE.AddCertificateRequest;
import com.peldavik.proto.CERTIFICATE.AddCsrRequest;
import com.peldavik.proto.CERTIFICATE.CertificateAuthority;
import com.peldavik.proto.CERTIFICATE.CertificateRecord;
import com.peldavik.proto.CERTIFICATE.DecideCsrRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCaRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCertificateRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCsrRequest;
import com.peldavik.proto.CERTIFICATE.ExportCertificateRequest;
import com.peldavik.proto.CERTIFICATE.GetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE.ListCaRequest;
import com.peldavik.proto.CERTIFICATE.ListCertificatesRequest;
import com.peldavik.proto.CERTIFICATE.ListCsrRequest;
import com.peldavik.proto.CERTIFICATE.ListCsrResponse;
import com.peldavik.proto.CERTIFICATE.RevokeCertificateRequest;
import com.peldavik.proto.CERTIFICATE.SetCertificateOwnerRequest;
import com.peldavik.proto.CERTIFICATE.SetCertificateSubjectRequest;
import com.peldavik.proto.CONFIGURATION.CreateGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION.DeleteGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.GetGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION.GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION.SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.UpdateGlobalConfigurationRequest;
import com.peldavik.proto.MGMTAPI.AddCertificateResponse;
import com.peldavik.proto.MGMTAPI.ConfigurationType;
import com.peldavik.proto.MGMTAPI.CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI.CreateAccessKeyCredentialsResponse;
import com.peldavik.proto.MGMTAPI.CreateConfigurationRequest;
import com.peldavik.proto.MGMTAPI.CreateConfigurationResponse;
import com.peldavik.proto.MGMTAPI.CreateUserRequest;
import com.peldavik.proto.MGMTAPI.DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI.GetConfigurationResponse;
import com.peldavik.proto.MGMTAPI.SetConfigurationRequest;
import com.peldavik.proto.MGMTAPI.UpdateConfigurationRequest;
import com.peldavik.proto.MGMTAPI.UpdateUserRequest;
import com.peldavik.proto.USERMGMT.DeleteUserRequest;
import com.peldavik.proto.USERMGMT.GetUsersRequest;
import com.peldavik.proto.USERMGMT.GetUsersResponse;
import java.util.Optional;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.TENANT;
import com.peldavik.common.MailSender;
import com.peldavik.proto.ACCOUNTING.GetAccountingRequest;
import com.peldavik.proto.ACCOUNTING.GetAccountingResponse;
import com.peldavik.proto.ACCOUNTING.GetAccountingResponse.EntityUsage;
import com.peldavik.proto.ACCOUNTING.GetTopConsumerRequest;
import com.peldavik.proto.CONFIGURATION.AcceptTermsAndConditionsRequest;
import com.peldavik.proto.CONFIGURATION.CreateGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.GetLicenseDetailsRequest;
import com.peldavik.proto.CONFIGURATION.GetLicenseDetailsResponse;
import com.peldavik.proto.MGMTAPI.AcceptTermsAndConditionsResponse;
import com.peldavik.proto.MGMTAPI.ExportGroup;
import com.peldavik.proto.MGMTAPI.ExternalStorageLocation;
import com.peldavik.proto.MGMTAPI.FailureDomainConfiguration;
import com.peldavik.proto.MGMTAPI.GetLicenseResponse;
import com.peldavik.proto.MGMTAPI.GetQuotaRequest;
import com.peldavik.proto.MGMTAPI.GetTopCapacityConsumerRequest;
import com.peldavik.proto.MGMTAPI.GetTopCapacityConsumerResponse;
import com.peldavik.proto.MGMTAPI.Label;
import com.peldavik.proto.MGMTAPI.Quota;
import com.peldavik.proto.MGMTAPI.QuotaPoolConfiguration;
import com.peldavik.proto.MGMTAPI.Resource.LimitType;
import com.peldavik.proto.MGMTAPI.RuleConfiguration;
import com.peldavik.proto.MGMTAPI.TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI.VirtualIpGroup;
import com.peldavik.proto.QUOTA.GetQuotaPoolsRequest;
import com.peldavik.proto.QUOTA.GetQuotaResourceUsageResponse;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL.Resource;
import com.peldavik.proto.TENANT.DeleteTenantRequest;
import com.peldavik.proto.TENANT.GetTenantsRequest;
import com.peldavik.proto.TENANT.GetTenantsResponse;
import com.peldavik.proto.TENANT.SetTenantRequest;
import com.peldavik.proto.TENANT.Tenant;
import com.peldavik.util.ByteStrings;
import java.util.Iterator;
import com.google.common.collect.Iterables;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.LABEL;
import java.util.HashMap;
import static com.peldavik.util.ByteStrings.isNullOrEmpty;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.peldavik.common.TextProtoParser;
import com.peldavik.common.lookup.PathResolver;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.rpc.RpcPreconditions;
import java.nio.file.Paths;
import java.util.Arrays;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.NOTIFICATIONS;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.proto.MGMTAPI.AcknowledgeAlertRequest;
import com.peldavik.proto.MGMTAPI.AcknowledgeAlertResponse;
import com.peldavik.proto.MGMTAPI.CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.CreateMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.CreateNewUserKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.CreateNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI.DeleteNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI.DumpEffectivePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI.DumpEffectivePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI.DumpPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI.DumpPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI.FilterPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI.FilterPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI.GetAddKeySlotDataRequest;
import com.peldavik.proto.MGMTAPI.GetAddKeySlotDataResponse;
import com.peldavik.proto.MGMTAPI.GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.MGMTAPI.GetDefaultKeyStoreSlotParamsResponse;
import com.peldavik.proto.MGMTAPI.GetEncryptStatusRequest;
import com.peldavik.proto.MGMTAPI.GetEncryptStatusResponse;
import com.peldavik.proto.MGMTAPI.GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI.GetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI.GetFileMetadataDumpResponse;
import com.peldavik.proto.MGMTAPI.GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.MGMTAPI.GetKeyStoreSlotWithoutHashResponse;
import com.peldavik.proto.MGMTAPI.GetPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI.GetPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI.Policies;
import com.peldavik.proto.MGMTAPI.PolicyRule;
import com.peldavik.proto.MGMTAPI.RemoveKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.RemoveKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI.SetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI.SetNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI.SilenceAlertResponse;
import com.peldavik.proto.MGMTAPI.UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.UnlockMasterKeystoreSlotResponse;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.MRCMANAGEMENT.FileMetadataDump;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationRule;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.common.queryengine.FileAnalysisQuery;
import com.peldavik.common.queryengine.FilesQuery;
import com.peldavik.common.queryengine.QueryRegistry;
import com.peldavik.common.queryengine.QueryRun;
import com.peldavik.common.queryengine.QueryTask;
import com.peldavik.common.queryengine.VolumeAnalysisQuery;
import com.peldavik.proto.AGGREGATES.TableRow;
import com.peldavik.proto.MGMTAPI.AnalyzeFilesRequest;
import com.peldavik.proto.MGMTAPI.AnalyzeFilesResponse;
import com.peldavik.proto.MGMTAPI.AnalyzeVolumesRequest;
import com.peldavik.proto.MGMTAPI.AnalyzeVolumesResponse;
import com.peldavik.proto.MGMTAPI.CancelNetworkTestResponse;
import com.peldavik.proto.MGMTAPI.CancelQueryRequest;
import com.peldavik.proto.MGMTAPI.CancelQueryResponse;
import com.peldavik.proto.MGMTAPI.GetDeviceGroupsRequest;
import com.peldavik.proto.MGMTAPI.GetDeviceGroupsResponse;
import com.peldavik.proto.MGMTAPI.GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.MGMTAPI.GetMasterKeystoreSlotsResponse;
import com.peldavik.proto.MGMTAPI.GetNetworkTestResultResponse;
import com.peldavik.proto.MGMTAPI.GetQueryProgressRequest;
import com.peldavik.proto.MGMTAPI.GetQueryProgressResponse;
import com.peldavik.proto.MGMTAPI.GetQueryProgressResponse.Status;
import com.peldavik.proto.MGMTAPI.ImportAccessKeysRequest;
import com.peldavik.proto.MGMTAPI.QueryFilesRequest;
import com.peldavik.proto.MGMTAPI.QueryFilesResponse;
import com.peldavik.proto.MGMTAPI.RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.RemoveMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.ResolveGlobalFileIdRequest;
import com.peldavik.proto.MGMTAPI.ResolveGlobalFileIdResponse;
import com.peldavik.proto.MGMTAPI.StartNetworkTestResponse;
import com.peldavik.proto.MGMTAPI.TableResultRow;
import com.peldavik.proto.MGMTAPI.WhoAmIRequest;
import com.peldavik.proto.MGMTAPI.WhoAmIResponse;
import com.peldavik.proto.MRCMANAGEMENT.ResolveFilePathRequest;
import com.peldavik.proto.MRCMANAGEMENT.ResolveFilePathResponse;
import com.peldavik.proto.RPC.UserCredentials;
import java.util.TreeSet;

/**
 * The Implementation of a {@link ManagementSession}.
 * Internal implementation for the ManagementSession interface.
 * This implementation relies on peldavik-common functionality,
 * like the EventDispatcher for some operations, but uses
 * the MAINTENANCEAPI directly for others.
 * @brief Allows management operations to be issued via the API service.
 */
class ManagementSessionImpl implements ManagementSession {

  /**
   * Byte budget for the stripe dumps that getFileMetadataDump collects, read through get() and
   * constructed with the key shown and the value 10485760. Once the running total of dump bytes
   * exceeds it, that method stops collecting and records the segment offset and stripe number
   * where it stopped.
   */
  private static final LongConstant segmentDumpSizeLimit =
      new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10485760L);
  private static final int gatewayTimeoutCode = 504;
  private static final String notRegisteredMessage = "not registered";
  /**
   * Every client the constructor creates uses this interactive behavior; getFileStat and
   * resolveGlobalFileId instead ask for ONCE_PER_TARGET on their per-volume clients.
   */
  private static final RetryBehavior interactiveRetryBehavior =
      RetryBehavior.INTERACTIVE;
  /**
   * Shared function instance applied with Collections2.transform to the label lists of tenant and
   * volume policy subjects. Because it is a raw Function, the converted elements are unchecked and
   * the resulting collections are raw-typed.
   */
  private static final Function labelConverter = new MetricFunction();
  /**
   * Map key that toMetricsByQualifier uses for samples not split by qualifier. Callers that poll
   * without a qualifier filter therefore find their values under this single key.
   */
  private static final String defaultQualifier = "default";

  /**
   * Client for the maintenance task service. createTask, getTasks, cancelTask, resumeTask,
   * retryTask, eraseSnapshot and the task counts in getSystemStatistics all go through it, and it
   * is also handed to the asynchronous support dump.
   */
  private final MAINTENANCEAPIServiceClient maintenanceClient;

  /**
   * Used only by getRemoteVolumeMappingInfo to obtain a channel factory for registry targets the
   * caller names, whereas channelFactory serves every other client in this class.
   */
  private final ChannelFactoryManager rpcChannel;
  /**
   * Starts the asynchronous support dump and is the source of its ID, status, ticket ID, upload
   * response code and file for the status and retrieval methods below.
   */
  private final DeviceListener deviceListener;
  /**
   * Creates the single-service dumps returned by getServiceDump.
   */
  private final ResourceListener resourceListener;
  /**
   * Channel source passed to every client factory built in the constructor and to each analysis or
   * files query; getChannelFactory hands out this same instance.
   */
  private final ChannelFactory channelFactory;
  private final CONFIGURATIONServiceClient configurationClient;
  private final CERTIFICATEServiceClient certificateClient;
  private final POLICIESServiceClient policiesClient;
  private final NOTIFICATIONSServiceClient notificationsClient;
  /**
   * Source of the per-volume metadata client in getFileStat; it is built on connectionFactory in
   * the constructor.
   */
  private final ProgressReporter clientFactory;
  /**
   * Resolves prefixed device target names to network addresses in addEndpoints.
   */
  private final REGISTRYRESOLVERServiceClient registryResolverClient;

  private final ConnectionFactory connectionFactory;
  private final AUTOMATIONServiceClient automationClient;
  /**
   * Wraps metricsClient; getSystemMetric and getUnformattedDevices fetch whole metric bundles
   * through it instead of polling the metrics service themselves.
   */
  private final SystemMetricsCache systemMetricsCache;
  private final TENANTServiceClient tenantClient;
  private final QUOTAServiceClient quotaClient;
  private final ACCOUNTINGServiceClient accountingClient;
  /**
   * Polled directly only by getPrimaryDeviceText; every other metric read goes through
   * systemMetricsCache or clientListCache, both built on this client.
   */
  private final MetricsDataSourceServiceClient metricsClient;
  private final USERMGMTServiceClient userMgmtClient;
  /**
   * Publishes and unpublishes volumes under bucket names. It is built on bucketsClient and
   * eventDispatcher, and its checked exceptions are mapped to API errors in publishBucketVolume
   * and unpublishBucketVolume; updateVolume calls it directly.
   */
  private final S3BucketManager bucketVolumeBinder;
  private final HEALTHMANAGERServiceClient healthManagerClient;
  /**
   * Built from the registry and metrics clients; it answers getClientList, getClientsByVolume and
   * the client count in getSystemStatistics.
   */
  private final ClientListCache clientListCache;
  private final NETWORKTESTMGMTServiceClient networkTestClient;
  private final DIRREPLICATIONServiceClient dirReplicationClient;
  private final LABELServiceClient labelClient;
  /**
   * Wraps labelClient and is passed only to the asynchronous support dump.
   */
  private final ExportableLabelsFilter exportableLabelsFilter;
  private final DIRREGISTRYServiceClient registryClient;
  private final DIRBUCKETSServiceClient bucketsClient;
  private final DIRVOLUMESServiceClient volumesClient;
  /**
   * Carries volume, snapshot, replica and mirror changes. It is built from volumesClient and
   * connectionFactory, so both must be assigned before it in the constructor.
   */
  private final EventDispatcher eventDispatcher;
  private final KEYSTOREServiceClient keystoreClient;
  /**
   * Creates management clients addressed by numeric device ID; getFileMetadataDump uses it to
   * fetch a stripe dump from each replica device.
   */
  private final ServiceClientFactory sessionFactory;

  /**
   * Number of consecutive license verifications that came back invalid. verifyLicense reads it
   * before calling the configuration service, increments it on an invalid result and resets it to
   * zero on a valid one.
   */
  private int activeRequestCount;
  /**
   * Created once per session and passed to every volume analysis, file analysis and files query
   * started here, so those queries share it.
   */
  private final QueryQueue queryQueue;

  /**
   * Returns a constant string compiled into the class; no service is asked.
   */
  @Override
  public String getReleaseVersion() {
    return "4.6 (b5586d07fc)";
  }

  /**
   * Convenience constructor that builds a RegistryClientFactory over the same channel factory and
   * delegates. As a result, the registry-side clients and the separately built maintenance client
   * all use one channel source.
   */
  ManagementSessionImpl(ChannelFactoryManager rpcChannel,
      ChannelFactory channelFactory, DeviceListener deviceListener,
      ResourceListener resourceListener) {
    this(rpcChannel, channelFactory, deviceListener, resourceListener,
        new RegistryClientFactory(channelFactory));
  }

  /**
   * Assignment order matters because several helpers take fields that must already be set.
   * exportableLabelsFilter needs labelClient, eventDispatcher needs volumesClient and
   * connectionFactory, bucketVolumeBinder needs bucketsClient and eventDispatcher, and the two
   * caches need registryClient and metricsClient. Reading a blank final field by simple name
   * before it is definitely assigned is a compile error, so moving a line above its inputs breaks
   * the build rather than passing null.
   */
  ManagementSessionImpl(ChannelFactoryManager rpcChannel,
      ChannelFactory channelFactory, DeviceListener deviceListener,
      ResourceListener resourceListener,
      RegistryClientFactory registryClientFactory) {
    this.channelFactory = channelFactory;
    this.rpcChannel = rpcChannel;
    this.deviceListener = deviceListener;
    this.resourceListener = resourceListener;
    // connectionFactory and sessionFactory wrap the same channelFactory; connectionFactory also
    // feeds the EventDispatcher and the ProgressReporter created further down.
    this.connectionFactory = new ConnectionFactory(channelFactory);
    this.sessionFactory = new ServiceClientFactory(channelFactory);
    // The maintenance client comes from its own MaintenanceFactory rather than from the registry
    // client factory, but still over channelFactory and with the same retry behavior.
    this.maintenanceClient =
        new MaintenanceFactory(channelFactory)
            .createMaintenanceClient(interactiveRetryBehavior);
    // The following clients all come from registryClientFactory with the interactive retry
    // behavior; which channel each one uses is decided by that factory.
    this.registryClient =
        registryClientFactory.createRegistryClient(interactiveRetryBehavior);
    this.healthManagerClient =
        registryClientFactory
            .createHealthManagerClient(interactiveRetryBehavior);
    this.volumesClient =
        registryClientFactory.createVolumesClient(interactiveRetryBehavior);
    this.bucketsClient =
        registryClientFactory.createBucketsClient(interactiveRetryBehavior);
    this.registryResolverClient =
        registryClientFactory
            .createRegistryResolverClient(interactiveRetryBehavior);
    this.dirReplicationClient =
        registryClientFactory.createDirReplicationClient(interactiveRetryBehavior);
    this.metricsClient =
        registryClientFactory.createMetricsClient(interactiveRetryBehavior);
    this.automationClient =
        registryClientFactory.createAutomationClient(interactiveRetryBehavior);
    this.configurationClient =
        registryClientFactory.createConfigurationClient(interactiveRetryBehavior);
    this.quotaClient =
        registryClientFactory.createQuotaClient(interactiveRetryBehavior);
    this.accountingClient =
        registryClientFactory.createAccountingClient(interactiveRetryBehavior);
    this.tenantClient =
        registryClientFactory.createTenantClient(interactiveRetryBehavior);
    this.certificateClient =
        registryClientFactory.createCertificateClient(interactiveRetryBehavior);
    this.labelClient =
        registryClientFactory.createLabelClient(interactiveRetryBehavior);
    this.exportableLabelsFilter = new ExportableLabelsFilter(labelClient);
    this.policiesClient =
        registryClientFactory.createPoliciesClient(interactiveRetryBehavior);
    this.notificationsClient =
        registryClientFactory.createNotificationsClient(interactiveRetryBehavior);
    this.keystoreClient =
        registryClientFactory.createKeystoreClient(interactiveRetryBehavior);
    this.networkTestClient =
        registryClientFactory.createNetworkTestMgmtClient(interactiveRetryBehavior);
    this.userMgmtClient =
        registryClientFactory.createUserMgmtClient(interactiveRetryBehavior);
    this.eventDispatcher =
        new EventDispatcher(volumesClient, connectionFactory,
            interactiveRetryBehavior);
    this.bucketVolumeBinder =
        new S3BucketManager(bucketsClient, eventDispatcher);
    this.clientFactory = new ProgressReporter(connectionFactory);
    this.systemMetricsCache = new SystemMetricsCache(metricsClient);
    this.clientListCache = new ClientListCache(registryClient, metricsClient);
    // The query queue is assigned last; nothing earlier in the constructor depends on it.
    queryQueue = new QueryQueue();
  }

  /**
   * Resolves the metric name to the bundle that lists it, polls that bundle through the cache and
   * reshapes the named stream with toMetricsByQualifier. A null or empty name throws
   * IllegalArgumentException. Null is returned for an unknown name, for the client-details bundle
   * without qualifiers, and when the poll brings no streams. getSystemStatistics and
   * getClusterUuid read single values through this method.
   */
  @Override
  public Map<String, SystemMetric> getSystemMetric(String metricName,
      List<String> qualifiers) throws PBRPCException {
    if (Strings.isNullOrEmpty(metricName)) {
      throw new IllegalArgumentException(
          "Metric name is not specified. Cannot get metric.");
    }

    MetricContants.MetricBundle metricBundle = null;
    // Linear scan over every bundle in enum declaration order; a name listed in two bundles
    // resolves to whichever comes first.
    for (MetricContants.MetricBundle bundle : MetricContants.MetricBundle.values()) {
      List<String> metricNames =
          SystemMetricsCache.getMetricNamesForMetricBundle(bundle);
      if (metricNames != null && metricNames.contains(metricName)) {
        metricBundle = bundle;
        break;
      }
    }

    if (metricBundle == null) {
      // does not recognize the metric
      return null;
    }

    // Only a null list is rejected here; an empty list passes this check and then becomes a null
    // qualifier set below.
    if (metricBundle == MetricContants.MetricBundle.CLIENT_DETAILS_BY_QUALIFIER
        && qualifiers == null) {
      // qualifiers are mandatory for client details by qualifier
      return null;
    }

    // Null and empty lists both become a null set, which toMetricsByQualifier treats as no filter,
    // so [] and null give the same result for bundles other than client details.
    Set<String> qualifierSet = null;
    if (qualifiers != null && !qualifiers.isEmpty()) {
      qualifierSet = new HashSet<String>(qualifiers);
    }

    MetricsDataSource.PollResponse pollResponse =
        systemMetricsCache.getSystemMetricsForBundle(metricBundle, qualifierSet);

    // Streams may be present without one named metricName; toMetricsByQualifier then returns a map
    // holding only its null-keyed empty entry, not null.
    if (pollResponse != null && pollResponse.getStreamCount() > 0) {
      return toMetricsByQualifier(metricName, qualifierSet, pollResponse);
    }

    return null;
  }

  /**
   * Groups the samples of the named stream into SystemMetric entries keyed by qualifier. With the
   * filter {"a"}, a sample qualified ["a","b"] is stored under "a", one qualified ["c"] is
   * dropped, and an unqualified sample goes under "default". Without a filter every sample goes
   * under "default". For plain metrics each sample replaces the previous one there, so only the
   * last survives; qualifiers-values metrics accumulate instead. Package-visible for tests.
   */
  @VisibleForTesting
  static Map<String, SystemMetric> toMetricsByQualifier(String metricName,
      Set<String> qualifiers, PollResponse pollResponse) {
    Map<String, SystemMetric> metricMap = Maps.newHashMap();

    // snippet to get the Metric's stream
    MetricStream metricStream = null;
    // Lookup is by exact name and the first stream with that name is used.
    for (MetricStream stream : pollResponse.getStreamList()) {
      if (stream.getName().equals(metricName)) {
        metricStream = stream;
        break;
      }
    }

    // getSystemStatistics takes the first entry of this map; with the null key and an empty value
    // list it finds no value and sets nothing.
    if (metricStream == null || metricStream.getSampleList().isEmpty()) {
      // metric not received: an empty value list under a null key
      metricMap
        .put(null, SystemMetric.createWithDoubleValues(metricName, 0, Lists.<Double>newArrayList()));
      return metricMap;
    }

    for (Metrics.ValueSample sample : metricStream.getSampleList()) {

      // no qualifier filter applies or the sample carries no qualifiers
      boolean hasQualifiersAndIsTunneled =
          qualifiers == null
              || qualifiers.isEmpty()
              || sample.getQualifierList().isEmpty()
              || sample.getQualifier(0).isEmpty();

      // An empty first qualifier counts as unqualified even when later qualifiers follow, so such
      // a sample also lands under the default key.
      if (!hasQualifiersAndIsTunneled) {
        // snippet to get Sample, if sample's qualifier is part of qualifierList
        List<String> sampleQualifiers = sample.getQualifierList();
        // A sample whose qualifiers match several filter entries is added once per matching
        // qualifier, under each of those keys.
        for (String sampleQualifier : sampleQualifiers) {
          if (qualifiers.contains(sampleQualifier)) {
            addSampleToMetrics(metricName, sampleQualifier, sample, metricMap);
          }
        }
      } else {
        addSampleToMetrics(metricName, defaultQualifier, sample, metricMap);
      }
    }

    return metricMap;
  }

  /**
   * Stores one sample under sampleQualifier. Metrics listed in metricsWithQualifiersValues that
   * have a non-negative double and at least one qualifier accumulate a QualifiersValue (all
   * qualifiers plus the value) in a list, creating the entry on first use. Any other sample
   * replaces the entry with a single value of the first kind present: double, then time series
   * with its interval, then counter map, then text. A sample with none of these leaves the map
   * unchanged.
   */
  static void addSampleToMetrics(String metricName,
      String sampleQualifier, ValueSample sample,
      Map<String, SystemMetric> metricMap) {

    List<String> qualifiers = sample.getQualifierList();
    // A negative double, or a sample without qualifiers, fails this test even for a
    // qualifiers-values metric and is handled by the plain branch below.
    if (MetricContants.metricsWithQualifiersValues().contains(metricName)
        && !qualifiers.isEmpty() && sample.hasDoubleValue()
        && sample.getDoubleValue() >= 0) {

      // Accumulation mutates the qualifiersValues list of the metric already stored. For example,
      // two samples under key "a" with values 1.0 and 2.0 yield one entry holding both pairs.
      SystemMetric metric = metricMap.get(sampleQualifier);
      if (metric == null) {
        metricMap.put(sampleQualifier, SystemMetric.createWithQualifiersValues(
            metricName, 0, Lists.newArrayList(new QualifiersValue(qualifiers,
            sample.getDoubleValue()))));
      } else {
        metric.qualifiersValues.add(new QualifiersValue(qualifiers, sample
            .getDoubleValue()));
      }
    } else {
      // metrics with double, time series, counter map or text values

      if (sample.hasDoubleValue()) {
        metricMap.put(sampleQualifier, SystemMetric.createWithDoubleValues(
            metricName, 0, Lists.newArrayList(sample.getDoubleValue())));
      } else if (sample.hasTimeSeries()) {
        metricMap.put(sampleQualifier, SystemMetric.createWithDoubleValues(
            metricName, sample.getTimeSeries().getIntervalMs(), sample
                .getTimeSeries().getValueList()));
      } else if (sample.hasCounterMap()) {
        metricMap.put(sampleQualifier, SystemMetric
            .createWithCounterMapValues(metricName, 0, sample.getCounterMap()));
      } else if (sample.hasTextValue()) {
        metricMap.put(sampleQualifier, SystemMetric.createWithStringValues(
            metricName, 0, Lists.newArrayList(sample.getTextValue())));
      }
    }
  }

  /**
   * Reads the unformatted-device bundle and takes the text value of each sample that carries a
   * service-uuid qualifier. It converts that text to an UnformattedDevice and keeps it only if the
   * owning service is reported available. When the request names a service UUID, samples of other
   * services are skipped. A missing poll result or stream yields an empty response rather than an
   * error. makeDevice, makeDevices and getSystemStatistics depend on this filtering.
   */
  @Override
  public MGMTAPI.GetUnformattedDevicesResponse
      getUnformattedDevices(MGMTAPI.GetUnformattedDevicesRequest request) {
    final MGMTAPI.GetUnformattedDevicesResponse.Builder resultBuilder =
        MGMTAPI.GetUnformattedDevicesResponse.newBuilder();

    List<MGMTAPI.UnformattedDevice> unformattedDevices = Lists.newArrayList();

    String sampleName = MetricContants.DeviceMetricSingleCall.UNFORMATTED_DEVICES.getValue();

    MetricsDataSource.PollResponse pollResponse =
        systemMetricsCache.getSystemMetricsForBundle(
            MetricContants.MetricBundle.UNFORMATTED_DEVICE, null);

    if (pollResponse == null || pollResponse.getStreamCount() <= 0) {
      return resultBuilder.build();
    }

    // snippet to get the Metric's stream
    MetricStream metricStream = null;
    for (MetricStream stream : pollResponse.getStreamList()) {
      if (stream.getName().equals(sampleName)) {
        metricStream = stream;
        break;
      }
    }

    if (metricStream == null || metricStream.getSampleList().isEmpty()) {
      return resultBuilder.build();
    }

    for (ValueSample sample : metricStream.getSampleList()) {

      List<String> qualifiers = sample.getQualifierList();
      if (qualifiers == null || qualifiers.isEmpty()) {
        continue;
      }

      // the service uuid is carried in a "service-uuid=<uuid>" qualifier
      String serviceUuid = null;
      for (String qualifier : qualifiers) {
        if (qualifier.contains("service-uuid")) {
          // Only the first qualifier containing the marker is used, trimmed after removing the
          // prefix; for example "service-uuid=abc " yields "abc".
          serviceUuid = qualifier.replace("service-uuid=", "").trim();
          break;
        }
      }

      // A sample is used only if a UUID was found, it equals the requested UUID when one is given,
      // and it has a text value to convert.
      if (!Strings.isNullOrEmpty(serviceUuid)
          && ((!request.hasServiceUuid()) || serviceUuid.equals(request
              .getServiceUuid()))
          && sample.hasTextValue()) {

        MGMTAPI.UnformattedDevice unformattedDevice =
            UnformattedDeviceUtility.convertJsonToUnformattedDevice(serviceUuid,
                sample.getTextValue());

        // A null conversion result skips the sample. Every surviving device costs one registry
        // lookup through getServices(null, serviceUuid). The device is kept only when the first
        // description returned is available; an empty lookup drops it.
        if (unformattedDevice != null) {
          List<MGMTAPI.ServiceDescription> service = getServices(null, serviceUuid);
          if (!service.isEmpty()) {
            boolean serviceAvailability = service.get(0).getIsAvailable();
            if (serviceAvailability) {
              unformattedDevices.add(unformattedDevice);
            }
          }
        }
      }
    }
    return resultBuilder.addAllUnformattedDevice(unformattedDevices).build();
  }

  /**
   * Converts the API request to the registry form and forwards it; no response is read.
   */
  @Override
  public void updateDevice(MGMTAPI.UpdateDeviceRequest request) {
    DIRREGISTRY.UpdateDeviceRequest updateDeviceRequest =
        ProtoConverter.convertUpdateDeviceRequest(request);
    registryClient.updateDevice(updateDeviceRequest);
  }


    /**
     * Lists registry devices, unavailable ones included, passing along any requested device IDs,
     * and builds one API Device per registry entry. When the request names content types, each
     * device keeps only matching content entries, and a device left with none is omitted. The
     * primary flag comes from comparing the device ID text with the result of
     * getPrimaryDeviceText.
     */
    @Override
    public MGMTAPI.DeviceList getDeviceList(MGMTAPI.GetDeviceListRequest deviceListRequest) {
        DIRREGISTRY.GetStorageDevicesRequest.Builder reqBuilder = DIRREGISTRY.GetStorageDevicesRequest.newBuilder().setOnlyAvailable(false).addAllDeviceId(deviceListRequest.getDeviceIdList());
        DIRREGISTRY.GetStorageDevicesResponse storageDevicesResponse = registryClient.getStorageDevices(reqBuilder.build());
        // Fetched once before the loop, so every device is compared with the same primary value
        // and the metrics poll runs once per call.
        String primaryDeviceText = getPrimaryDeviceText();
        MGMTAPI.DeviceList.Builder listBuilder = MGMTAPI.DeviceList.newBuilder();
        for (DIRREGISTRY.StorageDeviceState deviceState : storageDevicesResponse.getDeviceList()) {
            // Default shown when no content entry reports a hostname. The loop does not stop at a
            // match, so the last non-empty hostname among the content entries wins.
            String hostname = "not registered";
            for (DIRREGISTRY.StorageDeviceState.Content content : deviceState.getContentList()) {
                // look for Hostname in all entries, no need to care about the actual ServiceOrDeviceType
                if(content.hasHostname() && !content.getHostname().isEmpty()) {
                    hostname = content.getHostname();
                }
            }

            // The detected disk type is mapped by enum constant name, so the registry and API
            // enums must share names; Enum.valueOf throws IllegalArgumentException for a name the
            // API enum lacks. Device tags are copied as given.
            MGMTAPI.Device.Builder deviceBuilder = MGMTAPI.Device.newBuilder()
                    .setDeviceId(deviceState.getDeviceId())
                    .setDeviceStatus(ProtoConverter.toApiDeviceStatus(deviceState.getStatus()))
                    .setLedStatus(ProtoConverter.toApiLedStatus(deviceState.getLedStatus()))
                    .setHostName(hostname)
                    .setDeviceLabel(deviceState.getLabel())
                    .setDeviceModel(deviceState.getDeviceModel())
                    .setDeviceSerialNumber(deviceState.getDeviceSerialNumber())
                    .setDetectedDiskType(MGMTAPI.DeviceHardwareType.valueOf(deviceState.getDetectedDiskType().name()))
                    .addAllDeviceTags(deviceState.getTags().getTagsList());
            // Raw-typed list filled with converted API failure domain infos; null entries are
            // skipped before conversion.
            List failureDomainInfos = Lists.newArrayList();
            for (DIRREGISTRY.FailureDomainInfo dirregistry$failureDomainInfo : deviceState.getFailureDomainInfosList()) {
                if (null != dirregistry$failureDomainInfo) {
                    failureDomainInfos.add(ProtoConverter.toApiFailureDomainInfo(dirregistry$failureDomainInfo));
                }
            }
            deviceBuilder.addAllFailureDomainInfos(failureDomainInfos);
            // From here on each optional registry field is copied only when its has-method reports
            // it set, so an absent counter stays absent in the API message instead of reading as
            // zero.
            if (deviceState.hasDeviceCapacity()) {
                deviceBuilder.setTotalDiskSpaceBytes(deviceState.getDeviceCapacity());
            }
            if (deviceState.getDynamicInformation().hasUsedBytes()) {
                deviceBuilder.setUsedDiskSpaceBytes(deviceState.getDynamicInformation().getUsedBytes());
            }
            if (deviceState.getDynamicInformation().hasObjectLoaderFetchingBytes()) {
                deviceBuilder.setObjectLoaderFetchingBytes(deviceState.getDynamicInformation().getObjectLoaderFetchingBytes());
            }
            if (deviceState.getDynamicInformation().hasIsEmpty()) {
                deviceBuilder.setIsEmpty(deviceState.getDynamicInformation().getIsEmpty());
            }
            if (deviceState.getDynamicInformation().hasFileCount()) {
                deviceBuilder.setFileCount(deviceState.getDynamicInformation().getFileCount());
            }
            if (deviceState.getDynamicInformation().hasErrorFileCount()) {
                deviceBuilder.setFileWithErrorCount(deviceState.getDynamicInformation().getErrorFileCount());
            }
            if (deviceState.getDynamicInformation().hasVolumeDatabaseCount()) {
                deviceBuilder.setVolumeDatabaseCount(deviceState.getDynamicInformation().getVolumeDatabaseCount());
            }
            if (deviceState.getDynamicInformation().hasRegistryDatabaseCount()) {
                deviceBuilder.setRegistryDatabaseCount(deviceState.getDynamicInformation().getRegistryDatabaseCount());
            }
            if (deviceState.getDynamicInformation().hasCurrentMountPath()) {
                deviceBuilder.setCurrentMountPath(deviceState.getDynamicInformation().getCurrentMountPath());
            }
            if (deviceState.getDynamicInformation().hasIoErrorCount()) {
                deviceBuilder.setIoErrorCount(deviceState.getDynamicInformation().getIoErrorCount());
            }
            if (deviceState.getDynamicInformation().hasCrcErrorCount()) {
                deviceBuilder.setCrcErrorCount(deviceState.getDynamicInformation().getCrcErrorCount());
            }
            if (deviceState.getDynamicInformation().hasCurrentUtilization()) {
                deviceBuilder.setCurrentUtilization(deviceState.getDynamicInformation().getCurrentUtilization());
            }

            if (deviceState.getDynamicInformation().hasReallocatedSectorCt()) {
                deviceBuilder.setReallocatedSectorCt(deviceState.getDynamicInformation().getReallocatedSectorCt());
            }
            if (deviceState.getDynamicInformation().hasReportedUncorrect()) {
                deviceBuilder.setReportedUncorrect(deviceState.getDynamicInformation().getReportedUncorrect());
            }
            if (deviceState.getDynamicInformation().hasCommandTimeout()) {
                deviceBuilder.setCommandTimeout(deviceState.getDynamicInformation().getCommandTimeout());
            }
            if (deviceState.getDynamicInformation().hasCurrentPendingSector()) {
                deviceBuilder.setCurrentPendingSector(deviceState.getDynamicInformation().getCurrentPendingSector());
            }
            if (deviceState.getDynamicInformation().hasOfflineUncorrectable()) {
                deviceBuilder.setOfflineUncorrectable(deviceState.getDynamicInformation().getOfflineUncorrectable());
            }
            if (deviceState.getDynamicInformation().hasPowerOnHours()) {
                deviceBuilder.setPowerOnHours(deviceState.getDynamicInformation().getPowerOnHours());
            }
            if (deviceState.getDynamicInformation().hasTotalBytesWritten()) {
                deviceBuilder.setTotalBytesWritten(deviceState.getDynamicInformation().getTotalBytesWritten());
            }
            if (deviceState.getDynamicInformation().hasTotalBytesRead()) {
                deviceBuilder.setTotalBytesRead(deviceState.getDynamicInformation().getTotalBytesRead());
            }
            if (deviceState.getDynamicInformation().hasDeviceLifeLeft()) {
                deviceBuilder.setDeviceLifeLeft(deviceState.getDynamicInformation().getDeviceLifeLeft());
            }
            if (deviceState.getDynamicInformation().hasSmartCrcErrorCount()) {
                deviceBuilder.setSmartCrcErrorCount(deviceState.getDynamicInformation().getSmartCrcErrorCount());
            }
            if (deviceState.getDynamicInformation().hasDeviceTemperatureInC()) {
                deviceBuilder.setDeviceTemperatureInC(deviceState.getDynamicInformation().getDeviceTemperatureInC());
            }
            if (deviceState.getDynamicInformation().hasFirmwareVersion()) {
                // Copied as bytes, which carries the stored UTF-8 content across without decoding
                // it.
                deviceBuilder.setFirmwareVersionBytes(deviceState.getDynamicInformation().getFirmwareVersionBytes());
            }
            if (deviceState.getDynamicInformation().hasAvailableSpare()) {
                deviceBuilder.setAvailableSpare(deviceState.getDynamicInformation().getAvailableSpare());
            }
            if (deviceState.getDynamicInformation().hasPercentageUsed()) {
                deviceBuilder.setPercentageUsed(deviceState.getDynamicInformation().getPercentageUsed());
            }
            if (deviceState.getDynamicInformation().hasUnsafeShutdowns()) {
                deviceBuilder.setUnsafeShutdowns(deviceState.getDynamicInformation().getUnsafeShutdowns());
            }
            if (deviceState.getDynamicInformation().hasMediaErrors()) {
                deviceBuilder.setMediaErrors(deviceState.getDynamicInformation().getMediaErrors());
            }
            if (deviceState.getDynamicInformation().hasCriticalWarningIndicator()) {
                deviceBuilder.setCriticalWarningIndicator(deviceState.getDynamicInformation().getCriticalWarningIndicator());
            }
            // These three timestamps are copied unconditionally, so an unset source value arrives
            // as the protobuf default of zero.
            deviceBuilder.setLastCleanupMs(deviceState.getLastCleanupMs());
            deviceBuilder.setLastFstrimMs(deviceState.getLastFstrimMs());
            deviceBuilder.setLastDeviceAvailableMs(deviceState.getLastDeviceAvailableMs());
            // String.valueOf turns the device ID into text for the comparison. For example, ID 7
            // with primary text "7" is primary. When getPrimaryDeviceText returns null or an empty
            // string, no device matches and every device is non-primary.
            deviceBuilder.setIsPrimary(String.valueOf(deviceState.getDeviceId()).equals(primaryDeviceText));
            // Content filtering runs after the hostname scan, so a device's hostname may come from
            // a content entry that the type filter then drops.
            for (DIRREGISTRY.StorageDeviceState.Content content : deviceState.getContentList()) {
                if (!matchesDeviceType(deviceListRequest, content)) {
                    continue;
                }
                deviceBuilder.addContent(ProtoConverter.toApiDeviceContent(content));
            }

            // The health, filesystem check, mount and trim conversions below run only for devices
            // that survive this filter.
            if (deviceListRequest.getDeviceTypeCount() > 0
                    && deviceBuilder.getContentCount() == 0) {
                // do not add this device to the output list
                // there's either no reported device type matching the filter
                // or no info about a matching device type
                continue;
            }

            if (deviceState.hasDeviceHealth()) {
                deviceBuilder.setDeviceHealth(ProtoConverter.convertToApi(
                        deviceState.getDeviceHealth()));
            }

            if (deviceState.hasFilesystemCheckBeforeMount()) {
                deviceBuilder.setFilesystemCheckBeforeMount(ProtoConverter.convertToApi(
                        deviceState.getFilesystemCheckBeforeMount()));
            }

            if (deviceState.hasMountState()) {
                deviceBuilder.setMountState(ProtoConverter.convertToApi(deviceState.getMountState()));
            }

            if (deviceState.hasTrimDeviceMethod()) {
                deviceBuilder.setTrimDeviceMethod(ProtoConverter.convertToApi(
                        deviceState.getTrimDeviceMethod()));
            }

            listBuilder.addDevices(deviceBuilder.build());
        }
        return listBuilder.build();
    }

    /**
     * Maps each requested API content type to its registry type: DATA to DATA_DEVICE, REGISTRY to
     * DIR_DEVICE and METADATA to METADATA_DEVICE. It reports whether the content entry matches any
     * of them. Requested types outside these three never match, and with no types requested every
     * entry matches.
     */
    private boolean matchesDeviceType(
            MGMTAPI.GetDeviceListRequest deviceListRequest,
            DIRREGISTRY.StorageDeviceState.Content content) {
        if (deviceListRequest.getDeviceTypeCount() > 0) {
            for (MGMTAPI.DeviceContent.ContentType requestedDeviceType : deviceListRequest.getDeviceTypeList()) {
                if (requestedDeviceType == MGMTAPI.DeviceContent.ContentType.DATA
                        && content.getContentType() == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE) {
                    return true;
                }
                if (requestedDeviceType == MGMTAPI.DeviceContent.ContentType.REGISTRY
                        && content.getContentType() == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE) {
                    return true;
                }
                if (requestedDeviceType == MGMTAPI.DeviceContent.ContentType.METADATA
                        && content.getContentType() == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE) {
                    return true;
                }
            }
            return false;
        }

        // no filter --> all devices match
        return true;
    }

    /**
     * For a positive ID it resolves the data, metadata and registry endpoints of that one device.
     * For zero or a negative ID it does the same for every device in the full device list. The
     * returned list is raw-typed but holds DeviceNetworkEndpoint values.
     */
    @Override
    public List getDeviceNetworkEndpoints(final long deviceId) {
        List<MGMTAPI.DeviceNetworkEndpoint> returnEndpoints = Lists.newArrayList();
        if (deviceId > 0) {
            addEndpoints(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE), returnEndpoints);
            addEndpoints(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE), returnEndpoints);
            addEndpoints(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.DIR_DEVICE), returnEndpoints);
        }  else {
            // The default request carries no ID or type restriction. This path costs one full
            // getDeviceList, including its primary-device poll, plus three resolver calls per
            // device.
            MGMTAPI.DeviceList deviceList = getDeviceList(MGMTAPI.GetDeviceListRequest.getDefaultInstance());
            for (MGMTAPI.Device device : deviceList.getDevicesList()) {
                addEndpoints(new DeviceTarget(device.getDeviceId(), DIRTYPES.ServiceOrDeviceType.DATA_DEVICE), returnEndpoints);
                addEndpoints(new DeviceTarget(device.getDeviceId(), DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE), returnEndpoints);
                addEndpoints(new DeviceTarget(device.getDeviceId(), DIRTYPES.ServiceOrDeviceType.DIR_DEVICE), returnEndpoints);
            }
        }

        // Stream distinct compares the built protobuf messages by value and keeps the first
        // occurrence in encounter order, so an address reported for several device types or
        // devices appears once.
        return returnEndpoints.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Resolves the prefixed name of one device-and-type target and appends one endpoint per
     * returned address, with the IP placed in the hostname field and the type converted to the API
     * form. A PosixErrorException is swallowed so that the other types of the same device still
     * resolve; other checked exceptions escape through SneakyThrows.
     */
    @SneakyThrows
    private void addEndpoints(DeviceTarget target, List returnEndpoints) {
        try {
            for (RESOLVER.NetworkEndpoint networkEndpoint : registryResolverClient.resolveTarget(
                    RESOLVER.ResolveTargetRequest.newBuilder().setTarget(target.getPrefixedName()).build()).getAddressList()) {
                returnEndpoints.add(MGMTAPI.DeviceNetworkEndpoint.newBuilder()
                        .setHostname(networkEndpoint.getIp())
                        .setPort(networkEndpoint.getPort())
                        .setDeviceType(ProtoConverter.toApiDeviceType(target.getType()))
                        .build());
            }
        } catch (PosixErrorException e) {
        }
    }

    /**
     * Builds a new ServiceListSupplier on every call and passes both filters through unchanged;
     * getUnformattedDevices calls this with a null first argument and a service UUID second.
     */
    @Override
    public List getServices(List entityFilter, String tenantFilter) {
        ServiceListSupplier serviceListSupplier = new ServiceListSupplier(registryClient);
        return serviceListSupplier.getServicesFromRegistry(entityFilter, tenantFilter);
    }

    /**
     * Copies each mirror record into the API form. The string fields are transferred as bytes, and
     * the last-seen timestamp is copied as is.
     */
    @Override
    public MGMTAPI.ListVolumeMirrorsResponse listVolumeMirrors(MGMTAPI.ListVolumeMirrorsRequest listMirrorsRequest) {
        List<MRCMANAGEMENT.VolumeMirror> volumeMirrors = eventDispatcher.listVolumeMirrors(listMirrorsRequest.getVolumeUuid());
        MGMTAPI.ListVolumeMirrorsResponse.Builder builder = MGMTAPI.ListVolumeMirrorsResponse.newBuilder();
        for(MRCMANAGEMENT.VolumeMirror volumeMirror : volumeMirrors) {
            builder.addVolumeMirror(MGMTAPI.VolumeMirror.newBuilder()
                    .setVolumeUuidBytes(volumeMirror.getVolumeUuidBytes())
                    .setMirrorClusterUuidBytes(volumeMirror.getMirrorClusterUuidBytes())
                    .setMirrorVolumeUuidBytes(volumeMirror.getMirrorVolumeUuidBytes())
                    .setLastSeenTimestampMillis(volumeMirror.getLastSeenTimestampMillis()));
        }
        return builder.build();
    }

    @Override
    public void unregisterVolumeMirror(MGMTAPI.UnregisterVolumeMirrorRequest request) {
        eventDispatcher.unregisterVolumeMirror(request.getVolumeUuid(), request.getMirrorVolumeUuid());
    }

    /**
     * Rejects a null or empty UUID with IllegalArgumentException before the dispatcher is
     * involved.
     */
    @Override
    public void disconnectMirroredVolume(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid), "No volume UUID given");
        eventDispatcher.disconnectMirroredVolume(volumeUuid);
    }

    /**
     * Forwards the request fields, including the obsolete remote registry target list, and returns
     * whatever string the dispatcher produces; no argument checks are done here.
     */
    @Override
    public String createMirroredVolume(MGMTAPI.CreateMirroredVolumeRequest request) {
        return eventDispatcher.createMirroredVolume(
                request.getLocalVolumeName(),
                request.getLocalTenantId(),
                request.getRemoteVolumeUuid(),
                request.getOBSOLETERemoteRegistryTargetList(),
                request.getExternalStorageLocationUuid());
    }

    /**
     * Connects to another registry through a channel factory built for the given targets and lists
     * its non-mirrored volume mapping infos in API form. A new client factory and client are
     * created per call. Every exception, runtime ones included, is wrapped in an IOException,
     * which SneakyThrows lets escape without a throws clause.
     */
    @Override
    @SneakyThrows
    public List getRemoteVolumeMappingInfo(final List registryTargetList) {
        final List volumeMappingInfos = Lists.newArrayList();

        try {
            for (DIRVOLUMES.VolumeMappingInfo volumeMappingInfo : new RegistryClientFactory(
                    rpcChannel.getChannelFactory(registryTargetList))
                    .createVolumesClient(RetryOptions.RetryBehavior.INTERACTIVE)
                    .getVolumeMappingInfos(DIRVOLUMES.GetVolumeMappingInfosRequest.newBuilder()
                            .setIncludeMirrored(false).build())
                    .getVolumeMappingInfoList()) {
                volumeMappingInfos.add(ProtoConverter.convertToApi(volumeMappingInfo));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        return volumeMappingInfos;
    }

    /**
     * Fetches the volumes, then asks the quota service in one call for their physical disk space
     * usage. Each volume is keyed by a VOLUME consuming entity made from its UUID and tenant
     * domain bytes. Volumes with a usage entry get its limit as quota bytes and come first, in
     * quota response order. The rest follow without a quota, in hash map order. findVolume relies
     * on this method to look a volume up by UUID.
     */
    @Override
    public List getVolumeList(final MGMTAPI.GetVolumeListRequest request) {
        DIRVOLUMES.GetVolumesResponse volumes = volumesClient.getVolumes(ProtoConverter
                .toGetVolumesRequest(request));
        Map<QUOTADATAMODEL.ConsumingEntity, MGMTAPI.Volume.Builder> consumingEntityToVolume = Maps.newHashMap();
        for (DIRVOLUMES.RegisteredVolume volume : volumes.getVolumeList()) {
            // Evaluated only when assertions are enabled; it states that no listed volume is
            // marked deleted.
            assert !volume.hasDeleted() || !volume.getDeleted();
            MGMTAPI.Volume.Builder builder = ProtoConverter.toApiVolumeBuilder(volume);
            consumingEntityToVolume
                    .put(
                            QUOTADATAMODEL.ConsumingEntity
                                    .newBuilder()
                                    .setType(QUOTADATAMODEL.ConsumingEntity.Type.VOLUME)
                                    .setIdentifierBytes(volume.getUuidBytes())
                                    .setTenantIdBytes(
                                            volume.getTenantDomainBytes())
                                    .build(), builder);
        }
        List finalResult = Lists.newArrayList();
        // With no volumes the quota call is skipped entirely and an empty list is returned.
        if (!consumingEntityToVolume.isEmpty()) {
            for (QUOTADATAMODEL.QuotaResourceUsage usage : quotaClient
                    .getQuotaResourceUsage(QUOTA.GetQuotaResourceUsageRequest
                            .newBuilder()
                            .addOnlyResourceUnit(QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE)
                            .addAllOnlyEntity(consumingEntityToVolume.keySet())
                            .build())
                    .getQuotaResourceUsageList()) {
                // remove empties the slot, so if several usage entries name the same entity, only
                // the first one's limit is applied and the volume is added once.
                MGMTAPI.Volume.Builder processed = consumingEntityToVolume.remove(usage.getConsumingEntity());
                if (processed != null) {
                    finalResult.add(processed.setQuotaDiskSpaceBytes(
                            usage.getLimit().getValue()).build());
                }
            }
        }
        // volumes left over have no quota resource usage entry
        for (MGMTAPI.Volume.Builder builder : consumingEntityToVolume.values()) {
            finalResult.add(builder.build());
        }
        return finalResult;
    }

    /**
     * Converts the request, forwards it and converts each returned mapping info. The raw list
     * holds API VolumeMappingInfo values, which getClientList reads back with that type.
     */
    @Override
    public List getVolumeMappingInfos(MGMTAPI.GetVolumeMappingInfosRequest request) {
        DIRVOLUMES.GetVolumeMappingInfosResponse response = volumesClient.getVolumeMappingInfos(ProtoConverter.convertFromApi(request));

        List infoList = Lists.newArrayList();
        for (DIRVOLUMES.VolumeMappingInfo info : response.getVolumeMappingInfoList()) {
            infoList.add(ProtoConverter.convertToApi(info));
        }

        return infoList;
    }

    /**
     * The access mode arrives as an integer whose decimal digits are read as octal. For example,
     * 755 becomes the string "755" and then 493. Without an access mode the octal literal 0770 is
     * used. A missing root ACL is passed as null, and labels are converted lazily through a
     * Collections2 view.
     */
    @Override
    public String createVolume(MGMTAPI.CreateVolumeRequest request) {
        return eventDispatcher.createVolume(
                request.getName(),
                ProtoConverter.toVolumeConfiguration(request),
                request.getRootUserId(),
                request.getRootGroupId(),
                request.hasAccessMode() ? Integer.parseInt(Integer.toString(request.getAccessMode()), 8) : 0770,
                request.hasRootAcl() ? ProtoConverter.convertFromApi(request.getRootAcl()) : null,
                request.getReplicaDeviceIdsList(),
                Collections2.transform(request.getLabelList(), new LabelFromApiFunction()));
    }


    /**
     * Applies the requested changes in a fixed order: replica add or remove, preferred primary,
     * bucket publication, rename and remote registry targets. Each step is a separate call, so a
     * failure part-way leaves the earlier changes in place. The UUID must be present and
     * non-empty. A request that both adds and removes a replica is rejected with
     * IllegalArgumentException before anything is changed.
     */
    @Override
    @SneakyThrows
    public void updateVolume(MGMTAPI.UpdateVolumeRequest request) {
        Preconditions.checkArgument(request.hasVolumeUuid());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getVolumeUuid()));
        if (request.hasAddReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasRemoveReplicaDeviceId());
            eventDispatcher.addVolumeReplica(request.getVolumeUuid(),
                               request.getAddReplicaDeviceId());
        }
        if(request.hasRemoveReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasAddReplicaDeviceId());
            eventDispatcher.removeVolumeReplica(request.getVolumeUuid(),
                                  request.getRemoveReplicaDeviceId());
        }
        // Removal takes precedence: when both are requested, the preferred primary is removed and
        // the requested device ID is ignored.
        if (request.getRemovePreferredPrimaryReplicaDevice()) {
            eventDispatcher.removePreferredPrimaryReplica(request.getVolumeUuid());
        } else if(request.hasPreferredPrimaryReplicaDeviceId()) {
            eventDispatcher.setPreferredPrimaryReplica(request.getVolumeUuid(),
                                        request.getPreferredPrimaryReplicaDeviceId());
        }
        // Uses the obsolete bucket name field, comparing its bytes so an empty name skips
        // publication; bucket manager exceptions are not mapped here, unlike in
        // publishBucketVolume.
        if (!request.getOBSOLETEBucketNameBytes().isEmpty()) {
            bucketVolumeBinder.publishVolume(request.getVolumeUuid(), 
                                                    request.getOBSOLETEBucketName());
        }
        // A name that is present but empty is rejected, but only after the earlier steps have
        // already run.
        if (request.hasName()) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getName()));
            volumesClient.renameVolume(DIRVOLUMES.RenameVolumeRequest.newBuilder()
                .setUuid(request.getVolumeUuid())
                .setNewName(request.getName())
                .build());
        }
        // Remote registry targets are sent only when the obsolete list is non-empty, so an empty
        // list leaves the stored targets untouched.
        if(request.getOBSOLETERemoteRegistryTargetCount() > 0) {
            eventDispatcher.setRemoteRegistryTargets(request.getVolumeUuid(),
                                                      request.getOBSOLETERemoteRegistryTargetList());
        }
    }

    @Override
    public void eraseVolume(String volumeUuid, boolean resetAces) {
        eventDispatcher.eraseVolume(volumeUuid, resetAces);
    }

    @Override
    public void cancelVolumeErasure(String uuid) {
        eventDispatcher.cancelVolumeErasure(uuid);
    }

    @Override
    public void deleteVolume(String volumeUuid) throws PBRPCException {
        eventDispatcher.deleteVolume(volumeUuid);
    }

    /**
     * Both the UUID and the name must be non-empty; the returned number is whatever the dispatcher
     * reports for the new snapshot.
     */
    @Override
    public long createSnapshot(String volumeUuid, String name, String comment,
            boolean expires) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        return eventDispatcher.createSnapshot(volumeUuid, name, comment,
                expires);
    }

    /**
     * Unlike the string overload, this one performs no argument checks and passes the request
     * through unchanged.
     */
    @Override
    public long createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest snapshotRequest) {
        return eventDispatcher.createSnapshot(snapshotRequest);
    }

    /**
     * pinned is a Boolean and may be null; it and the comment reach the dispatcher exactly as
     * given, after the UUID and name checks.
     */
    @Override
    public void updateSnapshot(String volumeUuid, String name, String comment,
            Boolean pinned) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        eventDispatcher.updateSnapshot(volumeUuid, name, comment, pinned);
    }

    /**
     * Empty or null arguments fail with IllegalArgumentException carrying the messages below;
     * eraseSnapshot runs these checks through this method.
     */
    @Override
    public void deleteSnapshot(String volumeUuid, String name) throws PBRPCException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid),
                "No volume UUID given.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name),
                "No snapshot name given.");
        eventDispatcher.deleteSnapshot(volumeUuid, name);
    }

    /**
     * Deletes the snapshot first, then starts an ERASE_SNAPSHOTS maintenance task for the volume.
     * The task's audit comment names the snapshot and the user from the current thread's
     * delegation credentials. If deletion throws, no task is started. The task ID is read from the
     * response but not returned.
     */
    @Override
    public void eraseSnapshot(String volumeUuid, String name) throws PBRPCException {
        deleteSnapshot(volumeUuid, name);
        MAINTENANCEAPI.StartTaskRequest.Builder request = MAINTENANCEAPI.StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.convert(MGMTAPI.TaskType.ERASE_SNAPSHOTS))
                .addTargetVolume(volumeUuid)
                .setAuditComment(
                        "Triggered by " + RpcControl.getDelegationCredentialsForThread().getUsername() +
                                " for snapshot: " +
                                name);
        maintenanceClient.startTask(request.build()).getTaskId();
    }

    /**
     * Converts every snapshot the dispatcher lists, in its order. Pinned and delete-after are
     * copied only when set, so a snapshot without an expiry keeps that field absent rather than
     * zero.
     */
    @Override
    public MGMTAPI.ListSnapshotsResponse listSnapshots(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        List<MRCMANAGEMENT.VolumeSnapshot> snapshots = eventDispatcher.listSnapshots(volumeUuid);
        MGMTAPI.ListSnapshotsResponse.Builder builder = MGMTAPI.ListSnapshotsResponse.newBuilder();
        for (int i = 0; i < snapshots.size(); i++) {
            MRCMANAGEMENT.VolumeSnapshot snapshot = snapshots.get(i);
            MGMTAPI.VolumeSnapshot.Builder snapshotBuilder = MGMTAPI.VolumeSnapshot.newBuilder();
            snapshotBuilder.setVolumeUuid(snapshot.getVolumeUuid());
            snapshotBuilder.setVersion(snapshot.getVersion());
            snapshotBuilder.setCreatedAtTimestampMillis(snapshot.getCreatedAtTimestampMillis());
            snapshotBuilder.setComment(snapshot.getComment());
            snapshotBuilder.setName(snapshot.getName());
            if (snapshot.hasPinned()) {
                snapshotBuilder.setPinned(snapshot.getPinned());
            }
            if (snapshot.hasDeleteAfterTimestampMillis()) {
                snapshotBuilder.setDeleteAfterTimestampMillis(snapshot.getDeleteAfterTimestampMillis());
            }
            builder.addSnapshot(snapshotBuilder);
        }
        return builder.build();
    }

    /**
     * The response is always empty; success is signalled only by the absence of an exception.
     */
    @Override
    public MGMTAPI.TriggerVolumeCheckpointResponse triggerVolumeCheckpoint(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        eventDispatcher.triggerVolumeCheckpoint(volumeUuid);
        return MGMTAPI.TriggerVolumeCheckpointResponse.newBuilder().build();
    }

    /**
     * Maps bucket manager exceptions to API errors. An existing bucket becomes
     * IllegalArgumentException with a fixed message, a missing volume becomes an ENTITY_NOT_FOUND
     * error response, and denied access becomes IllegalArgumentException with the original
     * message.
     */
    @Override
    public void publishBucketVolume(String volumeUuid, String bucketName) throws ErrorResponseException {
        try {
            bucketVolumeBinder.publishVolume(volumeUuid, bucketName);
        } catch (BucketAlreadyExistsException e) {
            throw new IllegalArgumentException("Bucket already exists.");
        } catch (EntityNotFoundException e) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Volume not found.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * A missing bucket becomes an ENTITY_NOT_FOUND error response and denied access an
     * IllegalArgumentException; other exceptions pass unchanged.
     */
    @Override
    public void unpublishBucketVolume(String bucketName)
            throws ErrorResponseException {
        try {
            bucketVolumeBinder.unpublishVolume(bucketName);
        } catch (EntityNotFoundException e) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Bucket does not exist.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Resolves a volume name, scoped to a tenant domain only when one is given.
     */
    @Override
    public String resolveVolume(String name, String tenantDomain) {
        DIRVOLUMES.ResolveVolumeNameRequest.Builder b = DIRVOLUMES.ResolveVolumeNameRequest.newBuilder()
            .setName(name);
        if (!Strings.isNullOrEmpty(tenantDomain)) {
            b.setTenantDomain(tenantDomain);
        }
        DIRVOLUMES.ResolveVolumeNameResponse resolveResponse =
            volumesClient.resolveVolumeName(b.build());

        // A direct UUID in the response is preferred; only without it are the UUIDs of the
        // obsolete volume list collected.
        if (resolveResponse.hasVolumeUuid()) {
            return resolveResponse.getVolumeUuid();
        }
        List<String> res = Lists.newArrayList();
        for (DIRVOLUMES.RegisteredVolume volume : resolveResponse.getOBSOLETEVolumeList()) {
            res.add(volume.getUuid());
        }
        // Fall back to the first volume of the obsolete volume list.
        return res.get(0);
    }

    /**
     * Translates the API task request into a maintenance start request, copying each optional
     * setting only when present, and returns the new task ID. Device and volume restrictions are
     * added only when non-empty. regenerateDatabase, makeDevice and makeDevices build their tasks
     * through this method.
     */
    @Override
    public String createTask(MGMTAPI.CreateTaskRequest createRequest) {
        MAINTENANCEAPI.StartTaskRequest.Builder requestBuilder = MAINTENANCEAPI.StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.convert(createRequest.getTaskType()));
        if(createRequest.getRestrictToDevicesCount() > 0) {
            requestBuilder.addAllTargetDevice(createRequest.getRestrictToDevicesList());
        }
        if(createRequest.getRestrictToVolumesCount() > 0) {
            requestBuilder.addAllTargetVolume(createRequest.getRestrictToVolumesList());
        }
        if(createRequest.hasComment()) {
            requestBuilder.setAuditComment(createRequest.getComment());
        }
        if(createRequest.hasTaskPriority()) {
            requestBuilder.setTaskPriority(ProtoConverter.convert(createRequest.getTaskPriority()));
        }
        if(createRequest.hasRebalanceSettings()) {
            requestBuilder.setRebalanceSettings(ProtoConverter.convert(createRequest.getRebalanceSettings()));
        }
        if(createRequest.hasScrubSettings()) {
            requestBuilder.setScrubSettings(ProtoConverter.convert(createRequest.getScrubSettings()));
        }
        if(createRequest.hasCatchUpSettings()) {
        	requestBuilder.setCatchUpSettings(ProtoConverter.convert(createRequest.getCatchUpSettings()));
        }
        // Make-device settings are converted and added unconditionally; an empty list simply adds
        // nothing.
        requestBuilder.addAllMakeDeviceSettings(
        		ProtoConverter.convert(createRequest.getMakeDeviceSettingsList()));
        if(createRequest.hasCopyFilesSettings()) {
        	requestBuilder.setCopyFilesSettings(
        			ProtoConverter.convert(createRequest.getCopyFilesSettings()));
        }
        if (createRequest.hasDeleteFilesSettings()) {
            requestBuilder.setDeleteFilesSettings(ProtoConverter.convertFromApi(createRequest.getDeleteFilesSettings()));
        }

        return maintenanceClient.startTask(requestBuilder.build()).getTaskId();
    }

    /**
     * Converts the filter, fetches the matching tasks and converts each back; the raw list holds
     * the converted API task infos in response order.
     */
    @Override
    public List getTasks(MGMTAPI.GetTaskListRequest taskRequest) {
        List taskInfos = new ArrayList<>();
        // Each response entry is converted back to the API form. The raw result list is untyped.
        for(MAINTENANCEAPI.TaskInfo taskInfo : maintenanceClient
                .getTasks(ProtoConverter.convert(taskRequest)).getTaskList()) {
            taskInfos.add(ProtoConverter.convert(taskInfo));
        }
        return taskInfos;
    }

    /**
     * Stops the given tasks, with removePartialData mapped to force and removeTasks to delete. Any
     * IOException is logged at warning level unless it is a PBRPCException of type
     * INVALID_ARGUMENTS. It is then rethrown unchanged through sneakyThrow, so the method needs no
     * throws clause.
     */
    @Override
    public void cancelTask(Collection<String> taskIds, boolean removePartialData, boolean removeTasks) {
        try {
            try {
                maintenanceClient.stopTask(MAINTENANCEAPI.StopTaskRequest.newBuilder()
                        .addAllTaskId(taskIds)
                        .setForce(removePartialData)
                        .setDelete(removeTasks)
                        .build());
            } catch (IOException ex) {
                if(!(ex instanceof PBRPCException) || ((PBRPCException)ex).getErrorType() != RPC.ErrorType.INVALID_ARGUMENTS ) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "cancel task failed at the registry service %s", ex);
                }
                // The same exception object is rethrown, so callers still see its original type
                // and error type.
                throw ex;
            }
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions without declaring them.
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public void resumeTask(Collection<String> taskIds) {
        maintenanceClient.resumeTask(MAINTENANCEAPI.ResumeTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }

    @Override
    public void retryTask(Collection<String> taskIds) {
        maintenanceClient.retryTask(MAINTENANCEAPI.RetryTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }
    
    /**
     * The ID must consist of one or more decimal digits: "42" passes, while "", "-1" and "4a" fail
     * with IllegalArgumentException naming the ID. The comment is sent only when non-empty.
     */
    @Override
    public void addRegistryReplica(String deviceId, String comment) {
        Preconditions.checkArgument(deviceId.matches("\\d+"), "Malformed device ID: %s", deviceId);
        DIRREPLICATION.AddDirReplicaRequest.Builder builder = DIRREPLICATION.AddDirReplicaRequest.newBuilder()
            .setDeviceId(deviceId);
        if (!Strings.isNullOrEmpty(comment)) {
            builder.setComment(comment);
        }
        dirReplicationClient.addDirReplica(builder.build());
    }

    /**
     * The comment is sent only when non-empty; the ID goes to the replication service as given.
     */
    @Override
    public void removeRegistryReplica(String deviceId, String comment) {
        DIRREPLICATION.RemoveDirReplicaRequest.Builder builder = DIRREPLICATION.RemoveDirReplicaRequest.newBuilder()
            .setDeviceId(deviceId);
        if (!Strings.isNullOrEmpty(comment)) {
            builder.setComment(comment);
        }
        dirReplicationClient.removeDirReplica(builder.build());
    }

    /**
     * Sends an empty request and returns the device ID list from the response.
     */
    @Override
    public List<String> listRegistryReplicas() {
        return dirReplicationClient.listDirReplicas(
            DIRREPLICATION.ListDirReplicasRequest.newBuilder().build()).getDeviceIdsList();
    }

    /**
     * Flattens active alerts into one FiringRule per signaling entity, so an alert with three
     * entities yields three entries and one with none yields nothing. Alert-level fields repeat in
     * every entry, and entity fields are copied as bytes only when set.
     */
    @Override
    public List<MGMTAPI.FiringRule> getFiringRules(MGMTAPI.GetFiringRulesRequest req) {
        AUTOMATION.GetActiveAlertsResponse activeAlerts = automationClient.getActiveAlerts(
                ProtoConverter.convertFromApi(req));

        List<MGMTAPI.FiringRule> rules = Lists.newArrayList();
        for (AUTOMATION.ActiveAlert a : activeAlerts.getRuleList()) {
            for (AUTOMATION.SignalingEntity ent : a.getEntityList()) {
                // Only FIRING and SILENCED alerts produce entries. The check sits inside the
                // entity loop, so other alerts are skipped entity by entity.
                if (a.getAlertState() != AUTOMATION.AlertState.FIRING &&
                        a.getAlertState() != AUTOMATION.AlertState.SILENCED) {
                    continue;
                }
                MGMTAPI.FiringRule.Builder ruleBuilder = MGMTAPI.FiringRule.newBuilder()
                    .setRuleIdentifier(a.getRuleIdentifier())
                    .setAlertIdentifier(a.getAlertIdentifier())
                    .setSeverity(ProtoConverter.convert(a.getSeverity()))
                    .setAlertState(ProtoConverter.convert(a.getAlertState()))
                    .setFiringSinceTimestampS(a.getFiringSinceTimestampS())
                    .setUserMessage(ent.getUserMessage())
                    .setUserSuggestedAction(ent.getUserSuggestedAction());
                if (ent.hasSilencedUntilTimestampS()) {
                    ruleBuilder.setSilencedUntilTimestampS(ent.getSilencedUntilTimestampS());
                }
                if (ent.hasExternalLocationId()) {
                    ruleBuilder.setExternalLocationId(ent.getExternalLocationId());
                }
                if (ent.hasDb()) {
                    ruleBuilder.setDbBytes(ent.getDbBytes());
                }
                if (ent.hasConfig()) {
                    ruleBuilder.setConfigBytes(ent.getConfigBytes());
                }
                if (ent.hasDeviceId()) {
                    ruleBuilder.setDeviceIdBytes(ent.getDeviceIdBytes());
                }
                if (ent.hasVolumeUuid()) {
                    ruleBuilder.setVolumeUuidBytes(ent.getVolumeUuidBytes());
                }
                if (ent.hasServiceUuid()) {
                    ruleBuilder.setServiceUuidBytes(ent.getServiceUuidBytes());
                }
                if (ent.hasClientUuid()) {
                    ruleBuilder.setClientUuidBytes(ent.getClientUuidBytes());
                }
                if (ent.hasTenantId()) {
                    ruleBuilder.setTenantIdBytes(ent.getTenantIdBytes());
                }
                if (ent.hasUserAtTenant()) {
                    ruleBuilder.setUserAtTenantBytes(ent.getUserAtTenantBytes());
                }
                if (ent.hasGroupAtTenant()) {
                    ruleBuilder.setGroupAtTenantBytes(ent.getGroupAtTenantBytes());
                }
                if (ent.hasHostname()) {
                    ruleBuilder.setHostnameBytes(ent.getHostnameBytes());
                }
                if (ent.hasTaskId()) {
                    ruleBuilder.setTaskIdBytes(ent.getTaskIdBytes());
                }
                rules.add(ruleBuilder.build());
            }
        }
        return rules;
    }

    /**
     * Hands the dump to the device listener together with the caller's delegation credentials,
     * every client it needs, the cluster UUID and the ticket ID. getClusterUuid runs before the
     * listener is called, and its result may be null. The listener's boolean is returned as is.
     */
    @Override
    public boolean generateAsyncSupportDump(Integer ticketId) throws IOException {
        return deviceListener.startAsyncSupportDump(this,
                                RpcControl.getDelegationCredentialsForThread(),
                registryClient,
                volumesClient,
                bucketsClient,
                healthManagerClient,
                configurationClient,
                automationClient,
                certificateClient,
                maintenanceClient,
                exportableLabelsFilter,
                getClusterUuid(),
                ticketId);
    }

    /**
     * The dump ID is rendered as decimal text. Ticket ID and upload response code are set only
     * when the listener reports them non-null, so they stay absent rather than zero.
     */
    @Override
    public MGMTAPI.GetSupportDumpStatusResponse getSupportDumpStatus() throws AccessDeniedException {
        MGMTAPI.GetSupportDumpStatusResponse.Builder builder = MGMTAPI.GetSupportDumpStatusResponse
                .newBuilder().setSupportDumpId(Long.toString(deviceListener.getSupportDumpId()))
                .setStatus(deviceListener.getSupportDumpStatus());
        Integer supportTicketId = deviceListener.getSupportTicketId();
        if (supportTicketId != null) {
            builder.setSupportTicketId(supportTicketId);
        }
        Integer uploadResponseCode = deviceListener.getS3UploadResponseCode();
        if (uploadResponseCode != null) {
            builder.setS3UploadResponseCode(uploadResponseCode);
        }
        return builder.build();
    }

    @Override
    public void cancelSupportDump() throws AccessDeniedException {
        deviceListener.cancel();
    }

    @Override
    public File getSupportDumpFile(long dumpId) throws AccessDeniedException {
        return deviceListener.getSupportDumpFile(dumpId);
    }

    /**
     * Parses the UUID string as a numeric dump ID; a non-number such as "abc" becomes an
     * invalid-arguments error response. If the dump file exists, its whole content is read into
     * the response bytes; a null or missing file yields an empty response. Checked exceptions
     * leave unchanged through sneakyThrow.
     */
    @Override
    public MGMTAPI.GetSupportDumpResponse getSupportDump(String uuid) {
        try {
            File supportDumpFile;
            long dumpId;
            try {
                dumpId = Long.parseLong(uuid);
                supportDumpFile = deviceListener.getSupportDumpFile(dumpId);
            } catch (NumberFormatException nfe) {
                throw new ErrorResponseException(ErrorResponses.invalidArguments("Invalid support dump Id: " + uuid));
            }

            MGMTAPI.GetSupportDumpResponse.Builder b = MGMTAPI.GetSupportDumpResponse.newBuilder();
            if (supportDumpFile != null && supportDumpFile.exists()) {
                // try-with-resources closes the stream even when reading fails; the file is read
                // fully into memory.
                try (FileInputStream fis = new FileInputStream(supportDumpFile)) {
                    b.setBytes(ByteString.readFrom(fis));
                }
            }
            return b.build();
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions without declaring them.
            throw sneakyThrow(undeclared);
        }
    }


  /**
   * Looks the service up by UUID and requires exactly one match; otherwise it raises an argument
   * error naming the resolved count. The resource listener then creates the dump with the caller's
   * credentials, the description and the cluster UUID. The file's content is copied into the
   * response together with the upload response code.
   */
  @Override
  @SneakyThrows
  public MGMTAPI.GetServiceDumpResponse getServiceDump(String serviceUuid, Integer maxAge)
      throws PBRPCException {
    File singleServiceDump;
    DIRREGISTRY.GetServicesResponse resolved =
        registryClient.getServices(
            DIRREGISTRY.GetServicesRequest.newBuilder().setServiceUuid(serviceUuid).build());
    checkArgument(
        resolved.getServiceCount() == 1,
        String.format(
            "Could not resolve service %s (resolved=%s)",
            serviceUuid,
            Integer.valueOf(resolved.getServiceCount())),
        new Object[0]);
    DIRREGISTRY.ServiceDescription serviceDescription = resolved.getService(0);
    ServiceDump serviceDump =
        resourceListener.createServiceDump(
            RpcControl.getDelegationCredentialsForThread(),
            serviceDescription,
            getClusterUuid(),
            maxAge);
    singleServiceDump = serviceDump.getDumpFile();
    int statusCode = serviceDump.getS3UploadResponseCode();

    MGMTAPI.GetServiceDumpResponse.Builder res = MGMTAPI.GetServiceDumpResponse.newBuilder();
    if (singleServiceDump != null && singleServiceDump.exists()) {
      try (FileInputStream in = new FileInputStream(singleServiceDump)) {
        res.setBytes(ByteString.readFrom(in));
      }
    }
    // The file is deleted after reading, whether or not it existed, so it does not outlive the
    // call; the boolean result of delete is not checked.
    if (singleServiceDump != null) {
      singleServiceDump.delete();
    }
    res.setS3UploadResponseCode(statusCode);
    return res.build();
  }

  @Override
  public void deleteService(String serviceUuid) throws PBRPCException {
    registryClient.deleteService(
        DIRREGISTRY.DeleteServiceRequest.newBuilder().setServiceUuid(serviceUuid).build());
  }

  /**
   * Without a tenant domain the UUID set stays null and null is passed to the cache. With one, the
   * tenant's volume UUIDs are collected through getVolumeMappingInfos, mirrored volumes included,
   * and passed as the set.
   */
  @Override
  public List getClientList(MGMTAPI.GetClientListRequest request)
      throws PBRPCException {
    MGMTAPI.GetVolumeMappingInfosRequest.Builder allMountsBuilder =
        MGMTAPI.GetVolumeMappingInfosRequest.newBuilder().setIncludeMirrored(true);

    Set<String> tenantVolumeUuids = null;
    if (!request.getTenantDomainBytes().isEmpty()) {
      // Filter by tenant -> Get tenant volumes
      tenantVolumeUuids = new HashSet<>();
      allMountsBuilder.setTenantDomainBytes(request.getTenantDomainBytes());
      List<MGMTAPI.VolumeMappingInfo> tenantMountInfos =
          getVolumeMappingInfos(allMountsBuilder.build());
      for (MGMTAPI.VolumeMappingInfo tvmi : tenantMountInfos) {
        tenantVolumeUuids.add(tvmi.getVolumeUuid());
      }
    }

    return clientListCache.getClientList(tenantVolumeUuids);
  }

  /**
   * Copying into a set collapses duplicate UUIDs before the cache lookup; a null list fails in the
   * HashSet constructor.
   */
  @Override
  public Map getClientsByVolume(List<String> volumeUuids) throws PBRPCException {
    return clientListCache.getClientMetricsForVolume(new HashSet<>(volumeUuids));
  }

  /**
   * Fills one SystemStatistics message from several services, each in its own try block, so a
   * failing or forbidden source leaves only its own fields unset. AccessDeniedException is ignored
   * outright. Other PBRPCExceptions are logged at info level unless their type is ACCESS_DENIED.
   * Exceptions of any other type are not caught and end the call.
   */
  @Override
  public MGMTAPI.GetSystemStatisticsResponse getSystemStatistics() throws PBRPCException {
    MGMTAPI.GetSystemStatisticsResponse.Builder res =
        MGMTAPI.GetSystemStatisticsResponse.newBuilder();
    MGMTAPI.SystemStatistics.Builder statistics = MGMTAPI.SystemStatistics.newBuilder();
    try {
      DIRREGISTRY.GetDeviceStatsResponse deviceRes =
          registryClient.getDeviceStats(DIRREGISTRY.GetDeviceStatsRequest.getDefaultInstance());
      statistics.setUnassociatedDeviceCount(deviceRes.getUnassociatedDeviceCount());
      statistics.setUnavailableDeviceCount(deviceRes.getUnavailableDeviceCount());
      statistics.setRegisteredDeviceCount(deviceRes.getRegisteredDeviceCount());
      statistics.setDecommissionedDevice(deviceRes.getDecommissionedDevice());
      statistics.setDefectiveDeviceCount(deviceRes.getDefectiveDeviceCount());
      statistics.setUnmountedAvailableDeviceCount(deviceRes.getUnmountedAvailableDeviceCount());
      statistics.setNotOnlineEmptyUndefectiveDeviceCount(
          deviceRes.getNotOnlineEmptyUndefectiveDeviceCount());
      statistics.setOfflineUndefectiveDeviceCount(deviceRes.getOfflineUndefectiveDeviceCount());
      statistics.setOnlineUnavailableUndefectiveDeviceCount(
          deviceRes.getOnlineUnavailableUndefectiveDeviceCount());
      // Counted through getUnformattedDevices, so only devices of available services are included,
      // at the cost of one registry lookup per device.
      MGMTAPI.GetUnformattedDevicesResponse unformattedDevicesResponse =
          getUnformattedDevices(
              MGMTAPI.GetUnformattedDevicesRequest.getDefaultInstance());
      statistics.setUnformattedDeviceCount(unformattedDevicesResponse.getUnformattedDeviceCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "getDeviceStats failed: %s", pe.getMessage());
      }
    }

    try {
      Map<String, SystemMetric> rawCapacity =
          getSystemMetric(MetricContants.DashboardMetric.DATA_DEVICE_CAPACITY.getValue(), null);
      Map<String, SystemMetric> rawUsage =
          getSystemMetric(MetricContants.DashboardMetric.DATA_DEVICE_USAGE.getValue(), null);
      if (rawCapacity != null && !rawCapacity.isEmpty()) {
        // Takes the first entry of the map. With no qualifier filter, the data sits under the
        // "default" key, or under the null key with an empty list when the metric was not
        // received, in which case nothing is set.
        SystemMetric systemMetric = rawCapacity.values().iterator().next();
        if (systemMetric != null && systemMetric.values != null && !systemMetric.values.isEmpty()) {
          // The Double is truncated to a long and written both into the statistics and onto the
          // response itself.
          statistics.setTotalPhysicalCapacity(((Double) systemMetric.values.get(0)).longValue());
          res.setTotalPhysicalCapacity(((Double) systemMetric.values.get(0)).longValue());
        }
      }
      if (rawUsage != null && !rawUsage.isEmpty()) {
        SystemMetric systemMetric = rawUsage.values().iterator().next();
        if (systemMetric != null && systemMetric.values != null && !systemMetric.values.isEmpty()) {
          statistics.setTotalPhysicalUsage(((Double) systemMetric.values.get(0)).longValue());
          res.setTotalPhysicalUsage(((Double) systemMetric.values.get(0)).longValue());
        }
      }
      // Asks accounting for the SYSTEM scope and reads only the first entity usage of the reply.
      ACCOUNTING.GetAccountingResponse system_metric_value =
          accountingClient.getAccounting(
              ACCOUNTING.GetAccountingRequest.newBuilder()
                  .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(Type.SYSTEM))
                  .build());
      // Logical usage is the sum of HDD, SSD and NVMe allocated bytes; for example, 100, 20 and 5
      // give 125.
      statistics.setTotalLogicalUsage(
          system_metric_value.getEntityUsage(0).getUsage().getHddAllocatedBytes()
              + system_metric_value.getEntityUsage(0).getUsage().getSsdAllocatedBytes()
              + system_metric_value.getEntityUsage(0).getUsage().getNvmeAllocatedBytes());
      // Logical capacity is a third of physical capacity by integer division. If that does not
      // exceed logical usage, physical capacity is used instead. With physical 900 and usage 200
      // the result is 300; with usage 300 or more it is 900. When physical capacity was never set
      // it reads as 0, and so does the logical capacity.
      statistics.setTotalLogicalCapacity(statistics.getTotalPhysicalCapacity() / 3);
      if (statistics.getTotalLogicalCapacity() <= statistics.getTotalLogicalUsage()) {
        statistics.setTotalLogicalCapacity(statistics.getTotalPhysicalCapacity());
      }
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(
            Logging.LEVEL_INFO,
            this,
            "get system capacity and usage data failed, because %s",
            pe.getMessage());
      }
    }

    try {
      MAINTENANCEAPI.GetTaskCountResponse getTaskCountRes =
          maintenanceClient.getTaskCount(MAINTENANCEAPI.GetTaskCountRequest.getDefaultInstance());
      // Each state's count and error count are copied. The obsolete has-errors flag is derived as
      // error count greater than zero, so 2 errors set it true and 0 set it false.
      for (MAINTENANCEAPI.GetTaskCountResponse.TaskCount taskCount :
          getTaskCountRes.getTaskCountList()) {
        statistics.addTaskCounts(
            MGMTAPI.SystemStatistics.TaskCount.newBuilder()
                .setTaskCount(taskCount.getTaskCount())
                .setTaskWithErrorCount(taskCount.getTaskWithErrorCount())
                .setTaskState(ProtoConverter.convertTaskState(taskCount.getTaskState()))
                .setOBSOLETEHasErrors(taskCount.getTaskWithErrorCount() > 0));
      }
      // Data mover task counts go into a separate list, built the same way.
      for (MAINTENANCEAPI.GetTaskCountResponse.TaskCount taskCount :
          getTaskCountRes.getDataMoverTaskCountList()) {
        statistics.addDataMoverTaskCount(
            MGMTAPI.SystemStatistics.TaskCount.newBuilder()
                .setTaskCount(taskCount.getTaskCount())
                .setTaskWithErrorCount(taskCount.getTaskWithErrorCount())
                .setTaskState(ProtoConverter.convertTaskState(taskCount.getTaskState()))
                .setOBSOLETEHasErrors(taskCount.getTaskWithErrorCount() > 0));
      }
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(
            Logging.LEVEL_INFO, this, "get task count failed, because %s", pe.getMessage());
      }
    }

    try {
      DIRVOLUMES.GetVolumeCountResponse volRes =
          volumesClient.getVolumeCount(DIRVOLUMES.GetVolumeCountRequest.getDefaultInstance());
      statistics.setVolumeCount(volRes.getVolumeCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "get volume count failed, because %s", pe.getMessage());
      }
    }

    try {
      AUTOMATION.GetAlertStatsResponse alertStats =
          automationClient.getAlertStats(
              AUTOMATION.GetAlertStatsRequest.getDefaultInstance());
      statistics.setAcknowledgedAlertCount(alertStats.getAcknowledgedAlertCount());
      statistics.setSilencedAlertCount(alertStats.getSilencedAlertCount());
      statistics.setActiveInfoAlertCount(alertStats.getActiveInfoAlertCount());
      statistics.setActiveWarnAlertCount(alertStats.getActiveWarnAlertCount());
      statistics.setActiveErrorAlertCount(alertStats.getActiveErrorAlertCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(
            Logging.LEVEL_INFO, this, "get alert statistics failed, because %s", pe.getMessage());
      }
    }

    try {
      statistics.setClientCount(clientListCache.getClientCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "get client count failed, because %s", pe.getMessage());
      }
    }

    try {
      // The response is read back from the RpcControl passed to the call rather than from a return
      // value, then cast to GetServicesResponse.
      RpcControl servicesControl = RpcControl.create(DIRREGISTRY.GetServicesResponse.getDefaultInstance());
      registryClient.getServices(DIRREGISTRY.GetServicesRequest.newBuilder().build(), servicesControl);
      List<DIRREGISTRY.ServiceDescription> services =
          ((DIRREGISTRY.GetServicesResponse) servicesControl.getResponse()).getServiceList();
      int availableServices = 0;
      int unavailableServices = 0;
      for (DIRREGISTRY.ServiceDescription serviceDescription : services) {
        if (serviceDescription.getServiceType() == ServiceType.CLIENT) {
          // We shouldn't count clients into the services
          continue;
        }
        // A service counts as available only when it is both available and registered. Anything
        // else, including a registered but unavailable service, is counted as unavailable.
        if (serviceDescription.getIsAvailable() && serviceDescription.getIsRegistered()) {
          availableServices++;
        } else {
          unavailableServices++;
        }
      }
      statistics.setAvailableServiceCount(availableServices);
      statistics.setUnavailableServiceCount(unavailableServices);
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "get service count failed, because %s", pe.getMessage());
      }
    }

    res.setStatistics(statistics);
    return res.build();
  }

  /**
   * Builds an automation configure request carrying only the parts the API request sets; sensor
   * parameters are added only when non-empty. Obsolete actions are rebuilt into one
   * ActionDescriptor, each with its converted type. An action with email addresses also gets a
   * notify configuration. The response is always empty.
   */
  @Override
  public MGMTAPI.ConfigureRuleResponse configureRule(MGMTAPI.ConfigureRuleRequest request)
      throws PBRPCException {
    AUTOMATION.ConfigureRuleRequest.Builder b = AUTOMATION.ConfigureRuleRequest.newBuilder();
    b.setRuleIdentifier(request.getRuleIdentifier());
    if (request.hasSetAlertConfiguration()) {
      b.setSetAlertConfig(ProtoConverter.convertAlertConfiguration(request.getSetAlertConfiguration()));
    }
    if (request.hasSetSensorIdentifier()) {
      b.setSetSensorIdentifier(request.getSetSensorIdentifier());
    }
    if (request.getSetSensorParametersCount() > 0) {
      b.addAllSetSensorParameters(request.getSetSensorParametersList());
    }
    if (request.getObsoleteSetActionsCount() > 0) {
      AUTOMATION.ActionDescriptor.Builder actionDescriptor =
          AUTOMATION.ActionDescriptor.newBuilder();
      for (MGMTAPI.RuleAction action : request.getObsoleteSetActionsList()) {
        AUTOMATION.IndividualAction.Builder actionBuilder =
            AUTOMATION.IndividualAction.newBuilder()
                .setActionType(ProtoConverter.convertActionType(action.getActionType()));
        if (action.getNotifyEmailAddressCount() > 0) {
          actionBuilder.setNotifyConfig(
              AUTOMATION.NotifyConfiguration.newBuilder()
                  .addAllAlertEmailAddress(action.getNotifyEmailAddressList()));
        }
        actionDescriptor.addObsoleteAction(actionBuilder.build());
      }
      b.setObsoleteSetActions(actionDescriptor);
    }
    automationClient.configureRule(b.build());
    return MGMTAPI.ConfigureRuleResponse.newBuilder().build();
  }

  /**
   * The API request is not read; every rule is fetched and converted in response order.
   */
  @Override
  public MGMTAPI.GetRulesResponse getRules(MGMTAPI.GetRulesRequest request) throws PBRPCException {
    AUTOMATION.GetRulesResponse rulesResp =
        automationClient.getRules(AUTOMATION.GetRulesRequest.getDefaultInstance());
    MGMTAPI.GetRulesResponse.Builder res = MGMTAPI.GetRulesResponse.newBuilder();
    for (AUTOMATION.RuleDescriptor rule : rulesResp.getRuleList()) {
      res.addRule(ProtoConverter.convertRule(rule));
    }
    return res.build();
  }

  @Override
  public MGMTAPI.VolumeConfiguration getEffectiveVolumeConfiguration(
      String clusterUuid, String volumeUuid) throws PBRPCException {
    // Always reports a fixed configuration with replication factor 1
    return MGMTAPI.VolumeConfiguration.newBuilder()
        .setVolumeMetadataConfiguration(
            MGMTAPI.VolumeMetadataConfiguration.newBuilder().setReplicationFactor(1))
        .build();
  }


    /**
     * Fetches the configuration of the given type, keyed by configId when non-empty, and renders
     * the first kind present as protobuf text. The kinds are checked in this order: system
     * configuration, failure domains, first user configuration, first quota pool, first rule
     * descriptor, first external storage location, first export group, first virtual IP group. An
     * empty string means nothing was returned.
     */
    @Override
    public String exportConfiguration(MGMTAPI.ConfigurationType configurationType, String configId) {
        CONFIGURATION.GetGlobalConfigurationRequest.Builder crb =
                CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(configurationType));
        if (!Strings.isNullOrEmpty(configId)) {
            crb.setKey(configId);
        }
        CONFIGURATION.GetGlobalConfigurationResponse result = configurationClient.getGlobalConfiguration(crb.build());
        if (result.hasSystemConfiguration()) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getSystemConfiguration()));
        } else if (result.hasFailureDomains()) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getFailureDomains()));
        } else if (result.getUserConfigurationCount() > 0) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getUserConfiguration(0)));
        } else if (result.getQuotaPoolCount() > 0) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getQuotaPool(0)));
        } else if (result.getRuleDescriptorCount() > 0) {
            return TextFormat.printToUnicodeString(ConfigProtoConverter.toApi(result.getRuleDescriptor(0)));
        } else if (result.getExternalStorageLocationCount() > 0) {
            // The storage location's id is cleared before printing. importConfiguration creates a
            // new location from such text instead of setting one by key.
            return TextFormat.printToUnicodeString(
                    ConfigProtoConverter.convertToApi(result.getExternalStorageLocation(0))
                    .toBuilder()
                    .clearId());
        } else if (result.getExportsCount() > 0) {
            return TextFormat.printToUnicodeString(ConfigProtoConverter.convertToApi(result.getExports(0)));
        } else if (result.getVirtualIpsCount() > 0) {
            return TextFormat.printToUnicodeString(ConfigProtoConverter.convertToApi(result.getVirtualIps(0)));
        } else {
            return "";
        }
    }

    /**
     * A null type or null key leaves that request field unset. An empty key is still sent here,
     * whereas exportConfiguration skips empty keys.
     */
    @Override
    public MGMTAPI.GetConfigurationResponse getConfigurations(MGMTAPI.ConfigurationType configurationType, String configId) {
        CONFIGURATION.GetGlobalConfigurationRequest.Builder crb = CONFIGURATION.GetGlobalConfigurationRequest.newBuilder();
        if (configurationType != null) {
            crb.setConfiguration(ProtoConverter.convertFromApi(configurationType));
        }
        if (configId != null) {
            crb.setKey(configId);
        }
        CONFIGURATION.GetGlobalConfigurationRequest request = crb.build();
        return ProtoConverter.toApi(configurationClient.getGlobalConfiguration(request));
    }

    @Override
    public MGMTAPI.CreateConfigurationResponse createConfiguration(MGMTAPI.CreateConfigurationRequest request) {
        CONFIGURATION.CreateGlobalConfigurationResponse response = configurationClient.createGlobalConfiguration(ProtoConverter.convertFromApi(request));
        return MGMTAPI.CreateConfigurationResponse.newBuilder().setId(response.getId()).build();
    }

    /**
     * Supports failure domains, rule configuration, system configuration, user, virtual IP and
     * external storage location. Any other type throws UnsupportedOperationException before
     * anything is sent.
     */
    @Override
    public void updateConfiguration(MGMTAPI.UpdateConfigurationRequest request) throws IOException {
        MGMTAPI.ConfigurationType type = request.getConfigurationType();
        CONFIGURATION.UpdateGlobalConfigurationRequest.Builder crb = CONFIGURATION.UpdateGlobalConfigurationRequest.newBuilder();
        switch (type) {
        case FAILURE_DOMAINS:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.FAILURE_DOMAINS)
                    .setFailureDomainConfiguration(ProtoConverter.fromApi(request.getFailureDomainConfiguration()));
                    break;
        case RULE_CONFIGURATION:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.RULE_CONFIGURATION);
            // Loads the current descriptor by rule identifier and applies the changes on top of
            // it, so an unknown rule fails with IOException before the update is sent.
            AUTOMATION.RuleDescriptor ruleDescriptor = getRuleDescriptor(request.getRuleConfiguration()
                    .getRuleIdentifier());
            crb.setRuleDescriptor(applyRuleConfiguration(ruleDescriptor, request.getRuleConfiguration()));
            break;
        case SYSTEM_CONFIGURATION:
            // This branch sets only the system configuration payload on the request.
            crb.setSystemConfiguration(ProtoConverter.fromApi(request.getSystemConfiguration()));
            break;
        case USER:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.USER)
                    .setUserConfiguration(ProtoConverter.fromApi(request.getUserConfiguration()));
            break;
        case VIRTUAL_IP:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.VIRTUAL_IP)
                    .setVirtualIp(ConfigProtoConverter.convertFromApi(request.getVirtualIp()));
            break;
        case EXTERNAL_STORAGE_LOCATION:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION)
                    .setExternalStorageLocation(ConfigProtoConverter.convertFromApi(request.getExternalStorageLocation()));
            break;
        default:
            throw new UnsupportedOperationException("Update configuatiorn is not supported for configuration type " + type);
        }
        configurationClient.updateGlobalConfiguration(crb.build());
    }

    /**
     * Sets a whole configuration entry under the given name. Type and key are always sent, and the
     * switch adds the payload that matches the type. Rules are loaded and merged as in
     * updateConfiguration. Types other than the seven listed raise IllegalArgumentException before
     * anything is sent.
     */
    @Override
    public void setConfiguration(MGMTAPI.SetConfigurationRequest request) throws IOException {
        MGMTAPI.ConfigurationType type = request.getConfigurationType();
        String key = request.getConfigurationName();
        CONFIGURATION.SetGlobalConfigurationRequest.Builder crb = CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(type))
                .setKey(key);
        switch (type) {
        case EXTERNAL_STORAGE_LOCATION:
            crb.setExternalStorageLocation(ConfigProtoConverter.convertFromApi(request.getExternalStorageLocation()));
            break;
        case EXPORTS:
            crb.setExports(ConfigProtoConverter.convertFromApi(request.getExports()));
            break;
        case FAILURE_DOMAINS:
            crb.setFailureDomains(ProtoConverter.fromApi(request.getFailureDomainConfiguration()));
            break;
        case RULE_CONFIGURATION:
            AUTOMATION.RuleDescriptor ruleDescriptor = getRuleDescriptor(request.getRuleConfiguration()
                    .getRuleIdentifier());
            crb.setRuleDescriptor(applyRuleConfiguration(ruleDescriptor, request.getRuleConfiguration()));
            break;
        case SYSTEM_CONFIGURATION:
            crb.setSystemConfiguration(ProtoConverter.fromApi(request.getSystemConfiguration()));
            break;
        case USER:
            crb.setUserConfiguration(ProtoConverter.fromApi(request.getUserConfiguration()));
            break;
        case VIRTUAL_IP:
            crb.setVirtualIps(ConfigProtoConverter.convertFromApi(request.getVirtualIps()));
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + type.toString());
        }
        configurationClient.setGlobalConfiguration(crb.build());
    }

    /**
     * The type is converted and the ID sent as given; setQuota uses the same request shape to drop
     * quota pools.
     */
    @Override
    public void deleteConfiguration(MGMTAPI.ConfigurationType configurationType, String id) {
        CONFIGURATION.DeleteGlobalConfigurationRequest.Builder crb =
                CONFIGURATION.DeleteGlobalConfigurationRequest.newBuilder()
                .setConfigurationType(ProtoConverter.convertFromApi(configurationType))
                .setId(id);
        configurationClient.deleteGlobalConfiguration(crb.build());
    }

    /**
     * Returns the stored user configuration converted back from the service's reply, so the caller
     * sees the saved form, not its own input.
     */
    @Override
    public MGMTAPI.UserConfiguration createUser(MGMTAPI.CreateUserRequest request) {
        return ProtoConverter.toApi(userMgmtClient.createUser(ProtoConverter.convertFromApi(request)).getUserConfiguration());
    }

    /**
     * Converts the request, forwards it and converts the reply.
     */
    @Override
    public MGMTAPI.CreateAccessKeyCredentialsResponse createAccessKeyCredentials(MGMTAPI.CreateAccessKeyCredentialsRequest request) {
        return ProtoConverter.convertToApi(userMgmtClient.createAccessKeyCredentials(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public void deleteAccessKeyCredentials(MGMTAPI.DeleteAccessKeyCredentialsRequest request) {
        userMgmtClient.deleteAccessKeyCredentials(ProtoConverter.convertFromApi(request));
    }

    @Override
    public MGMTAPI.UserConfiguration updateUser(MGMTAPI.UpdateUserRequest request) {
        return ProtoConverter.toApi(userMgmtClient.updateUser(ProtoConverter.convertFromApi(request)).getUserConfiguration());
    }

    /**
     * A null or empty name fails through ErrorResponses.checkArgument before any call is made.
     */
    @Override
    public void deleteUser(String userName) {
        com.peldavik.rpc.ErrorResponses.checkArgument(!Strings.isNullOrEmpty(userName),
                "The user ID must not be empty for delete operation.");
        userMgmtClient.deleteUser(USERMGMT.DeleteUserRequest.newBuilder().setUserName(userName).build());
    }

    /**
     * Asks the user management service to authenticate the user and password against the given
     * system configuration. The result is read from the RpcControl and cast to
     * AuthenticateResponse; checked exceptions escape through SneakyThrows.
     */
    @Override
    @SneakyThrows
    public USERMGMT.AuthenticateResponse testConfigurationWithUser(MGMTAPI.SystemConfiguration configuration,
            String user, String password) {
        RpcControl control = RpcControl.create(USERMGMT.AuthenticateResponse.getDefaultInstance());
        userMgmtClient.testConfigurationWithUser(USERMGMT.TestConfigurationWithUserRequest.newBuilder()
                .setSysConfig(ProtoConverter.fromApi(configuration))
                .setAuthenticateRequest(USERMGMT.AuthenticateRequest.newBuilder().setUser(user).setAuthSecret(password))
                .build(), control);
        return (USERMGMT.AuthenticateResponse) control.getResponse();
    }

    /**
     * A null list adds no IDs to the request; each returned configuration is converted in response
     * order.
     */
    @Override
    public java.util.List<MGMTAPI.UserConfiguration> getUsers(java.util.List<String> userIds) {
        USERMGMT.GetUsersRequest.Builder builder = USERMGMT.GetUsersRequest.newBuilder();
        if (userIds != null) {
            builder.addAllUserId(userIds);
        }
        USERMGMT.GetUsersResponse response = userMgmtClient.getUsers(builder.build());
        java.util.List<MGMTAPI.UserConfiguration> result = Lists.newArrayList();
        for (USERDATAMODEL.UserConfiguration userConf : response.getUserConfigurationList()) {
            result.add(ProtoConverter.toApi(userConf));
        }
        return result;
    }

    /**
     * Null certificate or key text leaves that field unset; the certificate is wrapped in a
     * CertificateAuthority before sending.
     */
    @Override
    public void addCa(String caPemFile, String caKeyPemFile) {
        CERTIFICATE.Certificate.Builder certificate = CERTIFICATE.Certificate.newBuilder();
        if (caPemFile != null) {
            certificate.setCertificate(caPemFile);
        }
        if (caKeyPemFile != null) {
            certificate.setPrivateKey(caKeyPemFile);
        }
        certificateClient.addCa(CERTIFICATE.AddCaRequest.newBuilder()
                .setCertificateAuthority(CERTIFICATE.CertificateAuthority.newBuilder()
                .setCertificate(certificate.build()).build()).build());
    }

    @Override
    public void deleteCa(String fingerprint) {
        certificateClient.deleteCa(CERTIFICATE.DeleteCaRequest.newBuilder().setFingerprint(fingerprint).build());
    }

    /**
     * Converts each certificate authority into the API form; the raw result list is empty when the
     * service returns none.
     */
    @Override
    public java.util.List listCa() {
        java.util.List<CERTIFICATE.CertificateAuthority> caList = certificateClient
                .listCa(CERTIFICATE.ListCaRequest.getDefaultInstance()).getCaList();
        java.util.List result = Lists.newArrayList();
        if (caList != null) {
            for (CERTIFICATE.CertificateAuthority ca : caList) {
                result.add(ProtoConverter.toApi(ca));
            }
        }
        return result;
    }

    /**
     * A CSR without a description fails with IllegalArgumentException. Only the description is
     * sent, and the ID assigned by the service is returned.
     */
    @Override
    public long addCsr(MGMTAPI.CertificateSigningRequest csr) {
        Preconditions.checkArgument(csr.hasCsrDescription(), "No CSR description");
        return certificateClient.addCsr(CERTIFICATE.AddCsrRequest.newBuilder()
                .setCsr(CERTIFICATE.CertificateSigningRequest.newBuilder()
                .setCsrDescription(csr.getCsrDescription())).build()).getCsrId();
    }

    @Override
    public void deleteCsr(long csrId) {
        certificateClient.deleteCsr(CERTIFICATE.DeleteCsrRequest.newBuilder().setCsrId(csrId).build());
    }

    @Override
    public void decideCsr(long csrId, String effectiveSubject, boolean approve) {
        certificateClient.decideCsr(CERTIFICATE.DecideCsrRequest.newBuilder()
                .setCsrId(csrId)
                .setEffectiveSubject(effectiveSubject)
                .setApprove(approve).build());
    }

    /**
     * An empty or null Optional requests every state. States are mapped between the API and
     * certificate enums by number, so both enums must number their values alike.
     */
    @Override
    public java.util.List<MGMTAPI.CertificateSigningRequest> listCsr(Optional<MGMTAPI.CsrState> stateOptional) {
        CERTIFICATE.ListCsrRequest.Builder builder = CERTIFICATE.ListCsrRequest.newBuilder();
        if (stateOptional != null && stateOptional.isPresent()) {
            builder.setState(CERTIFICATE.CsrState.forNumber(stateOptional.get().getNumber()));
        }
        CERTIFICATE.ListCsrResponse response = certificateClient.listCsr(builder.build());
        java.util.List<MGMTAPI.CertificateSigningRequest> result = new ArrayList<>(response.getCsrCount());
        for (CERTIFICATE.CertificateSigningRequest csr : response.getCsrList()) {
            result.add(MGMTAPI.CertificateSigningRequest.newBuilder()
                    .setCsrDescription(csr.getCsrDescription())
                    .setCsrId(csr.getCsrId())
                    .setSubject(csr.getSubject())
                    .setCertificateFingerprint(csr.getCertificateFingerprint())
                    .setState(ProtoConverter.convertToApi(csr.getState()))
                    .build());
        }
        return result;
    }

    /**
     * A CSR ID of zero or less is treated as absent, and null PEM texts leave their fields unset;
     * the reply is converted to the API form.
     */
    @Override
    public MGMTAPI.AddCertificateResponse addCertificate(String pemString, String pemKey,
            long optionalFulfilledCsrId) {
        CERTIFICATE.Certificate.Builder certificate = CERTIFICATE.Certificate.newBuilder();
        CERTIFICATE.AddCertificateRequest.Builder certRequestBuilder = CERTIFICATE.AddCertificateRequest.newBuilder();
        if (pemString != null) {
            certificate.setCertificate(pemString);
        }
        if (pemKey != null) {
            certificate.setPrivateKey(pemKey);
        }
        if (optionalFulfilledCsrId > 0) {
            certRequestBuilder.setCsrId(optionalFulfilledCsrId);
        }
        certRequestBuilder.setCertificate(certificate);
        return ProtoConverter.toApi(certificateClient.addCertificate(certRequestBuilder.build()));
    }

    @Override
    public MGMTAPI.Certificate exportCertificate(String fingerprint) {
        return ProtoConverter.toApi(certificateClient.exportCertificate(CERTIFICATE.ExportCertificateRequest.newBuilder()
                .setFingerprint(fingerprint).build()).getCertificate());
    }

    @Override
    public void deleteCertificate(String fingerprint) {
        certificateClient.deleteCertificate(CERTIFICATE.DeleteCertificateRequest.newBuilder().setFingerprint(fingerprint).build());
    }

    /**
     * The revocation reason is mapped by enum number, which ties the API and certificate CrlReason
     * enums to the same numbering.
     */
    @Override
    public void revokeCertificate(String fingerprint, MGMTAPI.CrlReason revocationReason) {
        certificateClient.revokeCertificate(CERTIFICATE.RevokeCertificateRequest.newBuilder().setFingerprint(fingerprint)
                .setCrlReason(CERTIFICATE.CrlReason.forNumber(revocationReason.getNumber())).build());
    }

    /**
     * Converts every certificate record the service lists; the raw result list holds API
     * certificate records.
     */
    @Override
    public java.util.List listCertificates() {
        java.util.List result = Lists.newArrayList();
        java.util.List<CERTIFICATE.CertificateRecord> certificates = certificateClient.listCertificates(
                CERTIFICATE.ListCertificatesRequest.getDefaultInstance()).getCertificateList();
        if (certificates != null) {
            for (CERTIFICATE.CertificateRecord cert : certificates) {
                result.add(ProtoConverter.toApi(cert));
            }
        }
        return result;
    }

    /**
     * The subject is converted to the certificate service form before it is attached to the
     * fingerprint.
     */
    @Override
    public void setCertificateSubject(String fingerprint, MGMTAPI.CertificateSubject subject) {
        certificateClient.setCertificateSubject(CERTIFICATE.SetCertificateSubjectRequest.newBuilder().setFingerprint(fingerprint)
                .setSubject(ProtoConverter.fromApi(subject)).build());
    }

    @Override
    public MGMTAPI.CertificateSubject getCertificateSubject(String fingerprint) {
        CERTIFICATE.CertificateSubject subject = certificateClient
                .getCertificateSubject(CERTIFICATE.GetCertificateSubjectRequest.newBuilder()
                .setFingerprint(fingerprint).build()).getSubject();
        return ProtoConverter.toApi(subject);
    }

    /**
     * Both fingerprint and tenant ID are sent as given.
     */
    @Override
    public void setCertificateOwner(String fingerprint, String tenantId) {
        CERTIFICATE.SetCertificateOwnerRequest.Builder request = CERTIFICATE.SetCertificateOwnerRequest.newBuilder()
                .setFingerprint(fingerprint).setTenantId(tenantId);
        certificateClient.setCertificateOwner(request.build());
    }


    /**
     * Parses configurationText as protobuf text into the API message for the type, converts it and
     * sets it under the key. Rule text is applied on top of the stored rule named by the key. Any
     * failure inside the switch, including an unknown rule, a service error or an unsupported
     * type, is rethrown as IllegalArgumentException carrying the original exception's text.
     */
    @Override
    public void importConfiguration(MGMTAPI.ConfigurationType type, String key,
            String configurationText) {
        CONFIGURATION.SetGlobalConfigurationRequest.Builder req = CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(type)).setKey(key);
        try {
            switch (type) {
            case USER:
                MGMTAPI.UserConfiguration.Builder u = MGMTAPI.UserConfiguration.newBuilder();
                TextFormat.merge(configurationText, u);
                req.setUserConfiguration(ProtoConverter.fromApi(u.build()));
                break;
            case FAILURE_DOMAINS:
                MGMTAPI.FailureDomainConfiguration.Builder fd = MGMTAPI.FailureDomainConfiguration.newBuilder();
                TextFormat.merge(configurationText, fd);
                req.setFailureDomains(ProtoConverter.fromApi(fd.build()));
                break;
            case SYSTEM_CONFIGURATION:
                MGMTAPI.SystemConfiguration.Builder sc = MGMTAPI.SystemConfiguration.newBuilder();
                TextFormat.merge(configurationText, sc);
                req.setSystemConfiguration(ProtoConverter.fromApi(sc.build()));
                break;
            case EXTERNAL_STORAGE_LOCATION:
                MGMTAPI.ExternalStorageLocation.Builder esl = MGMTAPI.ExternalStorageLocation.newBuilder();
                TextFormat.merge(configurationText, esl);
                // External storage locations are created as a new entry instead, ignoring the key
                // and returning without the final set call.
                configurationClient.createGlobalConfiguration(CONFIGURATION.CreateGlobalConfigurationRequest.newBuilder()
                        .setConfigurationType(CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION)
                        .setExternalStorageLocation(ConfigProtoConverter.convertFromApi(esl.build())).build());
                return;
            case QUOTA_POOL:
                MGMTAPI.QuotaPoolConfiguration.Builder qp = MGMTAPI.QuotaPoolConfiguration.newBuilder();
                TextFormat.merge(configurationText, qp);
                req.setQuotaPool(ProtoConverter.quotaPoolConfigurationFromApi(qp.build()));
                break;
            case RULE_CONFIGURATION:
                MGMTAPI.RuleConfiguration.Builder rc = MGMTAPI.RuleConfiguration.newBuilder();
                TextFormat.merge(configurationText, rc);
                req.setRuleDescriptor(applyRuleConfiguration(getRuleDescriptor(key), rc.build()));
                break;
            case EXPORTS:
                MGMTAPI.ExportGroup.Builder eg = MGMTAPI.ExportGroup.newBuilder();
                TextFormat.merge(configurationText, eg);
                req.setExports(ConfigProtoConverter.convertFromApi(eg.build()));
                break;
            case VIRTUAL_IP:
                MGMTAPI.VirtualIpGroup.Builder vips = MGMTAPI.VirtualIpGroup.newBuilder();
                TextFormat.merge(configurationText, vips);
                req.setVirtualIps(ConfigProtoConverter.convertFromApi(vips.build()));
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type.toString());
            }
        } catch (Throwable e) {
            // The message embeds the original exception's toString; that exception is not attached
            // as a cause.
            throw new IllegalArgumentException("Configuration dump could not be parsed: " + e);
        }
        configurationClient.setGlobalConfiguration(req.build());
    }

    /**
     * Null entries are removed from the caller's list in place before the request, so the argument
     * is modified and must allow removal whenever it contains null.
     */
    @Override
    public List<MGMTAPI.TenantDomainConfiguration> getTenants(List<String> ids) {
        if (ids != null) {
            for (Iterator<String> it = ids.iterator(); it.hasNext();) {
                if (it.next() == null) {
                    it.remove();
                }
            }
        }

        // A null list sends no IDs; each tenant in the reply is converted in response order.
        TENANT.GetTenantsResponse resp = tenantClient.getTenants(TENANT.GetTenantsRequest
                .newBuilder()
                .addAllTenantId(ids != null ? ids : com.google.common.collect.Lists.newArrayList())
                .build());
        List<MGMTAPI.TenantDomainConfiguration> result = com.google.common.collect.Lists.newArrayList();

        for (TENANT.Tenant t : resp.getTenantList()) {
            result.add(ProtoConverter.tenantToApi(t));
        }
        return result;
    }

    /**
     * Each on-create label is converted and attached; the collection must not be null. The tenant
     * ID from the reply is returned.
     */
    @Override
    public String setTenant(MGMTAPI.TenantDomainConfiguration tenantDomain,
            Collection<MGMTAPI.Label> onCreateLabel) {
        TENANT.SetTenantRequest.Builder builder = TENANT.SetTenantRequest.newBuilder()
                .setTenant(ProtoConverter.tenantFromApi(tenantDomain));

        for (MGMTAPI.Label label : onCreateLabel) {
            builder.addOnCreateLabel(ProtoConverter.convertFromApi(label));
        }
        return tenantClient.setTenant(builder.build()).getTenantId();
    }

    @Override
    public void deleteTenant(String tenantId) {
        tenantClient.deleteTenant(TENANT.DeleteTenantRequest.newBuilder()
                .setTenantId(tenantId)
                .build());
    }

    /**
     * Either or both of ID and name may be given and only present fields are copied; the reply's
     * ID and name are returned as bytes.
     */
    @Override
    public MGMTAPI.ResolveTenantNameResponse resolveTenantName(MGMTAPI.ResolveTenantNameRequest req) {
        TENANT.ResolveTenantNameRequest.Builder builder = TENANT.ResolveTenantNameRequest.newBuilder();
        if (req.hasTenantId()) {
            builder.setTenantIdBytes(req.getTenantIdBytes());
        }
        if (req.hasTenantName()) {
            builder.setTenantNameBytes(req.getTenantNameBytes());
        }

        TENANT.ResolveTenantNameResponse response = tenantClient.resolveTenantName(builder.build());
        return MGMTAPI.ResolveTenantNameResponse.newBuilder()
                .setTenantIdBytes(response.getTenantIdBytes())
                .setTenantNameBytes(response.getTenantNameBytes())
                .build();
    }

    /**
     * At least one consuming entity is required. Each entity becomes one scope of a single
     * accounting request, and every returned usage is converted into the raw result collection.
     */
    @Override
    public Collection getAccounting(
            Collection<MGMTAPI.ConsumingEntity> usages) {
        Preconditions.checkArgument(usages != null && !usages.isEmpty(), "Accounting consuming entity scope is missing.");
        Collection result = com.google.common.collect.Lists.newArrayList();
        ACCOUNTING.GetAccountingRequest.Builder builder = ACCOUNTING.GetAccountingRequest.newBuilder();
        for (MGMTAPI.ConsumingEntity entity : usages) {
            builder.addEntityScope(ProtoConverter.accountingEntityFromApi(entity));
        }
        ACCOUNTING.GetAccountingResponse response = accountingClient.getAccounting(builder.build());
        List<ACCOUNTING.GetAccountingResponse.EntityUsage> list = response.getEntityUsageList();
        for (ACCOUNTING.GetAccountingResponse.EntityUsage usage : list) {
            result.add(ProtoConverter.entityUsageToApi(usage));
        }
        return result;
    }

    /**
     * Converts the request, forwards it to accounting and converts the reply; no checks happen
     * here.
     */
    @Override
    public MGMTAPI.GetTopCapacityConsumerResponse getTopConsumer(
            MGMTAPI.GetTopCapacityConsumerRequest request) {
        ACCOUNTING.GetTopConsumerRequest req = ProtoConverter.topConsumerRequestFromApi(request);
        return ProtoConverter.topConsumerResponseToApi(accountingClient.getTopConsumer(req));
    }

    /**
     * Lists quota usages, restricted by tenant, entities and resource types when given, each
     * converted with its first limit tagged by resolveLimitType. When defaults are requested,
     * pools assigned to a whole entity type are added as well. Such pools have an assigned entity
     * but no identifier, and they yield one Quota per resource that passes the type filter, tagged
     * DEFAULT_QUOTA.
     */
    @Override
    public List<MGMTAPI.Quota> getQuota(MGMTAPI.GetQuotaRequest request) {
        QUOTA.GetQuotaResourceUsageRequest.Builder builder = QUOTA.GetQuotaResourceUsageRequest.newBuilder();
        // The tenant filter is set only for non-empty bytes, tested with
        // ByteStrings.isNullOrEmpty.
        if (!ByteStrings.isNullOrEmpty(request.getTenantDomainBytes())) {
            builder.setOnlyTenantIdBytes(request.getTenantDomainBytes());
        }
        for (MGMTAPI.ConsumingEntity entity : request.getOnlyEntityList()) {
            builder.addOnlyEntity(ProtoConverter.quotaEntityFromApi(entity));
        }
        for (MGMTAPI.Resource.Type type : request.getOnlyResourceTypeList()) {
            builder.addOnlyResourceUnit(ProtoConverter.resourceTypeFromApi(type));
        }

        QUOTA.GetQuotaResourceUsageResponse existingQuotas = quotaClient.getQuotaResourceUsage(builder.build());

        List<MGMTAPI.Quota> result = com.google.common.collect.Lists.newArrayList();
        for (QUOTADATAMODEL.QuotaResourceUsage usage : existingQuotas.getQuotaResourceUsageList()) {
            MGMTAPI.Quota quota = ProtoConverter.quotaUsageToApi(usage);
            // Only the first limit is kept, with its type replaced; any further limits of the
            // converted quota are dropped.
            result.add(quota.toBuilder().clearLimits()
                    .addLimits(quota.getLimits(0).toBuilder().setLimitType(resolveLimitType(usage)))
                    .build());
        }

        if (request.getIncludeDefaultQuotas()) {
            List<QUOTADATAMODEL.QuotaPool> defaultPools =
                    quotaClient.getQuotaPools(QUOTA.GetQuotaPoolsRequest.getDefaultInstance())
                            .getQuotaPoolList();
            for (QUOTADATAMODEL.QuotaPool pool : defaultPools) {
                // Pools without an assigned entity, or assigned to one specific entity, are
                // skipped here.
                if (!pool.hasAssignedEntity() || pool.getAssignedEntity().hasIdentifier()) {
                    continue;
                }

                // A default pool is kept when no entity filter is given or when the filter
                // contains the pool's assigned entity in API form, compared with equals.
                if (request.getOnlyEntityList().isEmpty()
                        || request.getOnlyEntityList().contains(ProtoConverter.consumingEntityToApi(pool.getAssignedEntity()))) {
                    MGMTAPI.Quota.Builder quotaBuilder = MGMTAPI.Quota.newBuilder()
                            .setId(pool.getQuotaPoolId())
                            .addConsumer(ProtoConverter.consumingEntityToApi(pool.getAssignedEntity()));

                    // A resource is skipped only when a type filter exists and does not contain
                    // the resource's unit converted to an API type.
                    for (QUOTADATAMODEL.Resource resource : pool.getQuotaList()) {
                        if (!request.getOnlyResourceTypeList().isEmpty()
                                && !request.getOnlyResourceTypeList().contains(ProtoConverter.resourceTypeToApi(resource.getUnit()))) {
                            continue;
                        }

                        // The builder is reused, and clearLimits before each addition means every
                        // added Quota holds exactly one limit. A pool with two resources therefore
                        // yields two entries with the same ID and consumer.
                        result.add(quotaBuilder.clearLimits()
                                .addLimits(ProtoConverter.resourceToApi(resource).toBuilder()
                                .setLimitType(MGMTAPI.Resource.LimitType.DEFAULT_QUOTA))
                                .build());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checked in this order: a SYSTEM entity gives LICENSE, an entity without a non-empty
     * identifier gives DEFAULT_QUOTA, and a usage naming a non-empty quota pool gives QUOTA.
     * Anything else gives DERIVED; for example, a volume entity with an identifier and no pool ID
     * is DERIVED.
     */
    private static MGMTAPI.Resource.LimitType resolveLimitType(QUOTADATAMODEL.QuotaResourceUsage usage) {
        if (usage.getConsumingEntity().getType()
                .equals(QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM)) {
            return MGMTAPI.Resource.LimitType.LICENSE;
        }

        if (!usage.getConsumingEntity().hasIdentifier()
                || Strings.isNullOrEmpty(usage.getConsumingEntity().getIdentifier())) {
            return MGMTAPI.Resource.LimitType.DEFAULT_QUOTA;
        }

        if (usage.hasQuotaPoolId() && !Strings.isNullOrEmpty(usage.getQuotaPoolId())) {
            return MGMTAPI.Resource.LimitType.QUOTA;
        }
        return MGMTAPI.Resource.LimitType.DERIVED;
    }

    /**
     * Each quota maps to the quota pool configuration keyed by its ID. With limits the pool is
     * set, and without limits it is deleted. Quotas are processed in list order, and a failing
     * call stops the rest while earlier ones stay applied.
     */
    @Override
    public void setQuota(List<MGMTAPI.Quota> quotas) {
        for (MGMTAPI.Quota quota : quotas) {
            if (quota.getLimitsCount() == 0) {
                // a quota without limits removes its quota pool
                configurationClient.deleteGlobalConfiguration(
                        CONFIGURATION.DeleteGlobalConfigurationRequest.newBuilder()
                                .setConfigurationType(CONFIGURATION.GlobalConfigurationType.QUOTA_POOL)
                                .setId(quota.getId())
                                .build());
            } else {
                configurationClient.setGlobalConfiguration(
                        CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                                .setConfiguration(CONFIGURATION.GlobalConfigurationType.QUOTA_POOL)
                                .setKey(quota.getId())
                                .setQuotaPool(ProtoConverter.quotaFromApi(quota))
                                .build());
            }
        }
    }

    /**
     * At least one recipient is required. Each recipient gets a separate mail, and cc and bcc are
     * repeated on every one of them. The log line lists all recipients after the last send.
     */
    @Override
    public void sendEmail(List<String> receipent, String subject,
            String content, String cc, String bcc, String attachmentName,
            String attachment, File[] attachments, MGMTAPI.SystemConfiguration.SmtpServerConfig smtp,
            boolean setContentHtml) {
        if (receipent == null || receipent.isEmpty()) {
            throw new IllegalArgumentException("Could not send mail: no recipient specified");
        }
        GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig smtpConfig = null;
        // An SMTP configuration passed by the caller is used as is. Otherwise the one stored in
        // the system configuration is used, and if neither exists an IllegalArgumentException is
        // thrown before any mail is sent.
        if (smtp != null) {
            smtpConfig = ProtoConverter.convertFromApi(smtp);
        } else {
            MGMTAPI.SystemConfiguration configuration =
                    getConfigurations(MGMTAPI.ConfigurationType.SYSTEM_CONFIGURATION, null)
                            .getSystemConfiguration();
            GLOBALCONFIGURATION.SystemConfiguration systemConfiguration =
                    ProtoConverter.fromApi(configuration);
            if (systemConfiguration.hasSmtp()) {
                smtpConfig = systemConfiguration.getSmtp();
            }
        }

        if (smtpConfig == null) {
            throw new IllegalArgumentException(
                    "Could not send mail because of missing mail configuration");
        }

        // One MailSender serves every recipient. A failure on one recipient stops the loop, so
        // later recipients get no mail.
        final MailSender mailSender = new MailSender();
        for (String to : receipent) {
            mailSender.sendMail(to, subject, content, null, cc, bcc, attachmentName, attachment,
                    smtpConfig, attachments, setContentHtml);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Sent e-mail to: %s", receipent.toString());
    }

    /**
     * The version is required and the IP is sent only when non-empty; the response is always the
     * default instance.
     */
    @Override
    public MGMTAPI.AcceptTermsAndConditionsResponse acceptTermsAndConditions(
            String versionOfTermsAndConditions, String ip) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(versionOfTermsAndConditions),
                "Version of Terms and Conditions is missing.");

        final CONFIGURATION.AcceptTermsAndConditionsRequest.Builder builder =
                CONFIGURATION.AcceptTermsAndConditionsRequest.newBuilder();
        builder.setVersionOfTermsAndConditions(versionOfTermsAndConditions);
        if (!Strings.isNullOrEmpty(ip)) {
            builder.setAcceptedFromIp(ip);
        }

        configurationClient.acceptTermsAndConditions(builder.build());
        return MGMTAPI.AcceptTermsAndConditionsResponse.getDefaultInstance();
    }

    /**
     * The key is copied as bytes when present; otherwise an empty request is sent. Only a
     * verification result present in the reply is converted.
     */
    @Override
    public MGMTAPI.SetLicenseKeyResponse setLicenseKey(MGMTAPI.SetLicenseKeyRequest att) {
        CONFIGURATION.SetLicenseKeyRequest.Builder req = CONFIGURATION.SetLicenseKeyRequest.newBuilder();
        if (att.hasKey()) {
            req.setKeyBytes(att.getKeyBytes());
        }
        CONFIGURATION.SetLicenseKeyResponse response = configurationClient.setLicenseKey(req.build());
        MGMTAPI.SetLicenseKeyResponse.Builder builder = MGMTAPI.SetLicenseKeyResponse.newBuilder();
        if (response.hasVerificationResult()) {
            builder.setVerificationResult(ProtoConverter.convertToApi(response.getVerificationResult()));
        }
        return builder.build();
    }

    /**
     * Copies the license details field by field; the total allocated bytes limit lands in the
     * API's total logical bytes field.
     */
    @Override
    public MGMTAPI.GetLicenseResponse getLicense() {
        CONFIGURATION.GetLicenseDetailsResponse licenseDetails =
                configurationClient.getLicenseDetails(
                        CONFIGURATION.GetLicenseDetailsRequest.getDefaultInstance());
        return MGMTAPI.GetLicenseResponse.newBuilder()
                .setCustomerName(licenseDetails.getCustomerName())
                .setExpiryDateTimestampS(licenseDetails.getExpiryDateTimestampS())
                .setLimitedToTotalLogicalBytes(
                        licenseDetails.getLimitedToTotalAllocatedBytes())
                .setLimitedToTotalDeviceCapacityBytes(
                        licenseDetails.getLimitedToTotalDeviceCapacityBytes())
                .setLimitedToExternalStorageTotalLogicalBytes(
                        licenseDetails.getLimitedToExternalStorageTotalLogicalBytes())
                .setLicenseInfoMessage(
                        licenseDetails.getLicenseInfoMessage())
                .setLicenseWarningMessage(
                        licenseDetails.getLicenseWarningMessage())
                .setFeatureSetBytes(
                        licenseDetails.getFeatureSetBytes())
                .build();
    }


  /**
   * Once three or more verifications in a row have come back invalid, each further call sleeps ten
   * seconds first; a valid result resets the count. For example, after three invalid results the
   * count is 3, so the fourth call waits 10000 ms before verifying. An interrupt ends the sleep
   * early and restores the thread's interrupt flag.
   */
  @Override
  public MGMTAPI.VerifyLicenseResponse verifyLicense(MGMTAPI.VerifyLicenseRequest request) {
    if (activeRequestCount >= 3) {
      // Slow down after repeated invalid license verifications
      try {
        Thread.sleep(10 * 1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt(); // set interrupt flag
      }
    }
    CONFIGURATION.VerifyLicenseRequest.Builder requestBuilder
        = CONFIGURATION.VerifyLicenseRequest.newBuilder();
    if (request.hasKey()) {
      requestBuilder.setKeyBytes(request.getKeyBytes());
    }
    CONFIGURATION.VerifyLicenseResponse response
        = configurationClient.verifyLicense(requestBuilder.build());
    // Only the obsolete valid flag drives the counter; the detailed verification result is just
    // passed through.
    if (!response.getOBSOLETEValid()) {
      activeRequestCount++;
    } else {
      activeRequestCount = 0;
    }
    MGMTAPI.VerifyLicenseResponse.Builder responseBuilder =
        MGMTAPI.VerifyLicenseResponse.newBuilder()
            .setOBSOLETEValid(response.getOBSOLETEValid());
    if (response.hasVerificationResult()) {
      responseBuilder.setVerificationResult(
          ProtoConverter.convertToApi(response.getVerificationResult()));
    }
    return responseBuilder.build();
  }

  /**
   * Converts the request, fetches the audit events and converts each one, keeping response order
   * in the raw list.
   */
  @Override
  public List getAuditLog(MGMTAPI.GetAuditLogRequest request) {
    List result = Lists.newArrayList();
    DIRREGISTRY.GetAuditLogResponse get_resp =
        registryClient.getAuditLog(ProtoConverter.auditLogRequestFromApi(request));
    for (DIRDATAMODEL.AuditEvent event : get_resp.getAuditEventList()) {
      result.add(ProtoConverter.auditEventToApi(event));
    }
    return result;
  }

  /**
   * Converts the request, forwards it to the registry and converts the reply.
   */
  @Override
  public MGMTAPI.GetLatestEventResponse getLatestEvent(MGMTAPI.GetLatestEventRequest request) {
    return ProtoConverter.convertToApi(
        registryClient.getLatestEvent(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public String getApiUrl() {
    DIRREGISTRY.GetServicesRequest request = DIRREGISTRY.GetServicesRequest.newBuilder()
               .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.API_PROXY).build();
    DIRREGISTRY.GetServicesResponse response = registryClient.getServices(request);
    if (response.getServiceCount() == 0) {
        return null;
    }
    String hostname = "";
    // Only the first service returned is considered, even when several proxies are registered.
    DIRREGISTRY.ServiceDescription service = response.getService(0);
    if (service.hasAdditionalServiceAddress()) {
        DIRDATAMODEL.NetworkEndpoint endpoint = service.getAdditionalServiceAddress();
        if (!endpoint.getIpAddress().isEmpty()) {
          hostname = endpoint.getIpAddress();
        } else if (!service.getHostname().isEmpty()) {
          hostname = service.getHostname();
        } else {
          return null;
        }
        String protocol = "";
        if (!endpoint.hasProtocol()) {
          return null;
        } else if (endpoint.getProtocol() == DIRDATAMODEL.NetworkEndpoint.Protocol.HTTPS) {
          protocol = "https://";
        } else if (endpoint.getProtocol() == DIRDATAMODEL.NetworkEndpoint.Protocol.HTTP) {
          protocol = "http://";
        } else {
          return null;
        }
        int port = 0;
        if (!endpoint.hasPort()) {
          return null;
        } else {
          port = endpoint.getPort();
        }
        return protocol + hostname + ":" + port;
    }
    return null;
  }

  /**
   * Polls the primary device metric and returns the text of a sample with a qualifier "db=dirdb"
   * or one starting "db=registry-db-". The break only leaves the qualifier loop, so a later
   * matching sample overwrites an earlier one. Null is returned when the poll has no stream. An
   * empty string is returned when nothing matched. On an exception, whatever was found so far is
   * returned.
   */
  private String getPrimaryDeviceText() {
    String res = "";
    // The poll runs inside the scope from RpcControl.withNoDelegation, which try-with-resources
    // closes when the block ends.
    try (RpcControl.Scope scope = RpcControl.withNoDelegation();) {
      MetricsDataSource.PollRequest.Builder request =
          MetricsDataSource.PollRequest.newBuilder()
              .setSendDerivedMetrics(true)
              .setSendDescriptions(false)
              .addMetric("/db/replication/primary_device");

      MetricsDataSource.PollResponse response = metricsClient.poll(request.build());
      if (response == null || response.getStreamCount() <= 0) {
        return null;
      }
      // Only the first stream is read, since the request names a single metric.
      for (Metrics.ValueSample sample : response.getStream(0).getSampleList()) {
        for (String qualifier : sample.getQualifierList()) {
          if (qualifier.equals("db=dirdb") ||
              qualifier.startsWith("db=registry-db-")) {
            res = sample.getTextValue();
            break;
          }
        }
      }
    } catch (Exception e) {
      // best effort: return whatever was found so far
    }
    return res;
  }

  /**
   * Loads the stored rule of the given name through the configuration service. An empty result
   * raises IOException naming the rule; otherwise the first descriptor is returned.
   */
  AUTOMATION.RuleDescriptor getRuleDescriptor(String name) throws IOException {
    final CONFIGURATION.GetGlobalConfigurationRequest.Builder requestBuilder =
        CONFIGURATION.GetGlobalConfigurationRequest.newBuilder();
    requestBuilder.setConfiguration(ProtoConverter.convertFromApi(
        MGMTAPI.ConfigurationType.RULE_CONFIGURATION));
    requestBuilder.setKey(name);
    final CONFIGURATION.GetGlobalConfigurationResponse response =
        configurationClient.getGlobalConfiguration(requestBuilder.build());
    final List<AUTOMATION.RuleDescriptor> rules = response.getRuleDescriptorList();
    if (rules.isEmpty()) {
      throw new IOException("Rule '" + name + "' does not exist.");
    }
    return rules.get(0);
  }

  /**
   * Returns a copy of the rule with the alert-after seconds, enabled flag and restricted time
   * overwritten from the configuration. The input rule is not changed.
   */
  AUTOMATION.RuleDescriptor applyRuleConfiguration(AUTOMATION.RuleDescriptor rule,
      MGMTAPI.RuleConfiguration config) {
    final AUTOMATION.RuleDescriptor.Builder rulBuilder = rule.toBuilder();

    rulBuilder.getAlertConfigBuilder()
        .setAlertAfterSeconds(config.getAlertAfterSeconds())
        .setEnabled(config.getEnabled())
        .setRestrictTime(ProtoConverter.restrictTimeFromApi(config.getRestrictTime()));

    final AUTOMATION.ActionDescriptor.Builder actionBuilder
        = rulBuilder.getObsoleteActionsBuilder();
    // The obsolete action list is replaced, not merged. Each configured action gets its converted
    // type and a notify configuration, even when it lists no email addresses.
    actionBuilder.clearObsoleteAction();

    for (final MGMTAPI.RuleAction action : config.getObsoleteActionsList()) {
      final AUTOMATION.NotifyConfiguration.Builder notifyBuilder =
          AUTOMATION.NotifyConfiguration.newBuilder();
      notifyBuilder.addAllAlertEmailAddress(action.getNotifyEmailAddressList());
      final AUTOMATION.IndividualAction.Builder individualActionBuilder =
          AUTOMATION.IndividualAction.newBuilder();
      actionBuilder.addObsoleteAction(individualActionBuilder
          .setActionType(ProtoConverter.convertActionType(action.getActionType()))
          .setNotifyConfig(notifyBuilder));
    }
    return rulBuilder.build();
  }

  /**
   * Volume accounting maps to a high-priority REACCOUNT_VOLUMES task, and a schema update to a
   * normal-priority UPDATE_DATABASE_SCHEMA task. Both are restricted to the database identifier,
   * sent as a volume. Other types fail through ErrorResponses.checkArgument(false). The created
   * task ID is not returned.
   */
  @Override public void regenerateDatabase(MGMTAPI.RegenerateDatabaseRequest request) {
    switch (request.getDatabaseType()) {
      case VOLUME_ACCOUNTING: {
        createTask(MGMTAPI.CreateTaskRequest.newBuilder()
            .setTaskType(MGMTAPI.TaskType.REACCOUNT_VOLUMES)
            .setTaskPriority(MGMTAPI.TaskPriority.HIGH)
            .addRestrictToVolumes(request.getDatabaseIdentifier())
            .build());
        break;
      }
      case UPDATE_SCHEMA: {
        createTask(MGMTAPI.CreateTaskRequest.newBuilder()
            .setTaskType(MGMTAPI.TaskType.UPDATE_DATABASE_SCHEMA)
            .setTaskPriority(MGMTAPI.TaskPriority.NORMAL)
            .addRestrictToVolumes(request.getDatabaseIdentifier())
            .build());
        break;
      }
      default: ErrorResponses.checkArgument(false, "Database regeneration is not yet supported for " +
      		"index " + request.getDatabaseType());
    }
  }

  /**
   * Lists every device, available or not, and returns the IDs of those with a content entry whose
   * current or last-seen service UUID equals registryUuid. The break adds each device at most once
   * even when several entries match.
   */
  @Override
  public List getDeviceIds(final String registryUuid) {
    final List result = Lists.newArrayList();
    final DIRREGISTRY.GetStorageDevicesRequest.Builder requestBuilder =
        DIRREGISTRY.GetStorageDevicesRequest.newBuilder();
    requestBuilder.setOnlyAvailable(false);
    DIRREGISTRY.GetStorageDevicesResponse getResp =
        registryClient.getStorageDevices(requestBuilder.build());
    for (DIRREGISTRY.StorageDeviceState storage : getResp.getDeviceList()) {
      for (DIRREGISTRY.StorageDeviceState.Content content : storage.getContentList()) {
        if (registryUuid.equals(content.getServiceUuid()) ||
            registryUuid.equals(content.getLastSeenServiceUuid())) {
          result.add(storage.getDeviceId());
          break;
        }
      }
    }
    return result;
  }

  /**
   * The namespace is required; entity ID, label name and entity type act as filters only when
   * non-null. Enums are converted between API and label service by number in both directions, and
   * the fields are copied as bytes.
   */
  @Override
  public List getLabels(final MGMTAPI.Label.Namespace namespace,
      final String entityId, final MGMTAPI.Label.EntityType entityType,
      final String labelName) {
    final LABEL.GetLabelsRequest.Builder builder = LABEL.GetLabelsRequest.newBuilder()
        .setNamespace(LABEL.Label.Namespace.forNumber(namespace.getNumber()));
    if (entityId != null) {
      builder.setFilterEntityId(entityId);
    }
    if (labelName != null) {
      builder.setLabelName(labelName);
    }
    if (entityType != null) {
      builder.setFilterEntityType(LABEL.Label.EntityType.forNumber(entityType.getNumber()));
    }
    final LABEL.GetLabelsResponse response = labelClient.getLabels(builder.build());

    final List<LABEL.Label> labels = response.getLabelList();
    final List labelsResult = Lists.newArrayList();
    for (final LABEL.Label internalLabel : labels) {
      labelsResult.add(MGMTAPI.Label.newBuilder()
          .setEntityIdBytes(internalLabel.getEntityIdBytes())
          .setNameBytes(internalLabel.getNameBytes())
          .setValueBytes(internalLabel.getValueBytes())
          .setNamespace(MGMTAPI.Label.Namespace.forNumber(
              internalLabel.getNamespace().getNumber()))
          .setEntityType(MGMTAPI.Label.EntityType.forNumber(
              internalLabel.getEntityType().getNumber()))
          .build());
    }
    return labelsResult;
  }

  /**
   * Checks every label for name, entity ID, entity type and namespace, failing on the first
   * invalid one before anything is sent. It then returns a lazy Iterables view that converts each
   * label when iterated. The input is therefore iterated twice and must be re-iterable.
   */
  private static Iterable validateLabels(final Iterable mgmtLabels) {
    for (final MGMTAPI.Label label : (Iterable<MGMTAPI.Label>) mgmtLabels) {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(label.getName()),
          "Label name is missing: " + label.toString());
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(label.getEntityId()),
          "Enitity Id on label " + label.getName() + " is missing");
      ErrorResponses.checkArgument(label.hasEntityType(),
          "Enitity Type on label " + label.getName() + " is missing");
      ErrorResponses.checkArgument(label.hasNamespace(),
          "Namespace on label " + label.getName() + " is missing");
    }

    // Conversion happens when addAllLabel walks the view, after all labels have passed validation.
    return Iterables.transform(mgmtLabels, new LabelFromApiFunction());
  }

  @Override
  public void setLabels(final Iterable<MGMTAPI.Label> labels) {
    final LABEL.SetLabelsRequest.Builder requestBuilder =
        LABEL.SetLabelsRequest.newBuilder();
    requestBuilder.addAllLabel(validateLabels(labels));

    labelClient.setLabels(requestBuilder.build());
  }

  @Override
  public void deleteLabels(final Iterable<MGMTAPI.Label> labels) {
    final LABEL.DeleteLabelsRequest.Builder requestBuilder =
        LABEL.DeleteLabelsRequest.newBuilder();
    requestBuilder.addAllLabel(validateLabels(labels));

    labelClient.deleteLabels(requestBuilder.build());
  }

  /**
   * Creates a MAKE_DEVICE task for one unformatted disk named by its handle ID. The device name in
   * the response is the disk name from the handle. All exceptions, including
   * IllegalArgumentException and the IOException below, leave unchanged through sneakyThrow.
   */
  @Override public MGMTAPI.MakeDeviceResponse makeDevice(
      MGMTAPI.MakeDeviceRequest request) {
    try {
      Preconditions.checkArgument(request.hasDeviceType(), "Please provide device type");
      Preconditions.checkArgument(request.hasHandleId(), "Please provide handle id");
      // The handle must split on ':' into exactly a service UUID and a disk name, as in
      // "svc1:sdb". Values such as "sdb", "a:b:c" and "a:" (trailing empty parts are dropped by
      // split) are rejected.
      String[] handleIdArray = request.getHandleId().split(":");
      if (handleIdArray.length != 2) {
        throw new IllegalArgumentException("Invalid handle ID: " + request.getHandleId());
      }
      String serviceUuid = handleIdArray[0];
      String diskName = handleIdArray[1];
      boolean found = false;
      String hostName = null;
      // The disk must appear among the unformatted devices of that service whose service is
      // available; otherwise an IOException is raised.
      for (MGMTAPI.UnformattedDevice device : getUnformattedDevices(
          MGMTAPI.GetUnformattedDevicesRequest.newBuilder()
              .setServiceUuid(serviceUuid)
              .build()).getUnformattedDeviceList()) {
        if (device.getDiskName().equals(diskName)) {
          found = true;
          hostName = device.getHostname();
          break;
        }
      }
      if (found) {
        // A normal-priority task with EXT4 as the default file system; initial tags are added only
        // when given, and the hostname falls back to an empty string.
        MGMTAPI.MakeDeviceSettings.Builder deviceSettings =
            MGMTAPI.MakeDeviceSettings.newBuilder()
                .setDevicePath(diskName)
                .setServiceUuid(serviceUuid)
                .setDeviceType(request.getDeviceType())
                .setFsType(request.hasFsType() ? request.getFsType()
                    : MGMTAPI.MakeDeviceSettings.FsType.EXT4);
        if (request.getInitialDeviceTagCount() > 0) {
          deviceSettings.addAllInitialDeviceTag(request.getInitialDeviceTagList());
        }
        MGMTAPI.CreateTaskRequest.Builder createTaskRequest =
            MGMTAPI.CreateTaskRequest.newBuilder()
                .setTaskType(MGMTAPI.TaskType.MAKE_DEVICE)
                .setTaskPriority(MGMTAPI.TaskPriority.NORMAL)
                .addMakeDeviceSettings(deviceSettings);
        if (request.hasComment()) {
          createTaskRequest.setComment(request.getComment());
        }
        return MGMTAPI.MakeDeviceResponse.newBuilder()
            .setTaskId(createTask(createTaskRequest.build()))
            .setHostName(hostName == null ? "" : hostName)
            .setDeviceName(diskName)
            .build();
      } else {
        throw new IOException("Wrong handle id. Please check the id and try again.");
      }
    } catch (Throwable thrown) {
      // rethrow unchanged, checked exceptions included
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Indexes the unformatted devices of available services by handle ID, then validates every
   * requested device before creating anything. An unknown handle or a missing device type raises
   * IllegalArgumentException, and then no task exists. All valid devices go into a single
   * MAKE_DEVICE task, whose ID is returned.
   */
  @Override public MGMTAPI.MakeDevicesResponse makeDevices(
      MGMTAPI.MakeDevicesRequest request) {
    List<MGMTAPI.UnformattedDevice> unknownDevices =
        getUnformattedDevices(MGMTAPI.GetUnformattedDevicesRequest.newBuilder().build())
            .getUnformattedDeviceList();
    Map<String, MGMTAPI.UnformattedDevice> handleId2Device = new HashMap<>();
    for (MGMTAPI.UnformattedDevice device : unknownDevices) {
      // If two unformatted devices report the same handle ID, the later one wins.
      handleId2Device.put(device.getHandleId(), device);
    }

    MGMTAPI.CreateTaskRequest.Builder createTaskRequest =
        MGMTAPI.CreateTaskRequest.newBuilder()
            .setTaskType(MGMTAPI.TaskType.MAKE_DEVICE)
            .setTaskPriority(MGMTAPI.TaskPriority.NORMAL);

    // Each requested device contributes one settings entry in request order, with EXT4 as the
    // default file system and tags added only when given.
    for (MGMTAPI.MakeDevicesRequest.Device device: request.getDeviceList()) {
      MGMTAPI.UnformattedDevice unknownDevice =
          handleId2Device.get(device.getHandleId());
      if (unknownDevice == null) {
        throw new IllegalArgumentException(
            "Device is not found for the handle id '" + device.getHandleId()
                + "'. Please check the id and try again.");
      } else if (!device.hasDeviceType()) {
        throw new IllegalArgumentException(
            "Device type is not provided for the device with handle id '"
                + device.getHandleId() + "'. Please provide device type and try again.");
      }

      MGMTAPI.MakeDeviceSettings.Builder deviceSettings =
          MGMTAPI.MakeDeviceSettings.newBuilder()
              .setDevicePath(unknownDevice.getDiskName())
              .setServiceUuid(unknownDevice.getServiceUuid())
              .setDeviceType(device.getDeviceType())
              .setFsType(device.hasFsType() ? device.getFsType()
                  : MGMTAPI.MakeDeviceSettings.FsType.EXT4);

      if (device.getInitialDeviceTagCount() > 0) {
        deviceSettings.addAllInitialDeviceTag(device.getInitialDeviceTagList());
      }
      createTaskRequest.addMakeDeviceSettings(deviceSettings);
    }

    return MGMTAPI.MakeDevicesResponse.newBuilder()
        .setTaskId(createTask(createTaskRequest.build()))
        .build();
  }


  /**
   * Sends an empty request to the health manager and wraps the converted status in the response.
   */
  @Override
  public MGMTAPI.GetHealthManagerStatusResponse getHealthManagerStatus(
      MGMTAPI.GetHealthManagerStatusRequest req) {
    MGMTAPI.HealthManagerStatus status = ProtoConverter.convertToApi(healthManagerClient
    .getHealthManagerStatus(HEALTHMANAGER.GetHealthManagerStatusRequest.newBuilder().build())
    .getHealthManagerStatus());
    return MGMTAPI.GetHealthManagerStatusResponse.newBuilder()
        .setHealthManagerStatus(status).build();
  }

  /**
   * Converts the request, forwards it to the policies service and converts the reply.
   */
  @Override
  public MGMTAPI.GetPolicyRuleSetsResponse getPolicyRuleSets(MGMTAPI.GetPolicyRuleSetsRequest req) {
    return ProtoConverter.convertToApi(
        policiesClient.getPolicyRuleSets(ProtoConverter.convertFromApi(req)));
  }

  @Override
  public MGMTAPI.GetPolicyRulesResponse getPolicyRules(MGMTAPI.GetPolicyRulesRequest req) {
    return ProtoConverter.convertToApi(
        policiesClient.getPolicyRules(ProtoConverter.convertFromApi(req)));
  }

  /**
   * Translates the optional version and subject into a GetPolicyRulesRequest and returns every
   * rule that call returns; no filtering happens in this method. Building a subject can take
   * several calls, for the volume, the tenant, labels and file stats.
   */
  @Override
  public MGMTAPI.FilterPolicyRulesResponse filterPolicyRules(MGMTAPI.FilterPolicyRulesRequest req)
      throws ErrorResponseException {
    MGMTAPI.GetPolicyRulesRequest.Builder builder = MGMTAPI.GetPolicyRulesRequest.newBuilder();
    if (req.hasPolicyRuleSetVersion()) {
      builder.setPolicyRuleSetVersion(req.getPolicyRuleSetVersion());
    }
    if (req.hasPolicySubject()) {
      builder.setPolicySubject(buildPolicySubject(req.getPolicySubject()));
    }
    // dumpEffectivePolicyRules relies on this method for its rule list.
    MGMTAPI.GetPolicyRulesResponse allPolicyRules = getPolicyRules(builder.build());
    return MGMTAPI.FilterPolicyRulesResponse.newBuilder()
        .addAllPolicyRule(allPolicyRules.getPolicyRuleList())
        .build();
  }

  /**
   * Picks one subject kind by fixed precedence: global, client, file, volume, tenant. The first
   * one set wins, even if later ones are also set. With none set, an INVALID_ARGUMENTS error is
   * thrown.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildPolicySubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject)
      throws ErrorResponseException {
    if (policySubject.getGlobal()) {
      return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
          .setGlobal(true)
          .build();
    } else if (policySubject.hasClient()) {
      return buildClientSubject(policySubject);
    } else if (policySubject.hasFile()) {
      return buildFileSubject(policySubject);
    } else if (policySubject.hasVolume()) {
      return buildVolumeSubject(policySubject);
    } else if (policySubject.hasTenant()) {
      return buildTenantSubject(policySubject);
    }
    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "No policy subject set.");
  }

  /**
   * Requires a non-empty UUID and exactly one matching tenant, otherwise ENTITY_NOT_FOUND.
   * ImmutableList.of never holds null, so getTenants removes nothing from it. Checked exceptions
   * escape through sneakyThrow.
   */
  private MGMTAPI.TenantDomainConfiguration findTenant(String tenantUuid) {
    try {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(tenantUuid), "Tenant uuid must be set");
      List<MGMTAPI.TenantDomainConfiguration> tenants =
          getTenants(ImmutableList.of(tenantUuid));
      if (tenants.size() != 1) {
        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
            "Failed to find tenant with UUID: " + tenantUuid);
      }
      return tenants.get(0);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Same contract as findTenant, but it goes through getVolumeList, so each lookup also makes one
   * quota usage call.
   */
  private MGMTAPI.Volume findVolume(String volumeUuid) {
    try {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid), "Volume uuid must be set");
      List<MGMTAPI.Volume> volumes =
          getVolumeList(MGMTAPI.GetVolumeListRequest.newBuilder().addVolumeUuid(volumeUuid).build());
      if (volumes.size() != 1) {
        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
            "Failed to find volume with UUID: " + volumeUuid);
      }
      return volumes.get(0);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Opens a metadata client for the volume that tries each target once. It resolves the path to a
   * file ID and reads that file's attributes, with both calls inside a no-delegation scope. Every
   * call resolves the full path again.
   */
  private MRCLOWLEVEL.Stat getFileStat(ByteString volumeUuid, ByteString filePath) {
    Preconditions.checkArgument(!isNullOrEmpty(volumeUuid), "Volume uuid must be set");
    Preconditions.checkArgument(!isNullOrEmpty(filePath), "File path must be set");
    MRCLOWLEVELServiceClient mrcClient =
        clientFactory.getMrcClient(volumeUuid.toStringUtf8(), RetryOptions.RetryBehavior.ONCE_PER_TARGET);
    MRCLOWLEVEL.GetAttrRequest.Builder getAttrRequestBuilder =
       MRCLOWLEVEL.GetAttrRequest.newBuilder();
    try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
      PathResolver pathResolver = new PathResolver(volumeUuid, mrcClient);
      long fileId = pathResolver.resolveFileId(filePath);
      getAttrRequestBuilder.setVolumeUuidBytes(volumeUuid).setFileOrDirectoryId(fileId);
      return mrcClient.getAttr(getAttrRequestBuilder.build()).getStat();
    }
  }

  /**
   * Builds a policy subject that includes a tenant subject only.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildTenantSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    // Two lookups happen here: the tenant record and its SYSTEM-namespace labels.
    MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject tenantSubject =
        toTenantPolicySubject(policySubject.getTenant().getUuid());
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
        .setTenant(tenantSubject)
        .build();
  }

  /**
   * Builds a policy subject that includes both a volume subject and a tenant subject derived from
   * the volume. Ignores any file subject that might be set on the given policy subject.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildVolumeSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    // The tenant comes from the volume's tenant domain, not from the request, so any tenant set
    // alongside the volume is not consulted.
    MGMTAPI.Volume volume = findVolume(policySubject.getVolume().getUuid());
    MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject tenantSubject =
        toTenantPolicySubject(volume.getTenantDomain());
    MGMTAPI.GetPolicyRulesRequest.PolicySubject.VolumePolicySubject volumeSubject =
        toVolumePolicySubject(volume);
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
        .setTenant(tenantSubject)
        .setVolume(volumeSubject)
        .build();
  }

  /**
   * Builds a policy subject that includes tenant, volume in which the given file resides in, and
   * all the xattr that the file has and the xattr of all its ancestors below the volume
   * root, one directory level at a time.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildFileSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    // The volume part of the subject is required as well; its UUID selects both the volume record
    // and the metadata client for the stat calls.
    MGMTAPI.Volume volume = findVolume(policySubject.getVolume().getUuid());
    ByteString filePathBytes = policySubject.getFile().getPathBytes();
    MRCLOWLEVEL.Stat fileStats = getFileStat(policySubject.getVolume().getUuidBytes(),
        filePathBytes);
    MRCLOWLEVEL.PosixAttributes posixAttributes = fileStats.getPosixAttrs();

    // The transformed collections are lazy views; elements are converted when the builder copies
    // them.
    Function transformFunction = new XattrConverter();
    final Collection xattrs = Collections2.transform(
        fileStats.getXattrs().getXattrsList(), transformFunction);

    List directoryXattrs = Lists.newArrayList();
    List recursiveDirectoryXattrs = Lists.newArrayList();
    // Ancestors come nearest first, so index 0 is the direct parent. For "/a/b/c", directoryXattrs
    // holds the xattrs of "/a/b", and recursiveDirectoryXattrs holds those of "/a/b" then "/a".
    // The volume root is not included. Each ancestor costs its own path resolution and attribute
    // call.
    List<String> parentPaths = getParentPaths(filePathBytes.toStringUtf8());
    for (int i = 0; i < parentPaths.size(); ++i) {
      String dir = parentPaths.get(i);
      MRCLOWLEVEL.Stat dirFileStats = getFileStat(policySubject.getVolume().getUuidBytes(),
          ByteString.copyFromUtf8(dir.toString()));
      Collection xattrsOfDir = Collections2.transform(dirFileStats.getXattrs().getXattrsList(),
          transformFunction);
      if (i == 0) {
        directoryXattrs.addAll(xattrsOfDir);
      }
      recursiveDirectoryXattrs.addAll(xattrsOfDir);
    }

    // The name is the last path element and the size comes from the posix attributes. The
    // last-access and last-modification fields receive the stored atime and mtime seconds
    // directly.
    MGMTAPI.GetPolicyRulesRequest.PolicySubject.FilePolicySubject fileSubject =
        MGMTAPI.GetPolicyRulesRequest.PolicySubject.FilePolicySubject.newBuilder()
            .setName(Paths.get(policySubject.getFile().getPath()).getFileName().toString())
            .setOwnerBytes(posixAttributes.getOwnerBytes())
            .setSizeBytes(posixAttributes.getSize())
            .setLastAccessAgeS(posixAttributes.getAtimeS())
            .setLastModificationAgeS(posixAttributes.getMtimeS())
            .addAllFileXattr(xattrs)
            .addAllDirectoryXattr(directoryXattrs)
            .addAllRecursiveDirectoryXattr(recursiveDirectoryXattrs)
            .build();
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
        .setTenant(toTenantPolicySubject(volume.getTenantDomain()))
        .setVolume(toVolumePolicySubject(volume))
        .setFile(fileSubject).build();
  }

  /**
   * Generates the parent paths below the root, nearest parent first.
   * For example: "/a/b/c" returns ["/a/b", "/a"]
   *
   * @param filePath Path of the file.
   * @return List of parent paths.
   */
  static List<String> getParentPaths(final String filePath) {
    // A path not starting with '/' fails through RpcPreconditions.checkArgument with a message
    // naming it.
    RpcPreconditions.checkArgument(filePath.startsWith("/"),
            "Invalid file path: " + filePath + ". Missing \"/\" at the begining.");
    // Empty segments are dropped, so "/a//b/" splits into [a, b] and yields ["/a"]. "/" yields an
    // empty list, and so does "/a", whose loop starts at -1.
    final List<String> filePathTokens = Splitter.on("/").omitEmptyStrings().splitToList(filePath);
    if (filePathTokens.isEmpty()) {
      return filePathTokens;
    }

    // i is the index of the last token of each parent, counting down from size minus two; the
    // inner loop rebuilds that prefix from the first token each time.
    final List<String> parentPaths = new ArrayList<String>(filePathTokens.size() - 1);
    for (int i = filePathTokens.size() - 2; i >= 0; --i) {
      StringBuilder path = new StringBuilder();
      for (int j = 0; j <= i; ++j) {
        path.append("/");
        path.append(filePathTokens.get(j));
      }
      parentPaths.add(path.toString());
    }
    return parentPaths;
  }

  /**
   * Builds a subject that includes tenant, volume, and file in which the given client uses, along
   * with all directory xattr that the file has and the xattr of all its ancestor below the volume
   * root, one level at a time.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildClientSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    // Starts from a copy of the full file subject, volume and tenant included, and adds the client
    // as given; the client itself is not looked up.
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder(
        buildFileSubject(policySubject))
        .setClient(policySubject.getClient())
        .build();
  }

  /** Creates a TenantPolicySubject based on the TenantDomainConfiguration. */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject toTenantPolicySubject(
      String tenantDomainUuid) {
    // The UUID and name come from the stored tenant configuration, and labels from the SYSTEM
    // namespace for entity type TENANT.
    MGMTAPI.TenantDomainConfiguration tenantConfig = findTenant(tenantDomainUuid);
    Collection labels = Collections2.transform(getLabels(MGMTAPI.Label.Namespace.SYSTEM,
        tenantDomainUuid, MGMTAPI.Label.EntityType.TENANT, null), labelConverter);
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject.newBuilder()
    .setUuidBytes(tenantConfig.getTenantIdBytes())
    .setNameBytes(tenantConfig.getNameBytes())
    .addAllLabel(labels)
    .build();
  }

  /** Creates a VolumePolicySubject based on the Volume. */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject.VolumePolicySubject toVolumePolicySubject(
      MGMTAPI.Volume volume) {
    // Volume labels come from the SYSTEM namespace for entity type VOLUME; the UUID and name are
    // copied as bytes.
    Collection labels =
        Collections2.transform(getLabels(MGMTAPI.Label.Namespace.SYSTEM, volume.getVolumeUuid(),
            MGMTAPI.Label.EntityType.VOLUME, null), labelConverter);
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.VolumePolicySubject.newBuilder()
    .setUuidBytes(volume.getVolumeUuidBytes()).setNameBytes(volume.getNameBytes())
    .addAllLabel(labels).build();
  }

  /**
   * The policy calls in this group convert the API request, forward it to the policies service and
   * convert the reply, with no checks of their own.
   */
  @Override
  public MGMTAPI.CreatePolicyRuleResponse createPolicyRule(MGMTAPI.CreatePolicyRuleRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.createPolicyRule(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.UpdatePolicyRulesResponse updatePolicyRules(MGMTAPI.UpdatePolicyRulesRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.updatePolicyRules(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.DeletePolicyRulesResponse deletePolicyRules(MGMTAPI.DeletePolicyRulesRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.deletePolicyRules(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.CreatePolicyRuleSetResponse createPolicyRuleSet(MGMTAPI.CreatePolicyRuleSetRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.createPolicyRuleSet(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.ChangePolicyRulePriorityResponse changePolicyRulePriority(
      MGMTAPI.ChangePolicyRulePriorityRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.changePolicyRulePriority(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.GetPolicyPresetsResponse getPolicyPresets(MGMTAPI.GetPolicyPresetsRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.getPolicyPresets(ProtoConverter.convertFromApi(request)));
  }

  /**
   * Fetches every policy rule and compares names byte for byte. A second match raises an ambiguity
   * error, and no match raises a not-exist error, both through RpcPreconditions.checkArgument.
   */
  @Override
  public MGMTAPI.ResolvePolicyRuleNameResponse resolvePolicyRuleName(
      MGMTAPI.ResolvePolicyRuleNameRequest request) {
    MGMTAPI.GetPolicyRulesResponse policyRulesResponse =
        getPolicyRules(MGMTAPI.GetPolicyRulesRequest.getDefaultInstance());
    MGMTAPI.ResolvePolicyRuleNameResponse resolvedRuleName = null;
    for (MGMTAPI.PolicyRule rule : policyRulesResponse.getPolicyRuleList()) {
      if (rule.getNameBytes().equals(request.getPolicyRuleNameBytes())) {
        RpcPreconditions.checkArgument(resolvedRuleName == null,
            "Policy rule name is ambiguous: " + request.getPolicyRuleName());
        resolvedRuleName = MGMTAPI.ResolvePolicyRuleNameResponse.newBuilder()
            .setPolicyRuleUuidBytes(rule.getUuidBytes()).build();
      }
    }
    RpcPreconditions.checkArgument(resolvedRuleName != null,
        "Policy rule \"" + request.getPolicyRuleName() + "\" does not exist.");
    return resolvedRuleName;
  }

  /**
   * Default rules are dropped unless the request asks for them. With a rule UUID only that rule is
   * exported, and an unknown UUID fails, as does one filtered out as default. Otherwise all
   * remaining rules are exported. The dump is the protobuf text produced by toString.
   */
  @Override
  public MGMTAPI.ExportPolicyRulesResponse exportPolicyRules(
      MGMTAPI.ExportPolicyRulesRequest request) {
    MGMTAPI.GetPolicyRulesResponse policyRulesResponse =
        getPolicyRules(MGMTAPI.GetPolicyRulesRequest.getDefaultInstance());
    Collection<MGMTAPI.PolicyRule> policyRules = policyRulesResponse.getPolicyRuleList();
    // Collections2.filter returns a live view that re-evaluates DefaultPolicyRuleFilter each time
    // it is iterated.
    policyRules =
        request.getIncludeDefaultPolicyRules()
            ? policyRules
            : Collections2.filter(policyRules, new DefaultPolicyRuleFilter(false));
    MGMTAPI.EditablePolicyRuleSet editableRuleSet = null;
    // The UUID comparison is byte for byte, and the first match ends the search.
    if (request.hasPolicyRuleUuid()) {
      for (MGMTAPI.PolicyRule rule : policyRules) {
        if (rule.getUuidBytes().equals(request.getPolicyRuleUuidBytes())) {
          editableRuleSet = MGMTAPI.EditablePolicyRuleSet.newBuilder().addPolicyRule(rule).build();
          break;
        }
      }
      RpcPreconditions.checkArgument(editableRuleSet != null,
          "Policy rule with UUID " + request.getPolicyRuleUuid() + " does not exist.");
    } else {
      editableRuleSet = MGMTAPI.EditablePolicyRuleSet.newBuilder().addAllPolicyRule(policyRules)
          .build();
    }
    return MGMTAPI.ExportPolicyRulesResponse.newBuilder().setProtoDump(editableRuleSet.toString())
        .build();
  }

  /**
   * Parses the dump as an EditablePolicyRuleSet and rejects it if it holds any default rule.
   * Exactly one custom rule is applied on its own: updated when it carries a UUID, created
   * otherwise. Any other count, zero included, replaces the whole rule set with the imported
   * custom rules followed by the default rules currently stored. The request's creator is stamped
   * on the single rule or on the new set. Failures escape through sneakyThrow.
   */
  @Override
  public MGMTAPI.ImportPolicyRulesResponse importPolicyRules(
      MGMTAPI.ImportPolicyRulesRequest request) {
    try {
      TextProtoParser reader =
          new TextProtoParser(MGMTAPI.EditablePolicyRuleSet.getDefaultInstance());
      MGMTAPI.EditablePolicyRuleSet policyRuleSet = null;
      // A parse failure becomes an INVALID_ARGUMENTS error carrying the parser's message.
      try {
        policyRuleSet = (MGMTAPI.EditablePolicyRuleSet) reader.parse(request.getProtoDump());
      } catch (IOException e) {
        throw new ErrorResponseException(
            RPC.ErrorType.INVALID_ARGUMENTS,
            e.getMessage());
      }
      // Both filters below are views over the same parsed list, split by
      // DefaultPolicyRuleFilter(true) and (false).
      Collection<MGMTAPI.PolicyRule> policyRules = policyRuleSet.getPolicyRuleList();
      Collection<MGMTAPI.PolicyRule> defaultPolicyRules =
          Collections2.filter(policyRules, new DefaultPolicyRuleFilter(true));
      if (!defaultPolicyRules.isEmpty()) {
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
            "Must not import default policy rules: "
                + Arrays.toString(defaultPolicyRules.toArray()));
      }
      Collection<MGMTAPI.PolicyRule> customPolicyRules =
          Collections2.filter(policyRules, new DefaultPolicyRuleFilter(false));
      // The single rule keeps every imported field except the creator, which is overwritten from
      // the request.
      if (customPolicyRules.size() == 1) {
        MGMTAPI.PolicyRule policyRule = customPolicyRules.iterator().next();
        MGMTAPI.PolicyRule modifiedRule = policyRule.toBuilder()
            .setCreator(request.getCreator())
            .build();
        if (modifiedRule.hasUuid()) {
          updatePolicyRules(MGMTAPI.UpdatePolicyRulesRequest.newBuilder()
              .addPolicyRule(modifiedRule)
              .build());
        } else {
          createPolicyRule(
              MGMTAPI.CreatePolicyRuleRequest.newBuilder()
                  .setPolicyRule(modifiedRule)
                  .build());
        }
      } else {
        // The default rules currently in effect are kept and appended after the imported rules.
        Collection<MGMTAPI.PolicyRule> defaultRulesInManagement =
            Collections2.filter(getPolicyRules(MGMTAPI.GetPolicyRulesRequest.getDefaultInstance())
                .getPolicyRuleList(), new DefaultPolicyRuleFilter(true));
        // Imported custom rules are placed before the stored defaults in the new rule set.
        Iterable<MGMTAPI.PolicyRule> allPolicyRules =
            Iterables.concat(customPolicyRules, defaultRulesInManagement);
        createPolicyRuleSet(MGMTAPI.CreatePolicyRuleSetRequest.newBuilder()
            .setCreator(request.getCreator())
            .addAllPolicyRule(allPolicyRules).build());
      }
      return MGMTAPI.ImportPolicyRulesResponse.getDefaultInstance();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }


    /**
     * Returns the text form of all presets; the request is not read.
     */
    @Override
    public MGMTAPI.DumpPolicyPresetsResponse dumpPolicyPresets(
            MGMTAPI.DumpPolicyPresetsRequest request) {
        MGMTAPI.GetPolicyPresetsResponse getPolicyPresetsResponse = getPolicyPresets(MGMTAPI.GetPolicyPresetsRequest.getDefaultInstance());
        return MGMTAPI.DumpPolicyPresetsResponse.newBuilder()
                .setProtoDump(getPolicyPresetsResponse.toString())
                .build();
    }

    /**
     * Runs filterPolicyRules for the request's subject and returns either the merged policies or
     * the whole filter response as protobuf text.
     */
    @Override
    public MGMTAPI.DumpEffectivePolicyRulesResponse dumpEffectivePolicyRules(
            MGMTAPI.DumpEffectivePolicyRulesRequest request) throws ErrorResponseException {
        MGMTAPI.FilterPolicyRulesRequest filterRulesRequest = MGMTAPI.FilterPolicyRulesRequest.newBuilder()
            .setPolicySubject(request.getPolicySubject()).build();
        MGMTAPI.FilterPolicyRulesResponse filterRulesResponse = filterPolicyRules(filterRulesRequest);

        // Policies are merged in response order, taking a rule's preset policies when a preset is
        // attached. Protobuf mergeFrom lets later singular fields overwrite earlier ones and
        // appends repeated fields, so the last rule setting a field wins.
        if (request.getPoliciesOnly()) {
            MGMTAPI.Policies.Builder policiesBuilder = MGMTAPI.Policies.newBuilder();
            for (MGMTAPI.PolicyRule rule : filterRulesResponse.getPolicyRuleList()) {
                if (rule.hasPolicyPreset()) {
                    policiesBuilder.mergeFrom(rule.getPolicyPreset().getPolicies());
                } else {
                    policiesBuilder.mergeFrom(rule.getPolicies());
                }
            }
            return MGMTAPI.DumpEffectivePolicyRulesResponse.newBuilder()
                    .setProtoDump(policiesBuilder.toString())
                    .build();
        } else {
            return MGMTAPI.DumpEffectivePolicyRulesResponse.newBuilder()
                    .setProtoDump(filterRulesResponse.toString())
                    .build();
        }
    }

    /**
     * Converts the rule, creates it and returns the new rule's UUID as bytes.
     */
    @Override
    public MGMTAPI.CreateNotificationRuleResponse createNotificationRule(
            MGMTAPI.CreateNotificationRuleRequest request) {
        NOTIFICATIONSDATAMODEL.NotificationRule rule = ProtoConverter.convertFromApi(request.getRule());

        NOTIFICATIONS.CreateNotificationRuleRequest converted = NOTIFICATIONS.CreateNotificationRuleRequest.newBuilder()
                .setRuleToCreate(rule).build();
        ByteString uuidBytes = notificationsClient.createNotificationRule(converted).getUuidBytes();
        return MGMTAPI.CreateNotificationRuleResponse.newBuilder().setUuidBytes(uuidBytes).build();
    }

    /**
     * Sends the UUID bytes as given; the response is always the default instance.
     */
    @Override
    public MGMTAPI.DeleteNotificationRuleResponse deleteNotificationRule(
            MGMTAPI.DeleteNotificationRuleRequest request) {
        NOTIFICATIONS.DeleteNotificationRuleRequest converted = NOTIFICATIONS.DeleteNotificationRuleRequest.newBuilder()
                .setUuidBytes(request.getUuidBytes()).build();
        notificationsClient.deleteNotificationRule(converted);
        return MGMTAPI.DeleteNotificationRuleResponse.getDefaultInstance();
    }

    /**
     * The API request is not read; every stored notification rule is converted in response order.
     */
    @Override
    public MGMTAPI.GetNotificationRulesResponse getNotificationRules(
            MGMTAPI.GetNotificationRulesRequest request) {
        NOTIFICATIONS.GetNotificationRulesRequest converted = NOTIFICATIONS.GetNotificationRulesRequest.getDefaultInstance();
        NOTIFICATIONS.GetNotificationRulesResponse res = notificationsClient.getNotificationRules(converted);
        MGMTAPI.GetNotificationRulesResponse.Builder response = MGMTAPI.GetNotificationRulesResponse.newBuilder();
        for (NOTIFICATIONSDATAMODEL.NotificationRule notificationRule : res.getRuleList()) {
            response.addRule(ProtoConverter.convertToApi(notificationRule));
        }

        return response.build();
    }

    /**
     * Converts the rule and sets it; the response is always the default instance.
     */
    @Override
    public MGMTAPI.SetNotificationRuleResponse setNotificationRule(
            MGMTAPI.SetNotificationRuleRequest request) {
        NOTIFICATIONSDATAMODEL.NotificationRule rule = ProtoConverter.convertFromApi(request.getRule());

        NOTIFICATIONS.SetNotificationRuleRequest converted = NOTIFICATIONS.SetNotificationRuleRequest.newBuilder()
                .setRuleToSet(rule).build();
        notificationsClient.setNotificationRule(converted);
        return MGMTAPI.SetNotificationRuleResponse.getDefaultInstance();
    }

    /**
     * The duration must be present and not negative, and zero is accepted. The alert identifier
     * and the entity qualifiers are copied only when given.
     */
    @Override
    public MGMTAPI.SilenceAlertResponse silenceAlert(MGMTAPI.SilenceAlertRequest request)
            throws ErrorResponseException {
        if (!request.hasSilenceForS() || request.getSilenceForS() < 0) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Silence duration must be given");
        }

        AUTOMATION.SilenceAlertRequest.Builder silenceRequestBuilder = AUTOMATION.SilenceAlertRequest.newBuilder()
                .setSilenceForS(request.getSilenceForS());
        if (request.hasAlertIdentifier()) {
            silenceRequestBuilder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
        }
        if (request.hasQualifiers()) {
            silenceRequestBuilder.setEntity(ProtoConverter.convertFromApi(request.getQualifiers()));
        }

        automationClient.silenceAlert(silenceRequestBuilder.build());
        return MGMTAPI.SilenceAlertResponse.getDefaultInstance();
    }

    /**
     * Sends the same silence request as silenceAlert, but without any duration, carrying only the
     * optional identifier and qualifiers.
     */
    @Override
    public MGMTAPI.AcknowledgeAlertResponse acknowledgeAlert(
            MGMTAPI.AcknowledgeAlertRequest request) {
        AUTOMATION.SilenceAlertRequest.Builder silenceRequestBuilder = AUTOMATION.SilenceAlertRequest.newBuilder();
        if (request.hasAlertIdentifier()) {
            silenceRequestBuilder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
        }
        if (request.hasQualifiers()) {
            silenceRequestBuilder.setEntity(ProtoConverter.convertFromApi(request.getQualifiers()));
        }

        automationClient.silenceAlert(silenceRequestBuilder.build());

        return MGMTAPI.AcknowledgeAlertResponse.getDefaultInstance();
    }

    /**
     * The keystore calls here convert and forward. Operations with nothing to report reply with a
     * default instance; the others convert the keystore reply.
     */
    @Override
    public MGMTAPI.CreateNewUserKeystoreSlotResponse createNewUserKeystoreSlot(
            MGMTAPI.CreateNewUserKeystoreSlotRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.createNewUserKeystoreSlot(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.RemoveKeystoreSlotResponse removeKeystoreSlot(
            MGMTAPI.RemoveKeystoreSlotRequest request) {
        keystoreClient.removeKeystoreSlot(ProtoConverter.convertFromApi(request));
        return MGMTAPI.RemoveKeystoreSlotResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.SetEncryptedVolumeKeyResponse setEncryptedVolumeKey(
            MGMTAPI.SetEncryptedVolumeKeyRequest request) {
        keystoreClient.setEncryptedVolumeKey(ProtoConverter.convertFromApi(request));
        return MGMTAPI.SetEncryptedVolumeKeyResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.UnlockMasterKeystoreSlotResponse unlockMasterKeystoreSlot(
            MGMTAPI.UnlockMasterKeystoreSlotRequest request) {
        keystoreClient.unlockMasterKeystoreSlot(ProtoConverter.convertFromApi(request));
        return MGMTAPI.UnlockMasterKeystoreSlotResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.CreateMasterKeystoreSlotResponse createMasterKeystoreSlot(
            MGMTAPI.CreateMasterKeystoreSlotRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.createMasterKeystoreSlot(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetDefaultKeyStoreSlotParamsResponse getDefaultKeyStoreSlotParams(
            MGMTAPI.GetDefaultKeyStoreSlotParamsRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getDefaultKeyStoreSlotParams(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetKeyStoreSlotWithoutHashResponse getKeyStoreSlotWithoutHash(
            MGMTAPI.GetKeyStoreSlotWithoutHashRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getKeyStoreSlotWithoutHash(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetAddKeySlotDataResponse getAddKeySlotData(
            MGMTAPI.GetAddKeySlotDataRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getAddKeySlotData(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetEncryptedVolumeKeyResponse getEncryptedVolumeKey(
            MGMTAPI.GetEncryptedVolumeKeyRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getEncryptedVolumeKeys(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetEncryptStatusResponse getEncryptStatusRequest(
            MGMTAPI.GetEncryptStatusRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getEncryptStatus(ProtoConverter.convertFromApi(request)));
    }

    /**
     * Fetches the file's metadata dump from its volume, then collects stripe metadata dumps from
     * every replica device of each segment and stripe. A requested segment offset or stripe number
     * narrows the collection. Per-device retrieval errors, and a failure to parse the obsolete
     * layout text, are logged and added as text to the stripe dump list instead of failing the
     * call. Collection stops early once the gathered bytes exceed segmentDumpSizeLimit.
     */
    @Override
    public MGMTAPI.GetFileMetadataDumpResponse getFileMetadataDump(
            MGMTAPI.GetFileMetadataDumpRequest request) {

        Preconditions.checkArgument(!request.getVolumeUuidBytes().isEmpty(),
                "request is missing volume UUID");
        // Either a non-empty path or a positive file ID is required; when both are given, the ID
        // is used.
        Preconditions.checkArgument(
                !request.getFileBytes().isEmpty() || request.getFileId() > 0,
                "request is missing file ID or path");

        // The metadata management client is addressed as "volume:" followed by the UUID, with
        // interactive retries.
        final MRCMANAGEMENTServiceClient mrcClient = connectionFactory.
                getVolumeManagementClient("volume:" + request.getVolumeUuid(), RetryOptions.RetryBehavior.INTERACTIVE);

            MRCMANAGEMENT.GetFileMetadataDumpRequest.Builder apiRequestBuilder =
                    MRCMANAGEMENT.GetFileMetadataDumpRequest.newBuilder()
                    .setVolumeUuidBytes(request.getVolumeUuidBytes());
            if (request.getFileId() > 0) {
                apiRequestBuilder.setFileId(request.getFileId());
            } else {
                assert !request.getFileBytes().isEmpty();
                apiRequestBuilder.setFilePathBytes(request.getFileBytes());
            }

            final MRCMANAGEMENT.FileMetadataDump fileMetadataDump = mrcClient.
                    getFileMetadataDump(apiRequestBuilder.build()).getFileMetadataDump();

            MGMTAPI.GetFileMetadataDumpResponse.Builder apiResponseBuilder =
                    MGMTAPI.GetFileMetadataDumpResponse.newBuilder()
                    .setFileMetadataDump(ProtoConverter.convertToApi(fileMetadataDump));

            // The layout defaults to an empty one. The obsolete text form is parsed only when the
            // structured dynamic metadata is absent.
            MRCDATAMODEL.FileLayout fileLayout = MRCDATAMODEL.FileLayout.getDefaultInstance();
            if (fileMetadataDump.hasDynamicFileMetadata()) {
                fileLayout = fileMetadataDump.getDynamicFileMetadata().getFileLayout();
            } else if (!fileMetadataDump.getOBSOLETEDynamicFileMetadataBytes().isEmpty()) {
                try {
                    fileLayout = TextFormat.parse(
                            fileMetadataDump.getOBSOLETEDynamicFileMetadata(),
                            MRCDATAMODEL.DynamicFileMetadata.class).
                                getFileLayout();
                } catch (IOException e) {
                    String errMsg = String.format(
                            "segment dump for file %s could not be retrieved: %s",
                            fileMetadataDump.getFilePath(), e);
                    Logging.logMessage(Logging.LEVEL_INFO, this, errMsg);
                    apiResponseBuilder.addStripeMetadataDump(errMsg);
                }
            }
            // With no segments there are no stripe calls, and the response holds only the metadata
            // dump plus any parse message.
            if (fileLayout.getSegmentList().isEmpty()) {
                return apiResponseBuilder.build();
            }

            // Both assertions run only with assertions enabled.
            assert !request.getVolumeUuidBytes().isEmpty() : "invalid request " + request;
            assert fileMetadataDump.getFileId() > 0L : "incomplete metadata dump result " +
                            fileMetadataDump;

            // Called once before any stripe dump call; nothing in this method restores delegation
            // afterwards.
            RpcControl.clearDelegationForThread();
            // One request builder serves every call; the segment offset, stripe number and device
            // ID are overwritten before each build.
            STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest.Builder stripeDumpRequest =
                    STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest.newBuilder()
                        .setVolumeUuidBytes(request.getVolumeUuidBytes())
                        .setFileId(fileMetadataDump.getFileId());
            // Object block dumps are requested only when asked for; otherwise the field stays
            // unset.
            if (request.getIncludeObjectDumps()) {
                stripeDumpRequest.setIncludeObjectBlockDumps(request.getIncludeObjectDumps());
            }
            long dumpSize = 0;
            for (MRCDATAMODEL.Segment productSegment : fileLayout.getSegmentList()) {
                final long segmentStartOffset = productSegment.getStartOffset();
                // With a requested offset, every other segment is skipped, so an offset matching
                // no segment yields no stripe dumps.
                if (request.hasSegmentStartOffset() &&
                        request.getSegmentStartOffset() != segmentStartOffset) {
                    continue;
                }
                stripeDumpRequest.setSegmentStartOffset(segmentStartOffset);
                List<MRCDATAMODEL.ReplicaSet> stripes = productSegment.getStripeList();
                // Stripes are numbered by their position in the segment's stripe list, which is
                // what the requested stripe number is compared with.
                for (int i = 0; i < stripes.size(); ++i) {
                    if (request.hasStripeNumber() && i != request.getStripeNumber()) {
                        continue;
                    }
                    stripeDumpRequest.setStripeNumber(i);
                    // Every replica device of the stripe is asked in turn, so a stripe with three
                    // devices produces up to three dumps.
                    for (long deviceId : stripes.get(i).getDeviceIdList()) {
                        stripeDumpRequest.setDeviceId(deviceId);
                        try {
                            // A management client is created through sessionFactory for each
                            // device and call, with interactive retries.
                            ByteString dumpBytes = sessionFactory.createManagementClientForId(
                                    deviceId, RetryOptions.RetryBehavior.INTERACTIVE).
                                        getStripeMetadataDump(stripeDumpRequest.build()).
                                        getStripeMetadataDumpBytes();
                            // Empty dumps are neither added nor counted toward the size budget.
                            if (!dumpBytes.isEmpty()) {
                                apiResponseBuilder.addStripeMetadataDumpBytes(dumpBytes);
                                dumpSize += dumpBytes.size();
                            }
                            // Checked after each device, so the total can exceed the limit by at
                            // most one dump. For example, with the limit 10485760 and dumps of
                            // 6000000 bytes, the second device raises the total to 12000000. The
                            // response then returns with that segment offset and stripe number as
                            // the last ones.
                            if (dumpSize > segmentDumpSizeLimit.get()) {
                                apiResponseBuilder.setLastSegmentStartOffset(segmentStartOffset);
                                apiResponseBuilder.setLastStripeNumber(i);
                                return apiResponseBuilder.build();
                            }
                        } catch (IOException e) {
                            String errMessage = String.format(
                                    "segment dump for file %s (file id:%d, segment offset: %s, stripe: %s, device id: %s) could not be retrieved: %s",
                                    fileMetadataDump.getFilePath(), fileMetadataDump.getFileId(),
                                    segmentStartOffset, i, deviceId, e);
                            Logging.logMessage(Logging.LEVEL_INFO, this,
                                    errMessage);
                            apiResponseBuilder.addStripeMetadataDump(errMessage);
                        }
                    }
                }
            }
            return apiResponseBuilder.build();
    }


    /**
     * Splits the global file ID into volume UUID and file ID through CapabilityFactory. It then
     * asks that volume's management client, trying each target once, for the file path. The volume
     * UUID is always returned; the path only when the volume reported one.
     */
    @Override
    public MGMTAPI.ResolveGlobalFileIdResponse resolveGlobalFileId(MGMTAPI.ResolveGlobalFileIdRequest request) {
        CapabilityFactory capabilityFactory = new CapabilityFactory(request.getGlobalFileIdBytes());

        ByteString volumeUuidBytes = capabilityFactory.getVolumeUuidBytes();
        long fileId = capabilityFactory.getFileId();

        MRCMANAGEMENT.ResolveFilePathResponse filePathResponse = connectionFactory.getVolumeManagementClient(
                new VolumeId(capabilityFactory.getVolumeUuidBytes().toStringUtf8()).getPrefixedName(),
                RetryOptions.RetryBehavior.ONCE_PER_TARGET).resolveFilePath(
                MRCMANAGEMENT.ResolveFilePathRequest.newBuilder()
                        .setVolumeUuidBytes(volumeUuidBytes)
                        .setFileId(fileId)
                        .build()
        );

        MGMTAPI.ResolveGlobalFileIdResponse.Builder builder = MGMTAPI.ResolveGlobalFileIdResponse.newBuilder()
                .setVolumeUuidBytes(capabilityFactory.getVolumeUuidBytes());

        if (filePathResponse.hasFile()) {
            builder.setFileBytes(filePathResponse.getFileBytes());
        }

        return builder.build();
    }

    /**
     * Request contents are not forwarded; start and cancel reply with default instances, and
     * results are converted from the network test service.
     */
    @Override
    public MGMTAPI.StartNetworkTestResponse startNetworkTest(MGMTAPI.StartNetworkTestRequest request) {
        networkTestClient.startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest.getDefaultInstance());
        return MGMTAPI.StartNetworkTestResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.GetNetworkTestResultResponse getNetworkTestResult(MGMTAPI.GetNetworkTestResultRequest request) {
        return ProtoConverter.convertToApi(
                networkTestClient.getNetworkTestResult(NETWORKTESTMGMT.GetNetworkTestResultRequest.getDefaultInstance()));
    }

    @Override
    public MGMTAPI.CancelNetworkTestResponse cancelNetworkTest(MGMTAPI.CancelNetworkTestRequest request) {
        networkTestClient.cancelNetworkTest(NETWORKTESTMGMT.CancelNetworkTestRequest.getDefaultInstance());
        return MGMTAPI.CancelNetworkTestResponse.getDefaultInstance();
    }

    /**
     * Reads the cluster UUID metric and returns the first text value of the first entry. Null is
     * returned when the metric is unknown, was not received, or has no text values.
     */
    private String getClusterUuid() throws PBRPCException {
        String uuid = null;

        Map<String, SystemMetric> res = getSystemMetric(MetricContants.ServiceMetric.CLUSTER_UUID.getValue(),
                null);
        if (res != null && !res.isEmpty()) {
            SystemMetric sysMetric = res.values().iterator().next();
            if (sysMetric.textValues != null && !sysMetric.textValues.isEmpty()) {
                uuid = (String) sysMetric.textValues.iterator().next();
            }
        }

        return uuid;
    }

    /**
     * Sends an empty request and returns all tags the registry reports.
     */
    @Override
    public MGMTAPI.GetDeviceTagsResponse getDeviceTags(MGMTAPI.GetDeviceTagsRequest request) {
        DIRREGISTRY.GetDeviceTagsResponse response =
                registryClient.getDeviceTags(DIRREGISTRY.GetDeviceTagsRequest.getDefaultInstance());

        return MGMTAPI.GetDeviceTagsResponse.newBuilder()
                .addAllTag(response.getTagList())
                .build();
    }

    /**
     * Converts the request and forwards it to user management; nothing is returned.
     */
    @Override
    public void importAccessKeys(MGMTAPI.ImportAccessKeysRequest request) {
        userMgmtClient.importAccessKeyCredentials(ProtoConverter.convertFromApi(request));
    }

    /**
     * Converts the request, forwards it to the keystore service and converts the reply.
     */
    @Override
    public MGMTAPI.GetMasterKeystoreSlotsResponse getMasterKeystoreSlots(MGMTAPI.GetMasterKeystoreSlotsRequest request) {
        return ProtoConverter.convertToApi(
                keystoreClient.getMasterKeystoreSlots(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.RemoveMasterKeystoreSlotResponse removeMasterKeystoreSlot(MGMTAPI.RemoveMasterKeystoreSlotRequest request) {
        keystoreClient.removeMasterKeystoreSlot(ProtoConverter.convertFromApi(request));

        return MGMTAPI.RemoveMasterKeystoreSlotResponse.getDefaultInstance();
    }

    /**
     * Creates a volume analysis query limited to the given tenants and volumes. These are held in
     * sorted sets, so duplicates collapse. The query is registered to obtain an ID and then
     * started.
     */
    @Override
    public MGMTAPI.AnalyzeVolumesResponse analyzeVolumes(
            MGMTAPI.AnalyzeVolumesRequest request) throws PBRPCException {
        VolumeAnalysisQuery query = new VolumeAnalysisQuery(
                channelFactory,
                queryQueue,
                new TreeSet<>(request.getRestrictToTenantsList()),
                new TreeSet<>(request.getRestrictToVolumesList())
        );
        // Registration through QueryRegistry.getInstance() comes before runQuery, so the returned
        // ID can be passed to getQueryProgress and cancelQuery.
        String queryId = QueryRegistry.getInstance().register(query);

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Starting new analyze volumes query for user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), queryId);
        query.runQuery();
        return MGMTAPI.AnalyzeVolumesResponse.newBuilder().setQueryId(queryId).build();
    }

    /**
     * The query text is validated by setQuery before registration, so an invalid query is never
     * registered; its error is wrapped in a PBRPCException.
     */
    @Override
    public MGMTAPI.AnalyzeFilesResponse analyzeFiles(MGMTAPI.AnalyzeFilesRequest request)
            throws PBRPCException {
        FileAnalysisQuery query = new FileAnalysisQuery(channelFactory, queryQueue);
        try {
            query.setQuery(request.getQuery());
        } catch (ErrorResponseException e) {
            throw new PBRPCException(e);
        }

        String queryId = QueryRegistry.getInstance().register(query);
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Starting new analyze files query for user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), queryId);
        query.runQuery();
        return MGMTAPI.AnalyzeFilesResponse.newBuilder().setQueryId(queryId).build();
    }

    /**
     * At least one selected property is required. The query is registered before configure checks
     * the query text, and runQuery starts only after configure succeeds.
     */
    @Override
    @SneakyThrows
    public MGMTAPI.QueryFilesResponse queryFiles(MGMTAPI.QueryFilesRequest request) {
        if (request.getSelectPropertyList().isEmpty()) {
            throw new PBRPCException(ErrorResponses.ioError("Please select at least one file metadata property"));
        }
        FilesQuery query = new FilesQuery(channelFactory, queryQueue, request.getIterateAll());
        String queryId = QueryRegistry.getInstance().register(query);

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Starting new files query for user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), queryId);
        try {
            query.configure(request.getQuery(),
                    request.getSelectPropertyList(),
                    request.getGroupByPropertyList());
        } catch (ErrorResponseException e) {
            throw new PBRPCException(e);
        }

        query.runQuery();
        return MGMTAPI.QueryFilesResponse.newBuilder().setQueryId(queryId).build();
    }

    /**
     * Looks the query up by ID; an unknown ID raises ENTITY_NOT_FOUND and any recorded error
     * aborts with an I/O error. Counters and all current result rows are returned, with columns
     * decoded as UTF-8. Finished or cancelled queries are deregistered after this answer, so a
     * later poll with the same ID reports not found.
     */
    @Override
    @SneakyThrows
    public MGMTAPI.GetQueryProgressResponse getQueryProgress(MGMTAPI.GetQueryProgressRequest request) {
        QueryTask query = QueryRegistry.getInstance().find(request.getQueryId());
        if (query == null) {
            throw new PBRPCException(ErrorResponses.entityNotFound(
                    "Query " + request.getQueryId() + " not found. Wrong API service?"));
        }
        MGMTAPI.GetQueryProgressResponse.Builder builder = MGMTAPI.GetQueryProgressResponse.newBuilder();

        // Abort if the query reports any error
        if (query.getAnyError() != null) {
            throw new PBRPCException(ErrorResponses.ioError("Aborting query with error: " + query.getAnyError()));
        }

        boolean finished = query.isFinished();
        boolean cancelled = query.isCancelled();

        // Finished and cancelled gives CANCELLED, finished alone gives DONE, and an unfinished
        // query is reported RUNNING even when it has been cancelled.
        builder.setQueryStatus(
                finished ? (cancelled ? MGMTAPI.GetQueryProgressResponse.Status.CANCELLED
                        : MGMTAPI.GetQueryProgressResponse.Status.DONE)
                        : MGMTAPI.GetQueryProgressResponse.Status.RUNNING);
        builder.setItemsTotal(query.getItemsTotal())
                .setItemsProcessed(query.getItemsProcessed())
                .setVolumesTotal(query.getVolumesTotal())
                .setVolumesDone(query.getVolumesDone())
                .build();

        // A null row list adds no rows; each row is copied column by column.
        List<AGGREGATES.TableRow> tableRows = query.getResultRows();
        if (tableRows != null) {
            for (AGGREGATES.TableRow row : tableRows) {
                MGMTAPI.TableResultRow.Builder rowBuilder = MGMTAPI.TableResultRow.newBuilder();
                for (ByteString col : row.getColumnList()) {
                    rowBuilder.addColumn(col.toStringUtf8());
                }
                builder.addResultRow(rowBuilder);
            }
        }
        // Deregister finished or cancelled query
        if (finished || cancelled) {
            // The cast to QueryRun is required by deregister; the log line records final status
            // and processed against total items.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Deregistering query for user %s (%s) %s %d/%d",
                    RpcControl.getDelegationCredentialsForThread().getUsername(),
                    request.getQueryId(), builder.getQueryStatus(), builder.getItemsProcessed(), builder.getItemsTotal());
            QueryRegistry.getInstance().deregister((QueryRun) query);
        }
        return builder.build();
    }

    /**
     * Cancels the query but leaves it registered; the next getQueryProgress call sees it cancelled
     * and deregisters it.
     */
    @Override
    public MGMTAPI.CancelQueryResponse cancelQuery(MGMTAPI.CancelQueryRequest request)
            throws PBRPCException {
        QueryRun query = QueryRegistry.getInstance().find(request.getQueryId());
        if (query == null) {
            throw new PBRPCException(ErrorResponses.entityNotFound(
                    "Query " + request.getQueryId() + " not found. Wrong API service?"));
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Canceling query of user %s (%s)",
                RpcControl.getDelegationCredentialsForThread().getUsername(), request.getQueryId());
        query.cancel();
        return MGMTAPI.CancelQueryResponse.getDefaultInstance();
    }

    /**
     * Converts the request, forwards it to the health manager and converts the reply.
     */
    @Override
    public MGMTAPI.GetDeviceGroupsResponse getDeviceGroups(MGMTAPI.GetDeviceGroupsRequest request) {
        return ProtoConverter.convertToApi(healthManagerClient.getDeviceGroups(
                ProtoConverter.convertFromApi(request)));
    }

    /**
     * Looks up the calling user from the thread's delegation credentials; an unknown user raises
     * IOException. Groups, primary group, role and tenant memberships are copied only when
     * present.
     */
    @Override
    public MGMTAPI.WhoAmIResponse whoAmI(MGMTAPI.WhoAmIRequest request) throws IOException {
        RPC.UserCredentials userCredentials = RpcControl.getDelegationCredentialsForThread();
        USERMGMT.GetUsersRequest usersRequest = USERMGMT.GetUsersRequest.newBuilder()
                .addUserId(userCredentials.getUsername())
                .build();
        USERMGMT.GetUsersResponse usersResponse = userMgmtClient.getUsers(usersRequest);
        if (usersResponse.getUserConfigurationCount() == 0) {
            throw new IOException("No user configuration found for user " + userCredentials.getUsername());
        }
        USERDATAMODEL.UserConfiguration userConfiguration = usersResponse.getUserConfiguration(0);
        MGMTAPI.WhoAmIResponse.Builder builder = MGMTAPI.WhoAmIResponse.newBuilder()
                // Note: userId is equal to the username
                .setUserId(userCredentials.getUsername())
                .setUserName(userCredentials.getUsername());

        if (userConfiguration.getGroupCount() > 0) {
            builder.addAllGroup(userConfiguration.getGroupList());
        }
        if (userConfiguration.hasPrimaryGroup()) {
            builder.setPrimaryGroup(userConfiguration.getPrimaryGroup());
        }
        if (userConfiguration.getRoleCount() > 0) {
            // only the first role is reported
            builder.setManagementRole(userConfiguration.getRole(0).name());
        }
        if (userConfiguration.getMemberOfTenantIdCount() > 0) {
            builder.addAllMemberOfTenant(userConfiguration.getMemberOfTenantIdList());
        }
        if (userConfiguration.getAdminOfTenantIdCount() > 0) {
            builder.addAllAdminOfTenant(userConfiguration.getAdminOfTenantIdList());
        }
        return builder.build();
    }

    /**
     * Returns the same factory the session was built on.
     */
    @Override
    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, and at call sites T is inferred as an unchecked
        // exception type, so the compiler demands no throws clause while the original object is
        // thrown unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(e), so flow analysis sees the branch end; the method itself never returns
        // normally.
        throw (T) thrown;
    }
}
