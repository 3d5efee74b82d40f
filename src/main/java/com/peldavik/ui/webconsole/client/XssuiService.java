/*
 * Declares the GWT RPC contract between the web console's browser client and its server, one
 * remote call per method. The calls cover login and sessions, devices, volumes and snapshots,
 * tasks, tenants, certificates, configuration, monitoring, policies, analysis queries and the
 * setup wizard. GWT RPC pairs such an interface with an asynchronous variant that the browser
 * calls, and the return value (or Void for void methods) reaches a callback. Every parameter,
 * return type and declared exception must be serializable by GWT RPC. Methods declare
 * AuthorizationException, RemoteException or both, so each caller's failure handling must follow
 * that method's own throws clause.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.peldavik.ui.webconsole.shared.AuthorizationException;
import com.peldavik.ui.webconsole.shared.CheckUserValidityResponse;
import com.peldavik.ui.webconsole.shared.EmailDescriptor;
import com.peldavik.ui.webconsole.shared.FailureDomain;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.PeldavikInitialSetupRequest;
import com.peldavik.ui.webconsole.shared.RemoteException;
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

import javax.annotation.Nullable;

/**
 * GWT RPC interface for the web console; the path is resolved against the module base URL, so the
 * servlet mapping must use the same "xtreemstorage" segment or every call fails with a 404.
 */
@RemoteServiceRelativePath("xtreemstorage")
public interface XssuiService extends RemoteService {
    /** @throws AuthorizationException when credentials are invalid or user has insufficient
     * permissions. */
    public LoginResponse userLogin(
            String userName, String password) throws AuthorizationException;
    /**
     * End the logged in session.
     */
    void userLogout();
    /**
     * Declares no checked exceptions, so the implementation cannot report an authorization failure
     * through a checked exception here; the answer travels in the response object instead.
     */
    public CheckUserValidityResponse checkUserValidity();
    /**
     * All filtering rides in the GetDeviceRequest object, so a new filter is a field added to that
     * shared class rather than a new parameter here. DeviceDescriptorDetails for chosen ids come
     * through getDevicesDetails instead.
     */
    public List<DeviceDescriptor> getDevices(GetDeviceRequest request) throws
            AuthorizationException, RemoteException;

    /**
     * Uses the same request-object pattern as getDevices. These VolumeDescriptor entries are a
     * different type from the VolumeDescriptorDetails that getVolumeDetailsList returns for given
     * references.
     */
    public List<VolumeDescriptor> getVolumeList(GetVolumeRequest request) throws
            AuthorizationException, RemoteException;

    /**
     * Takes a batch of String references in one round trip instead of one call per volume. The
     * list is sent as given, so even an empty list costs a full RPC call.
     */
    public List<VolumeDescriptorDetails> getVolumeDetailsList(
            List<String> volumeIdorName) throws AuthorizationException, RemoteException;

    /**
     * Declares both exceptions, so a caller that refreshes the task list repeatedly must handle an
     * authorization failure on every refresh, not only a remote one.
     */
    public List<TaskInfo> getTasks(GetTaskListRequest getTaskListRequest) throws AuthorizationException, RemoteException;

    /**
     * Unlike the neighbouring task calls, this declares no AuthorizationException, so callers only
     * handle RemoteException for it.
     */
    public SubTasksSummary getSubTaskSummary(String taskId) throws RemoteException;
    /**
     * Returns a String from the server, which the caller receives only in the success callback of
     * the asynchronous variant. getSubTaskSummary also identifies a task by a String.
     */
    public String createTask(CreateTaskRequest request) throws AuthorizationException,
            RemoteException;

    /**
     * Void return, so success is signalled only by the callback's success path.
     * cancelVolumeErasure is the separate batch call taking a List<String> of volumes.
     */
    public void eraseVolume(EraseVolumeRequest request) throws AuthorizationException, RemoteException;

    /**
     * createVolume returns a String, while updateVolume returns nothing. Both take a single
     * request object from the shared package, so adding a field means changing that class for
     * client and server together.
     */
    public String createVolume(CreateVolumeRequest request) throws
            AuthorizationException, RemoteException;

