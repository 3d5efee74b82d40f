/*
 * Declares the browser-side asynchronous form of a GWT RPC service for the web console. Every
 * method returns void and takes an AsyncCallback as its last parameter, and that callback later
 * receives either the call's result type or a failure. A caller builds a request object or plain
 * arguments from the shared packages, invokes the method on an RPC proxy, and carries on at once
 * while the reply travels back to onSuccess or onFailure on the browser's single thread. No state
 * is kept here, so calls can be issued in any order, but replies to concurrent calls can also
 * arrive in any order, so a screen that needs two results must wait for both callbacks.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.shared.CheckUserValidityResponse;
import com.peldavik.ui.webconsole.shared.EmailDescriptor;
import com.peldavik.ui.webconsole.shared.FailureDomain;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.PeldavikInitialSetupRequest;
import com.peldavik.ui.webconsole.shared.SetupReport;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateRequest;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateResponse;
import com.peldavik.ui.webconsole.shared.certificates.Certificate;
import com.peldavik.ui.webconsole.shared.certificates.CertificateAuthority;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.certificates.CreateCaRequest;
import com.peldavik.ui.webconsole.shared.certificates.DecideCsrRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateOwnerRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.ClientRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.ConfigurationType;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;
import com.peldavik.ui.webconsole.shared.configs.GeneralConfig;
import com.peldavik.ui.webconsole.shared.configs.GetUserConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;
import com.peldavik.ui.webconsole.shared.configs.NfsConfig;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;
import com.peldavik.ui.webconsole.shared.configs.SetNfsConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.SetUserParameters;
import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;
import com.peldavik.ui.webconsole.shared.configs.TestConfigurationWithUserResponse;
import com.peldavik.ui.webconsole.shared.configs.UpdateGeneralConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryConfigs;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryInfo;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;
import com.peldavik.ui.webconsole.shared.devices.DeviceNetworkEndpoint;
import com.peldavik.ui.webconsole.shared.devices.GetDeviceRequest;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditLogRequest;
import com.peldavik.ui.webconsole.shared.events.GetLatestEventRequest;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerConfig;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.keystore.MasterKeystoreSlotDescriptor;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
import com.peldavik.ui.webconsole.shared.login.LoginResponse;
import com.peldavik.ui.webconsole.shared.login.UserParameter;
import com.peldavik.ui.webconsole.shared.monitoring.SystemStats;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerResponse;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRuleConfigRequest;
import com.peldavik.ui.webconsole.shared.policies.ChangePolicyRulePriorityRequest;
import com.peldavik.ui.webconsole.shared.policies.CreatePolicyRuleRequest;
import com.peldavik.ui.webconsole.shared.policies.CreatePolicyRuleSetRequest;
import com.peldavik.ui.webconsole.shared.policies.DeletePolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.FilterPolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicyRuleSet;
import com.peldavik.ui.webconsole.shared.policies.UpdatePolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.BucketRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateMirroredVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.GetTenantResponse;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeMappingInfosRequest;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.List;
import java.util.Map;

/**
 * Arguments and callback result types cross between browser and server by value through GWT RPC
 * serialization, so each one must be serializable by GWT, and changing a field on a shared type
 * changes the wire format for both sides. Where the callback is typed Void, the call reports
 * completion only and onSuccess receives null.
 */
public interface XssuiServiceAsync {

  /**
   * All filtering travels inside the GetDeviceRequest object, and the result is the summary type
   * DeviceDescriptor; the richer DeviceDescriptorDetails comes only from getDevicesDetails, which
   * takes Long ids.
   */
  void getDevices(GetDeviceRequest request, AsyncCallback<List<DeviceDescriptor>> callback);

  void updateDevice(UpdateDeviceRequest request, AsyncCallback<Void> callback);

  /**
   * Volumes follow the same two-step shape as devices: this call yields VolumeDescriptor
   * summaries, and the next one turns a list of String ids into VolumeDescriptorDetails, so
   * volumes are addressed by String where devices use long values.
   */
  void getVolumeList(GetVolumeRequest request, AsyncCallback<List<VolumeDescriptor>> callback);

