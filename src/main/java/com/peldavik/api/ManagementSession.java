/*
 * Declares the operations behind the API's JSON-RPC calls and the web console: devices, volumes
 * and snapshots, tasks, support dumps, configurations, users, certificates, tenants, quotas,
 * licenses, labels, policy rules, alerts, keystore slots, file analysis and network tests.
 * ManagementInterfaceImpl returns the same ManagementSessionImpl to every caller, and JsonServlet
 * runs each call inside RpcControl.withDelegation with the caller's credentials. Many methods take
 * MGMTAPI messages, and ProtoConverter has conversions to the services' messages for many of them.
 */
package com.peldavik.api;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.rpc.ChannelFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The management operations of the API, for one caller: what the API service's JSON interface and
 * the web console call, implemented by ManagementSessionImpl.
 */
public interface ManagementSession {

    String getReleaseVersion();

    /**
     * The map is keyed by String. This method declares PBRPCException, which JsonServlet, when it
     * catches one, answers with SERVER_ERROR and the error type as data.
     */
    Map<String, SystemMetric> getSystemMetric(String metricName, List<String> qualifiers) throws PBRPCException;

    MGMTAPI.GetUnformattedDevicesResponse getUnformattedDevices(MGMTAPI.GetUnformattedDevicesRequest request);

    /**
     * ProtoConverter.convertUpdateDeviceRequest turns this request into the registry's. Status,
     * LED, health, mount state, filesystem check and trim method go over only when set, and tags
     * only when updateDeviceTags is true.
     */
    void updateDevice(MGMTAPI.UpdateDeviceRequest request);

    MGMTAPI.DeviceList getDeviceList(MGMTAPI.GetDeviceListRequest deviceListRequest);

    List getDeviceNetworkEndpoints(final long deviceId);

    List getServices(List entityFilter, String tenantFilter);

    MGMTAPI.ListVolumeMirrorsResponse listVolumeMirrors(MGMTAPI.ListVolumeMirrorsRequest listMirrorsRequest);

    void unregisterVolumeMirror(MGMTAPI.UnregisterVolumeMirrorRequest request);

    void disconnectMirroredVolume(String volumeUuid);

    String createMirroredVolume(MGMTAPI.CreateMirroredVolumeRequest request);

    List getRemoteVolumeMappingInfo(final List registryTargetList);

    /**
     * ProtoConverter.toGetVolumesRequest puts the request's volume uuids into the registry
     * request's uuid list.
     */
    List getVolumeList(final MGMTAPI.GetVolumeListRequest request);

    /**
     * ProtoConverter.convertToApi fills each VolumeMappingInfo's volumeUuid from the registry's
     * uuid field.
     */
    List getVolumeMappingInfos(MGMTAPI.GetVolumeMappingInfosRequest request);

    /**
     * ProtoConverter.toVolumeConfiguration copies this request's same-named fields into the
     * registry's volume metadata.
     */
    String createVolume(MGMTAPI.CreateVolumeRequest request);

    void updateVolume(MGMTAPI.UpdateVolumeRequest request);

    void eraseVolume(String volumeUuid, boolean force);

    void cancelVolumeErasure(String uuid);

    /**
     * Of the volume removals, only this one declares PBRPCException; eraseVolume and
     * cancelVolumeErasure declare no checked exception.
     */
    void deleteVolume(String volumeUuid) throws PBRPCException;

    long createSnapshot(String volumeUuid, String name, String comment, boolean expires);