    /**
     * Written without the public modifier, which changes nothing in an interface; the method is
     * public like every other member here.
     */
    void updateVolume(UpdateVolumeRequest request) throws AuthorizationException, RemoteException;

    /**
     * Unlike checkUserValidity, this reports a missing or expired session by throwing
     * AuthorizationException rather than through the returned value.
     */
    public LoginResponse checkUserLoggedIn() throws AuthorizationException, RemoteException;

    /**
     * Takes a primitive long, so the device id can never be null on the wire, unlike the elements
     * of the List<Long> that getDevicesDetails accepts.
     */
    public List<DeviceNetworkEndpoint> getDeviceNetworkEndpoints(long deviceId)
            throws AuthorizationException, RemoteException;

     public String getDirectoryServiceAddress()
             throws AuthorizationException, RemoteException;

     /**
      * Returns nothing, so the updated device state is not handed back; the caller has to fetch
      * devices again to show the change.
      */
     public void updateDevice(UpdateDeviceRequest request) throws AuthorizationException, RemoteException;
     /**
      * The argument is a primitive boolean, so it always arrives as true or false and never null.
      */
     public List<FiringRule> getFiringRules(boolean acknowledged) throws AuthorizationException, RemoteException;
     /**
      * Declares only RemoteException; an authorization problem cannot surface as
      * AuthorizationException from this call.
      */
     public List<ServiceDescriptor> getServices(GetServiceRequest request) throws RemoteException;

     /**
      * Looks up clients through a ClientRequest object. getClientsByVolume instead returns clients
      * grouped per volume reference in a Map.
      */
     public List<Client> getClientList(ClientRequest req) throws AuthorizationException, RemoteException;

     public SystemStats getSystemStats() throws AuthorizationException, RemoteException;
     /**
      * RuleDescriptor is both the element type returned here and the argument of configureRule, so
      * a descriptor read here can be edited and passed straight back.
      */
     public List<RuleDescriptor> getRules() throws AuthorizationException, RemoteException;

    public void configureRule(RuleDescriptor rd) throws AuthorizationException, RemoteException;

    /**
     * getNetworkConfig and setNetworkConfig share the NetworkConfig type, so a read-modify-write
     * cycle sends a full NetworkConfig object back rather than a set of changed fields.
     */
    public NetworkConfig getNetworkConfig() throws AuthorizationException, RemoteException;

    public void setNetworkConfig(NetworkConfig config) throws AuthorizationException,
            RemoteException;

    /**
     * Reads quotas through a QuotaRequest filter, while setQuota takes a List<Quota> directly.
     * Quotas read here can therefore be edited and returned several at a time in one call.
     */
    public List<Quota> getQuotas(QuotaRequest getQuotaRequest) throws AuthorizationException, RemoteException;

    public void setQuota(List<Quota> setQuotaRequestList) throws AuthorizationException, RemoteException;

    /**
     * The browser only ships the EmailDescriptor. Any mail delivery happens on the server side of
     * the call.
     */
    public void sendEmail(EmailDescriptor emailDescriptor) throws AuthorizationException, RemoteException;

    /**
     * SmtpServerConfig is the type for both the getter and the setter below, so a read-edit-write
     * cycle passes the same object type both ways.
     */
    public SmtpServerConfig getSmtpServerConfig() throws AuthorizationException, RemoteException;
    public void setSmtpServerConfig(SmtpServerConfig value) throws AuthorizationException, RemoteException;