  void getVolumeDetailsList(List<String> volumeIds, AsyncCallback<List<VolumeDescriptorDetails>> callback);

  /**
   * The user name and password are plain String arguments inside the serialized request; the
   * outcome is a LoginResponse, which is also the result type of checkUserLoggedIn and
   * exitSetupWizardAndStartApplication, so one handler shape can serve all three.
   */
  void userLogin(String user, String password, AsyncCallback<LoginResponse> callback);

  void userLogout(AsyncCallback<Void> callback);

  /**
   * The result type here is CheckUserValidityResponse, not the LoginResponse that
   * checkUserLoggedIn returns, so handlers for these two calls cannot be swapped.
   */
  void checkUserValidity(AsyncCallback<CheckUserValidityResponse> callback);

  void getTasks(GetTaskListRequest request, AsyncCallback<List<TaskInfo>> callback);

  /**
   * A single String taskId selects the task, and the reply is one SubTasksSummary rather than a
   * list of TaskInfo entries.
   */
  void getSubTaskSummary(String taskId, AsyncCallback<SubTasksSummary> callback);

  /**
   * A String comes back on success; createVolume, createSnapshot and createMirroredVolume also
   * return a String, while createTenant, createUser and createPolicyRule report completion only.
   */
  void createTask(CreateTaskRequest request,  AsyncCallback<String> callback);

  /**
   * Erasure takes one request object; cancelVolumeErasure instead takes a list of volume id
   * Strings, so a cancellation can cover several volumes in one round trip.
   */
  void eraseVolume(EraseVolumeRequest eraseVolumeRequest, AsyncCallback<Void> callback);

  void createVolume(CreateVolumeRequest request, AsyncCallback<String> callback);

  void updateVolume(UpdateVolumeRequest request, AsyncCallback<Void> callback);

  void checkUserLoggedIn(AsyncCallback<LoginResponse> callback);

  /**
   * The id is a primitive long, so null cannot be passed; auto-unboxing a null Long at the call
   * site throws NullPointerException before any request is sent.
   */
  void getDeviceNetworkEndpoints(long id, AsyncCallback<List<DeviceNetworkEndpoint>> callback);

  void getDirectoryServiceAddress(AsyncCallback<String> callback);
  
  /**
   * The boolean flag is part of the request, so a caller that needs both the silenced and
   * unsilenced views makes two calls and merges the lists itself.
   */
  void getFiringRules(boolean withSilenced, AsyncCallback<List<FiringRule>> callback);

  void getServices(GetServiceRequest request, AsyncCallback<List<ServiceDescriptor>> callback);

  void getClientList(ClientRequest request, AsyncCallback<List<Client>> callback);

  void getSystemStats(AsyncCallback<SystemStats> callback);

  void getRules(AsyncCallback<List<RuleDescriptor>> callback);

  /**
   * The whole RuleDescriptor is sent, typically one taken from getRules, and the callback carries
   * no result, so a view that needs the stored state must call getRules again.
   */
  void configureRule(RuleDescriptor ruleDescriptor, AsyncCallback<Void> callback);

  void getNetworkConfig(AsyncCallback<NetworkConfig> callback);

  void setNetworkConfig(NetworkConfig networkConfig, AsyncCallback<Void> callback);

  /**
   * Reads take a QuotaRequest filter, while setQuota sends a complete List of Quota objects in one
   * call, so several quotas can be changed in a single round trip.
   */
  void getQuotas(QuotaRequest quotaRequest, AsyncCallback<List<Quota>> callback);

  void setQuota(List<Quota> quotas, AsyncCallback<Void> callback);

  void sendEmail(EmailDescriptor emailDescriptor, AsyncCallback<Void> asyncCallback);

  /**
   * The SMTP settings use a symmetric pair: the value returned here has the same type that
   * setSmtpServerConfig accepts, so a form can edit it and send it back.
   */
  void getSmtpServerConfig(AsyncCallback<SmtpServerConfig> asyncCallback);