    long createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest snapshotRequest);

    /**
     * pinned is a boxed Boolean, so null can be passed, unlike the primitive flags elsewhere in
     * this interface.
     */
    void updateSnapshot(String volumeUuid, String name, String comment, Boolean pinned);

    void deleteSnapshot(String volumeUuid, String name) throws PBRPCException;

    void eraseSnapshot(String volumeUuid, String name) throws PBRPCException;

    MGMTAPI.ListSnapshotsResponse listSnapshots(String volumeUuid);

    MGMTAPI.TriggerVolumeCheckpointResponse triggerVolumeCheckpoint(String volumeUuid);

    void publishBucketVolume(String volumeUuid, String bucketName) throws ErrorResponseException;

    void unpublishBucketVolume(String bucketName) throws ErrorResponseException;

    String resolveVolume(String name, String tenantDomain);

    String createTask(MGMTAPI.CreateTaskRequest createRequest);

    /**
     * ProtoConverter.convert copies the request and adds its task ids as restrictToTaskId; an
     * empty id list adds none.
     */
    List getTasks(MGMTAPI.GetTaskListRequest taskRequest);

    /**
     * Cancel, resume and retry each take a collection of task ids, so one call covers several
     * tasks.
     */
    void cancelTask(Collection<String> taskIds, boolean removePartialData, boolean removeTasks);

    void resumeTask(Collection<String> taskIds);

    void retryTask(Collection<String> taskIds);

    void addRegistryReplica(String deviceId, String comment);

    void removeRegistryReplica(String deviceId, String comment);

    List<String> listRegistryReplicas();

    /**
     * ProtoConverter.convertFromApi turns the request into AUTOMATION.GetActiveAlertsRequest;
     * alert state and severity map by enum name through ProtoConverter.convert.
     */
    List<MGMTAPI.FiringRule> getFiringRules(MGMTAPI.GetFiringRulesRequest req);

    /**
     * This declares IOException, while the dump status, cancel and file operations declare
     * AccessDeniedException instead.
     */
    boolean generateAsyncSupportDump(Integer ticketId) throws IOException;

    MGMTAPI.GetSupportDumpStatusResponse getSupportDumpStatus() throws AccessDeniedException;

    void cancelSupportDump() throws AccessDeniedException;

    File getSupportDumpFile(long dumpId) throws AccessDeniedException;

    MGMTAPI.GetSupportDumpResponse getSupportDump(String uuid);

    MGMTAPI.GetServiceDumpResponse getServiceDump(String serviceUuid, Integer maxAge)
            throws PBRPCException;

    void deleteService(String serviceUuid) throws PBRPCException;

    List getClientList(MGMTAPI.GetClientListRequest request) throws PBRPCException;

    Map getClientsByVolume(List<String> volumeUuids) throws PBRPCException;

    MGMTAPI.GetSystemStatisticsResponse getSystemStatistics() throws PBRPCException;

    MGMTAPI.ConfigureRuleResponse configureRule(MGMTAPI.ConfigureRuleRequest request)
            throws PBRPCException;

    MGMTAPI.GetRulesResponse getRules(MGMTAPI.GetRulesRequest request) throws PBRPCException;

    MGMTAPI.VolumeConfiguration getEffectiveVolumeConfiguration(String clusterUuid, String volumeUuid)
            throws PBRPCException;

    String exportConfiguration(MGMTAPI.ConfigurationType configurationType, String configId);

    /**
     * ProtoConverter.toApi copies the configuration service's GetGlobalConfigurationResponse into
     * this response. convertFromApi maps the ConfigurationType by enum name and throws
     * IllegalArgumentException for a name that GlobalConfigurationType lacks.
     */
    MGMTAPI.GetConfigurationResponse getConfigurations(MGMTAPI.ConfigurationType configurationType, String configId);

    /**
     * ProtoConverter.convertFromApi copies this request into
     * CONFIGURATION.CreateGlobalConfigurationRequest.
     */
    MGMTAPI.CreateConfigurationResponse createConfiguration(MGMTAPI.CreateConfigurationRequest request);

    void updateConfiguration(MGMTAPI.UpdateConfigurationRequest request) throws IOException;

    void setConfiguration(MGMTAPI.SetConfigurationRequest request) throws IOException;

    void deleteConfiguration(MGMTAPI.ConfigurationType configurationType, String id);

    /**
     * ProtoConverter.convertFromApi makes the USERMGMT CreateUserRequest and UpdateUserRequest;
     * both methods return the API's UserConfiguration.
     */
    MGMTAPI.UserConfiguration createUser(MGMTAPI.CreateUserRequest request);

    MGMTAPI.CreateAccessKeyCredentialsResponse createAccessKeyCredentials(MGMTAPI.CreateAccessKeyCredentialsRequest request);

    void deleteAccessKeyCredentials(MGMTAPI.DeleteAccessKeyCredentialsRequest request);

    MGMTAPI.UserConfiguration updateUser(MGMTAPI.UpdateUserRequest request);

    void deleteUser(String userName);

    /** Logs the user in against the user directories of the given system configuration (not stored). */
    USERMGMT.AuthenticateResponse testConfigurationWithUser(MGMTAPI.SystemConfiguration configuration, String user,
            String password);

    List<MGMTAPI.UserConfiguration> getUsers(List<String> userIds);

    void addCa(String caPemFile, String caKeyPemFile);

    void deleteCa(String fingerprint);

    java.util.List listCa();

    long addCsr(MGMTAPI.CertificateSigningRequest csr);

    void deleteCsr(long csrId);

    void decideCsr(long csrId, String effectiveSubject, boolean approve);

    /**
     * ProtoConverter.convertToApi maps CERTIFICATE.CsrState to the API's CsrState by enum name.
     */
    List<MGMTAPI.CertificateSigningRequest> listCsr(Optional<MGMTAPI.CsrState> stateOptional);

    MGMTAPI.AddCertificateResponse addCertificate(String pemString, String pemKey, long optionalFulfilledCsrId);

    MGMTAPI.Certificate exportCertificate(String fingerprint);

    void deleteCertificate(String fingerprint);

    void revokeCertificate(String fingerprint, MGMTAPI.CrlReason revocationReason);

    java.util.List listCertificates();

    void setCertificateSubject(String fingerprint, MGMTAPI.CertificateSubject subject);

    MGMTAPI.CertificateSubject getCertificateSubject(String fingerprint);

    void setCertificateOwner(String fingerprint, String tenantId);

    void importConfiguration(MGMTAPI.ConfigurationType type, String key, String configurationText);

    /**
     * ProtoConverter.tenantFromApi and tenantToApi map name to the tenant service's tenantName and
     * back, and other fields by name.
     */
    List<MGMTAPI.TenantDomainConfiguration> getTenants(List<String> ids);

    String setTenant(MGMTAPI.TenantDomainConfiguration tenantDomain, Collection<MGMTAPI.Label> onCreateLabel);

    void deleteTenant(String tenantId);

    MGMTAPI.ResolveTenantNameResponse resolveTenantName(MGMTAPI.ResolveTenantNameRequest req);

    /**
     * ProtoConverter.accountingEntityFromApi turns each ConsumingEntity into an ACCOUNTING.Entity,
     * copying fields by name.
     */
    Collection getAccounting(Collection<MGMTAPI.ConsumingEntity> usages);

    /**
     * ProtoConverter.topConsumerRequestFromApi and topConsumerResponseToApi map these to the
     * GetTopConsumer messages in ACCOUNTING.
     */
    MGMTAPI.GetTopCapacityConsumerResponse getTopConsumer(MGMTAPI.GetTopCapacityConsumerRequest request);

    /**
     * A Quota built by ProtoConverter.quotaUsageToApi carries exactly one consumer and one limit.
     */
    List<MGMTAPI.Quota> getQuota(MGMTAPI.GetQuotaRequest request);

    /**
     * ProtoConverter.quotaFromApi keeps only the first consumer of each quota; a limit type with
     * no matching unit name makes it throw IllegalArgumentException.
     */
    void setQuota(List<MGMTAPI.Quota> quotas);

    /**
     * The mail server settings arrive with each call; ProtoConverter.convertFromApi copies an
     * SmtpServerConfig into the global configuration's by field name.
     */
    void sendEmail(List<String> receipent, String subject, String content, String cc, String bcc, String attachmentName, String attachment, File[] attachments, MGMTAPI.SystemConfiguration.SmtpServerConfig smtp, boolean setContentHtml);

    MGMTAPI.AcceptTermsAndConditionsResponse acceptTermsAndConditions(String versionOfTermsAndConditions, String ip);

    MGMTAPI.SetLicenseKeyResponse setLicenseKey(MGMTAPI.SetLicenseKeyRequest att);

    MGMTAPI.GetLicenseResponse getLicense();

    /**
     * ProtoConverter.convertToApi maps the configuration service's LicenseVerificationResult by
     * enum name.
     */
    MGMTAPI.VerifyLicenseResponse verifyLicense(MGMTAPI.VerifyLicenseRequest request);

    /**
     * ProtoConverter.auditLogRequestFromApi and auditEventToApi convert the request and each event
     * by field name.
     */
    List getAuditLog(MGMTAPI.GetAuditLogRequest request);

    /**
     * ProtoConverter converts this request to DIRREGISTRY's and converts the response back.
     */
    MGMTAPI.GetLatestEventResponse getLatestEvent(MGMTAPI.GetLatestEventRequest request);

    String getApiUrl();

    List getDeviceIds(final String registryUuid);

    List getLabels(final MGMTAPI.Label.Namespace namespace, final String entityId, final MGMTAPI.Label.EntityType entityType, final String labelName);

    /**
     * LabelFromApiFunction and ProtoConverter.convertFromApi turn each MGMTAPI.Label into the
     * label service's LABEL.Label.
     */
    void setLabels(final Iterable<MGMTAPI.Label> labels);

    void deleteLabels(final Iterable<MGMTAPI.Label> labels);

    MGMTAPI.GetHealthManagerStatusResponse getHealthManagerStatus(MGMTAPI.GetHealthManagerStatusRequest req);

    /**
     * ProtoConverter has request and response converters for getPolicyRuleSets, getPolicyRules,
     * and each policy operation from createPolicyRule to getPolicyPresets.
     */
    MGMTAPI.GetPolicyRuleSetsResponse getPolicyRuleSets(MGMTAPI.GetPolicyRuleSetsRequest req);

    /**
     * DefaultPolicyRuleFilter can split a list of MGMTAPI.PolicyRule by its default flag.
     */
    MGMTAPI.GetPolicyRulesResponse getPolicyRules(MGMTAPI.GetPolicyRulesRequest req);

    /**
     * This declares ErrorResponseException, as do dumpEffectivePolicyRules, silenceAlert,
     * publishBucketVolume and unpublishBucketVolume.
     */
    MGMTAPI.FilterPolicyRulesResponse filterPolicyRules(MGMTAPI.FilterPolicyRulesRequest req)
            throws ErrorResponseException;

    MGMTAPI.CreatePolicyRuleResponse createPolicyRule(MGMTAPI.CreatePolicyRuleRequest request);

    MGMTAPI.UpdatePolicyRulesResponse updatePolicyRules(MGMTAPI.UpdatePolicyRulesRequest request);

    MGMTAPI.DeletePolicyRulesResponse deletePolicyRules(MGMTAPI.DeletePolicyRulesRequest request);

    MGMTAPI.CreatePolicyRuleSetResponse createPolicyRuleSet(MGMTAPI.CreatePolicyRuleSetRequest request);

    MGMTAPI.ChangePolicyRulePriorityResponse changePolicyRulePriority(MGMTAPI.ChangePolicyRulePriorityRequest request);

    MGMTAPI.GetPolicyPresetsResponse getPolicyPresets(MGMTAPI.GetPolicyPresetsRequest request);

    MGMTAPI.ResolvePolicyRuleNameResponse resolvePolicyRuleName(MGMTAPI.ResolvePolicyRuleNameRequest request);

    MGMTAPI.ExportPolicyRulesResponse exportPolicyRules(MGMTAPI.ExportPolicyRulesRequest request);

    MGMTAPI.ImportPolicyRulesResponse importPolicyRules(MGMTAPI.ImportPolicyRulesRequest request);

    MGMTAPI.DumpPolicyPresetsResponse dumpPolicyPresets(MGMTAPI.DumpPolicyPresetsRequest request);

    MGMTAPI.DumpEffectivePolicyRulesResponse dumpEffectivePolicyRules(MGMTAPI.DumpEffectivePolicyRulesRequest request)
            throws ErrorResponseException;

    MGMTAPI.CreateNotificationRuleResponse createNotificationRule(MGMTAPI.CreateNotificationRuleRequest request);

    MGMTAPI.DeleteNotificationRuleResponse deleteNotificationRule(MGMTAPI.DeleteNotificationRuleRequest request);

    MGMTAPI.GetNotificationRulesResponse getNotificationRules(MGMTAPI.GetNotificationRulesRequest request);

    /**
     * ProtoConverter copies NotificationRule both ways by field name.
     */
    MGMTAPI.SetNotificationRuleResponse setNotificationRule(MGMTAPI.SetNotificationRuleRequest request);

    MGMTAPI.SilenceAlertResponse silenceAlert(MGMTAPI.SilenceAlertRequest request)
            throws ErrorResponseException;

    MGMTAPI.AcknowledgeAlertResponse acknowledgeAlert(MGMTAPI.AcknowledgeAlertRequest request);

    /**
     * For each keystore request, ProtoConverter.convertFromApi makes the KEYSTORE message. The
     * request and response of getEncryptedVolumeKey map onto the keystore's plural
     * GetEncryptedVolumeKeys messages.
     */
    MGMTAPI.CreateNewUserKeystoreSlotResponse createNewUserKeystoreSlot(MGMTAPI.CreateNewUserKeystoreSlotRequest request);

    MGMTAPI.RemoveKeystoreSlotResponse removeKeystoreSlot(MGMTAPI.RemoveKeystoreSlotRequest request);

    MGMTAPI.SetEncryptedVolumeKeyResponse setEncryptedVolumeKey(MGMTAPI.SetEncryptedVolumeKeyRequest request);

    MGMTAPI.UnlockMasterKeystoreSlotResponse unlockMasterKeystoreSlot(MGMTAPI.UnlockMasterKeystoreSlotRequest request);

    MGMTAPI.CreateMasterKeystoreSlotResponse createMasterKeystoreSlot(MGMTAPI.CreateMasterKeystoreSlotRequest request);

    MGMTAPI.GetDefaultKeyStoreSlotParamsResponse getDefaultKeyStoreSlotParams(MGMTAPI.GetDefaultKeyStoreSlotParamsRequest request);

    MGMTAPI.GetKeyStoreSlotWithoutHashResponse getKeyStoreSlotWithoutHash(MGMTAPI.GetKeyStoreSlotWithoutHashRequest request);

    MGMTAPI.GetAddKeySlotDataResponse getAddKeySlotData(MGMTAPI.GetAddKeySlotDataRequest request);

    MGMTAPI.GetEncryptedVolumeKeyResponse getEncryptedVolumeKey(MGMTAPI.GetEncryptedVolumeKeyRequest request);

    MGMTAPI.GetEncryptStatusResponse getEncryptStatusRequest(MGMTAPI.GetEncryptStatusRequest request);

    /**
     * ProtoConverter.convertToApi copies an MRCMANAGEMENT.FileMetadataDump into the API's.
     */
    MGMTAPI.GetFileMetadataDumpResponse getFileMetadataDump(MGMTAPI.GetFileMetadataDumpRequest request);

    MGMTAPI.ResolveGlobalFileIdResponse resolveGlobalFileId(MGMTAPI.ResolveGlobalFileIdRequest request);

    MGMTAPI.StartNetworkTestResponse startNetworkTest(MGMTAPI.StartNetworkTestRequest request);

    /**
     * ProtoConverter.convertToApi copies the network test result from the NETWORKTESTMGMT
     * response.
     */
    MGMTAPI.GetNetworkTestResultResponse getNetworkTestResult(MGMTAPI.GetNetworkTestResultRequest request);

    MGMTAPI.CancelNetworkTestResponse cancelNetworkTest(MGMTAPI.CancelNetworkTestRequest request);

    MGMTAPI.GetDeviceTagsResponse getDeviceTags(MGMTAPI.GetDeviceTagsRequest request);

    /**
     * ProtoConverter.convertFromApi makes a USERMGMT.ImportAccessKeyCredentialsRequest from this
     * request.
     */
    void importAccessKeys(MGMTAPI.ImportAccessKeysRequest request);

    MGMTAPI.GetMasterKeystoreSlotsResponse getMasterKeystoreSlots(MGMTAPI.GetMasterKeystoreSlotsRequest request);

    MGMTAPI.RemoveMasterKeystoreSlotResponse removeMasterKeystoreSlot(MGMTAPI.RemoveMasterKeystoreSlotRequest request);

    /**
     * This declares PBRPCException, like analyzeFiles and cancelQuery; queryFiles and
     * getQueryProgress declare none.
     */
    MGMTAPI.AnalyzeVolumesResponse analyzeVolumes(MGMTAPI.AnalyzeVolumesRequest request)
            throws PBRPCException;

    MGMTAPI.AnalyzeFilesResponse analyzeFiles(MGMTAPI.AnalyzeFilesRequest request)
            throws PBRPCException;

    MGMTAPI.QueryFilesResponse queryFiles(MGMTAPI.QueryFilesRequest request);

    MGMTAPI.GetQueryProgressResponse getQueryProgress(MGMTAPI.GetQueryProgressRequest request);

    MGMTAPI.CancelQueryResponse cancelQuery(MGMTAPI.CancelQueryRequest request)
            throws PBRPCException;

    /**
     * ProtoConverter converts this request and its response to and from the health manager's
     * messages.
     */
    MGMTAPI.GetDeviceGroupsResponse getDeviceGroups(MGMTAPI.GetDeviceGroupsRequest request);

    MGMTAPI.WhoAmIResponse whoAmI(MGMTAPI.WhoAmIRequest request) throws IOException;

    ChannelFactory getChannelFactory();

    void regenerateDatabase(MGMTAPI.RegenerateDatabaseRequest request);

    MGMTAPI.MakeDeviceResponse makeDevice(MGMTAPI.MakeDeviceRequest request);

    /**
     * ProtoConverter.convert turns a list of MGMTAPI.MakeDeviceSettings into maintenance settings
     * in the same order.
     */
    MGMTAPI.MakeDevicesResponse makeDevices(MGMTAPI.MakeDevicesRequest request);
}