    /**
     * Declares AuthorizationException, so even fetching the release version String goes through
     * the same authorization handling as the other calls.
     */
    public String getReleaseVersion() throws AuthorizationException, RemoteException;
    /**
     * Answers many volumes in one round trip. It returns a Map whose String keys each map to a
     * List<Client>, instead of needing one getClientList call per volume.
     */
    public Map<String, List<Client>> getClientsByVolume(List<String> volumeRef) throws AuthorizationException, RemoteException;
    public void setUserDirectoryConfigs(UserDirectoryConfigs userDirectoryConfigs) throws AuthorizationException, RemoteException;
    /**
     * Returns the same UserDirectoryConfigs type that setUserDirectoryConfigs and
     * testSecuritySettingsWithUser accept, so a loaded object can be tried out and then stored
     * without conversion.
     */
    public UserDirectoryConfigs getUserDirectoryConfigs() throws AuthorizationException, RemoteException;
    /**
     * Tenants are changed through a TenantConfig here, created through a CreateTenantRequest and
     * deleted by a plain name String.
     */
    public void setTenant(TenantConfig tenantConfig) throws AuthorizationException, RemoteException;
    /**
     * Serves as one delete call for several kinds of configuration. The ConfigurationType argument
     * picks the kind and the String names the item, so both must match what the server recognises.
     */
    public void deleteConfiguration(ConfigurationType type, String ref) throws AuthorizationException, RemoteException;

    public List<FailureDomain> getFailureDomainConfigs() throws AuthorizationException, RemoteException;

    /**
     * Takes one AuditLogRequest, while getLatestAuditLog takes a list of GetLatestEventRequest.
     * Both return lists of AuditEvent.
     */
    List<AuditEvent> getAuditLog(AuditLogRequest request) throws AuthorizationException, RemoteException;
    /**
     * Takes a single UserParameter, the same type exitSetupWizardAndStartApplication accepts,
     * whereas updateUser and createUser take SetUserParameters.
     */
    void updateUserOwnParameters(UserParameter parameter) throws AuthorizationException, RemoteException;

    /**
     * Batch delete by a List<String> of service uuids; all of them go to the server in one call.
     */
    void deleteServices(List<String> serviceUuid) throws AuthorizationException, RemoteException;
    /**
     * A single ActionOnTasks object carries the action and whatever tasks it names, so all of it
     * travels in one round trip.
     */
    void processActionOnTask(ActionOnTasks actionOnTasks) throws AuthorizationException,
            RemoteException;

    /**
     * Creation takes a request object, deletion below takes only a tenant name String, and reads
     * take a TenantDomainRequest and return a GetTenantResponse.
     */
    void createTenant(CreateTenantRequest createTenantRequest) throws AuthorizationException, RemoteException;

    void deleteTenant(String name) throws AuthorizationException, RemoteException;
    public GetTenantResponse getTenants(TenantDomainRequest request) throws AuthorizationException, RemoteException;

    /**
     * Declares only RemoteException, so the license can be fetched without the
     * AuthorizationException path that setLicenseKey and verifyLicense have.
     */
    public License getLicense() throws RemoteException;

    /**
     * Has the same String-in, LicenseVerificationResult-out signature as verifyLicense, so one
     * result handler can serve both calls.
     */
    public LicenseVerificationResult setLicenseKey(String key) throws AuthorizationException, RemoteException;

    /**
     * Filtering rides in GetUserConfigRequest. The result is a list of UserConfiguration, which is
     * a different type from the SetUserParameters taken by updateUser and createUser.
     */
    public List<UserConfiguration> getUserConfigs(GetUserConfigRequest request) throws AuthorizationException, RemoteException;

    /**
     * updateUser and createUser share one argument type, SetUserParameters, and both return
     * nothing.
     */
    public void updateUser(SetUserParameters setUserParameters) throws AuthorizationException, RemoteException;
    public void createUser(SetUserParameters setUserParameters) throws AuthorizationException, RemoteException;

    /**
     * Returns every CertificateAuthority in one list, because no filter argument is taken.
     * deleteCa below removes entries by a List<String> of uuids.
     */
    public List<CertificateAuthority> getCAs() throws AuthorizationException, RemoteException;

    /**
     * Takes a BucketRequest and returns nothing; success shows only through the callback's success
     * path.
     */
    public void unpublishVolume(BucketRequest bucketRequest) throws AuthorizationException, RemoteException;