  void setSmtpServerConfig(SmtpServerConfig smtpServerConfig, AsyncCallback<Void> asyncCallback);

  void getReleaseVersion(AsyncCallback<String> asyncCallback);

  /**
   * The result maps String keys to Client lists; for two ids passed in, a handler reading map.get
   * on a key with no entry gets null from Map.get, not an empty list, and must allow for that.
   */
  void getClientsByVolume(List<String> volumeIds, AsyncCallback<Map<String, List<Client>>> callback);

  /**
   * The same UserDirectoryConfigs type is read by getUserDirectoryConfigs and taken by
   * testSecuritySettingsWithUser, so a value can be tested before it is passed to this setter.
   */
  void setUserDirectoryConfigs(UserDirectoryConfigs userDirectoryConfigs, AsyncCallback<Void> saveConfigResponse);

  void getUserDirectoryConfigs(AsyncCallback<UserDirectoryConfigs> callback);

  void setTenant(TenantConfig tenant, AsyncCallback<Void> saveConfigCallback);

  /**
   * One method serves several configuration kinds, chosen by the ConfigurationType argument, with
   * the String id naming the entry within that kind.
   */
  void deleteConfiguration(ConfigurationType type, String id, AsyncCallback<Void> callback);

  void getFailureDomainConfigs(AsyncCallback<List<FailureDomain>> failureDomainCallback);

  /**
   * The request object carries all filtering; getLatestAuditLog returns the same AuditEvent type,
   * but it takes a list of GetLatestEventRequest objects instead.
   */
  void getAuditLog(AuditLogRequest auditLogRequest, AsyncCallback<List<AuditEvent>> auditLogCallback);

  void updateUserOwnParameters(UserParameter userParameter, AsyncCallback<Void> callback);

  void deleteServices(List<String> serviceIds, AsyncCallback<Void> callback);

  void processActionOnTask(ActionOnTasks actionOnTask, AsyncCallback<Void> callback);

  /**
   * Tenants use three different shapes: creation takes CreateTenantRequest, setTenant takes a
   * TenantConfig, and deletion takes only a String tenantId.
   */
  void createTenant(CreateTenantRequest request, AsyncCallback<Void> callback);

  void deleteTenant(String tenantId, AsyncCallback<Void> callback);


  /**
   * The reply is wrapped in a GetTenantResponse rather than returned as a bare list, unlike most
   * list calls in this interface.
   */
  void getTenants(TenantDomainRequest tenantDomainRequest, AsyncCallback<GetTenantResponse> callback);

  void getLicense(AsyncCallback<License> callback);

  /**
   * Both setLicenseKey and verifyLicense take one String and return a LicenseVerificationResult,
   * so the same result handling fits either call.
   */
  void setLicenseKey(String key, AsyncCallback<LicenseVerificationResult> callback);

  void getUserConfigs(GetUserConfigRequest getUserConfigRequest,
      AsyncCallback<List<UserConfiguration>> callback);

  /**
   * Creating and updating a user share the SetUserParameters type, so one form model can feed both
   * calls.
   */
  void updateUser(SetUserParameters setUserParameters, AsyncCallback<Void> callback);

  void createUser(SetUserParameters setUserParameters, AsyncCallback<Void> callback);

  void unpublishVolume(BucketRequest request, AsyncCallback<Void> callback);

  void getCAs(AsyncCallback<List<CertificateAuthority>> callback);

  void addCa(CreateCaRequest caRequest, AsyncCallback<Void> callback);

  /**
   * CA deletion is batched by String ids, as is deleteCertificate; deleteCsrs instead takes Long
   * ids.
   */
  void deleteCa(List<String> caId, AsyncCallback<Void> callback);

  /**
   * This is the only certificate mutation with a typed reply, AddCertificateResponse; the owner,
   * subject and delete calls report completion only.
   */
  void addCertificate(AddCertificateRequest addCertificateRequest, AsyncCallback<AddCertificateResponse> callback);

  void exportCertificate(String certificateId, AsyncCallback<Certificate> callback);

  void getCertificateSubject(String certificateId, AsyncCallback<CertificateSubject> callback);

