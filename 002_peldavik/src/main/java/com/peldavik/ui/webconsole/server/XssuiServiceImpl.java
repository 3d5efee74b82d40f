package com.peldavik.ui.webconsole.server;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.SerializationPolicyProvider;
import com.peldavik.api.ManagementInterface;
import com.peldavik.api.ManagementSession;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.ui.webconsole.client.XssuiService;
import com.peldavik.ui.webconsole.shared.AuthorizationException.AuthorizationErrorType;
import com.peldavik.ui.webconsole.shared.AuthorizationException;
import com.peldavik.ui.webconsole.shared.CheckUserValidityResponse;
import com.peldavik.ui.webconsole.shared.EmailDescriptor;
import com.peldavik.ui.webconsole.shared.ErrorDetails;
import com.peldavik.ui.webconsole.shared.FailureDomain;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.RemoteException;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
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
import com.peldavik.ui.webconsole.shared.certificates.DelegationSubject;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateOwnerRequest;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.ClientRequest;
import com.peldavik.ui.webconsole.shared.configs.ClientConfig;
import com.peldavik.ui.webconsole.shared.configs.ClusterConfiguration;
import com.peldavik.ui.webconsole.shared.configs.ConfigurationType;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig;
import com.peldavik.ui.webconsole.shared.configs.GetUserConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;
import com.peldavik.ui.webconsole.shared.configs.GeneralConfig;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;
import com.peldavik.ui.webconsole.shared.configs.NetworkPair;
import com.peldavik.ui.webconsole.shared.configs.QosSettings;
import com.peldavik.ui.webconsole.shared.configs.SetUserParameters;
import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;
import com.peldavik.ui.webconsole.shared.configs.UpdateGeneralConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserMetadata;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceHealth;
import com.peldavik.ui.webconsole.shared.devices.DeviceNetworkEndpoint;
import com.peldavik.ui.webconsole.shared.devices.GetDeviceRequest;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditLogRequest;
import com.peldavik.ui.webconsole.shared.events.GetLatestEventRequest;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.keystore.MasterKeystoreSlotDescriptor;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
import com.peldavik.ui.webconsole.shared.login.LoginResponse;
import com.peldavik.ui.webconsole.shared.login.UserRole;
import com.peldavik.ui.webconsole.shared.monitoring.SystemStats;
import com.peldavik.ui.webconsole.shared.monitoring.TaskCount;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.CounterMapEntry;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerResponse;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRuleConfigRequest;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.queries.TableResultRow;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.NetworkEndpoint;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationAzure;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationPeldavik;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.MakeDeviceSettings;
import com.peldavik.ui.webconsole.shared.tasks.SubTaskInformation;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Peldavik;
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
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantInfoMapping;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;
import com.peldavik.webconsole.WebconsoleService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The server side of XssuiService, mapped at "xssui/xtreemstorage". GWT's RemoteServiceServlet is
 * a javax servlet and Jetty 11 serves jakarta ones, so this servlet decodes and answers the GWT RPC
 * calls itself through GWT's RPC class, with the serialization policy the GWT compile wrote beside
 * the module. Each call acts for the user of the HTTP session's UserSession ("usersession", as
 * DownloadingServlet reads it), whose management session is the one WebconsoleService put into the
 * servlet context.
 */
public class XssuiServiceImpl extends HttpServlet implements XssuiService, SerializationPolicyProvider {

    private static final long serialVersionUID = 1L;
    static final String USER_SESSION_ATTR = "usersession";

    private final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String payload = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        currentRequest.set(request);
        try {
            RPCRequest rpcRequest = RPC.decodeRequest(payload, getClass(), this);
            reply = RPC.invokeAndEncodeResponse(this, rpcRequest.getMethod(), rpcRequest.getParameters(),
                    rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
        } catch (IncompatibleRemoteServiceException e) {
            Logging.logMessage(4, this, "Incompatible web console RPC call: %s", e.getMessage());
            try {
                reply = RPC.encodeResponseForFailedRequest(null, e);
            } catch (SerializationException ex) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } catch (SerializationException e) {
            Logging.logError(4, this, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            currentRequest.remove();
        }
        response.setContentType("application/json;charset=utf-8");
        response.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The policy file "<strong name>.gwt.rpc" under the module's base path in the war. */
    @Override
    public SerializationPolicy getSerializationPolicy(String moduleBaseURL, String strongName) {
        String path;
        try {
            path = new URL(moduleBaseURL).getPath();
        } catch (IOException e) {
            return null;
        }
        String contextPath = getServletContext().getContextPath();
        if (path.startsWith(contextPath)) {
            path = path.substring(contextPath.length());
        }
        try (InputStream in = getServletContext().getResourceAsStream(
                SerializationPolicyLoader.getSerializationPolicyFileName(path + strongName))) {
            return in == null ? null : SerializationPolicyLoader.loadFromStream(in, null);
        } catch (IOException | java.text.ParseException e) {
            Logging.logMessage(4, this, "Could not read the serialization policy %s: %s", strongName, e);
            return null;
        }
    }

    private ManagementInterface managementInterface() {
        return (ManagementInterface) getServletContext().getAttribute(WebconsoleService.MANAGEMENT_INTERFACE_ATTR);
    }

    private UserSession userSession() throws AuthorizationException {
        HttpSession session = currentRequest.get().getSession(false);
        UserSession userSession = session == null ? null : (UserSession) session.getAttribute(USER_SESSION_ATTR);
        if (userSession == null) {
            throw new AuthorizationException(AuthorizationErrorType.NOT_LOGGED_IN);
        }
        return userSession;
    }

    /** A management call made for the session's user. */
    private interface ManagementCall<T> {
        T call(ManagementSession session) throws Exception;
    }

    private <T> T forUser(ManagementCall<T> call) throws RemoteException {
        UserSession session = userSession();
        try (RpcControl.Scope scope = RpcControl.withDelegation(session.getAuthenticatedUser().getUserCredentials())) {
            return call.call(session.getMgmtSession());
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw remoteException(e);
        }
    }

    private static RemoteException remoteException(Exception e) {
        if (e instanceof PBRPCException && ((PBRPCException) e).getErrorType() == ErrorType.ACCESS_DENIED) {
            return new AuthorizationException(AuthorizationErrorType.NOT_AUTHORIZED, e.getMessage());
        }
        return new RemoteException(e.getMessage());
    }

    private static LoginResponse loginResponse(UserCredentials credentials) {
        LoginResponse.Builder response = new LoginResponse.Builder()
                .loggedInUserId(credentials.getUsername())
                .userRole(Strings.isNullOrEmpty(credentials.getRole()) ? null : UserRole.valueOf(credentials.getRole()));
        if (credentials.hasTenantDomain()) {
            response.loggedInTenantId(credentials.getTenantDomain()).addMemberOfTenant(credentials.getTenantDomain());
        }
        return response.build();
    }

    @Override
    public LoginResponse userLogin(String userName, String password) throws AuthorizationException {
        UserCredentials credentials;
        try {
            credentials = managementInterface().authenticate(userName, password);
        } catch (PBRPCException e) {
            throw new AuthorizationException(e.getErrorType() == ErrorType.ACCESS_DENIED
                    ? AuthorizationErrorType.NOT_AUTHORIZED : AuthorizationErrorType.FAILED, e.getMessage());
        } catch (RuntimeException e) {
            throw new AuthorizationException(AuthorizationErrorType.CONNECTION_ERROR, e.getMessage());
        }
        HttpSession session = currentRequest.get().getSession(true);
        session.setAttribute(USER_SESSION_ATTR, new UserSession(new UserSession.AuthenticatedUser(credentials),
                managementInterface().getRpcImplementation()));
        return loginResponse(credentials);
    }

    @Override
    public void userLogout() {
        HttpSession session = currentRequest.get().getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    @Override
    public LoginResponse checkUserLoggedIn() throws AuthorizationException, RemoteException {
        return loginResponse(userSession().getAuthenticatedUser().getUserCredentials());
    }

    @Override
    public String getReleaseVersion() throws AuthorizationException, RemoteException {
        return forUser(ManagementSession::getReleaseVersion);
    }

    @Override
    public void deleteServices(List<String> serviceUuids) throws AuthorizationException, RemoteException {
        forUser(session -> {
            for (String uuid : serviceUuids) {
                session.deleteService(uuid);
            }
            return null;
        });
    }

    @Override
    public void cancelVolumeErasure(List<String> volumes) throws AuthorizationException, RemoteException {
        forUser(session -> {
            for (String volumeUuid : volumes) {
                session.cancelVolumeErasure(volumeUuid);
            }
            return null;
        });
    }

    /** Tenants are deleted as tenants; the other types through the configuration of that type. */
    @Override
    public void deleteConfiguration(ConfigurationType type, String ref) throws AuthorizationException, RemoteException {
        forUser(session -> {
            if (type == ConfigurationType.TENANT_DOMAIN) {
                session.deleteTenant(ref);
            } else {
                session.deleteConfiguration(MGMTAPI.ConfigurationType.valueOf(type.name()), ref);
            }
            return null;
        });
    }

    @Override
    public void deleteCsrs(List<Long> csrList) throws AuthorizationException, RemoteException {
        forUser(session -> {
            for (long csrId : csrList) {
                session.deleteCsr(csrId);
            }
            return null;
        });
    }

    @Override
    public void addCa(CreateCaRequest createCaRequest) throws RemoteException {
        forUser(session -> {
            session.addCa(createCaRequest.getCertificate(), createCaRequest.getKey());
            return null;
        });
    }

    /** A CA, like a certificate, is named by its fingerprint. */
    @Override
    public void deleteCa(List<String> uuids) throws AuthorizationException, RemoteException {
        forUser(session -> {
            for (String fingerprint : uuids) {
                session.deleteCa(fingerprint);
            }
            return null;
        });
    }

    @Override
    public void deleteCertificate(List<String> uuids) throws AuthorizationException, RemoteException {
        forUser(session -> {
            for (String fingerprint : uuids) {
                session.deleteCertificate(fingerprint);
            }
            return null;
        });
    }

    @Override
    public void setCertificateOwner(SetCertificateOwnerRequest request) throws AuthorizationException, RemoteException {
        forUser(session -> {
            session.setCertificateOwner(request.getSerialNumber(), request.getTenantId());
            return null;
        });
    }

    @Override
    public void addCsr(CertificateSigningRequest csr) throws AuthorizationException, RemoteException {
        MGMTAPI.CertificateSigningRequest.Builder request = MGMTAPI.CertificateSigningRequest.newBuilder();
        if (csr.getCsrDescription() != null) {
            request.setCsrDescription(csr.getCsrDescription());
        }
        if (csr.getSubject() != null) {
            request.setSubject(csr.getSubject());
        }
        forUser(session -> session.addCsr(request.build()));
    }

    @Override
    public List<CertificateSigningRequest> getCsrList() throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<CertificateSigningRequest> csrs = new ArrayList<>();
            for (MGMTAPI.CertificateSigningRequest csr : session.listCsr(Optional.empty())) {
                csrs.add(new CertificateSigningRequest.Builder()
                        .csrId(csr.getCsrId())
                        .csrDescription(csr.getCsrDescription())
                        .subject(csr.getSubject())
                        .state(CertificateSigningRequest.CsrState.valueOf(csr.getState().name()))
                        .certificateFingerprint(csr.getCertificateFingerprint())
                        .build());
            }
            return csrs;
        });
    }

    @Override
    public void decideCsr(List<DecideCsrRequest> requests) throws AuthorizationException, RemoteException {
        forUser(session -> {
            for (DecideCsrRequest request : requests) {
                session.decideCsr(request.getCsrId(), request.getEffectiveSubject(), request.isApprove());
            }
            return null;
        });
    }