    /**
     * Declares only RemoteException, unlike deleteCa and the other certificate calls, which also
     * declare AuthorizationException.
     */
    public void addCa(CreateCaRequest createCaRequest) throws RemoteException;

    public void deleteCa(List<String> uuids) throws AuthorizationException, RemoteException;

    /**
     * Unlike the other certificate mutators, which are void, this returns an
     * AddCertificateResponse object.
     */
    public AddCertificateResponse addCertificate(AddCertificateRequest addCertificateRequest) throws AuthorizationException, RemoteException;

    /**
     * exportCertificate and getCertificateSubject each take one uuid String, so fetching data for
     * several certificates takes one call per uuid.
     */
    public Certificate exportCertificate(String uuid) throws AuthorizationException, RemoteException;

    public CertificateSubject getCertificateSubject(String uuid) throws AuthorizationException, RemoteException;

    /**
     * Takes no filter and returns every CertificateRecord in one list.
     */
    public List<CertificateRecord> getCertificates() throws AuthorizationException, RemoteException;

    /**
     * Owner and subject are changed through separate request objects, so changing both takes two
     * calls.
     */
    public void setCertificateOwner(SetCertificateOwnerRequest request) throws AuthorizationException, RemoteException;
    
    public void setCertificateSubject(SetCertificateSubjectRequest request) throws AuthorizationException, RemoteException;

    /**
     * Removes certificates in bulk by a List<String> of uuids, the same identifier form used by
     * deleteCa.
     */
    public void deleteCertificate(List<String> uuids) throws AuthorizationException, RemoteException;

    /**
     * addCsr sends one CertificateSigningRequest, and getCsrList returns them as a list of the
     * same type.
     */
    void addCsr(CertificateSigningRequest csr) throws AuthorizationException, RemoteException;

    List<CertificateSigningRequest> getCsrList() throws AuthorizationException, RemoteException;

    /**
     * Signing requests are removed by a List<Long>, not by the String uuids used for certificates
     * and CAs.
     */
    void deleteCsrs(List<Long> csrList) throws AuthorizationException, RemoteException;
    
    /**
     * Takes a list of DecideCsrRequest, so decisions on several signing requests travel in one
     * call.
     */
    void decideCsr(List<DecideCsrRequest> requests) throws AuthorizationException, RemoteException;

    /**
     * Takes a full UserDirectoryConfigs together with credentials so settings can be tried out
     * before they are stored through setUserDirectoryConfigs; declares only RemoteException.
     */
    TestConfigurationWithUserResponse testSecuritySettingsWithUser(
            String username, String password, UserDirectoryConfigs userDirectoryConfigs)
    throws RemoteException;

    /**
     * Requests and responses are both lists, so several top-consumer queries share one round trip.
     * Only RemoteException is declared.
     */
    List<GetTopConsumerResponse> getTopConsumers(List<GetTopConsumerRequest> request)
            throws RemoteException;

    /**
     * Takes a List<Entity> and returns a List<EntityUsage>, batching the accounting lookups into
     * one call. Only RemoteException is declared.
     */
    List<EntityUsage> getAccounting(List<Entity> entities) throws RemoteException;

    /**
     * Mapping data is filtered through GetVolumeMappingInfosRequest, while listRemoteVolumeNames
     * returns the same VolumeMappingInfo type from a list of names.
     */
    List<VolumeMappingInfo> getVolumeMappingInfo(GetVolumeMappingInfosRequest request)
            throws AuthorizationException, RemoteException;

    /**
     * Takes a single volume id String and returns all of its snapshots as VolumeSnapshot entries.
     */
    List<VolumeSnapshot> getSnapshotList(String volumeId)
        throws AuthorizationException, RemoteException;

    /**
     * The create_rwen flag is passed through as given; the returned String is the value produced
     * by the server for the new snapshot.
     */
    String createSnapshot(String volumeId, String snapshotName,
        String snapshotDescription, boolean create_rwen)
        throws AuthorizationException, RemoteException;