  void getCertificates(AsyncCallback<List<CertificateRecord>> callback);

  void setCertificateOwner(SetCertificateOwnerRequest setCertOwner, AsyncCallback<Void> callback);

  void setCertificateSubject(SetCertificateSubjectRequest setCertificateSubjectRequest,
                             AsyncCallback<Void> callback);

  void deleteCertificate(List<String> certIds, AsyncCallback<Void> callback);

  void addCsr(CertificateSigningRequest csrRequest, AsyncCallback<Void> addCSRRequest);

  void getCsrList(AsyncCallback<List<CertificateSigningRequest>> csrRequest);

  void deleteCsrs(List<Long> decideCsrRequests, AsyncCallback<Void> callback);

  /**
   * Several CSR decisions travel as one list in a single round trip, with a single completion or
   * failure for the whole batch.
   */
  void decideCsr(List<DecideCsrRequest> decideCsrRequests, AsyncCallback<Void> decideCsrRequest);

  /**
   * Credentials and a UserDirectoryConfigs value are sent together, so a configuration can be
   * checked against a user with no prior call to the setter.
   */
  void testSecuritySettingsWithUser(String userName, String password, UserDirectoryConfigs ldapConfig,
                                    AsyncCallback<TestConfigurationWithUserResponse> securityTestCallback);

  /**
   * Several GetTopConsumerRequest objects share one round trip and come back as a list of
   * GetTopConsumerResponse objects.
   */
  void getTopConsumers(List<GetTopConsumerRequest> getTopconsumerRequests, AsyncCallback<List<GetTopConsumerResponse>> getTopConsumerCallback);

  void getAccounting(List<Entity> entityList, AsyncCallback<List<EntityUsage>> accountingCallback);

  void getVolumeMappingInfo(GetVolumeMappingInfosRequest mappingInfosRequest,
                            AsyncCallback<List<VolumeMappingInfo>> getVolumeMappingInfoCallback);

  void getSnapshotList(String volumId, AsyncCallback<List<VolumeSnapshot>> getSnapshotList);

  /**
   * The snapshot is described by three Strings and a primitive boolean readAccess, so that flag
   * cannot be left unset, and the callback receives a String.
   */
  void createSnapshot(String volumeId, String snapshotName, String snapshotDescription, boolean readAccess, AsyncCallback<String> createSnapshotCallback);

  void getLatestAuditLog(List<GetLatestEventRequest> getLogsRequest, AsyncCallback<List<AuditEvent>> logsCallback);

  /**
   * The result is a boxed Boolean; a handler that unboxes it directly, as in if (result), throws
   * NullPointerException when the value is null.
   */
  void isSetupWizardNeeded(AsyncCallback<Boolean> wizardNeededCallback);

  void getLabels(GetLabelsRequest labelsRequest, AsyncCallback<List<Label>> labelsCallback);

  void verifyLicense(String licenseString, AsyncCallback<LicenseVerificationResult>  verificationResult);

  void setS3ProxyConfig(S3ProxyConfig s3ProxyConfig, AsyncCallback<Void> configCallback);

  void getS3Config(AsyncCallback<S3ProxyConfig> s3ConfigCallback);

  void requestAccessKeyAction(AccessKeyActionRequest accessKeyActionRequest,  AsyncCallback<AccessKeyCredentials> credentialsCallback);

  void createSetupWizardSession(AsyncCallback<Void> createSessionCallback);

  /**
   * The setup reply is a Map keyed by SetupReport.SetupStep, with one SetupReport per key, so a
   * handler reads each step's report by its key.
   */
  void requestPeldavikInitialSetup(PeldavikInitialSetupRequest setupRequest, AsyncCallback<Map<SetupReport.SetupStep, SetupReport>> setupCallback);

  /**
   * Finishing the wizard sends a UserParameter and returns a LoginResponse, the same result type
   * as userLogin.
   */
  void exitSetupWizardAndStartApplication(UserParameter createAdmin, AsyncCallback<LoginResponse> loginCallback);

  void createMirroredVolume(CreateMirroredVolumeRequest mirroredVolumeRequest, AsyncCallback<String> mirroredVolumeCallback);