    @Override
    public List<VolumeSnapshot> getSnapshotList(String volumeId) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<VolumeSnapshot> snapshots = new ArrayList<>();
            for (MGMTAPI.VolumeSnapshot snapshot : session.listSnapshots(volumeId).getSnapshotList()) {
                snapshots.add(new VolumeSnapshot.Builder()
                        .volumeUuid(snapshot.getVolumeUuid())
                        .name(snapshot.getName())
                        .version(snapshot.getVersion())
                        .comment(snapshot.getComment())
                        .createdAtTimestampMillis(snapshot.getCreatedAtTimestampMillis())
                        .pinned(snapshot.getPinned())
                        .build());
            }
            return snapshots;
        });
    }

    @Override
    public void updateSnapshot(UpdateSnapshotRequest request) throws AuthorizationException, RemoteException {
        forUser(session -> {
            session.updateSnapshot(request.getVolumeUuid(), request.getName(), request.getComment(),
                    request.getPinned());
            return null;
        });
    }

    @Override
    public void eraseSnapshot(EraseSnapshotRequest request) throws AuthorizationException, RemoteException {
        forUser(session -> {
            session.eraseSnapshot(request.getVolumeUuid(), request.getName());
            return null;
        });
    }

    @Override
    public List<VolumeMirror> getVolumeMirrorsListList(String volumeId) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<VolumeMirror> mirrors = new ArrayList<>();
            for (MGMTAPI.VolumeMirror mirror : session.listVolumeMirrors(
                    MGMTAPI.ListVolumeMirrorsRequest.newBuilder().setVolumeUuid(volumeId).build()).getVolumeMirrorList()) {
                mirrors.add(new VolumeMirror.Builder()
                        .volumeUuid(mirror.getVolumeUuid())
                        .mirrorClusterUuid(mirror.getMirrorClusterUuid())
                        .mirrorVolumeUuid(mirror.getMirrorVolumeUuid())
                        .lastSeenTimestampMillis(mirror.getLastSeenTimestampMillis())
                        .build());
            }
            return mirrors;
        });
    }

    @Override
    public void unregisterVolumeMirror(UnregisterVolumeMirrorRequest request) throws AuthorizationException, RemoteException {
        forUser(session -> {
            session.unregisterVolumeMirror(MGMTAPI.UnregisterVolumeMirrorRequest.newBuilder()
                    .setVolumeUuid(request.getSourceVolumeUuid())
                    .setMirrorVolumeUuid(request.getMirrorVolumeUuid()).build());
            return null;
        });
    }

    /** The registry's licence details; its refusal reaches the client as a RemoteException. */
    @Override
    public License getLicense() throws RemoteException {
        MGMTAPI.GetLicenseResponse license = forUser(ManagementSession::getLicense);
        return new License.Builder()
                .customerName(license.getCustomerName())
                .setInfoMessage(license.getLicenseInfoMessage())
                .setWarningMessage(license.getLicenseWarningMessage())
                .expiryDateTimestampInS(license.getExpiryDateTimestampS())
                .limitedToTotalLogicalBytes(license.getLimitedToTotalLogicalBytes())
                .limitedToTotalPhysicalBytes(license.getLimitedToTotalDeviceCapacityBytes())
                .limitedToExternalStorageTotalBytes(license.getLimitedToExternalStorageTotalLogicalBytes())
                .build();
    }

    @Override
    public LicenseVerificationResult setLicenseKey(String key) throws AuthorizationException, RemoteException {
        return LicenseVerificationResult.valueOf(forUser(session -> session.setLicenseKey(
                MGMTAPI.SetLicenseKeyRequest.newBuilder().setKey(key).build())).getVerificationResult().name());
    }

    @Override
    public LicenseVerificationResult verifyLicense(String key) throws AuthorizationException, RemoteException {
        return LicenseVerificationResult.valueOf(forUser(session -> session.verifyLicense(
                MGMTAPI.VerifyLicenseRequest.newBuilder().setKey(key).build())).getVerificationResult().name());
    }

    @Override
    public List<String> getDeviceTags() throws RemoteException {
        return new ArrayList<>(forUser(session -> session.getDeviceTags(
                MGMTAPI.GetDeviceTagsRequest.getDefaultInstance())).getTagList());
    }

    @Override
    public String analyzeVolume(AnalyzeVolumeRequest request) throws RemoteException {
        MGMTAPI.AnalyzeVolumesRequest.Builder analyze = MGMTAPI.AnalyzeVolumesRequest.newBuilder();
        if (request.getRestrictToTenants() != null) {
            analyze.addAllRestrictToTenants(request.getRestrictToTenants());
        }
        if (request.getRestrictToVolumes() != null) {
            analyze.addAllRestrictToVolumes(request.getRestrictToVolumes());
        }
        return forUser(session -> session.analyzeVolumes(analyze.build())).getQueryId();
    }

    @Override
    public String analyzeFiles(AnalyzeFilesRequest request) throws RemoteException {
        return forUser(session -> session.analyzeFiles(MGMTAPI.AnalyzeFilesRequest.newBuilder()
                .setQuery(request.getQuery()).build())).getQueryId();
    }

    @Override
    public GetQueryProgress getQueryProgress(String queryId) throws RemoteException {
        MGMTAPI.GetQueryProgressResponse progress = forUser(session -> session.getQueryProgress(
                MGMTAPI.GetQueryProgressRequest.newBuilder().setQueryId(queryId).build()));
        GetQueryProgress.Builder result = new GetQueryProgress.Builder()
                .queryStatus(GetQueryProgress.Status.valueOf(progress.getQueryStatus().name()))
                .itemsTotal(progress.getItemsTotal())
                .itemsProcessed(progress.getItemsProcessed())
                .volumesTotal((int) progress.getVolumesTotal())
                .volumesDone((int) progress.getVolumesDone());
        for (MGMTAPI.TableResultRow row : progress.getResultRowList()) {
            result.addResultRow(new TableResultRow.Builder().column(new ArrayList<>(row.getColumnList())).build());
        }
        return result.build();
    }

    @Override
    public void cancelQuery(String queryId) throws RemoteException {
        forUser(session -> session.cancelQuery(MGMTAPI.CancelQueryRequest.newBuilder().setQueryId(queryId).build()));
    }

    @Override
    public GetSupportDumpStatusResponse getSupportDumpStatus() throws AuthorizationException, RemoteException {
        MGMTAPI.GetSupportDumpStatusResponse status = forUser(ManagementSession::getSupportDumpStatus);
        return new GetSupportDumpStatusResponse.Builder()
                .status(GetSupportDumpStatusResponse.Status.valueOf(status.getStatus().name()))
                .supportDumpId(status.getSupportDumpId())
                .supportTicketId(status.hasSupportTicketId() ? status.getSupportTicketId() : null)
                .s3UploadStatusCode(status.hasS3UploadResponseCode() ? status.getS3UploadResponseCode() : null)
                .build();
    }

    @Override
    public void generateAsyncSupportDump(Integer dumpOptions) throws AuthorizationException, RemoteException {
        forUser(session -> session.generateAsyncSupportDump(dumpOptions));
    }

    @Override
    public void cancelSupportDump() throws AuthorizationException, RemoteException {
        forUser(session -> {
            session.cancelSupportDump();
            return null;
        });
    }

    private static ServiceDescriptor toDto(MGMTAPI.ServiceDescription description) {
        return new ServiceDescriptor.Builder()
                .serviceUuid(description.getServiceUuid())
                .serviceName(description.getServiceName())
                .serviceType(ServiceDescriptor.ServiceType.valueOf(description.getServiceType().name()))
                .lastSeenTimestampMs(description.getLastSeenTimestampMs())
                .isAvailable(description.getIsAvailable())
                .isRegistered(description.getIsRegistered())
                .isRdmaEnabled(description.getRdmaEnabled())
                .statusServer(description.hasStatusServer() ? new NetworkEndpoint.Builder()
                        .protocol(NetworkEndpoint.Protocol.HTTP)
                        .ipAddress(description.getStatusServer().getIpAddress())
                        .port(description.getStatusServer().getPort()).build() : null)
                .x509CertificateFingerprint(description.getX509CertificateFingerprint())
                .build();
    }

    @Override
    public List<ServiceDescriptor> getServices(GetServiceRequest request) throws RemoteException {
        List<MGMTAPI.ServiceDescription.ServiceType> types = new ArrayList<>();
        if (request.getServiceTypes() != null) {
            for (ServiceDescriptor.ServiceType type : request.getServiceTypes()) {
                types.add(MGMTAPI.ServiceDescription.ServiceType.valueOf(type.name()));
            }
        }
        return forUser(session -> {
            List<ServiceDescriptor> services = new ArrayList<>();
            for (Object service : session.getServices(types, request.getServiceUuid())) {
                services.add(toDto((MGMTAPI.ServiceDescription) service));
            }
            return services;
        });
    }

    private static MGMTAPI.SystemConfiguration systemConfiguration(ManagementSession session) {
        return session.getConfigurations(MGMTAPI.ConfigurationType.SYSTEM_CONFIGURATION, null).getSystemConfiguration();
    }

    /** Reads the system configuration, applies the change and stores it whole, for the session's user. */
    private void changeSystemConfiguration(java.util.function.Consumer<MGMTAPI.SystemConfiguration.Builder> change) throws RemoteException {
        forUser(session -> {
            MGMTAPI.SystemConfiguration.Builder configuration = systemConfiguration(session).toBuilder();
            change.accept(configuration);
            session.setConfiguration(MGMTAPI.SetConfigurationRequest.newBuilder()
                    .setConfigurationType(MGMTAPI.ConfigurationType.SYSTEM_CONFIGURATION)
                    .setSystemConfiguration(configuration).build());
            return null;
        });
    }

    private static MGMTAPI.SystemConfiguration.SmtpServerConfig toApi(SmtpServerConfig config) {
        MGMTAPI.SystemConfiguration.SmtpServerConfig.Builder smtp = MGMTAPI.SystemConfiguration.SmtpServerConfig.newBuilder()
                .setHost(Strings.nullToEmpty(config.getHost()))
                .setUsername(Strings.nullToEmpty(config.getUsername()))
                .setPassword(Strings.nullToEmpty(config.getPassword()))
                .setDefaultSender(Strings.nullToEmpty(config.getDefaultSender()))
                .setUseTls(config.isUseTls());
        if (config.getPort() != null) {
            smtp.setPort(config.getPort());
        }
        return smtp.build();
    }

    @Override
    public SmtpServerConfig getSmtpServerConfig() throws RemoteException {
        MGMTAPI.SystemConfiguration configuration = forUser(XssuiServiceImpl::systemConfiguration);
        if (!configuration.hasSmtp()) {
            return SmtpServerConfig.getDefault();
        }
        MGMTAPI.SystemConfiguration.SmtpServerConfig smtp = configuration.getSmtp();
        return new SmtpServerConfig.Builder()
                .host(smtp.getHost())
                .port(smtp.hasPort() ? smtp.getPort() : null)
                .username(smtp.getUsername())
                .password(smtp.getPassword())
                .defaultSender(smtp.getDefaultSender())
                .useTls(smtp.getUseTls())
                .build();
    }

    @Override
    public void setSmtpServerConfig(SmtpServerConfig value) throws RemoteException {
        changeSystemConfiguration(configuration -> configuration.setSmtp(toApi(value)));
    }

    /** One mail to each recipient, with the given SMTP server or else the configured one. */
    @Override
    public void sendEmail(EmailDescriptor email) throws RemoteException {
        forUser(session -> {
            session.sendEmail(email.getRecipientAddresses(), email.getSubject(), email.getBody(), email.getCc(), null,
                    null, null, null, email.getSmtpConfig() == null ? null : toApi(email.getSmtpConfig()), false);
            return null;
        });
    }

    @Override
    public DnsServerConfig getDnsServerConfig() throws RemoteException {
        GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig dns =
                forUser(XssuiServiceImpl::systemConfiguration).getDnsServerConfig();
        return new DnsServerConfig.Builder()
                .enable(dns.getEnable())
                .domain(dns.getDomain())
                .addAllPreferredHttpFrontendNetworks(dns.getPreferredHttpFrontendNetworksList())
                .build();
    }

    @Override
    public void setDnsServerConfig(DnsServerConfig config) throws RemoteException {
        GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig.Builder dns =
                GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig.newBuilder()
                        .setEnable(config.isEnable())
                        .setDomain(Strings.nullToEmpty(config.getDomain()));
        if (config.getPreferredHttpFrontendNetworks() != null) {
            dns.addAllPreferredHttpFrontendNetworks(config.getPreferredHttpFrontendNetworks());
        }
        changeSystemConfiguration(configuration -> configuration.setDnsServerConfig(dns));
    }

    @Override
    public String getClusterName() throws RemoteException {
        return forUser(XssuiServiceImpl::systemConfiguration).getClusterConfiguration().getClusterName();
    }

    /** The snapshot's name is returned for the client's message. */
    @Override
    public String createSnapshot(String volumeId, String snapshotName, String snapshotDescription, boolean pinned)
            throws RemoteException {
        forUser(session -> session.createSnapshot(volumeId, snapshotName, snapshotDescription, pinned));
        return snapshotName;
    }

    @Override
    public void unpublishVolume(BucketRequest bucketRequest) throws RemoteException {
        forUser(session -> {
            session.unpublishBucketVolume(bucketRequest.getBucketName());
            return null;
        });
    }

    @Override
    public void disconnectMirroredVolume(String volumeName) throws RemoteException {
        forUser(session -> {
            session.disconnectMirroredVolume(volumeName);
            return null;
        });
    }

    @Override
    public void deleteTenant(String name) throws RemoteException {
        forUser(session -> {
            session.deleteTenant(name);
            return null;
        });
    }

    private static List<NetworkPair> toPairs(List<MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList> lists) {
        List<NetworkPair> pairs = new ArrayList<>();
        for (MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList list : lists) {
            pairs.add(new NetworkPair.Builder()
                    .firstNetwork(list.getNetworkCount() > 0 ? list.getNetwork(0) : null)
                    .secondNetwork(list.getNetworkCount() > 1 ? list.getNetwork(1) : null)
                    .build());
        }
        return pairs;
    }

    private static List<MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList> fromPairs(List<NetworkPair> pairs) {
        List<MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList> lists = new ArrayList<>();
        if (pairs != null) {
            for (NetworkPair pair : pairs) {
                lists.add(MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList.newBuilder()
                        .addNetwork(pair.getFirstNetwork()).addNetwork(pair.getSecondNetwork()).build());
            }
        }
        return lists;
    }

    @Override
    public NetworkConfig getNetworkConfig() throws RemoteException {
        MGMTAPI.SystemConfiguration configuration = forUser(XssuiServiceImpl::systemConfiguration);
        if (!configuration.hasNetwork()) {
            return NetworkConfig.getDefault();
        }
        MGMTAPI.SystemConfiguration.NetworkConfig network = configuration.getNetwork();
        NetworkConfig.Builder result = new NetworkConfig.Builder()
                .addAllEnabledClientNetworks(network.getEnabledClientNetworksList())
                .addAllEnabledServiceNetworks(network.getEnabledServiceNetworksList())
                .addAllTrustedServiceNetworks(network.getTrustedServiceNetworksList())
                .setEncryptedNetworkPairs(toPairs(network.getEncryptedNetworkPairsList()))
                .setRdmaNetworkPairs(toPairs(network.getRdmaNetworkPairsList()));
        if (network.hasQosSettings()) {
            result.setQosSettings(new QosSettings.Builder()
                    .ibTrafficClass(network.getQosSettings().getIbTrafficClass())
                    .ibServiceLevel(network.getQosSettings().getIbServiceLevel())
                    .roceDscp(network.getQosSettings().getRoceDscp())
                    .build());
        }
        return result.build();
    }

    @Override
    public void setNetworkConfig(NetworkConfig config) throws RemoteException {
        MGMTAPI.SystemConfiguration.NetworkConfig.Builder network = MGMTAPI.SystemConfiguration.NetworkConfig.newBuilder()
                .addAllEncryptedNetworkPairs(fromPairs(config.getEncryptedNetworkPairs()))
                .addAllRdmaNetworkPairs(fromPairs(config.getRdmaNetworkPairs()));
        if (config.getEnabledClientNetworks() != null) {
            network.addAllEnabledClientNetworks(config.getEnabledClientNetworks());
        }
        if (config.getEnabledServiceNetworks() != null) {
            network.addAllEnabledServiceNetworks(config.getEnabledServiceNetworks());
        }
        if (config.getTrustedServiceNetworks() != null) {
            network.addAllTrustedServiceNetworks(config.getTrustedServiceNetworks());
        }
        if (config.getQosSettings() != null) {
            network.setQosSettings(MGMTAPI.QosSettings.newBuilder()
                    .setIbTrafficClass(config.getQosSettings().getIbTrafficClass())
                    .setIbServiceLevel(config.getQosSettings().getIbServiceLevel())
                    .setRoceDscp(config.getQosSettings().getRoceDscp()));
        }
        changeSystemConfiguration(configuration -> configuration.setNetwork(network));
    }

    @Override
    public DeviceManagerConfig getDeviceManagerConfig() throws RemoteException {
        MGMTAPI.SystemConfiguration configuration = forUser(XssuiServiceImpl::systemConfiguration);
        if (!configuration.hasDeviceManagerConfig()) {
            return DeviceManagerConfig.getDefault();
        }
        GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig devices = configuration.getDeviceManagerConfig();
        return new DeviceManagerConfig.Builder()
                .setCreatedDataDevicesOnline(devices.getSetCreatedDataDevicesOnline())
                .setCreatedMetadataDevicesOnline(devices.getSetCreatedMetadataDevicesOnline())
                .fsckBeforeMount(devices.hasFsckBeforeMount() ? DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount
                        .valueOf(devices.getFsckBeforeMount().name()) : null)
                .build();
    }

    @Override
    public void setDeviceManagerConfig(DeviceManagerConfig config) throws RemoteException {
        GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.Builder devices =
                GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.newBuilder()
                        .setSetCreatedDataDevicesOnline(config.isSetCreatedDataDevicesOnline())
                        .setSetCreatedMetadataDevicesOnline(config.isSetCreatedMetadataDevicesOnline());
        if (config.getFsckBeforeMount() != null) {
            devices.setFsckBeforeMount(GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig
                    .AutoFilesSystemCheckOnDeviceMount.valueOf(config.getFsckBeforeMount().name()));
        }
        changeSystemConfiguration(configuration -> configuration.setDeviceManagerConfig(devices));
    }

    private static CertificateSubject toDto(MGMTAPI.CertificateSubject subject) {
        List<DelegationSubject> subjects = new ArrayList<>();
        for (MGMTAPI.DelegationSubject delegation : subject.getRestrictToSubjectsList()) {
            subjects.add(new DelegationSubject.Builder()
                    .tenant(delegation.getTenant())
                    .volume(delegation.getVolume())
                    .user(delegation.getUser())
                    .readOnly(delegation.getReadOnly())
                    .build());
        }
        return new CertificateSubject.Builder()
                .restrictToHosts(new ArrayList<>(subject.getRestrictToHostsList()))
                .restrictToSubjects(subjects)
                .build();
    }

    private static MGMTAPI.CertificateSubject toApi(CertificateSubject subject) {
        MGMTAPI.CertificateSubject.Builder result = MGMTAPI.CertificateSubject.newBuilder();
        if (subject.getRestrictToHosts() != null) {
            result.addAllRestrictToHosts(subject.getRestrictToHosts());
        }
        if (subject.getRestrictToSubjects() != null) {
            for (DelegationSubject delegation : subject.getRestrictToSubjects()) {
                MGMTAPI.DelegationSubject.Builder to = MGMTAPI.DelegationSubject.newBuilder()
                        .setReadOnly(delegation.isReadOnly());
                if (delegation.getTenant() != null) {
                    to.setTenant(delegation.getTenant());
                }
                if (delegation.getVolume() != null) {
                    to.setVolume(delegation.getVolume());
                }
                if (delegation.getUser() != null) {
                    to.setUser(delegation.getUser());
                }
                result.addRestrictToSubjects(to);
            }
        }
        return result.build();
    }

    private static CertificateRecord toDto(MGMTAPI.CertificateRecord record) {
        return new CertificateRecord.Builder()
                .fingerprint(record.getFingerprint())
                .subject(record.hasSubject() ? toDto(record.getSubject()) : null)
                .build();
    }

    private static Certificate toDto(MGMTAPI.Certificate certificate) {
        return new Certificate.Builder()
                .certificate(certificate.getCertificate())
                .record(certificate.hasRecord() ? toDto(certificate.getRecord()) : null)
                .build();
    }

    /** A CA is named by its fingerprint. */
    @Override
    public List<CertificateAuthority> getCAs() throws RemoteException {
        return forUser(session -> {
            List<CertificateAuthority> cas = new ArrayList<>();
            for (Object ca : session.listCa()) {
                MGMTAPI.CertificateAuthority authority = (MGMTAPI.CertificateAuthority) ca;
                cas.add(new CertificateAuthority.Builder()
                        .certificate(toDto(authority.getCertificate()))
                        .name(authority.getFingerprint())
                        .build());
            }
            return cas;
        });
    }

    @Override
    public List<CertificateRecord> getCertificates() throws RemoteException {
        return forUser(session -> {
            List<CertificateRecord> records = new ArrayList<>();
            for (Object record : session.listCertificates()) {
                records.add(toDto((MGMTAPI.CertificateRecord) record));
            }
            return records;
        });
    }

    @Override
    public Certificate exportCertificate(String uuid) throws RemoteException {
        MGMTAPI.Certificate certificate = forUser(session -> session.exportCertificate(uuid));
        return toDto(certificate);
    }

    @Override
    public CertificateSubject getCertificateSubject(String uuid) throws RemoteException {
        MGMTAPI.CertificateSubject subject = forUser(session -> session.getCertificateSubject(uuid));
        return toDto(subject);
    }

    @Override
    public void setCertificateSubject(SetCertificateSubjectRequest request) throws RemoteException {
        forUser(session -> {
            session.setCertificateSubject(request.getSerialNumber(), toApi(request.getSubject()));
            return null;
        });
    }

    /** The certificate is exported again after adding, for the record the client shows. */
    @Override
    public AddCertificateResponse addCertificate(AddCertificateRequest request) throws RemoteException {
        return forUser(session -> {
            String fingerprint = session.addCertificate(request.getCertificate(), request.getKey(),
                    request.getCsrId()).getFingerprint();
            return new AddCertificateResponse.Builder()
                    .fingerprint(fingerprint)
                    .certificate(toDto(session.exportCertificate(fingerprint)))
                    .build();
        });
    }

    private static UserConfiguration toDto(MGMTAPI.UserConfiguration user) {
        return new UserConfiguration.Builder()
                .id(user.getId())
                .email(user.getEmail())
                .role(user.getRoleCount() > 0 ? UserRole.valueOf(user.getRole(0).name()) : null)
                .primaryGroup(user.getPrimaryGroup())
                .addAllGroups(new ArrayList<>(user.getGroupList()))
                .addAllAdminOfTenantIds(new ArrayList<>(user.getAdminOfTenantIdList()))
                .addAllMemberOfTenantIds(new ArrayList<>(user.getMemberOfTenantIdList()))
                .lastLoginDirectoryId(user.getLastLoginDirectoryId())
                .lastLoginTimestampMs(user.getLastLoginTimestampMs())
                .build();
    }

    @Override
    public List<UserConfiguration> getUserConfigs(GetUserConfigRequest request) throws RemoteException {
        return forUser(session -> {
            List<UserConfiguration> users = new ArrayList<>();
            for (MGMTAPI.UserConfiguration user : session.getUsers(
                    request.getUserIds() == null ? new ArrayList<>() : request.getUserIds())) {
                users.add(toDto(user));
            }
            return users;
        });
    }

    @Override
    public void createUser(SetUserParameters parameters) throws RemoteException {
        MGMTAPI.CreateUserRequest.Builder request = MGMTAPI.CreateUserRequest.newBuilder()
                .setUserName(parameters.getUserName());
        if (parameters.getPassword() != null) {
            request.setPassword(parameters.getPassword());
        }
        UserMetadata metadata = parameters.getMetadata();
        if (metadata != null) {
            if (metadata.getEmail() != null) {
                request.setEmail(metadata.getEmail());
            }
            if (metadata.getRole() != null) {
                request.setRole(MGMTAPI.UserRole.valueOf(metadata.getRole().name()));
            }
            if (metadata.getAdminOfTenantIds() != null) {
                request.addAllAdminOfTenantId(metadata.getAdminOfTenantIds());
            }
            if (metadata.getMemberOfTenantIds() != null) {
                request.addAllMemberOfTenantId(metadata.getMemberOfTenantIds());
            }
            if (metadata.getMemberOfGroups() != null) {
                request.addAllMemberOfGroup(metadata.getMemberOfGroups());
            }
            if (metadata.getPrimaryGroup() != null) {
                request.setPrimaryGroup(metadata.getPrimaryGroup());
            }
        }
        forUser(session -> session.createUser(request.build()));
    }

    /** Only what the parameters set changes. */
    @Override
    public void updateUser(SetUserParameters parameters) throws RemoteException {
        MGMTAPI.UpdateUserRequest.Builder request = MGMTAPI.UpdateUserRequest.newBuilder()
                .setUserName(parameters.getUserName());
        if (parameters.getPassword() != null) {
            request.setPassword(parameters.getPassword());
        }
        UserMetadata metadata = parameters.getMetadata();
        if (metadata != null) {
            if (metadata.getEmail() != null) {
                request.setEmail(metadata.getEmail());
            }
            if (metadata.getRole() != null) {
                request.setRole(MGMTAPI.UserRole.valueOf(metadata.getRole().name()));
            }
            if (Boolean.TRUE.equals(metadata.getDeleteRoles())) {
                request.setDeleteRoles(true);
            }
            if (metadata.getAdminOfTenantIds() != null) {
                request.addAllAdminOfTenantId(metadata.getAdminOfTenantIds());
            }
            if (metadata.getMemberOfTenantIds() != null) {
                request.addAllMemberOfTenantId(metadata.getMemberOfTenantIds());
            }
            if (metadata.getMemberOfGroups() != null) {
                request.addAllMemberOfGroup(metadata.getMemberOfGroups());
            }
            if (metadata.getPrimaryGroup() != null) {
                request.setPrimaryGroup(metadata.getPrimaryGroup());
            }
        }
        forUser(session -> session.updateUser(request.build()));
    }

    private static Label toDto(MGMTAPI.Label label) {
        return new Label.Builder()
                .namespace(label.getNamespace() == MGMTAPI.Label.Namespace.SYSTEM ? Label.Namespace.SYSTEM : null)
                .entityType(Label.EntityType.valueOf(label.getEntityType().name()))
                .entityId(label.getEntityId())
                .name(label.getName())
                .value(label.getValue())
                .build();
    }

    /** The client's labels are system labels unless they name no namespace (then user defined). */
    private static List<MGMTAPI.Label> toApi(List<Label> labels) {
        List<MGMTAPI.Label> result = new ArrayList<>();
        if (labels != null) {
            for (Label label : labels) {
                MGMTAPI.Label.Builder to = MGMTAPI.Label.newBuilder()
                        .setNamespace(label.getNamespace() == null ? MGMTAPI.Label.Namespace.USER_DEFINED
                                : MGMTAPI.Label.Namespace.valueOf(label.getNamespace().name()))
                        .setEntityId(Strings.nullToEmpty(label.getEntityId()))
                        .setName(Strings.nullToEmpty(label.getName()))
                        .setValue(Strings.nullToEmpty(label.getValue()));
                if (label.getEntityType() != null) {
                    to.setEntityType(MGMTAPI.Label.EntityType.valueOf(label.getEntityType().name()));
                }
                result.add(to.build());
            }
        }
        return result;
    }

    /** TENANT_AND_VOLUME asks for the labels of tenants and of volumes; else as the request names. */
    @Override
    public List<Label> getLabels(GetLabelsRequest request) throws RemoteException {
        MGMTAPI.Label.Namespace namespace = request.getNamespace() == null ? MGMTAPI.Label.Namespace.USER_DEFINED
                : MGMTAPI.Label.Namespace.valueOf(request.getNamespace().name());
        List<MGMTAPI.Label.EntityType> types = new ArrayList<>();
        if (request.getScope() == GetLabelsRequest.RequestScope.TENANT_AND_VOLUME) {
            types.add(MGMTAPI.Label.EntityType.TENANT);
            types.add(MGMTAPI.Label.EntityType.VOLUME);
        } else {
            types.add(request.getEntityType() == null ? null
                    : MGMTAPI.Label.EntityType.valueOf(request.getEntityType().name()));
        }
        return forUser(session -> {
            List<Label> labels = new ArrayList<>();
            for (MGMTAPI.Label.EntityType type : types) {
                for (Object label : session.getLabels(namespace, request.getEntityId(), type, request.getLabelName())) {
                    labels.add(toDto((MGMTAPI.Label) label));
                }
            }
            return labels;
        });
    }

    @Override
    public void setLabels(SetLabelsRequest request) throws RemoteException {
        forUser(session -> {
            if (request.getLabelsToDelete() != null && !request.getLabelsToDelete().isEmpty()) {
                session.deleteLabels(toApi(request.getLabelsToDelete()));
            }
            if (request.getLabels() != null && !request.getLabels().isEmpty()) {
                session.setLabels(toApi(request.getLabels()));
            }
            return null;
        });
    }

    @Override
    public void deleteLabels(List<Label> labels) throws RemoteException {
        forUser(session -> {
            session.deleteLabels(toApi(labels));
            return null;
        });
    }

    private static TenantConfig toDto(MGMTAPI.TenantDomainConfiguration tenant) {
        List<TenantConfig.VolumeAccess> accesses = new ArrayList<>();
        for (MGMTAPI.TenantDomainConfiguration.VolumeAccess access : tenant.getVolumeAccessList()) {
            TenantConfig.VolumeAccess volumeAccess = new TenantConfig.VolumeAccess();
            volumeAccess.setVolumeUuid(access.getVolumeUuid());
            volumeAccess.setRestrictToNetwork(access.getRestrictToNetwork());
            volumeAccess.setReadOnly(access.getReadOnly());
            accesses.add(volumeAccess);
        }
        return new TenantConfig.Builder()
                .tenantId(tenant.getTenantId())
                .name(tenant.getName())
                .restrictToNetwork(new ArrayList<>(tenant.getRestrictToNetworkList()))
                .privilegedUsers(new ArrayList<>(tenant.getPrivilegedUserList()))
                .privilegedGroup(tenant.getPrivilegedGroup())
                .volumeAccess(accesses)
                .build();
    }

    private static MGMTAPI.TenantDomainConfiguration toApi(TenantConfig tenant) {
        MGMTAPI.TenantDomainConfiguration.Builder result = MGMTAPI.TenantDomainConfiguration.newBuilder();
        if (tenant.getTenantId() != null) {
            result.setTenantId(tenant.getTenantId());
        }
        if (tenant.getName() != null) {
            result.setName(tenant.getName());
        }
        if (tenant.getRestrictToNetwork() != null) {
            result.addAllRestrictToNetwork(tenant.getRestrictToNetwork());
        }
        if (tenant.getPrivilegedUsers() != null) {
            result.addAllPrivilegedUser(tenant.getPrivilegedUsers());
        }
        if (tenant.getPrivilegedGroup() != null) {
            result.setPrivilegedGroup(tenant.getPrivilegedGroup());
        }
        if (tenant.getVolumeAccess() != null) {
            for (TenantConfig.VolumeAccess access : tenant.getVolumeAccess()) {
                MGMTAPI.TenantDomainConfiguration.VolumeAccess.Builder to =
                        MGMTAPI.TenantDomainConfiguration.VolumeAccess.newBuilder().setReadOnly(access.getReadOnly());
                if (access.getVolumeUuid() != null) {
                    to.setVolumeUuid(access.getVolumeUuid());
                }
                if (access.getRestrictToNetwork() != null) {
                    to.setRestrictToNetwork(access.getRestrictToNetwork());
                }
                result.addVolumeAccess(to);
            }
        }
        return result.build();
    }

    /** RESOLVE_NAMES answers each tenant's id and name, GET_TENANTS the tenants' settings. */
    @Override
    public GetTenantResponse getTenants(TenantDomainRequest request) throws RemoteException {
        List<MGMTAPI.TenantDomainConfiguration> tenants = forUser(session -> session.getTenants(
                request.getTenantIds() == null ? new ArrayList<>() : request.getTenantIds()));
        GetTenantResponse.Builder response = new GetTenantResponse.Builder();
        if (request.getRequestType() == TenantDomainRequest.RequestType.RESOLVE_NAMES) {
            response.responseType(GetTenantResponse.ResponeType.RESOLVED_NAMES);
            for (MGMTAPI.TenantDomainConfiguration tenant : tenants) {
                response.addTenantInfoMapping(new TenantInfoMapping.Builder()
                        .tenantId(tenant.getTenantId()).tenantName(tenant.getName()).build());
            }
        } else {
            response.responseType(GetTenantResponse.ResponeType.TENANT_LIST);
            for (MGMTAPI.TenantDomainConfiguration tenant : tenants) {
                TenantDescriptor descriptor = new TenantDescriptor();
                descriptor.setTenant(toDto(tenant));
                response.addTenant(descriptor);
            }
        }
        return response.build();
    }

    @Override
    public void createTenant(CreateTenantRequest request) throws RemoteException {
        forUser(session -> session.setTenant(toApi(request.getTenant()), toApi(request.getLabels())));
    }

    @Override
    public void setTenant(TenantConfig tenantConfig) throws RemoteException {
        forUser(session -> session.setTenant(toApi(tenantConfig), new ArrayList<>()));
    }

    private static VolumeDescriptor toDto(MGMTAPI.Volume volume) {
        return new VolumeDescriptor.Builder()
                .uuid(volume.getVolumeUuid())
                .volumeName(volume.getName())
                .tenantId(volume.getTenantDomain())
                .totalSpaceInBytes(volume.getQuotaDiskSpaceBytes())
                .usedPhysicalSpaceInBytes(volume.getUsedDiskSpaceBytes())
                .usedLogicalSpaceInBytes(volume.getUsedLogicalSpaceBytes())
                .usedAllocatedSpaceInBytes(volume.getUsedAllocatedSpaceBytes())
                .isScheduledForDeletion(volume.getScheduledForDeletion())
                .bucketNames(new ArrayList<>(volume.getBucketNamesList()))
                .isExclusiveVolumeBucket(volume.getIsExclusiveVolumeBucket())
                .fileCount(volume.getFileCount())
                .fileWithErrorCount(volume.getFileWithErrorCount())
                .build();
    }

    @Override
    public List<VolumeDescriptor> getVolumeList(GetVolumeRequest request) throws RemoteException {
        MGMTAPI.GetVolumeListRequest.Builder list = MGMTAPI.GetVolumeListRequest.newBuilder();
        if (request.getVolumeUuids() != null) {
            list.addAllVolumeUuid(request.getVolumeUuids());
        }
        if (request.getTenantDomain() != null) {
            list.setTenantDomain(request.getTenantDomain());
        }
        return forUser(session -> {
            List<VolumeDescriptor> volumes = new ArrayList<>();
            for (Object volume : session.getVolumeList(list.build())) {
                volumes.add(toDto((MGMTAPI.Volume) volume));
            }
            return volumes;
        });
    }

    /** The access mode is given as its octal digits (770), as the management session reads it. */
    @Override
    public String createVolume(CreateVolumeRequest request) throws RemoteException {
        MGMTAPI.CreateVolumeRequest.Builder create = MGMTAPI.CreateVolumeRequest.newBuilder()
                .setName(request.getVolumeName())
                .addAllLabel(toApi(request.getLabels()));
        if (request.getRootUserId() != null) {
            create.setRootUserId(request.getRootUserId());
        }
        if (request.getRootGroupId() != null) {
            create.setRootGroupId(request.getRootGroupId());
        }
        if (request.getAccessMode() != 0) {
            create.setAccessMode(request.getAccessMode());
        }
        if (request.getTenantId() != null) {
            create.setDomain(request.getTenantId());
        }
        if (request.getConfigurationName() != null) {
            create.setOBSOLETEUseConfiguration(request.getConfigurationName());
        }
        if (request.getReplicaDeviceList() != null) {
            for (String deviceId : request.getReplicaDeviceList()) {
                create.addReplicaDeviceIds(Long.parseLong(deviceId));
            }
        }
        return forUser(session -> session.createVolume(create.build()));
    }

    /** A device id of 0 adds or removes no replica. */
    @Override
    public void updateVolume(UpdateVolumeRequest request) throws RemoteException {
        MGMTAPI.UpdateVolumeRequest.Builder update = MGMTAPI.UpdateVolumeRequest.newBuilder()
                .setVolumeUuid(request.getVolumeUuid());
        if (request.getVolumeName() != null) {
            update.setName(request.getVolumeName());
        }
        if (request.getBucketName() != null) {
            update.setOBSOLETEBucketName(request.getBucketName());
        }
        if (request.getAddReplicaDeviceId() != 0) {
            update.setAddReplicaDeviceId(request.getAddReplicaDeviceId());
        }
        if (request.getRemoveReplicaDeviceId() != 0) {
            update.setRemoveReplicaDeviceId(request.getRemoveReplicaDeviceId());
        }
        forUser(session -> {
            session.updateVolume(update.build());
            return null;
        });
    }

    @Override
    public void eraseVolume(EraseVolumeRequest request) throws RemoteException {
        forUser(session -> {
            for (String volumeUuid : request.getVolumeUuids()) {
                session.eraseVolume(volumeUuid, request.isForce());
            }
            return null;
        });
    }

    private static final DeviceContent.ContentType[] CONTENT_TYPES = {
        DeviceContent.ContentType.DATA_DEVICE, DeviceContent.ContentType.METADATA_DEVICE,
        DeviceContent.ContentType.DIR_DEVICE};
    private static final MGMTAPI.DeviceContent.ContentType[] API_CONTENT_TYPES = {
        MGMTAPI.DeviceContent.ContentType.DATA, MGMTAPI.DeviceContent.ContentType.METADATA,
        MGMTAPI.DeviceContent.ContentType.REGISTRY};

    private static DeviceContent.ContentType toDto(MGMTAPI.DeviceContent.ContentType type) {
        for (int i = 0; i < API_CONTENT_TYPES.length; i++) {
            if (API_CONTENT_TYPES[i] == type) {
                return CONTENT_TYPES[i];
            }
        }
        return null;
    }

    private static MGMTAPI.DeviceContent.ContentType toApi(DeviceContent.ContentType type) {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i] == type) {
                return API_CONTENT_TYPES[i];
            }
        }
        return null;
    }

    private static DeviceDescriptor toDto(MGMTAPI.Device device) {
        List<DeviceContent> contents = new ArrayList<>();
        for (MGMTAPI.DeviceContent content : device.getContentList()) {
            contents.add(new DeviceContent.Builder()
                    .contentType(toDto(content.getContentType()))
                    .serviceUuid(content.getServiceUuid())
                    .available(content.getIsAvailable())
                    .lastSeenTimestamp(content.getLastSeenTimestampMs())
                    .lastSeenServiceUuid(content.getLastSeenServiceUuid())
                    .lastSeenServiceName(content.getLastSeenServiceName())
                    .lastSeenMountPath(content.getLastSeenMountPath())
                    .build());
        }
        DeviceDescriptor.Builder result = new DeviceDescriptor.Builder()
                .deviceId(Long.toString(device.getDeviceId()))
                .hostname(device.getHostName())
                .deviceLabel(device.getDeviceLabel())
                .deviceModel(device.getDeviceModel())
                .deviceSerialNumber(device.getDeviceSerialNumber())
                .addDeviceContentList(contents)
                .addAllDeviceTagList(new ArrayList<>(device.getDeviceTagsList()))
                .isEmpty(device.getIsEmpty())
                .totalSpaceInBytes(device.getTotalDiskSpaceBytes())
                .usedSpaceInBytes(device.getUsedDiskSpaceBytes())
                .objectLoadingInBytes(device.getObjectLoaderFetchingBytes())
                .fileCount(device.getFileCount())
                .fileWithErrorCount(device.getFileWithErrorCount())
                .volumeDatabaseCount(device.getVolumeDatabaseCount())
                .registryDatabaseCount(device.getRegistryDatabaseCount())
                .currentUtilization(device.getCurrentUtilization())
                .isPrimaryDevice(device.getIsPrimary())
                .hasCrcError(device.getCrcErrorCount() > 0)
                .hasIOError(device.getIoErrorCount() > 0);
        if (device.hasDeviceStatus()) {
            result.status(DeviceDescriptor.DeviceStatus.valueOf(device.getDeviceStatus().name()));
        }
        if (device.hasLedStatus()) {
            result.ledStatus(DeviceDescriptor.LEDStatus.valueOf(device.getLedStatus().name()));
        }
        if (device.hasMountState()) {
            result.mountState(DeviceDescriptor.MountState.valueOf(device.getMountState().name()));
        }
        if (device.hasFilesystemCheckBeforeMount()) {
            result.fileSystemCheckBeforeMount(DeviceDescriptor.FileSystemCheckBeforeMount
                    .valueOf(device.getFilesystemCheckBeforeMount().name()));
        }
        if (device.hasDeviceHealth()) {
            result.deviceHealth(new DeviceHealth.Builder()
                    .healthStatus(DeviceHealth.DeviceHealthStatus.valueOf(device.getDeviceHealth().getHealthStatus().name()))
                    .errorReport(device.getDeviceHealth().getErrorReport())
                    .build());
        }
        return result.build();
    }

    /** One device when the request names one, else all. */
    @Override
    public List<DeviceDescriptor> getDevices(GetDeviceRequest request) throws RemoteException {
        MGMTAPI.GetDeviceListRequest.Builder list = MGMTAPI.GetDeviceListRequest.newBuilder();
        if (!Strings.isNullOrEmpty(request.getDeviceId())) {
            list.addDeviceId(Long.parseLong(request.getDeviceId()));
        }
        return forUser(session -> {
            List<DeviceDescriptor> devices = new ArrayList<>();
            for (MGMTAPI.Device device : session.getDeviceList(list.build()).getDevicesList()) {
                devices.add(toDto(device));
            }
            return devices;
        });
    }

    /** Only what the request sets is changed. */
    @Override
    public void updateDevice(UpdateDeviceRequest request) throws RemoteException {
        MGMTAPI.UpdateDeviceRequest.Builder update = MGMTAPI.UpdateDeviceRequest.newBuilder()
                .setDeviceId(request.getDeviceId());
        if (request.isUpdateDeviceTags()) {
            update.setUpdateDeviceTags(true);
            if (request.getDeviceTags() != null) {
                update.addAllDeviceTags(request.getDeviceTags());
            }
        }
        if (request.isDraining()) {
            update.setDraining(true);
        }
        if (request.isRemoveDeviceType()) {
            update.setRemoveDeviceType(true);
        }
        if (request.getComment() != null) {
            update.setComment(request.getComment());
        }
        if (request.getDeviceStatus() != null) {
            update.setSetDeviceStatus(MGMTAPI.Device.Status.valueOf(request.getDeviceStatus().name()));
        }
        if (request.getDeviceType() != null) {
            update.setDeviceType(toApi(request.getDeviceType()));
        }
        if (request.getLedStatus() != null) {
            update.setSetLedStatus(MGMTAPI.Device.LEDStatus.valueOf(request.getLedStatus().name()));
        }
        if (request.getDeviceHealth() != null) {
            update.setSetDeviceHealth(MGMTAPI.Device.DeviceHealth.newBuilder()
                    .setHealthStatus(DIRREGISTRY.StorageDeviceState.DeviceHealth.DeviceHealthStatus
                            .valueOf(request.getDeviceHealth().getHealthStatus().name()))
                    .setErrorReport(Strings.nullToEmpty(request.getDeviceHealth().getErrorReport())));
        }
        if (request.getMountState() != null) {
            update.setSetMountState(MGMTAPI.Device.MountState.valueOf(request.getMountState().name()));
        }
        if (request.getFileSystemCheckBeforeMount() != null) {
            update.setSetFilesystemCheckBeforeMount(MGMTAPI.Device.FileSystemCheckBeforeMount
                    .valueOf(request.getFileSystemCheckBeforeMount().name()));
        }
        forUser(session -> {
            session.updateDevice(update.build());
            return null;
        });
    }

    @Override
    public List<DeviceNetworkEndpoint> getDeviceNetworkEndpoints(long deviceId) throws RemoteException {
        return forUser(session -> {
            List<DeviceNetworkEndpoint> endpoints = new ArrayList<>();
            for (Object endpoint : session.getDeviceNetworkEndpoints(deviceId)) {
                MGMTAPI.DeviceNetworkEndpoint network = (MGMTAPI.DeviceNetworkEndpoint) endpoint;
                endpoints.add(new DeviceNetworkEndpoint.Builder()
                        .hostname(network.getHostname())
                        .port(network.getPort())
                        .deviceType(toDto(network.getDeviceType()))
                        .build());
            }
            return endpoints;
        });
    }

    private static FiringRule toDto(MGMTAPI.FiringRule rule) {
        FiringRule result = new FiringRule();
        result.setRuleIdentifier(rule.getRuleIdentifier());
        result.setAlertIdentifier(rule.getAlertIdentifier());
        result.setSeverity(rule.hasSeverity() ? FiringRule.Severity.valueOf(rule.getSeverity().name()) : null);
        result.setAlertState(rule.hasAlertState() ? RuleDescriptor.AlertState.valueOf(rule.getAlertState().name()) : null);
        result.setFiringSinceTimestampInS(rule.getFiringSinceTimestampS());
        result.setSilencedUntilTimestampInS(rule.getSilencedUntilTimestampS());
        result.setUserMessage(rule.getUserMessage());
        result.setUserSuggestedAction(rule.getUserSuggestedAction());
        result.setDeviceId(rule.getDeviceId());
        result.setVolumeUuid(rule.getVolumeUuid());
        result.setServiceUuid(rule.getServiceUuid());
        result.setClientUuid(rule.getClientUuid());
        result.setDb(rule.getDb());
        result.setConfig(rule.getConfig());
        result.setTenantId(rule.getTenantId());
        result.setUserAtTenant(rule.getUserAtTenant());
        result.setGroupAtTenant(rule.getGroupAtTenant());
        result.setExternalLocationId(rule.getExternalLocationId());
        result.setHostname(rule.getHostname());
        result.setTaskId(rule.getTaskId());
        return result;
    }

    /** With acknowledged false, silenced alerts are left out. */
    @Override
    public List<FiringRule> getFiringRules(boolean acknowledged) throws RemoteException {
        return forUser(session -> {
            List<FiringRule> rules = new ArrayList<>();
            for (MGMTAPI.FiringRule rule : session.getFiringRules(MGMTAPI.GetFiringRulesRequest.newBuilder()
                    .setFilterOutSilenced(!acknowledged).build())) {
                rules.add(toDto(rule));
            }
            return rules;
        });
    }

    /** Each alert is silenced for the entity its rule names. */
    @Override
    public void silenceAlerts(List<SilenceAlertRequest> requests) throws RemoteException {
        forUser(session -> {
            for (SilenceAlertRequest request : requests) {
                MGMTAPI.SilenceAlertRequest.Builder silence = MGMTAPI.SilenceAlertRequest.newBuilder();
                if (request.getAlertIdentifier() != null) {
                    silence.setAlertIdentifier(request.getAlertIdentifier());
                }
                if (request.getSilenceForS() != null) {
                    silence.setSilenceForS(request.getSilenceForS());
                }
                FiringRule rule = request.getRule();
                if (rule != null) {
                    MGMTAPI.AlertQualifiers.Builder entity = MGMTAPI.AlertQualifiers.newBuilder();
                    if (rule.getDeviceId() != null) {
                        entity.setDeviceId(rule.getDeviceId());
                    }
                    if (rule.getServiceUuid() != null) {
                        entity.setServiceUuid(rule.getServiceUuid());
                    }
                    if (rule.getVolumeUuid() != null) {
                        entity.setVolumeUuid(rule.getVolumeUuid());
                    }
                    if (rule.getClientUuid() != null) {
                        entity.setClientUuid(rule.getClientUuid());
                    }
                    if (rule.getDb() != null) {
                        entity.setDb(rule.getDb());
                    }
                    if (rule.getConfig() != null) {
                        entity.setConfig(rule.getConfig());
                    }
                    if (rule.getHostname() != null) {
                        entity.setHostname(rule.getHostname());
                    }
                    if (rule.getTaskId() != null) {
                        entity.setTaskId(rule.getTaskId());
                    }
                    if (rule.getTenantId() != null) {
                        entity.setTenantId(rule.getTenantId());
                    }
                    if (rule.getUserAtTenant() != null) {
                        entity.setUserAtTenant(rule.getUserAtTenant());
                    }
                    if (rule.getGroupAtTenant() != null) {
                        entity.setGroupAtTenant(rule.getGroupAtTenant());
                    }
                    if (rule.getExternalLocationId() != null) {
                        entity.setExternalLocationId(rule.getExternalLocationId());
                    }
                    silence.setQualifiers(entity);
                }
                session.silenceAlert(silence.build());
            }
            return null;
        });
    }

    @Override
    public HealthManagerStatus getHealthManagerStatus() throws RemoteException {
        MGMTAPI.HealthManagerStatus status = forUser(session -> session.getHealthManagerStatus(
                MGMTAPI.GetHealthManagerStatusRequest.getDefaultInstance())).getHealthManagerStatus();
        return new HealthManagerStatus.Builder()
                .nextMaintenanceWindowState(HealthManagerStatus.MaintenanceWindowMode
                        .valueOf(status.getNextMaintenanceWindowState().name()))
                .nextMaintenanceWindowStartMs(status.getNextMaintenanceWindowStartMs())
                .devicesWithCleanupDue(status.getDevicesWithCleanupDue())
                .devicesWithFstrimDue(status.getDevicesWithFstrimDue())
                .volumesWithScrubDue(status.getVolumesWithScrubDue())
                .runningHealthManagerTasks(status.getRunningHealthManagerTasks())
                .defectiveDevices(status.getDefectiveDevices())
                .devicesWithCatchupDue(status.getDevicesWithCatchupDue())
                .volumesWithEnforcePlacementDue(status.getVolumesWithEnforcePlacementDue())
                .hostsWithVersionUpdateDue(status.getHostsWithVersionUpdateDue())
                .systemHealth(HealthManagerStatus.SystemHealth.valueOf(status.getSystemHealth().name()))
                .addAllSystemHealtReasons(new ArrayList<>(status.getSystemHealthReasonList()))
                .build();
    }

    @Override
    public List<FailureDomain> getFailureDomainConfigs() throws RemoteException {
        MGMTAPI.GetConfigurationResponse configuration = forUser(session -> session.getConfigurations(
                MGMTAPI.ConfigurationType.FAILURE_DOMAINS, null));
        List<FailureDomain> domains = new ArrayList<>();
        for (GLOBALCONFIGURATION.FailureDomain domain : configuration.getFailureDomains().getDomainList()) {
            domains.add(new FailureDomain.Builder()
                    .name(domain.getName())
                    .domainType(FailureDomain.FailureDomainType.valueOf(domain.getDomainType().name()))
                    .ip(new ArrayList<>(domain.getIpList()))
                    .network(new ArrayList<>(domain.getNetworkList()))
                    .build());
        }
        return domains;
    }

    private static AuditEvent toDto(MGMTAPI.AuditEvent event) {
        return new AuditEvent.Builder()
                .timestampInMs(event.getTimestampMs())
                .username(event.getUsername())
                .subjectType(event.hasSubjectType() ? subjectType(event.getSubjectType().name()) : null)
                .subjectId(event.getSubjectId())
                .action(event.getAction())
                .comment(event.getComment())
                .build();
    }

    private static AuditEvent.SubjectType subjectType(String name) {
        for (AuditEvent.SubjectType type : AuditEvent.SubjectType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /** A subject type the registry's audit log does not know is refused. */
    private static MGMTAPI.AuditEvent.SubjectType toApi(AuditEvent.SubjectType type) {
        return MGMTAPI.AuditEvent.SubjectType.valueOf(type.name());
    }

    @Override
    public List<AuditEvent> getAuditLog(AuditLogRequest request) throws RemoteException {
        MGMTAPI.GetAuditLogRequest.Builder log = MGMTAPI.GetAuditLogRequest.newBuilder()
                .setLogsLimit(request.getLogsLimit())
                .setOldestLogFirst(request.isOldestLogFirst());
        if (request.getOnlySubjectType() != null) {
            log.setOnlySubjectType(toApi(request.getOnlySubjectType()));
        }
        if (request.getOnlySubjectId() != null) {
            log.setOnlySubjectId(request.getOnlySubjectId());
        }
        if (request.getOnlyUsername() != null) {
            log.setOnlyUsername(request.getOnlyUsername());
        }
        if (request.getStartAtKey() != null) {
            log.setStartAtKey(request.getStartAtKey().getFingerprint());
        }
        return forUser(session -> {
            List<AuditEvent> events = new ArrayList<>();
            for (Object event : session.getAuditLog(log.build())) {
                events.add(toDto((MGMTAPI.AuditEvent) event));
            }
            return events;
        });
    }

    /** The latest event of each subject; subjects without one are left out. */
    @Override
    public List<AuditEvent> getLatestAuditLog(List<GetLatestEventRequest> requests) throws RemoteException {
        return forUser(session -> {
            List<AuditEvent> events = new ArrayList<>();
            for (GetLatestEventRequest request : requests) {
                MGMTAPI.GetLatestEventRequest.Builder latest = MGMTAPI.GetLatestEventRequest.newBuilder()
                        .setSubjectType(toApi(request.getSubjectType()));
                if (request.getSubjectId() != null) {
                    latest.setSubjectId(request.getSubjectId());
                }
                MGMTAPI.GetLatestEventResponse response = session.getLatestEvent(latest.build());
                if (response.hasLatestEvent()) {
                    events.add(toDto(response.getLatestEvent()));
                }
            }
            return events;
        });
    }

    private static VolumeMappingInfo toDto(MGMTAPI.VolumeMappingInfo info) {
        return new VolumeMappingInfo.Builder()
                .volumeUuid(info.getVolumeUuid())
                .volumeName(info.getName())
                .tenantId(info.getTenantId())
                .build();
    }

    @Override
    public List<VolumeMappingInfo> getVolumeMappingInfo(GetVolumeMappingInfosRequest request) throws RemoteException {
        MGMTAPI.GetVolumeMappingInfosRequest.Builder infos = MGMTAPI.GetVolumeMappingInfosRequest.newBuilder()
                .setIncludeMirrored(request.isIncludeMirrored());
        if (request.getUuids() != null) {
            infos.addAllUuid(request.getUuids());
        }
        if (request.getTenantId() != null) {
            infos.setTenantDomain(request.getTenantId());
        }
        return forUser(session -> {
            List<VolumeMappingInfo> result = new ArrayList<>();
            for (Object info : session.getVolumeMappingInfos(infos.build())) {
                result.add(toDto((MGMTAPI.VolumeMappingInfo) info));
            }
            return result;
        });
    }

    /** The volumes of the remote registry the targets name. */
    @Override
    public List<VolumeMappingInfo> listRemoteVolumeNames(List<String> registryTargets) throws RemoteException {
        return forUser(session -> {
            List<VolumeMappingInfo> result = new ArrayList<>();
            for (Object info : session.getRemoteVolumeMappingInfo(registryTargets)) {
                result.add(toDto((MGMTAPI.VolumeMappingInfo) info));
            }
            return result;
        });
    }

    @Override
    public String createMirroredVolume(CreateMirroredVolumeRequest request) throws RemoteException {
        MGMTAPI.CreateMirroredVolumeRequest.Builder create = MGMTAPI.CreateMirroredVolumeRequest.newBuilder()
                .setLocalVolumeName(request.getVolumeName())
                .setRemoteVolumeUuid(request.getRemoteVolumeUuid());
        if (request.getTenantId() != null) {
            create.setLocalTenantId(request.getTenantId());
        }
        if (request.getremoteRegistryTargets() != null) {
            create.addAllOBSOLETERemoteRegistryTarget(request.getremoteRegistryTargets());
        }
        return forUser(session -> session.createMirroredVolume(create.build()));
    }

    /** The API's CANCELLING is the client's CANCELING; the other states share their names. */
    private static TaskInfo.TaskState toDto(MGMTAPI.TaskInfo.TaskState state) {
        return state == MGMTAPI.TaskInfo.TaskState.CANCELLING ? TaskInfo.TaskState.CANCELING
                : TaskInfo.TaskState.valueOf(state.name());
    }

    private static List<TaskCount> toDto(List<MGMTAPI.SystemStatistics.TaskCount> counts) {
        List<TaskCount> result = new ArrayList<>();
        for (MGMTAPI.SystemStatistics.TaskCount count : counts) {
            result.add(new TaskCount(toDto(count.getTaskState()), (int) count.getTaskCount(),
                    (int) count.getTaskWithErrorCount()));
        }
        return result;
    }

    @Override
    public SystemStats getSystemStats() throws RemoteException {
        MGMTAPI.SystemStatistics statistics = forUser(ManagementSession::getSystemStatistics).getStatistics();
        SystemStats.Builder stats = new SystemStats.Builder()
                .volumeCount((int) statistics.getVolumeCount())
                .registeredDeviceCount(statistics.getRegisteredDeviceCount())
                .unassociatedDeviceCount(statistics.getUnassociatedDeviceCount())
                .unavailableDeviceCount(statistics.getUnavailableDeviceCount())
                .decommissionedDevicCount(statistics.getDecommissionedDevice())
                .defectiveDeviceCount(statistics.getDefectiveDeviceCount())
                .unmountedAvailableDeviceCount(statistics.getUnmountedAvailableDeviceCount())
                .notOnlineEmptyUndefectiveDeviceCount(statistics.getNotOnlineEmptyUndefectiveDeviceCount())
                .offlineUndefectiveDeviceCount(statistics.getOfflineUndefectiveDeviceCount())
                .onlineUnavailableUndefectiveDeviceCount(statistics.getOnlineUnavailableUndefectiveDeviceCount())
                .unformattedDeviceCount(statistics.getUnformattedDeviceCount())
                .activeInfoAlertCount((int) statistics.getActiveInfoAlertCount())
                .activeWarnAlertCount((int) statistics.getActiveWarnAlertCount())
                .activeErrorAlertCount((int) statistics.getActiveErrorAlertCount())
                .silencedAlertCount((int) statistics.getSilencedAlertCount())
                .acknowledgedAlertCount((int) statistics.getAcknowledgedAlertCount())
                .clientCount(statistics.getClientCount())
                .availableServiceCount(statistics.getAvailableServiceCount())
                .unavailableServiceCount(statistics.getUnavailableServiceCount());
        for (TaskCount count : toDto(statistics.getTaskCountsList())) {
            stats.addTaskCount(count);
        }
        for (TaskCount count : toDto(statistics.getDataMoverTaskCountList())) {
            stats.addDataMoverTaskCount(count);
        }
        return stats.build();
    }

    /** One answer per qualifier value the metric has, each with that value's series. */
    @Override
    public List<SystemMetricResponse> requestSystemMetrics(List<SystemMetricRequest> requests) throws RemoteException {
        return forUser(session -> {
            List<SystemMetricResponse> responses = new ArrayList<>();
            for (SystemMetricRequest request : requests) {
                Map<String, com.peldavik.api.SystemMetric> metrics = session.getSystemMetric(request.getMetricName(),
                        request.getQualifierValues() == null ? new ArrayList<>() : request.getQualifierValues());
                for (Map.Entry<String, com.peldavik.api.SystemMetric> metric : metrics.entrySet()) {
                    responses.add(new SystemMetricResponse.Builder()
                            .qualifierKey(request.getQualifierKey())
                            .qualifierValue(metric.getKey())
                            .metric(toDto(metric.getValue()))
                            .build());
                }
            }
            return responses;
        });
    }

    /** A counter map entry's label is its number. */
    private static SystemMetric toDto(com.peldavik.api.SystemMetric metric) {
        SystemMetric.Builder result = new SystemMetric.Builder()
                .metricName(metric.metricName)
                .intervalMs(metric.intervalMs);
        if (metric.values != null) {
            List<Double> values = new ArrayList<>();
            for (Object value : metric.values) {
                values.add(((Number) value).doubleValue());
            }
            result.values(values);
        }
        if (metric.textValues != null) {
            List<String> texts = new ArrayList<>();
            for (Object text : metric.textValues) {
                texts.add(String.valueOf(text));
            }
            result.textValues(texts);
        }
        if (metric.counterMap != null) {
            List<CounterMapEntry> entries = new ArrayList<>();
            for (com.peldavik.proto.Metrics.CounterMap.Entry entry : metric.counterMap.getEntryList()) {
                entries.add(new CounterMapEntry.Builder().label(Long.toString(entry.getLabel()))
                        .count(entry.getCount()).build());
            }
            result.counterMapEntries(entries);
        }
        if (metric.qualifiersValues != null) {
            List<QualifiersValue> values = new ArrayList<>();
            for (com.peldavik.api.SystemMetric.QualifiersValue value : metric.qualifiersValues) {
                values.add(new QualifiersValue.Builder().qualifiers(new ArrayList<>(value.qualifiers))
                        .value(value.value).build());
            }
            result.qualifiersValues(values);
        }
        return result.build();
    }

    private static <E extends Enum<E>> E byName(Class<E> type, String name) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }

    private static ConsumingEntity toDto(MGMTAPI.ConsumingEntity entity) {
        return new ConsumingEntity.Builder()
                .entityType(entity.hasType() ? byName(ConsumingEntity.Type.class, entity.getType().name()) : null)
                .identifier(entity.getIdentifier())
                .tenantId(entity.getTenantId())
                .build();
    }

    private static MGMTAPI.ConsumingEntity toApi(ConsumingEntity entity) {
        MGMTAPI.ConsumingEntity.Builder result = MGMTAPI.ConsumingEntity.newBuilder();
        if (entity.getEntityType() != null) {
            result.setType(MGMTAPI.ConsumingEntity.Type.valueOf(entity.getEntityType().name()));
        }
        if (entity.getIdentifier() != null) {
            result.setIdentifier(entity.getIdentifier());
        }
        if (entity.getTenantId() != null) {
            result.setTenantId(entity.getTenantId());
        }
        return result.build();
    }

    /** A limit of a resource type the client does not know is left out. */
    @Override
    public List<Quota> getQuotas(QuotaRequest request) throws RemoteException {
        MGMTAPI.GetQuotaRequest.Builder get = MGMTAPI.GetQuotaRequest.newBuilder()
                .setIncludeDefaultQuotas(request.getIncludeDefaultQuotas());
        if (request.getTenantDomain() != null) {
            get.setTenantDomain(request.getTenantDomain());
        }
        if (request.getOnlyEntities() != null) {
            for (ConsumingEntity entity : request.getOnlyEntities()) {
                get.addOnlyEntity(toApi(entity));
            }
        }
        if (request.getOnlyResourceTypes() != null) {
            for (QuotaResource.Type type : request.getOnlyResourceTypes()) {
                get.addOnlyResourceType(MGMTAPI.Resource.Type.valueOf(type.name()));
            }
        }
        return forUser(session -> {
            List<Quota> quotas = new ArrayList<>();
            for (MGMTAPI.Quota quota : session.getQuota(get.build())) {
                Quota.Builder result = new Quota.Builder().id(quota.getId());
                if (quota.getConsumerCount() > 0) {
                    result.entity(toDto(quota.getConsumer(0)));
                }
                for (MGMTAPI.Resource limit : quota.getLimitsList()) {
                    QuotaResource.Type type = byName(QuotaResource.Type.class, limit.getType().name());
                    if (type != null) {
                        result.addLimit(new QuotaResource.Builder().type(type).value(limit.getValue()).build());
                    }
                }
                quotas.add(result.build());
            }
            return quotas;
        });
    }

    @Override
    public void setQuota(List<Quota> quotas) throws RemoteException {
        List<MGMTAPI.Quota> result = new ArrayList<>();
        for (Quota quota : quotas) {
            MGMTAPI.Quota.Builder to = MGMTAPI.Quota.newBuilder();
            if (quota.getId() != null) {
                to.setId(quota.getId());
            }
            if (quota.getEntity() != null) {
                to.addConsumer(toApi(quota.getEntity()));
            }
            if (quota.getLimits() != null) {
                for (QuotaResource limit : quota.getLimits()) {
                    to.addLimits(MGMTAPI.Resource.newBuilder()
                            .setType(MGMTAPI.Resource.Type.valueOf(limit.getType().name()))
                            .setValue(limit.getValue()));
                }
            }
            result.add(to.build());
        }
        forUser(session -> {
            session.setQuota(result);
            return null;
        });
    }

    private static Client toDto(MGMTAPI.Client client) {
        Client result = new Client();
        result.setClientUuid(client.getClientUuid());
        result.setStatusUrl(client.getStatusUrl());
        result.setMountPoint(client.getMountPoint());
        result.setMountUser(client.getMountUser());
        result.setHostname(client.getHostname());
        result.setVersion(client.getVersion());
        result.setClientOs(client.getOsName());
        result.setClientKernel(client.getKernelVersion());
        List<String> volumes = new ArrayList<>();
        if (client.hasMountedVolumeUuid()) {
            volumes.add(client.getMountedVolumeUuid());
        }
        result.setMountedVolumeUuidList(volumes);
        if (client.hasService()) {
            result.setService(toDto(client.getService()));
        }
        return result;
    }

    @Override
    public List<Client> getClientList(ClientRequest request) throws RemoteException {
        MGMTAPI.GetClientListRequest.Builder list = MGMTAPI.GetClientListRequest.newBuilder();
        if (request.getTenantDomain() != null) {
            list.setTenantDomain(request.getTenantDomain());
        }
        return forUser(session -> {
            List<Client> clients = new ArrayList<>();
            for (Object client : session.getClientList(list.build())) {
                clients.add(toDto((MGMTAPI.Client) client));
            }
            return clients;
        });
    }

    @Override
    public Map<String, List<Client>> getClientsByVolume(List<String> volumeRef) throws RemoteException {
        return forUser(session -> {
            Map<String, List<Client>> clients = new java.util.HashMap<>();
            for (Object entry : session.getClientsByVolume(volumeRef).entrySet()) {
                Map.Entry<?, ?> volume = (Map.Entry<?, ?>) entry;
                List<Client> list = new ArrayList<>();
                for (Object client : (List<?>) volume.getValue()) {
                    list.add(toDto((MGMTAPI.Client) client));
                }
                clients.put((String) volume.getKey(), list);
            }
            return clients;
        });
    }

    private static TaskInfo toDto(MGMTAPI.TaskInfo task) {
        TaskInfo result = new TaskInfo();
        result.setTaskId(task.getTaskId());
        result.setTaskType(task.hasTaskType() ? byName(TaskInfo.TaskType.class, task.getTaskType().name()) : null);
        result.setTaskState(task.hasTaskState() ? toDto(task.getTaskState()) : null);
        result.setTaskPriority(byName(TaskInfo.TaskPriority.class, task.getTaskPriority().name()));
        result.setSubmissionTimestampMs(task.getSubmissionTimestampMs());
        result.setTotalRuntimeMs(task.getTotalRuntimeMs());
        result.setBeginTimestampMs(task.getBeginTimestampMs());
        result.setEndTimestampMs(task.getEndTimestampMs());
        result.setErrorMessage(task.getBriefErrorMessage());
        result.setSuperTaskId(task.hasSuperTaskId() ? task.getSuperTaskId() : null);
        result.setOwnerType(task.hasOwnerType() ? byName(TaskInfo.OwnerType.class, task.getOwnerType().name()) : null);
        result.setOwnerName(task.getOwnerName());
        List<ErrorDetails> errors = new ArrayList<>();
        for (MGMTAPI.TaskInfo.ErrorDetails error : task.getErrorDetailsList()) {
            errors.add(new ErrorDetails.Builder().description(error.getDescription())
                    .item(new ArrayList<>(error.getItemList())).build());
        }
        result.setErrorDetails(errors);
        return result;
    }

    @Override
    public List<TaskInfo> getTasks(GetTaskListRequest request) throws RemoteException {
        MGMTAPI.GetTaskListRequest.Builder list = MGMTAPI.GetTaskListRequest.newBuilder();
        if (request.getByParentTaskId() != null) {
            list.setByParentTaskId(request.getByParentTaskId());
        }
        if (request.getTaskId() != null) {
            list.addAllTaskId(request.getTaskId());
        }
        return forUser(session -> {
            List<TaskInfo> tasks = new ArrayList<>();
            for (Object task : session.getTasks(list.build())) {
                tasks.add(toDto((MGMTAPI.TaskInfo) task));
            }
            return tasks;
        });
    }

    /** The root task's sub tasks, with the failed ones as problematic tasks. */
    @Override
    public SubTasksSummary getSubTaskSummary(String taskId) throws RemoteException {
        return forUser(session -> {
            SubTasksSummary.Builder summary = new SubTasksSummary.Builder().rootTaskId(taskId);
            for (Object sub : session.getTasks(MGMTAPI.GetTaskListRequest.newBuilder().setByParentTaskId(taskId).build())) {
                MGMTAPI.TaskInfo task = (MGMTAPI.TaskInfo) sub;
                boolean problems = task.getTaskState() == MGMTAPI.TaskInfo.TaskState.FAILED || task.getErrorDetailsCount() > 0;
                summary.addSubTaskInformation(new SubTaskInformation.Builder().taskId(task.getTaskId())
                        .state(toDto(task.getTaskState())).hasProblems(problems).build());
                if (problems) {
                    summary.addProblematicTask(toDto(task));
                }
            }
            return summary.build();
        });
    }

    @Override
    public void processActionOnTask(ActionOnTasks action) throws RemoteException {
        forUser(session -> {
            switch (action.getActionType()) {
                case CANCEL:
                    session.cancelTask(action.getTaskIds(), false, false);
                    break;
                case RESUME:
                    session.resumeTask(action.getTaskIds());
                    break;
                case RETRY:
                    session.retryTask(action.getTaskIds());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown task action " + action.getActionType());
            }
            return null;
        });
    }

    private static MGMTAPI.CopyFilesSettings.Job.Location toApi(Location location) {
        MGMTAPI.CopyFilesSettings.Job.Location.Builder result = MGMTAPI.CopyFilesSettings.Job.Location.newBuilder();
        if (location.getPeldavik() != null) {
            Peldavik peldavik = location.getPeldavik();
            MGMTAPI.CopyFilesSettings.Job.Location.Peldavik.Builder to =
                    MGMTAPI.CopyFilesSettings.Job.Location.Peldavik.newBuilder();
            if (peldavik.getRegistries() != null) {
                to.addAllRegistry(peldavik.getRegistries());
            }
            if (peldavik.getVolume() != null) {
                to.setVolume(peldavik.getVolume());
            }
            if (peldavik.getPath() != null) {
                to.setPath(peldavik.getPath());
            }
            if (peldavik.getSnapshotVersion() != null) {
                to.setSnapshotVersion(peldavik.getSnapshotVersion());
            }
            result.setPeldavik(to);
        }
        if (location.getAzureContainer() != null) {
            result.setAzureContainer(MGMTAPI.CopyFilesSettings.Job.Location.AzureContainer.newBuilder()
                    .setUrl(Strings.nullToEmpty(location.getAzureContainer().getUrl()))
                    .setAccessKey(Strings.nullToEmpty(location.getAzureContainer().getAccessKey())));
        }
        if (location.getExternalStorageLocationUuid() != null) {
            result.setExternalStorageLocationUuid(location.getExternalStorageLocationUuid());
        }
        return result.build();
    }

    private static MGMTAPI.CopyFilesSettings toApi(CopyFileSettings settings) {
        MGMTAPI.CopyFilesSettings.Builder result = MGMTAPI.CopyFilesSettings.newBuilder()
                .setRunAsUser(settings.isRunAsUser());
        for (Job job : settings.getJobs()) {
            MGMTAPI.CopyFilesSettings.Job.Builder to = MGMTAPI.CopyFilesSettings.Job.newBuilder()
                    .setDoNotFailOnModifiedFiles(job.isDoNotFailOnModifiedFiles());
            if (job.getSource() != null) {
                to.setSource(toApi(job.getSource()));
            }
            if (job.getDestination() != null) {
                to.setDestination(toApi(job.getDestination()));
            }
            if (job.getFilters() != null) {
                for (Filter filter : job.getFilters()) {
                    to.addFilter(MGMTAPI.CopyFilesSettings.Job.Filter.newBuilder()
                            .setType(MGMTAPI.CopyFilesSettings.Job.Filter.Type.valueOf(filter.getType().name()))
                            .setOperator(MGMTAPI.CopyFilesSettings.Job.Filter.Operator.valueOf(filter.getOperator().name()))
                            .setValue(filter.getValue()));
                }
            }
            if (job.getDestinationFileSettings() != null) {
                DestinationFileSettings destination = job.getDestinationFileSettings();
                MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings.Builder file =
                        MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings.newBuilder();
                if (destination.getCreateBehavior() != null) {
                    file.setCreateBehavior(MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
                            .valueOf(destination.getCreateBehavior().name()));
                }
                if (destination.getRedundancySetting() != null) {
                    file.setRedundancySetting(MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings.RedundancySetting
                            .valueOf(destination.getRedundancySetting().name()));
                }
                to.setDestinationFileSettings(file);
            }
            if (job.getCommitAction() != null) {
                to.setOBSOLETECommitAction(MGMTAPI.CopyFilesSettings.Job.CommitAction.valueOf(job.getCommitAction().name()));
            }
            result.addJob(to);
        }
        return result.build();
    }

    @Override
    public String createTask(CreateTaskRequest request) throws RemoteException {
        MGMTAPI.CreateTaskRequest.Builder create = MGMTAPI.CreateTaskRequest.newBuilder()
                .setTaskType(MGMTAPI.TaskType.valueOf(request.getTaskType().name()));
        if (request.getRestrictedToDevices() != null) {
            create.addAllRestrictToDevices(request.getRestrictedToDevices());
        }
        if (request.getRestrictedToVolumes() != null) {
            create.addAllRestrictToVolumes(request.getRestrictedToVolumes());
        }
        if (request.getComment() != null) {
            create.setComment(request.getComment());
        }
        if (request.getRebalanceSettings() != null) {
            create.setRebalanceSettings(MGMTAPI.RebalanceSettings.newBuilder()
                    .setOverutilizedThresholdPercentage(request.getRebalanceSettings().getOverutilizedThresholdPercentage())
                    .setUnderutilizedThresholdPercentage(request.getRebalanceSettings().getUnderutilizedThresholdPercentage()));
        }
        if (request.getMakeDeviceSettings() != null) {
            for (MakeDeviceSettings device : request.getMakeDeviceSettings()) {
                MGMTAPI.MakeDeviceSettings.Builder make = MGMTAPI.MakeDeviceSettings.newBuilder()
                        .setDevicePath(Strings.nullToEmpty(device.getDevicePath()))
                        .setServiceUuid(Strings.nullToEmpty(device.getServiceUuid()));
                if (device.getDeviceType() != null) {
                    make.setDeviceType(MGMTAPI.MakeDeviceSettings.DeviceType.valueOf(device.getDeviceType().name()));
                }
                if (device.getFsType() != null) {
                    make.setFsType(MGMTAPI.MakeDeviceSettings.FsType.valueOf(device.getFsType().name()));
                }
                if (device.getInitialDeviceTags() != null) {
                    make.addAllInitialDeviceTag(device.getInitialDeviceTags());
                }
                create.addMakeDeviceSettings(make);
            }
        }
        if (request.getCopyFileSettings() != null) {
            create.setCopyFilesSettings(toApi(request.getCopyFileSettings()));
        }
        return forUser(session -> session.createTask(create.build()));
    }

    /** The session's user must still exist with the role it logged in with. */
    @Override
    public CheckUserValidityResponse checkUserValidity() {
        CheckUserValidityResponse.ResponseErrorType error = null;
        try {
            UserCredentials credentials = userSession().getAuthenticatedUser().getUserCredentials();
            List<MGMTAPI.UserConfiguration> users = forUser(session -> session.getUsers(
                    java.util.Collections.singletonList(credentials.getUsername())));
            if (users.isEmpty()) {
                error = CheckUserValidityResponse.ResponseErrorType.INVALID_USER;
            } else if (users.get(0).getRoleCount() > 0
                    && !users.get(0).getRole(0).name().equals(credentials.getRole())) {
                error = CheckUserValidityResponse.ResponseErrorType.USER_ROLE_CHANGE;
            }
        } catch (AuthorizationException e) {
            error = CheckUserValidityResponse.ResponseErrorType.NOT_LOGGED_IN;
        } catch (RemoteException | RuntimeException e) {
            error = CheckUserValidityResponse.ResponseErrorType.UNEXPECTED_ERROR;
        }
        return new CheckUserValidityResponse.Builder().errorType(error).build();
    }

    /**
     * Dumps the service (serviceName is its uuid; the client passes its log level as the second
     * value, which the management session takes as the dump's maximum age) and answers the upload's
     * HTTP status code.
     */
    @Override
    public Integer uploadServiceDump(String serviceName, Integer timeout) throws RemoteException {
        return forUser(session -> session.getServiceDump(serviceName, timeout)).getS3UploadResponseCode();
    }

    /** Read from the registry's status text ("Encryption enabled. Keystore is unlocked. "). */
    @Override
    public KeyStoreStatus getEncryptStatus() throws RemoteException {
        String status = forUser(session -> session.getEncryptStatusRequest(
                MGMTAPI.GetEncryptStatusRequest.getDefaultInstance())).getStatus();
        return new KeyStoreStatus.Builder()
                .isEnabled(status.contains("Encryption enabled"))
                .isUnlocked(status.contains("Keystore is unlocked"))
                .build();
    }

    @Override
    public List<MasterKeystoreSlotDescriptor> getMasterKeystoreSlots() throws RemoteException {
        MGMTAPI.GetMasterKeystoreSlotsResponse slots = forUser(session -> session.getMasterKeystoreSlots(
                MGMTAPI.GetMasterKeystoreSlotsRequest.getDefaultInstance()));
        List<MasterKeystoreSlotDescriptor> result = new ArrayList<>();
        for (com.peldavik.proto.KEYSTORE.MasterKeystoreSlotDescriptor slot : slots.getSlotList()) {
            result.add(new MasterKeystoreSlotDescriptor.Builder()
                    .uuid(slot.getUuid())
                    .name(slot.getName())
                    .createdByUsername(slot.getCreatedByUsername())
                    .createdTimestampMs(slot.getCreatedTimestampMs())
                    .build());
        }
        return result;
    }

    /** INIT_AND_UNLOCK creates the master key slot and then unlocks the keystore with it. */
    @Override
    public void requestKeyStoreAction(KeyStoreActionRequest request) throws RemoteException {
        String password = Strings.nullToEmpty(request.getMasterPassword());
        forUser(session -> {
            switch (request.getAction()) {
                case CREATE_MASTER_KEY:
                case INIT_AND_UNLOCK:
                    session.createMasterKeystoreSlot(MGMTAPI.CreateMasterKeystoreSlotRequest.newBuilder()
                            .setMasterKeystoreSlotPassword(password)
                            .setMasterKeystoreSlotName(Strings.nullToEmpty(request.getKeyName())).build());
                    if (request.getAction() == KeyStoreActionRequest.KeystoreAction.CREATE_MASTER_KEY) {
                        break;
                    }
                    // fall through: unlock with the new slot
                case UNLOCK:
                    session.unlockMasterKeystoreSlot(MGMTAPI.UnlockMasterKeystoreSlotRequest.newBuilder()
                            .setMasterKeystoreSlotPassword(password).build());
                    break;
                case REMOVE_MASTER_KEY:
                    session.removeMasterKeystoreSlot(MGMTAPI.RemoveMasterKeystoreSlotRequest.newBuilder()
                            .setKeystoreSlotUuid(Strings.nullToEmpty(request.getKeyUuid())).build());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown keystore action " + request.getAction());
            }
            return null;
        });
    }

    /** The rule's severity is the lowest one it passes on: INFO_WARN_ERROR is INFO, WARN_ERROR is WARN. */
    private static final NotificationRule.Severity[] SEVERITIES = {
        NotificationRule.Severity.INFO_WARN_ERROR, NotificationRule.Severity.WARN_ERROR, NotificationRule.Severity.ERROR};
    private static final NOTIFICATIONSDATAMODEL.Severity[] API_SEVERITIES = {
        NOTIFICATIONSDATAMODEL.Severity.INFO, NOTIFICATIONSDATAMODEL.Severity.WARN, NOTIFICATIONSDATAMODEL.Severity.ERROR};

    private static NotificationRule toDto(MGMTAPI.NotificationRule rule) {
        NotificationRule.Builder result = new NotificationRule.Builder().uuid(rule.getUuid());
        for (int i = 0; i < API_SEVERITIES.length; i++) {
            if (rule.hasSeverity() && rule.getSeverity() == API_SEVERITIES[i]) {
                result.filterSeverity(SEVERITIES[i]);
            }
        }
        for (NOTIFICATIONSDATAMODEL.NotificationSource source : rule.getFilterSourceList()) {
            NotificationRule.NotificationSource dto = byName(NotificationRule.NotificationSource.class, source.name());
            if (dto != null) {
                result.addFilterSources(dto);
            }
        }
        for (NOTIFICATIONSDATAMODEL.NotificationTarget target : rule.getNotificationTargetList()) {
            result.addNotificationTarget(new NotificationTarget.Builder()
                    .targetType(byName(NotificationTarget.TargetType.class, target.getTargetType().name()))
                    .emailAddress(target.getEmailAddress())
                    .build());
        }
        return result.build();
    }

    private static MGMTAPI.NotificationRule toApi(NotificationRule rule) {
        MGMTAPI.NotificationRule.Builder result = MGMTAPI.NotificationRule.newBuilder();
        if (rule.getUuid() != null) {
            result.setUuid(rule.getUuid());
        }
        for (int i = 0; i < SEVERITIES.length; i++) {
            if (rule.getFilterSeverity() == SEVERITIES[i]) {
                result.setSeverity(API_SEVERITIES[i]);
            }
        }
        if (rule.getFilterSources() != null) {
            for (NotificationRule.NotificationSource source : rule.getFilterSources()) {
                result.addFilterSource(NOTIFICATIONSDATAMODEL.NotificationSource.valueOf(source.name()));
            }
        }
        if (rule.getNotificationTargets() != null) {
            for (NotificationTarget target : rule.getNotificationTargets()) {
                NOTIFICATIONSDATAMODEL.NotificationTarget.Builder to = NOTIFICATIONSDATAMODEL.NotificationTarget.newBuilder()
                        .setTargetType(NOTIFICATIONSDATAMODEL.NotificationTarget.TargetType.valueOf(target.getTargetType().name()));
                if (target.getEmailAddress() != null) {
                    to.setEmailAddress(target.getEmailAddress());
                }
                result.addNotificationTarget(to);
            }
        }
        return result.build();
    }

    @Override
    public List<NotificationRule> getNotificationRules() throws RemoteException {
        MGMTAPI.GetNotificationRulesResponse rules = forUser(session -> session.getNotificationRules(
                MGMTAPI.GetNotificationRulesRequest.getDefaultInstance()));
        List<NotificationRule> result = new ArrayList<>();
        for (MGMTAPI.NotificationRule rule : rules.getRuleList()) {
            result.add(toDto(rule));
        }
        return result;
    }

    @Override
    public void saveNotificationRules(NotificationRuleConfigRequest request) throws RemoteException {
        forUser(session -> {
            if (request.getDeleteRuleUuids() != null) {
                for (String uuid : request.getDeleteRuleUuids()) {
                    session.deleteNotificationRule(MGMTAPI.DeleteNotificationRuleRequest.newBuilder().setUuid(uuid).build());
                }
            }
            if (request.getUpdateRules() != null) {
                for (NotificationRule rule : request.getUpdateRules()) {
                    session.setNotificationRule(MGMTAPI.SetNotificationRuleRequest.newBuilder().setRule(toApi(rule)).build());
                }
            }
            if (request.getCreateRules() != null) {
                for (NotificationRule rule : request.getCreateRules()) {
                    session.createNotificationRule(MGMTAPI.CreateNotificationRuleRequest.newBuilder()
                            .setRule(toApi(rule)).build());
                }
            }
            return null;
        });
    }

    private static final ExternalStorageLocation.ExternalStorageLocationType[] LOCATION_TYPES = {
        ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK,
        ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_S3,
        ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_AZURE};
    private static final GLOBALCONFIGURATION.ExternalStorageLocation.LocationType[] API_LOCATION_TYPES = {
        GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.PELDAVIK,
        GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.S3,
        GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.AZURE};

    @Override
    public List<ExternalStorageLocation> getExternalStorageLocation() throws RemoteException {
        MGMTAPI.GetConfigurationResponse configuration = forUser(session -> session.getConfigurations(
                MGMTAPI.ConfigurationType.EXTERNAL_STORAGE_LOCATION, null));
        List<ExternalStorageLocation> locations = new ArrayList<>();
        for (MGMTAPI.ExternalStorageLocation location : configuration.getExternalStorageLocationList()) {
            ExternalStorageLocation.Builder result = new ExternalStorageLocation.Builder()
                    .id(location.getId())
                    .name(location.getName())
                    .comment(location.getComment())
                    .deleted(location.getDeleted());
            for (int i = 0; i < API_LOCATION_TYPES.length; i++) {
                if (location.hasLocationType() && location.getLocationType() == API_LOCATION_TYPES[i]) {
                    result.locationType(LOCATION_TYPES[i]);
                }
            }
            if (location.hasPeldavik()) {
                result.peldavik(new ExternalStorageLocationPeldavik.Builder()
                        .addAllRegistry(location.getPeldavik().getRegistryList()).build());
            }
            if (location.hasAzure()) {
                result.azure(new ExternalStorageLocationAzure.Builder().url(location.getAzure().getContainerUrl())
                        .accessKey(location.getAzure().getAccessKey()).build());
            }
            locations.add(result.build());
        }
        return locations;
    }

    /** A location without id is created, one with id is updated. */
    @Override
    public void setExternalStorageLocation(ExternalStorageLocation request) throws RemoteException {
        MGMTAPI.ExternalStorageLocation.Builder location = MGMTAPI.ExternalStorageLocation.newBuilder()
                .setName(Strings.nullToEmpty(request.getName()))
                .setComment(Strings.nullToEmpty(request.getComment()))
                .setDeleted(request.isDeleted());
        for (int i = 0; i < LOCATION_TYPES.length; i++) {
            if (request.getLocationType() == LOCATION_TYPES[i]) {
                location.setLocationType(API_LOCATION_TYPES[i]);
            }
        }
        if (request.getPeldavik() != null && request.getPeldavik().getRegistries() != null) {
            location.setPeldavik(GLOBALCONFIGURATION.ExternalStorageLocationPeldavik.newBuilder()
                    .addAllRegistry(request.getPeldavik().getRegistries()));
        }
        if (request.getAzure() != null) {
            location.setAzure(GLOBALCONFIGURATION.ExternalStorageLocationAzure.newBuilder()
                    .setContainerUrl(Strings.nullToEmpty(request.getAzure().getUrl()))
                    .setAccessKey(Strings.nullToEmpty(request.getAzure().getAccessKey())));
        }
        forUser(session -> {
            if (Strings.isNullOrEmpty(request.getId())) {
                session.createConfiguration(MGMTAPI.CreateConfigurationRequest.newBuilder()
                        .setConfigurationType(CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION)
                        .setExternalStorageLocation(location).build());
            } else {
                session.updateConfiguration(MGMTAPI.UpdateConfigurationRequest.newBuilder()
                        .setConfigurationType(MGMTAPI.ConfigurationType.EXTERNAL_STORAGE_LOCATION)
                        .setExternalStorageLocation(location.setId(request.getId())).build());
            }
            return null;
        });
    }

    /** The audit log settings have no place in the system configuration (its registry part has no fields). */
    @Override
    public GeneralConfig getGeneralConfig() throws RemoteException {
        MGMTAPI.SystemConfiguration configuration = forUser(XssuiServiceImpl::systemConfiguration);
        return new GeneralConfig.Builder()
                .clientConfig(new ClientConfig.Builder()
                        .enableMinidumpUploads(configuration.getClientConfig().getEnableMinidumpUploads()).build())
                .clusterConfig(new ClusterConfiguration.Builder()
                        .clusterName(configuration.getClusterConfiguration().getClusterName()).build())
                .build();
    }

    /** The cluster configuration's other settings (constant overrides, minimum version) are kept. */
    @Override
    public void setGeneralConfig(UpdateGeneralConfiguration request) throws RemoteException {
        GeneralConfig general = request.getGeneralConfig();
        changeSystemConfiguration(configuration -> {
            if (general.getClientConfig() != null) {
                configuration.getClientConfigBuilder()
                        .setEnableMinidumpUploads(general.getClientConfig().isEnableMinidumpUploads());
            }
            if (general.getClusterConfig() != null && general.getClusterConfig().getClusterName() != null) {
                configuration.getClusterConfigurationBuilder().setClusterName(general.getClusterConfig().getClusterName());
            }
        });
    }

    private static AccountingResource resource(AccountingResource.Type type, long value) {
        return new AccountingResource.Builder().type(type).value(value).build();
    }

    /** The usage's physical space is the sum over the device kinds. */
    private static EntityUsage toDto(MGMTAPI.EntityUsage usage) {
        MGMTAPI.ConsumingEntity entity = usage.getEntity();
        MGMTAPI.Usage use = usage.getUsage();
        return new EntityUsage.Builder()
                .entity(new Entity.Builder()
                        .type(entity.hasType() ? byName(Entity.Type.class, entity.getType().name()) : null)
                        .identifier(entity.getIdentifier())
                        .tenantId(entity.getTenantId())
                        .failureDomainType(entity.hasFailureDomainType()
                                ? byName(FailureDomain.FailureDomainType.class, entity.getFailureDomainType().name()) : null)
                        .build())
                .addUsage(resource(AccountingResource.Type.PHYSICAL_DISK_SPACE,
                        use.getHddPhysicalBytes() + use.getSsdPhysicalBytes() + use.getNvmePhysicalBytes()))
                .addUsage(resource(AccountingResource.Type.LOGICAL_DISK_SPACE, use.getLogicalBytes()))
                .addUsage(resource(AccountingResource.Type.FILE_COUNT, use.getFileCount()))
                .addUsage(resource(AccountingResource.Type.FILE_WITH_ERROR_COUNT, use.getFileWithErrorCount()))
                .addUsage(resource(AccountingResource.Type.VOLUME_COUNT, use.getVolumeCount()))
                .addUsage(resource(AccountingResource.Type.DIRECTORY_COUNT, use.getDirectoryCount()))
                .addUsage(resource(AccountingResource.Type.HDD_PHYSICAL_DISK_SPACE, use.getHddPhysicalBytes()))
                .addUsage(resource(AccountingResource.Type.HDD_ALLOCATED_DISK_SPACE, use.getHddAllocatedBytes()))
                .addUsage(resource(AccountingResource.Type.SSD_PHYSICAL_DISK_SPACE, use.getSsdPhysicalBytes()))
                .addUsage(resource(AccountingResource.Type.SSD_ALLOCATED_DISK_SPACE, use.getSsdAllocatedBytes()))
                .addUsage(resource(AccountingResource.Type.NVME_PHYSICAL_DISK_SPACE, use.getNvmePhysicalBytes()))
                .addUsage(resource(AccountingResource.Type.NVME_ALLOCATED_DISK_SPACE, use.getNvmeAllocatedBytes()))
                .build();
    }

    @Override
    public List<EntityUsage> getAccounting(List<Entity> entities) throws RemoteException {
        List<MGMTAPI.ConsumingEntity> scope = new ArrayList<>();
        for (Entity entity : entities) {
            MGMTAPI.ConsumingEntity.Builder to = MGMTAPI.ConsumingEntity.newBuilder();
            MGMTAPI.ConsumingEntity.Type type = entity.getType() == null ? null
                    : byName(MGMTAPI.ConsumingEntity.Type.class, entity.getType().name());
            if (type != null) {
                to.setType(type);
            }
            if (entity.getIdentifier() != null) {
                to.setIdentifier(entity.getIdentifier());
            }
            if (entity.getTenantId() != null) {
                to.setTenantId(entity.getTenantId());
            }
            if (entity.getFailureDomainType() != null) {
                to.setFailureDomainType(MGMTAPI.FailureDomainType.valueOf(entity.getFailureDomainType().name()));
            }
            scope.add(to.build());
        }
        return forUser(session -> {
            List<EntityUsage> usages = new ArrayList<>();
            for (Object usage : session.getAccounting(scope)) {
                usages.add(toDto((MGMTAPI.EntityUsage) usage));
            }
            return usages;
        });
    }

    private static final Entity.Type[] CONSUMER_TYPES = {Entity.Type.USER, Entity.Type.GROUP, Entity.Type.VOLUME,
        Entity.Type.TENANT, Entity.Type.FAILURE_DOMAIN, Entity.Type.VOLUME_SNAPSHOT, Entity.Type.EXTERNAL_STORAGE};
    private static final ACCOUNTING.ConsumerType[] API_CONSUMER_TYPES = {ACCOUNTING.ConsumerType.USERS,
        ACCOUNTING.ConsumerType.GROUPS, ACCOUNTING.ConsumerType.VOLUMES, ACCOUNTING.ConsumerType.TENANTS,
        ACCOUNTING.ConsumerType.FAILURE_DOMAINS, ACCOUNTING.ConsumerType.VOLUME_SNAPSHOT,
        ACCOUNTING.ConsumerType.EXTERNAL_STORAGE};

    /** The client's disk space types are the accounting's byte counts. */
    private static ACCOUNTING.ResourceType toApi(AccountingResource.Type type) {
        switch (type) {
            case PHYSICAL_DISK_SPACE:
                return ACCOUNTING.ResourceType.PHYSICAL_BYTES;
            case LOGICAL_DISK_SPACE:
                return ACCOUNTING.ResourceType.LOGICAL_BYTES;
            case HDD_PHYSICAL_DISK_SPACE:
                return ACCOUNTING.ResourceType.HDD_PHYSICAL_BYTES;
            case HDD_ALLOCATED_DISK_SPACE:
                return ACCOUNTING.ResourceType.HDD_ALLOCATED_BYTES;
            case SSD_PHYSICAL_DISK_SPACE:
                return ACCOUNTING.ResourceType.SSD_PHYSICAL_BYTES;
            case SSD_ALLOCATED_DISK_SPACE:
                return ACCOUNTING.ResourceType.SSD_ALLOCATED_BYTES;
            case NVME_PHYSICAL_DISK_SPACE:
                return ACCOUNTING.ResourceType.NVME_PHYSICAL_BYTES;
            case NVME_ALLOCATED_DISK_SPACE:
                return ACCOUNTING.ResourceType.NVME_ALLOCATED_BYTES;
            default:
                return ACCOUNTING.ResourceType.valueOf(type.name());
        }
    }

    /**
     * One top list per requested consumer type and resource type (the accounting answers one
     * resource's usage per call); a tenant scope restricts the consumers to the tenant.
     */
    @Override
    public List<GetTopConsumerResponse> getTopConsumers(List<GetTopConsumerRequest> requests) throws RemoteException {
        return forUser(session -> {
            List<GetTopConsumerResponse> responses = new ArrayList<>();
            for (GetTopConsumerRequest request : requests) {
                GetTopConsumerResponse.Builder response = new GetTopConsumerResponse.Builder()
                        .scopeIdentifier(request.getScopeIdentifier());
                for (int i = 0; i < CONSUMER_TYPES.length; i++) {
                    if (request.getOnlyConsumerTypes() == null || request.getOnlyResourceTypes() == null
                            || !request.getOnlyConsumerTypes().contains(CONSUMER_TYPES[i])) {
                        continue;
                    }
                    for (AccountingResource.Type resource : request.getOnlyResourceTypes()) {
                        MGMTAPI.GetTopCapacityConsumerRequest.Builder top = MGMTAPI.GetTopCapacityConsumerRequest.newBuilder()
                                .addConsumerType(API_CONSUMER_TYPES[i])
                                .addResourceType(toApi(resource))
                                .setMaxEntries(request.getTopConsumerLimit());
                        if (request.getScope() == GetTopConsumerRequest.Scope.TENANT && request.getScopeIdentifier() != null) {
                            top.setTenantId(request.getScopeIdentifier());
                        }
                        TopConsumer.Builder consumers = new TopConsumer.Builder()
                                .consumerType(CONSUMER_TYPES[i]).resourceType(resource);
                        for (ACCOUNTING.GetTopConsumerResponse.Consumer consumer
                                : session.getTopConsumer(top.build()).getConsumerList()) {
                            ACCOUNTING.Entity entity = consumer.getIdentifier();
                            consumers.addConsumer(new Consumer.Builder()
                                    .entity(new Entity.Builder()
                                            .type(byName(Entity.Type.class, entity.getType().name()))
                                            .identifier(entity.getIdentifier())
                                            .tenantId(entity.getTenantId())
                                            .build())
                                    .usage(consumer.getUsage())
                                    .build());
                        }
                        response.addTopConsumer(consumers.build());
                    }
                }
                responses.add(new GetTopConsumerResponse(response));
            }
            return responses;
        });
    }
}