    /**
     * Batches several GetLatestEventRequest items into one call and merges the answers into one
     * List<AuditEvent>.
     */
    List<AuditEvent> getLatestAuditLog(List<GetLatestEventRequest> request) throws AuthorizationException, RemoteException;

    /**
     * Declares only RemoteException, so the client can ask about the setup wizard before any login
     * has taken place.
     */
    boolean isSetupWizardNeeded() throws RemoteException;

    /**
     * Labels are read through GetLabelsRequest, set through SetLabelsRequest and removed by
     * passing Label objects back to deleteLabels.
     */
    public List<Label> getLabels(GetLabelsRequest request) throws AuthorizationException, RemoteException;

    LicenseVerificationResult verifyLicense(String key) throws AuthorizationException, RemoteException;
    /**
     * The setter is named setS3ProxyConfig and the getter getS3Config; both use S3ProxyConfig, so
     * a read-edit-write cycle uses these two names.
     */
    public void setS3ProxyConfig(S3ProxyConfig config) throws AuthorizationException, RemoteException;
    public S3ProxyConfig getS3Config() throws AuthorizationException, RemoteException;

    /**
     * Whatever access key action the request object names comes back as one AccessKeyCredentials
     * value.
     */
    AccessKeyCredentials requestAccessKeyAction(AccessKeyActionRequest request)
            throws AuthorizationException, RemoteException;

    /**
     * Declares only RemoteException and takes no credentials, so it can be called before a user
     * session exists.
     */
    void createSetupWizardSession() throws RemoteException;

    /**
     * The result is keyed by SetupReport.SetupStep, one SetupReport per step that the server
     * reports on.
     */
    Map<SetupReport.SetupStep, SetupReport> requestPeldavikInitialSetup(PeldavikInitialSetupRequest request)
            throws AuthorizationException, RemoteException;

    /**
     * Returns a LoginResponse, so leaving the wizard this way also hands back login state for the
     * given user parameter; only AuthorizationException is declared.
     */
    LoginResponse exitSetupWizardAndStartApplication(UserParameter userParameter) throws AuthorizationException;

    /**
     * This call and the other mirror calls up to listRemoteVolumeNames declare only
     * RemoteException, without AuthorizationException.
     */
    String createMirroredVolume(CreateMirroredVolumeRequest request) throws RemoteException;

    /**
     * Identifies the mirrored volume only by a name String, not by a request object.
     */
    void disconnectMirroredVolume(String volumeName) throws RemoteException;

    /**
     * Takes a list of names and returns VolumeMappingInfo entries, the same type
     * getVolumeMappingInfo returns.
     */
    List<VolumeMappingInfo> listRemoteVolumeNames(
            List<String> volumeName) throws RemoteException;

    /**
     * The setter declares only RemoteException while the matching getter also declares
     * AuthorizationException.
     */
    void setHealthManagerConfig(HealthManagerConfig healthManagerConfig) throws RemoteException;
    public HealthManagerConfig getHealthManagerConfig() throws AuthorizationException, RemoteException;

    /**
     * Declares only AuthorizationException, so no RemoteException reaches the caller from this
     * call.
     */
    void exitSetupWizard() throws AuthorizationException;

    /**
     * Takes a List<Long> of device ids and returns a List<DeviceDescriptorDetails>, so details for
     * several devices come back in one round trip.
     */
    List<DeviceDescriptorDetails> getDevicesDetails(List<Long> deviceIds) throws AuthorizationException, RemoteException;

    /**
     * Declares only AuthorizationException; RemoteException is not part of this call's contract.
     */
    LinksToServices getLinksToServices() throws AuthorizationException;

    /**
     * Returns a primitive int, so a successful call always yields a number and never null.
     */
    int getPageLimit() throws AuthorizationException, RemoteException;
    
    /**
     * The policy rule calls from here through changePolicyRulePriority declare only
     * RemoteException.
     */
    List<PolicyRuleSet> getPolicyRuleSets() throws RemoteException;
    