  void disconnectMirroredVolume(String mirroredVolumeUuid, AsyncCallback<Void> disconnectCallback);

  /**
   * The result uses VolumeMappingInfo, the same type getVolumeMappingInfo returns, so the same row
   * handling can render both lists.
   */
  void listRemoteVolumeNames(List<String> tenantIds, AsyncCallback<List<VolumeMappingInfo>> remoteNamesCallback);

  void setHealthManagerConfig(HealthManagerConfig healthManagerConfig, AsyncCallback<Void> healthManagerCfgCallback);

  void getHealthManagerConfig(AsyncCallback<HealthManagerConfig> healthManagerCfgCallback);

  void exitSetupWizard(AsyncCallback<Void> exitCallback);

  void getDevicesDetails(List<Long> ids, AsyncCallback<List<DeviceDescriptorDetails>> getDeviceCallback);

  void getLinksToServices(AsyncCallback<LinksToServices> linksToServicesCallback);

  /**
   * The limit arrives as a boxed Integer, so unboxing a null result into an int throws
   * NullPointerException.
   */
  void getPageLimit(AsyncCallback<Integer> getLimitCallback);

  void getPolicyRuleSets(AsyncCallback<List<PolicyRuleSet>> getRuleSetsCallback);

  /**
   * The policy calls each take their own request type for creation, filtering, update, deletion
   * and priority change, and all mutations report completion only.
   */
  void createPolicyRuleSets(CreatePolicyRuleSetRequest ruleSetRequest, AsyncCallback<Void> createRuleSetsCallback);

  void getPolicyRules(FilterPolicyRulesRequest getRulesRequest, AsyncCallback<List<PolicyRule>> getRulesCallback);

  void getPolicyPresets(AsyncCallback<List<PolicyPreset>> getRulePresetsCallback);

  void getNotificationRules(AsyncCallback<List<NotificationRule>> getNewRulesCallback);

  void silenceAlerts(List<SilenceAlertRequest> silenceRequestList, AsyncCallback<Void> silenceCallback);

  void createPolicyRule(CreatePolicyRuleRequest request, AsyncCallback<Void> createRuleCallback);

  void updatePolicyRules(UpdatePolicyRulesRequest request, AsyncCallback<Void> createRuleCallback);

  void deletePolicyRules(DeletePolicyRulesRequest request,AsyncCallback<Void> deleteRuleCallback);

  /**
   * Priority changes have their own request type, separate from updatePolicyRules, and the reply
   * carries no updated ordering, so a list view must call getPolicyRules again.
   */
  void changePolicyRulePriority(ChangePolicyRulePriorityRequest request, AsyncCallback<Void> changePriorityCallback);

  void setLabels(SetLabelsRequest labelsRequest, AsyncCallback<Void> labelsCallback);

  void cancelVolumeErasure(List<String> volumeIds, AsyncCallback<Void> cancelCallback);

  /**
   * The wait time is a boxed Integer, so null can be sent; the Void callback carries no dump data,
   * so status has to come from separate getSupportDumpStatus calls, and cancelSupportDump takes no
   * arguments.
   */
  void generateAsyncSupportDump(Integer waitSeconds, AsyncCallback<Void> callback);

  void getSupportDumpStatus(AsyncCallback<GetSupportDumpStatusResponse> callback);

  void cancelSupportDump(AsyncCallback<Void> callback);

  void deleteLabels(List<Label> labels, AsyncCallback<Void> labelsCallback);

  void getHealthManagerStatus(AsyncCallback<HealthManagerStatus> healthCallback);

  void getGeneralConfig(AsyncCallback<GeneralConfig> generalCallback);

  /**
   * Reading and writing use different types: getGeneralConfig returns GeneralConfig, while this
   * setter takes UpdateGeneralConfiguration, so a fetched value cannot be passed back unchanged.
   */
  void setGeneralConfig(UpdateGeneralConfiguration config, AsyncCallback<Void> setGeneralCallback);

  void setSecurityConfig(SecurityConfig securityConfig, AsyncCallback<Void> securityCallback);