    /**
     * Takes one CreatePolicyRuleSetRequest despite the plural method name.
     */
    void createPolicyRuleSets(CreatePolicyRuleSetRequest createRuleSetRequests) throws RemoteException;

    /**
     * Filters through FilterPolicyRulesRequest, while getPolicyRuleSets and getPolicyPresets take
     * no arguments.
     */
    List<PolicyRule> getPolicyRules(FilterPolicyRulesRequest request) throws RemoteException;
    
    List<PolicyPreset> getPolicyPresets() throws RemoteException;

    /**
     * Notification rules are read here as a list and written through saveNotificationRules with a
     * NotificationRuleConfigRequest. Neither call declares AuthorizationException.
     */
    List<NotificationRule> getNotificationRules() throws RemoteException;

    /**
     * Unlike the surrounding policy calls, this declares AuthorizationException too, and it
     * accepts a list so several alerts are silenced in one call.
     */
    void silenceAlerts(List<SilenceAlertRequest> request) throws AuthorizationException, RemoteException;

    /**
     * createPolicyRule, updatePolicyRules and deletePolicyRules each take their own request object
     * and return nothing.
     */
    void createPolicyRule(CreatePolicyRuleRequest request) throws RemoteException;

    void updatePolicyRules(UpdatePolicyRulesRequest request) throws RemoteException;

    void deletePolicyRules(DeletePolicyRulesRequest request) throws RemoteException;

    /**
     * Priority changes have their own request type rather than going through updatePolicyRules.
     */
    void changePolicyRulePriority(ChangePolicyRulePriorityRequest request)throws RemoteException;
    void setLabels(SetLabelsRequest labelRequest) throws AuthorizationException, RemoteException;
    /**
     * Takes a List<String> of volumes, so several erasures can be cancelled in one call.
     */
    void cancelVolumeErasure(List<String> volumes) throws AuthorizationException, RemoteException;

    void generateAsyncSupportDump(@Nullable Integer dumpOptions) throws AuthorizationException, RemoteException;
    GetSupportDumpStatusResponse getSupportDumpStatus() throws AuthorizationException, RemoteException;
    void cancelSupportDump() throws AuthorizationException, RemoteException;
    /**
     * Takes Label objects rather than ids, which is the same type getLabels returns.
     */
    void deleteLabels(List<Label> labels) throws AuthorizationException, RemoteException;
    HealthManagerStatus getHealthManagerStatus() throws AuthorizationException, RemoteException;
    /**
     * The getter returns GeneralConfig but the setter takes UpdateGeneralConfiguration, so a value
     * read here cannot be passed straight back to setGeneralConfig.
     */
    GeneralConfig getGeneralConfig() throws AuthorizationException, RemoteException;
    void setGeneralConfig(UpdateGeneralConfiguration request) throws AuthorizationException, RemoteException;
    /**
     * Unlike the general config pair, SecurityConfig serves as both the setter's argument and the
     * getter's result.
     */
    void setSecurityConfig(SecurityConfig request) throws AuthorizationException, RemoteException;
    SecurityConfig getSecurityConfig() throws AuthorizationException, RemoteException;
    /**
     * Uses boxed Integer for both the timeout and the result, so either one may carry null across
     * the RPC boundary.
     */
    Integer uploadServiceDump(String serviceName, Integer timeout)
            throws AuthorizationException, RemoteException;
    /**
     * Takes no arguments and returns plain Strings. Only RemoteException is declared.
     */
    List<String> getDeviceTags() throws RemoteException;
    /**
     * DeviceManagerConfig is read and written as one whole object with the setter below.
     */
    DeviceManagerConfig getDeviceManagerConfig()
            throws AuthorizationException, RemoteException;

    void setDeviceManagerConfig(DeviceManagerConfig deviceManagerConfig)
            throws AuthorizationException, RemoteException;

    /**
     * DnsServerConfig follows the same whole-object get and set pattern as the device manager
     * config.
     */
    DnsServerConfig getDnsServerConfig()
            throws AuthorizationException, RemoteException;