  void getSecurityConfig(AsyncCallback<SecurityConfig> getSecurityCallback);

  /**
   * A String service id and a boxed Integer go out, and a boxed Integer comes back, so handlers
   * should allow for a null result before unboxing.
   */
  void uploadServiceDump(String serviceUuid, Integer id, AsyncCallback<Integer> uploadCallback);

  void getDeviceTags(AsyncCallback<List<String>> tagsCallback);

  void getDeviceManagerConfig(AsyncCallback<DeviceManagerConfig> getDeviceManagerCallback);

  void setDeviceManagerConfig(DeviceManagerConfig config, AsyncCallback<Void> setDeviceManagerCallback);

  void getDnsServerConfig(AsyncCallback<DnsServerConfig> getDnsServerConfigCallback);

  void setDnsServerConfig(DnsServerConfig config, AsyncCallback<Void> setDnsConfigCallback);

  void eraseSnapshot(EraseSnapshotRequest eraseSnapshotRequest, AsyncCallback<Void> eraseSnapshotCallback);

  void updateSnapshot(UpdateSnapshotRequest updateSnapshotRequest, AsyncCallback<Void> updateSnapshotCallback);

  void getClusterName(AsyncCallback<String> clusterNameCallback);

  /**
   * Key store state is read as a KeyStoreStatus, and changes go through requestKeyStoreAction,
   * which reports completion only.
   */
  void getEncryptStatus(AsyncCallback<KeyStoreStatus> masterKeyStoreCallback);

  void requestKeyStoreAction(KeyStoreActionRequest masterKeyStoreActionRequest,
                             AsyncCallback<Void> actionCallback);

  void getMasterKeystoreSlots(AsyncCallback<List<MasterKeystoreSlotDescriptor>> slotsCallback);

  void saveNotificationRules(NotificationRuleConfigRequest configRequest, AsyncCallback<Void> saveNotificationsCallback);

  /**
   * Metrics requests are batched as a list, and the reply is a list of SystemMetricResponse
   * objects.
   */
  void requestSystemMetrics(List<SystemMetricRequest> systemMetricRequest,AsyncCallback<List<SystemMetricResponse>> systemMetricsCallback);

  void getExternalStorageLocation(AsyncCallback<List<ExternalStorageLocation>> externalStorageCallback);

  void setExternalStorageLocation(ExternalStorageLocation externalStorageLocation 	, AsyncCallback<Void> saveCallback);

  void getDeviceGroups(AsyncCallback<List<DeviceGroup>> deviceGroupCallback);

  void getUserDirectoryInfos(AsyncCallback<List<UserDirectoryInfo>> userDirectoryInfosCallback);

  /**
   * Both analysis calls return a String, the same type that getQueryProgress and cancelQuery take
   * as queryId.
   */
  void analyzeVolume(AnalyzeVolumeRequest analyzeVolumeRequest, AsyncCallback<String> callback);

  void analyzeFiles(AnalyzeFilesRequest analyzeVolumeRequest, AsyncCallback<String> callback);

  void getQueryProgress(String queryId, AsyncCallback<GetQueryProgress> callback);

  /**
   * Cancellation returns a GetQueryProgress, the same type as a progress poll, so one handler can
   * render the state after either call.
   */
  void cancelQuery(String queryId, AsyncCallback<GetQueryProgress> callback);

  void getNfsConfig(AsyncCallback<NfsConfig> callback);

  /**
   * Reading returns NfsConfig, but writing takes a SetNfsConfigRequest, so a fetched value has to
   * be copied into the request type.
   */
  void setNfsConfig(SetNfsConfigRequest setNfsConfigRequest, AsyncCallback<Void> callback);

  void getVolumeMirrorsListList(String volumeUuId,  AsyncCallback<List<VolumeMirror>> callback);

  /**
   * Removal takes a request object, while the mirror list above is fetched by one String volume
   * id.
   */
  void unregisterVolumeMirror(UnregisterVolumeMirrorRequest unregisterVolumeMirrorRequest,
                              AsyncCallback<Void> callback);

}