    void setDnsServerConfig(DnsServerConfig dnsServerConfig)
            throws AuthorizationException, RemoteException;

    /**
     * Snapshot removal and updates take request objects, unlike createSnapshot, which takes
     * separate arguments.
     */
    public void eraseSnapshot(EraseSnapshotRequest eraseSnapshotRequest)
            throws AuthorizationException, RemoteException;

    public void updateSnapshot(UpdateSnapshotRequest updateSnapshotRequest)
            throws AuthorizationException, RemoteException;
    
    /**
     * Returns a single String with no arguments, and declares both exceptions.
     */
    public String getClusterName() throws AuthorizationException, RemoteException;

    /**
     * The key store read calls declare only RemoteException, while requestKeyStoreAction also
     * declares AuthorizationException.
     */
    KeyStoreStatus getEncryptStatus() throws RemoteException;

    /**
     * Takes a KeyStoreActionRequest and returns nothing, so the resulting state is read back
     * through getEncryptStatus.
     */
    void requestKeyStoreAction(KeyStoreActionRequest keyStoreActionRequest) throws AuthorizationException, RemoteException;

    List<MasterKeystoreSlotDescriptor> getMasterKeystoreSlots() throws RemoteException;

    void saveNotificationRules(NotificationRuleConfigRequest request ) throws RemoteException;

    /**
     * Batches metric queries: a list of SystemMetricRequest goes in and a list of
     * SystemMetricResponse comes out in one round trip.
     */
    List<SystemMetricResponse> requestSystemMetrics(List<SystemMetricRequest> metricRequests) throws RemoteException;

    /**
     * The getter returns a list, while setExternalStorageLocation takes one
     * ExternalStorageLocation per call.
     */
    List<ExternalStorageLocation> getExternalStorageLocation() throws AuthorizationException, RemoteException;

    void setExternalStorageLocation(ExternalStorageLocation request) throws AuthorizationException, RemoteException;

    /**
     * Device groups and user directory infos are read-only here, and neither call declares
     * AuthorizationException.
     */
    List<DeviceGroup> getDeviceGroups() throws  RemoteException;

    List<UserDirectoryInfo> getUserDirectoryInfos() throws RemoteException;

    /**
     * Returns a query id string; pass it to getQueryProgress to poll the query and to cancelQuery
     * to stop it.
     */
    String analyzeVolume(AnalyzeVolumeRequest request) throws RemoteException;

    /**
     * Returns a query id in the same way as analyzeVolume, for use with getQueryProgress and
     * cancelQuery.
     */
    String analyzeFiles(AnalyzeFilesRequest request) throws RemoteException;

    /**
     * Takes the String returned by analyzeVolume or analyzeFiles. Each call returns one
     * GetQueryProgress snapshot, so following a query means calling this repeatedly.
     */
    GetQueryProgress getQueryProgress(String queryId) throws RemoteException;

    /**
     * Returns nothing, so the caller sees the effect only through later getQueryProgress calls.
     */
    void cancelQuery(String queryId) throws RemoteException;

    /**
     * The getter declares only RemoteException, while setNfsConfig also declares
     * AuthorizationException.
     */
    NfsConfig getNfsConfig() throws RemoteException;

    /**
     * The setter takes a SetNfsConfigRequest rather than the NfsConfig that getNfsConfig returns,
     * so a value read cannot be passed back unchanged.
     */
    void setNfsConfig(SetNfsConfigRequest request)
            throws AuthorizationException, RemoteException;

    /**
     * Takes one volume id String and returns that volume's VolumeMirror list. The method name is
     * used exactly as declared.
     */
    List<VolumeMirror> getVolumeMirrorsListList(String volumeId) throws AuthorizationException, RemoteException;

    /**
     * Removes a mirror registration through a request object and declares both exceptions, unlike
     * createMirroredVolume and disconnectMirroredVolume.
     */
    void unregisterVolumeMirror(UnregisterVolumeMirrorRequest request) throws AuthorizationException, RemoteException;
}
