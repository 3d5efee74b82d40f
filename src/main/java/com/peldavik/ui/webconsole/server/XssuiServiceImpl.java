/*
 * Serves the console's GWT RPC calls from a plain Jakarta servlet: doPost decodes each call with
 * GWT's RPC class, invokes the matching method on this object and encodes the reply, with the
 * serialization policy getSerializationPolicy loads from the war. The request being served is kept
 * in a ThreadLocal so service methods can reach the HTTP session and its UserSession. Most methods
 * go through forUser, which runs a ManagementCall inside a delegation scope carrying the logged-in
 * user's credentials and turns failures into RemoteException or AuthorizationException; the rest
 * of the class converts between the console's shared DTOs and the management API's protobuf
 * messages. Setters of the system configuration read the stored configuration, overlay the part
 * they change and store it back whole.
 */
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
import com.peldavik.health.Version;
import com.peldavik.registry.LicenseFeatureConstants;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.ui.webconsole.client.XssuiService;
import com.peldavik.ui.webconsole.shared.AuthorizationException;
import com.peldavik.ui.webconsole.shared.GlobalFeatureIdentifier;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.AuthorizationException.AuthorizationErrorType;
import com.peldavik.ui.webconsole.shared.RemoteException;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.DelegationSubject;
import com.peldavik.ui.webconsole.shared.certificates.CreateCaRequest;
import com.peldavik.ui.webconsole.shared.certificates.DecideCsrRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateOwnerRequest;
import com.peldavik.ui.webconsole.shared.configs.ConfigurationType;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.login.LoginResponse;
import com.peldavik.ui.webconsole.shared.login.UserRole;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.queries.TableResultRow;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.NetworkEndpoint;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;
import com.peldavik.ui.webconsole.shared.CheckUserValidityResponse;
import com.peldavik.ui.webconsole.shared.EmailDescriptor;
import com.peldavik.ui.webconsole.shared.FailureDomain;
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
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.ClientRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;
import com.peldavik.ui.webconsole.shared.configs.GeneralConfig;
import com.peldavik.ui.webconsole.shared.configs.GetUserConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;
import com.peldavik.ui.webconsole.shared.configs.Export;
import com.peldavik.ui.webconsole.shared.configs.ExportGroup;
import com.peldavik.ui.webconsole.shared.configs.NfsConfig;
import com.peldavik.ui.webconsole.shared.configs.VirtualIp;
import com.peldavik.ui.webconsole.shared.configs.VirtualIpGroup;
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
import com.peldavik.ui.webconsole.shared.devices.TagGroup;
import com.peldavik.ui.webconsole.shared.devices.DeviceNetworkEndpoint;
import com.peldavik.ui.webconsole.shared.devices.GetDeviceRequest;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditLogRequest;
import com.peldavik.ui.webconsole.shared.events.GetLatestEventRequest;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerConfig;
import com.peldavik.ui.webconsole.shared.healthmanager.CleanupPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.CatchupPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.EnforcePlacementPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.EraseSnapshotPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.EraseVolumePolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.FstrimPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.HandleDefectiveDevicesPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.RebalanceDataPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.RebalanceMetadataPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.RecodePolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.RegenerateUnavailableServicePolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.ResetAccountingPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.RetentionCleanupPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.ScrubPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.TieringPolicy;
import com.peldavik.ui.webconsole.shared.healthmanager.AutomaticReleaseRolloutPolicy;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RestrictTime;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.keystore.MasterKeystoreSlotDescriptor;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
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
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationAzure;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationPeldavik;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationS3;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.AzureContainer;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Peldavik;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.S3Bucket;
import com.peldavik.ui.webconsole.shared.tasks.CounterByRpcTarget;
import com.peldavik.ui.webconsole.shared.tasks.DeleteFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.ExecutionProblem;
import com.peldavik.ui.webconsole.shared.tasks.MakeDeviceSettings;
import com.peldavik.ui.webconsole.shared.tasks.Performance;
import com.peldavik.ui.webconsole.shared.tasks.Progress;
import com.peldavik.ui.webconsole.shared.tasks.SubTaskInformation;
import com.peldavik.ui.webconsole.shared.volumes.AsyncReplicationProgress;
import com.peldavik.ui.webconsole.shared.volumes.AsyncReplicationSource;
import com.peldavik.ui.webconsole.shared.volumes.BucketRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateMirroredVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.DynamicVolumeInfo;
import com.peldavik.ui.webconsole.shared.volumes.EraseVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.GetTenantResponse;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeMappingInfosRequest;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantInfoMapping;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.configs.UserMetadata;
import com.peldavik.ui.webconsole.shared.configs.ClientConfig;
import com.peldavik.ui.webconsole.shared.configs.ClusterConfiguration;
import com.peldavik.ui.webconsole.shared.configs.NetworkPair;
import com.peldavik.ui.webconsole.shared.configs.QosSettings;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.CounterMapEntry;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;
import com.peldavik.ui.webconsole.shared.configs.UserSource;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.Metrics;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
import com.peldavik.ui.webconsole.shared.configs.GroupsToAttributesMapping;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;
import com.peldavik.ui.webconsole.shared.configs.LdapAttributesMapping;
import com.peldavik.ui.webconsole.shared.configs.LdapGroupSearch;
import com.peldavik.ui.webconsole.shared.configs.KeystoneConfig;
import com.peldavik.ui.webconsole.server.oauth.OAuthServlet;
import com.peldavik.ui.webconsole.shared.configs.oidc.OpenIdConnectConfig;
import com.peldavik.ui.webconsole.shared.configs.oidc.OidcProvider;
import com.peldavik.ui.webconsole.shared.configs.oidc.OidcClient;
import com.peldavik.ui.webconsole.shared.configs.oidc.ClaimMapping;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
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
    /**
     * The HTTP session attribute holding the UserSession; ProxyServlet reads the session through
     * this same key, and userLogin, userLogout and exitSetupWizard write or remove it.
     */
    public static final String USER_SESSION_ATTR = "usersession";
    /** Marks the HTTP session of a setup wizard, opened while the cluster has no user. */
    static final String SETUP_WIZARD_ATTR = "setupwizard";
    /** Entries per page of the console's tables (the client's default without an answer). */
    static final IntegerConstant PAGE_LIMIT = new IntegerConstant("webconsole.page_limit", 200);

    /**
     * Holds the request of the call the current thread serves: doPost sets it before GWT invokes
     * the service method and removes it afterwards. userSession, the login methods and the setup
     * wizard methods reach the HTTP session only through it, so they only work inside doPost.
     * Removing it matters because the container reuses its threads for other requests.
     */
    private final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The GWT RPC payload is a UTF-8 text string, read whole before decoding.
        String payload = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        currentRequest.set(request);
        try {
            // Decoding checks that the called method belongs to an interface this class
            // implements, and asks this object, as SerializationPolicyProvider, for the policy
            // named by the payload's module URL and strong name.
            RPCRequest rpcRequest = RPC.decodeRequest(payload, getClass(), this);
            // Checked exceptions the method declares, such as RemoteException and
            // AuthorizationException, are encoded into the reply as failures the client receives,
            // not turned into HTTP errors.
            reply = RPC.invokeAndEncodeResponse(this, rpcRequest.getMethod(), rpcRequest.getParameters(),
                    rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
        } catch (IncompatibleRemoteServiceException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Incompatible web console RPC call: %s", e.getMessage());
            try {
                reply = RPC.encodeResponseForFailedRequest(null, e);
            } catch (SerializationException ex) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } catch (SerializationException | RuntimeException e) {
            // a RuntimeException: one the called method does not declare (GWT's UnexpectedException)
            Logging.logError(Logging.LEVEL_WARN, this, e);
            // No body is written: the GWT client sees a non-200 status and treats the call as
            // failed.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            // Cleared on every path, including the early returns, so no later request on this
            // thread sees this one.
            currentRequest.remove();
        }
        // The reply is the string GWT encoded; the client's RPC layer parses it.
        response.setContentType("application/json;charset=utf-8");
        response.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
    }

    /** The policy file "<strong name>.gwt.rpc" under the module's base path in the war. */
    @Override
    public SerializationPolicy getSerializationPolicy(String moduleBaseURL, String strongName) {
        String path;
        try {
            // MalformedURLException is an IOException, which is why this catch covers a malformed
            // module URL.
            path = new URL(moduleBaseURL).getPath();
        } catch (IOException e) {
            return null;
        }
        String contextPath = getServletContext().getContextPath();
        // The context path is only removed when the module path lies under this context; otherwise
        // the path is used as it stands.
        if (path.startsWith(contextPath)) {
            path = path.substring(contextPath.length());
        }
        try (InputStream in = getServletContext().getResourceAsStream(
                SerializationPolicyLoader.getSerializationPolicyFileName(path + strongName))) {
            // The second argument is null, so classes the policy file names but the server cannot
            // load are not collected anywhere.
            return in == null ? null : SerializationPolicyLoader.loadFromStream(in, null);
        } catch (IOException | java.text.ParseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not read the serialization policy %s: %s", strongName, e);
            return null;
        }
    }

    /**
     * One management interface serves the whole servlet, taken from the servlet context under
     * WebconsoleService.MANAGEMENT_INTERFACE_ATTR; the user's identity is attached per call by the
     * delegation scopes, not by this object.
     */
    private ManagementInterface managementInterface() {
        return (ManagementInterface) getServletContext().getAttribute(WebconsoleService.MANAGEMENT_INTERFACE_ATTR);
    }

    /**
     * Needs currentRequest, so it only works while doPost serves a call. It never creates a
     * session: without one, or without a UserSession in it, the call fails with NOT_LOGGED_IN.
     */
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

    /**
     * The session is looked up before the scope opens, so a caller without login gets
     * NOT_LOGGED_IN without any management call. The scope carries the user's credentials for
     * exactly the call's duration and try-with-resources closes it also when the call fails.
     * RemoteExceptions raised inside the call, such as notSupported answers, pass unchanged; every
     * other exception is translated by remoteException. The call's result is returned as it is,
     * null for the lambdas of void methods.
     */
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

    /**
     * Only ACCESS_DENIED from the management API becomes NOT_AUTHORIZED. Every other failure keeps
     * only its message, so the exception's type and stack trace stay on the server; an exception
     * without a message yields a RemoteException whose message is null.
     */
    private static RemoteException remoteException(Exception e) {
        if (e instanceof PBRPCException && ((PBRPCException) e).getErrorType() == ErrorType.ACCESS_DENIED) {
            return new AuthorizationException(AuthorizationErrorType.NOT_AUTHORIZED, e.getMessage());
        }
        return new RemoteException(e.getMessage());
    }

    /** The session's user with the features of the licence the registry reports (none without one). */
    private LoginResponse loginResponse(UserCredentials credentials) {
        // A role string that is null or empty leaves the role unset; any other must be a constant
        // name of the console's UserRole, as valueOf requires.
        LoginResponse.Builder response = new LoginResponse.Builder()
                .loggedInUserId(credentials.getUsername())
                .userRole(Strings.isNullOrEmpty(credentials.getRole()) ? null : UserRole.valueOf(credentials.getRole()));
        // A tenant user is reported both as logged in to that tenant and as its member.
        if (credentials.hasTenantDomain()) {
            response.loggedInTenantId(credentials.getTenantDomain()).addMemberOfTenant(credentials.getTenantDomain());
        }
        LICENSE.LicenseFeatureSet featureSet = null;
        // The licence is read without delegation, as the web console service itself, so the answer
        // does not depend on whether the user may read the licence. Any RuntimeException leaves
        // featureSet null, the licence category unset and, through the loop below, every feature
        // off.
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            featureSet = LICENSE.LicenseFeatureSet.valueOf(
                    managementInterface().getRpcImplementation().getLicense().getFeatureSet());
            // The free feature set maps to FREE_EDITION; every other feature set counts as
            // CONTRACT.
            response.licenseCategory(featureSet == LICENSE.LicenseFeatureSet.FREE_VERSION_2020
                    ? License.LicenseCategory.FREE_EDITION : License.LicenseCategory.CONTRACT);
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "No licence, no feature is on: %s", e.getMessage());
        }
        for (GlobalFeatureIdentifier feature : GlobalFeatureIdentifier.values()) {
            // the licence's name of a feature: without the prefix "FEATURE_", the policy features with "POLICY_"
            String name = feature.name().replaceFirst("^FEATURE_", "");
            // Example: a console feature FEATURE_ABC is looked up as ABC or POLICY_ABC; the first
            // API constant in declaration order with either name is taken, and null means the
            // licence side has no such feature.
            CONFIGURATION.FeatureIdentifier licensed = Arrays.stream(CONFIGURATION.FeatureIdentifier.values())
                    .filter(f -> f.name().equals(name) || f.name().equals("POLICY_" + name)).findFirst().orElse(null);
            // Every console feature gets an entry, on only with a readable licence, a matching API
            // feature, and LicenseFeatureConstants enabling it for the feature set and the version
            // parsed from the fixed string.
            response.addFeatureAccess(feature, featureSet != null && licensed != null
                    && LicenseFeatureConstants.isFeatureEnabled(featureSet, licensed, Version.tryParse("4.6 (b5586d07fc)")));
        }
        return response.build();
    }

    @Override
    public LoginResponse userLogin(String userName, String password) throws AuthorizationException {
        UserCredentials credentials;
        // Authentication failures become AuthorizationExceptions the client can tell apart:
        // ACCESS_DENIED from the API is NOT_AUTHORIZED, any other PBRPCException FAILED, and any
        // RuntimeException CONNECTION_ERROR. No session is touched before authentication succeeds.
        try {
            credentials = managementInterface().authenticate(userName, password);
        } catch (PBRPCException e) {
            throw new AuthorizationException(e.getErrorType() == ErrorType.ACCESS_DENIED
                    ? AuthorizationErrorType.NOT_AUTHORIZED : AuthorizationErrorType.FAILED, e.getMessage());
        } catch (RuntimeException e) {
            throw new AuthorizationException(AuthorizationErrorType.CONNECTION_ERROR, e.getMessage());
        }
        // The session must exist before changeSessionId can be called; after the change, an id the
        // browser held before logging in no longer reaches the logged-in session.
        HttpSession session = currentRequest.get().getSession(true);
        currentRequest.get().changeSessionId();
        // Every user gets the same shared management implementation; only the credentials stored
        // beside it, which forUser delegates, tell users apart.
        session.setAttribute(USER_SESSION_ATTR, new UserSession(new UserSession.AuthenticatedUser(credentials),
                managementInterface().getRpcImplementation()));
        // The login answer is built from the credentials just returned, including the licence
        // lookup.
        return loginResponse(credentials);
    }

    @Override
    public void userLogout() {
        // Invalidating drops the UserSession and any setup wizard mark together; without a session
        // there is nothing to do.
        HttpSession session = currentRequest.get().getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    @Override
    public LoginResponse checkUserLoggedIn() throws AuthorizationException, RemoteException {
        HttpSession session = currentRequest.get().getSession(false);
        // OAuthServlet leaves an error in the session when an OpenID Connect login fails; it is
        // checked before the login state because such a login leaves no UserSession behind.
        String oidcError = session == null ? null : (String) session.getAttribute(OAuthServlet.OAUTH_ERROR_ATTR);
        if (oidcError != null) {
            // an OpenID Connect login that failed, told once
            session.removeAttribute(OAuthServlet.OAUTH_ERROR_ATTR);
            AuthorizationException refused = new AuthorizationException(AuthorizationErrorType.NOT_AUTHORIZED, oidcError);
            // The flag marks the refusal as the outcome of an OpenID Connect login rather than of
            // a password login.
            refused.setOidc(true);
            throw refused;
        }
        // Without such an error, a session lacking a UserSession ends in NOT_LOGGED_IN; with one,
        // the login answer is rebuilt, licence lookup included.
        return loginResponse(userSession().getAuthenticatedUser().getUserCredentials());
    }

    @Override
    public String getReleaseVersion() throws AuthorizationException, RemoteException {
        // The method reference fits ManagementCall because getReleaseVersion takes nothing besides
        // the session.
        return forUser(ManagementSession::getReleaseVersion);
    }

    @Override
    public void deleteServices(List<String> serviceUuids) throws AuthorizationException, RemoteException {
        // All deletions run in one delegation scope and in list order; the first failure stops the
        // loop, and the services deleted before it stay deleted.
        forUser(session -> {
            for (String uuid : serviceUuids) {
                session.deleteService(uuid);
            }
            return null;
        });
    }

    @Override
    public void cancelVolumeErasure(List<String> volumes) throws AuthorizationException, RemoteException {
        // Same pattern as deleteServices: one scope, list order, stopping at the first failure
        // with earlier cancellations kept.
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
            // Tenants are deleted through their own call rather than as a configuration type.
            if (type == ConfigurationType.TENANT_DOMAIN) {
                session.deleteTenant(ref);
            } else {
                // Every other console type must have an MGMTAPI constant of the same name;
                // otherwise valueOf throws inside the call and forUser turns that into a
                // RemoteException.
                session.deleteConfiguration(MGMTAPI.ConfigurationType.valueOf(type.name()), ref);
            }
            return null;
        });
    }

    @Override
    public void deleteCsrs(List<Long> csrList) throws AuthorizationException, RemoteException {
        forUser(session -> {
            // Each Long of the list is unboxed to the long id deleteCsr takes; deletions stop at
            // the first failure.
            for (long csrId : csrList) {
                session.deleteCsr(csrId);
            }
            return null;
        });
    }

    @Override
    public void addCa(CreateCaRequest createCaRequest) throws RemoteException {
        forUser(session -> {
            // Certificate and key are passed on exactly as the client sent them.
            session.addCa(createCaRequest.getCertificate(), createCaRequest.getKey());
            return null;
        });
    }

    /** A CA, like a certificate, is named by its fingerprint. */
    @Override
    public void deleteCa(List<String> uuids) throws AuthorizationException, RemoteException {
        forUser(session -> {
            // The strings the page calls uuids are fingerprints here.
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
            // The serial number and tenant id are passed as the page sent them.
            session.setCertificateOwner(request.getSerialNumber(), request.getTenantId());
            return null;
        });
    }

    @Override
    public void addCsr(CertificateSigningRequest csr) throws AuthorizationException, RemoteException {
        // Generated protobuf setters throw NullPointerException for null, so each optional DTO
        // value is checked before it is set; the same holds for every builder in this class.
        MGMTAPI.CertificateSigningRequest.Builder request = MGMTAPI.CertificateSigningRequest.newBuilder();
        if (csr.getCsrDescription() != null) {
            request.setCsrDescription(csr.getCsrDescription());
        }
        if (csr.getSubject() != null) {
            request.setSubject(csr.getSubject());
        }
        // The value addCsr returns is handed back through forUser and dropped.
        forUser(session -> session.addCsr(request.build()));
    }

    @Override
    public List<CertificateSigningRequest> getCsrList() throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<CertificateSigningRequest> csrs = new ArrayList<>();
            // The CSR states travel by constant name, so the console's CsrState must define every
            // name the API answers.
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
                // Decisions run in list order, each with the subject the page chose; a failure
                // stops the rest and the decisions made before it stay.
                session.decideCsr(request.getCsrId(), request.getEffectiveSubject(), request.isApprove());
            }
            return null;
        });
    }

    @Override
    public List<VolumeSnapshot> getSnapshotList(String volumeId) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<VolumeSnapshot> snapshots = new ArrayList<>();
            // Each API snapshot becomes one DTO with its fields copied one to one, creation time
            // in milliseconds and the pinned flag included.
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
            // Name, comment and pinned flag are passed as the page sent them; the snapshot is
            // found by volume uuid and name.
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
            // The list request names this one volume; the mirrors it answers are copied field by
            // field.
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
            // The request's source volume goes into volume_uuid and the mirror into
            // mirror_volume_uuid.
            session.unregisterVolumeMirror(MGMTAPI.UnregisterVolumeMirrorRequest.newBuilder()
                    .setVolumeUuid(request.getSourceVolumeUuid())
                    .setMirrorVolumeUuid(request.getMirrorVolumeUuid()).build());
            return null;
        });
    }

    /** The registry's licence details; its refusal reaches the client as a RemoteException. */
    @Override
    public License getLicense() throws RemoteException {
        // A refusal by the registry arrives as the RemoteException forUser throws; the page then
        // gets no licence at all.
        MGMTAPI.GetLicenseResponse license = forUser(ManagementSession::getLicense);
        // The byte limits are copied as the API reports them; the console's physical limit is the
        // API's total device capacity limit.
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
        // The verification result travels by constant name, so both enums must define the same
        // names.
        return LicenseVerificationResult.valueOf(forUser(session -> session.setLicenseKey(
                MGMTAPI.SetLicenseKeyRequest.newBuilder().setKey(key).build())).getVerificationResult().name());
    }

    @Override
    public LicenseVerificationResult verifyLicense(String key) throws AuthorizationException, RemoteException {
        // Verifies without storing, answered in the same form as setLicenseKey.
        return LicenseVerificationResult.valueOf(forUser(session -> session.verifyLicense(
                MGMTAPI.VerifyLicenseRequest.newBuilder().setKey(key).build())).getVerificationResult().name());
    }

    @Override
    public List<String> getDeviceTags() throws RemoteException {
        // Protobuf's list is copied into an ArrayList, a type the GWT serialization policy can
        // carry; the other methods copy repeated fields the same way.
        return new ArrayList<>(forUser(session -> session.getDeviceTags(
                MGMTAPI.GetDeviceTagsRequest.getDefaultInstance())).getTagList());
    }

    @Override
    public String analyzeVolume(AnalyzeVolumeRequest request) throws RemoteException {
        // Restriction lists the client left null leave the request's lists empty; the query id
        // returned is what getQueryProgress and cancelQuery take.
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
        // The query text is required here, since the setter refuses null.
        return forUser(session -> session.analyzeFiles(MGMTAPI.AnalyzeFilesRequest.newBuilder()
                .setQuery(request.getQuery()).build())).getQueryId();
    }

    @Override
    public GetQueryProgress getQueryProgress(String queryId) throws RemoteException {
        // The client polls this with the id analyzeVolume or analyzeFiles returned.
        MGMTAPI.GetQueryProgressResponse progress = forUser(session -> session.getQueryProgress(
                MGMTAPI.GetQueryProgressRequest.newBuilder().setQueryId(queryId).build()));
        // The query status travels by name; the two volume counts are narrowed from long to int,
        // so values above Integer.MAX_VALUE would wrap.
        GetQueryProgress.Builder result = new GetQueryProgress.Builder()
                .queryStatus(GetQueryProgress.Status.valueOf(progress.getQueryStatus().name()))
                .itemsTotal(progress.getItemsTotal())
                .itemsProcessed(progress.getItemsProcessed())
                .volumesTotal((int) progress.getVolumesTotal())
                .volumesDone((int) progress.getVolumesDone());
        // Each result row keeps its column order.
        for (MGMTAPI.TableResultRow row : progress.getResultRowList()) {
            result.addResultRow(new TableResultRow.Builder().column(new ArrayList<>(row.getColumnList())).build());
        }
        return result.build();
    }

    @Override
    public void cancelQuery(String queryId) throws RemoteException {
        // The cancellation's answer is dropped.
        forUser(session -> session.cancelQuery(MGMTAPI.CancelQueryRequest.newBuilder().setQueryId(queryId).build()));
    }

    @Override
    public GetSupportDumpStatusResponse getSupportDumpStatus() throws AuthorizationException, RemoteException {
        // Status names must match between the two enums.
        MGMTAPI.GetSupportDumpStatusResponse status = forUser(ManagementSession::getSupportDumpStatus);
        // Optional answer fields become null when the API leaves them unset, so the client can
        // tell a missing ticket or upload code from zero.
        return new GetSupportDumpStatusResponse.Builder()
                .status(GetSupportDumpStatusResponse.Status.valueOf(status.getStatus().name()))
                .supportDumpId(status.getSupportDumpId())
                .supportTicketId(status.hasSupportTicketId() ? status.getSupportTicketId() : null)
                .s3UploadStatusCode(status.hasS3UploadResponseCode() ? status.getS3UploadResponseCode() : null)
                .build();
    }

    @Override
    public void generateAsyncSupportDump(Integer dumpOptions) throws AuthorizationException, RemoteException {
        // The options are passed as the client sent them, null included.
        forUser(session -> session.generateAsyncSupportDump(dumpOptions));
    }

    @Override
    public void cancelSupportDump() throws AuthorizationException, RemoteException {
        // cancelSupportDump returns nothing, so the lambda returns null for forUser.
        forUser(session -> {
            session.cancelSupportDump();
            return null;
        });
    }

    @Override
    public List<ServiceDescriptor> getServices(GetServiceRequest request) throws RemoteException {
        // The requested types are translated by name before the call; when none are given, an
        // empty list goes with the uuid filter, as ProxyServlet also sends it.
        List<MGMTAPI.ServiceDescription.ServiceType> types = new ArrayList<>();
        if (request.getServiceTypes() != null) {
            for (ServiceDescriptor.ServiceType type : request.getServiceTypes()) {
                types.add(MGMTAPI.ServiceDescription.ServiceType.valueOf(type.name()));
            }
        }
        return forUser(session -> {
            List<ServiceDescriptor> services = new ArrayList<>();
            // The session answers untyped objects, cast here to the API's service description.
            for (Object service : session.getServices(types, request.getServiceUuid())) {
                MGMTAPI.ServiceDescription description = (MGMTAPI.ServiceDescription) service;
                services.add(new ServiceDescriptor.Builder()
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
                        .build());
            }
            return services;
        });
    }



    /**
     * Each call reads the whole system configuration from the registry as the user; nothing is
     * cached, so a method calling this twice reads twice.
     */
    private MGMTAPI.SystemConfiguration systemConfiguration() throws RemoteException {
        return forUser(session -> session.getConfigurations(MGMTAPI.ConfigurationType.SYSTEM_CONFIGURATION, null))
                .getSystemConfiguration();
    }

    /**
     * Stores the top-level parts the given system configuration holds, each replacing the stored one,
     * and keeps the others: the registry stores an update's system configuration whole.
     */
    private void updateSystemConfiguration(MGMTAPI.SystemConfiguration part) throws RemoteException {
        // Read-modify-write: getAllFields answers only the fields set in the part, and setField
        // replaces each stored field whole. Example: a part holding only network replaces the
        // stored network configuration entirely and keeps smtp, ldap and the rest as stored; a
        // repeated top-level field is replaced as a list, not merged.
        MGMTAPI.SystemConfiguration.Builder configuration = systemConfiguration().toBuilder();
        for (Map.Entry<com.google.protobuf.Descriptors.FieldDescriptor, Object> field : part.getAllFields().entrySet()) {
            configuration.setField(field.getKey(), field.getValue());
        }
        storeSystemConfiguration(configuration.build());
    }

    /**
     * Stores the given configuration as it stands; callers pass either the merged one from
     * updateSystemConfiguration or a whole one built from the stored configuration, as
     * withUserDirectories builds it.
     */
    private void storeSystemConfiguration(MGMTAPI.SystemConfiguration configuration) throws RemoteException {
        forUser(session -> {
            session.updateConfiguration(MGMTAPI.UpdateConfigurationRequest.newBuilder()
                    .setConfigurationType(MGMTAPI.ConfigurationType.SYSTEM_CONFIGURATION)
                    .setSystemConfiguration(configuration).build());
            return null;
        });
    }

    /**
     * Only non-null DTO values are copied onto a fresh builder, so the message holds exactly what
     * the page filled in.
     */
    private static MGMTAPI.TenantDomainConfiguration tenantToApi(TenantConfig tenant) {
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
                MGMTAPI.TenantDomainConfiguration.VolumeAccess.Builder volumeAccess =
                        MGMTAPI.TenantDomainConfiguration.VolumeAccess.newBuilder().setReadOnly(access.getReadOnly());
                if (access.getVolumeUuid() != null) {
                    volumeAccess.setVolumeUuid(access.getVolumeUuid());
                }
                if (access.getRestrictToNetwork() != null) {
                    volumeAccess.setRestrictToNetwork(access.getRestrictToNetwork());
                }
                result.addVolumeAccess(volumeAccess);
            }
        }
        return result.build();
    }

    /**
     * The reverse direction: the privileged group is null when unset, the other strings come back
     * as protobuf's defaults, and lists are copied so the DTO owns them.
     */
    private static TenantConfig tenantFromApi(MGMTAPI.TenantDomainConfiguration tenant) {
        List<TenantConfig.VolumeAccess> volumeAccess = new ArrayList<>();
        for (MGMTAPI.TenantDomainConfiguration.VolumeAccess access : tenant.getVolumeAccessList()) {
            TenantConfig.VolumeAccess item = new TenantConfig.VolumeAccess();
            item.setVolumeUuid(access.getVolumeUuid());
            item.setRestrictToNetwork(access.getRestrictToNetwork());
            item.setReadOnly(access.getReadOnly());
            volumeAccess.add(item);
        }
        return new TenantConfig.Builder()
                .tenantId(tenant.getTenantId())
                .name(tenant.getName())
                .restrictToNetwork(new ArrayList<>(tenant.getRestrictToNetworkList()))
                .privilegedUsers(new ArrayList<>(tenant.getPrivilegedUserList()))
                .privilegedGroup(tenant.hasPrivilegedGroup() ? tenant.getPrivilegedGroup() : null)
                .volumeAccess(volumeAccess)
                .build();
    }

    /**
     * Namespace and entity type travel by constant name and must exist in the API's enums; the
     * other values are set only when non-null.
     */
    private static MGMTAPI.Label labelToApi(Label label) {
        MGMTAPI.Label.Builder result = MGMTAPI.Label.newBuilder();
        if (label.getNamespace() != null) {
            result.setNamespace(MGMTAPI.Label.Namespace.valueOf(label.getNamespace().name()));
        }
        if (label.getEntityType() != null) {
            result.setEntityType(MGMTAPI.Label.EntityType.valueOf(label.getEntityType().name()));
        }
        if (label.getEntityId() != null) {
            result.setEntityId(label.getEntityId());
        }
        if (label.getName() != null) {
            result.setName(label.getName());
        }
        if (label.getValue() != null) {
            result.setValue(label.getValue());
        }
        return result.build();
    }

    /** Labels of the user-defined namespace, which the console does not know, come without one. */
    private static Label labelFromApi(MGMTAPI.Label label) {
        // Only SYSTEM survives the mapping; every other namespace comes back null, and an unset
        // entity type also comes back null.
        return new Label.Builder()
                .namespace(label.getNamespace() == MGMTAPI.Label.Namespace.SYSTEM ? Label.Namespace.SYSTEM : null)
                .entityType(label.hasEntityType() ? Label.EntityType.valueOf(label.getEntityType().name()) : null)
                .entityId(label.getEntityId())
                .name(label.getName())
                .value(label.getValue())
                .build();
    }

    /**
     * A record is its fingerprint plus its subject, converted by subjectFromApi.
     */
    private static CertificateRecord recordFromApi(MGMTAPI.CertificateRecord record) {
        return new CertificateRecord.Builder()
                .fingerprint(record.getFingerprint())
                .subject(subjectFromApi(record.getSubject()))
                .build();
    }

    /** The API's subject names no service types (its message has no such field). */
    private static CertificateSubject subjectFromApi(MGMTAPI.CertificateSubject subject) {
        // Optional tenant, volume and user become null when unset; the API's no_privileged_access
        // is the console's forbidRoot.
        List<DelegationSubject> subjects = new ArrayList<>();
        for (MGMTAPI.DelegationSubject delegation : subject.getRestrictToSubjectsList()) {
            subjects.add(new DelegationSubject.Builder()
                    .tenant(delegation.hasTenant() ? delegation.getTenant() : null)
                    .volume(delegation.hasVolume() ? delegation.getVolume() : null)
                    .user(delegation.hasUser() ? delegation.getUser() : null)
                    .groups(new ArrayList<>(delegation.getGroupsList()))
                    .readOnly(delegation.getReadOnly())
                    .forbidRoot(delegation.getNoPrivilegedAccess())
                    .build());
        }
        return new CertificateSubject.Builder()
                .restrictToHosts(new ArrayList<>(subject.getRestrictToHostsList()))
                .restrictToSubjects(subjects)
                .build();
    }

    /**
     * The inverse of subjectFromApi: readOnly and forbidRoot are always sent, the optional parts
     * only when non-null.
     */
    private static MGMTAPI.CertificateSubject subjectToApi(CertificateSubject subject) {
        MGMTAPI.CertificateSubject.Builder result = MGMTAPI.CertificateSubject.newBuilder();
        if (subject.getRestrictToHosts() != null) {
            result.addAllRestrictToHosts(subject.getRestrictToHosts());
        }
        if (subject.getRestrictToSubjects() != null) {
            for (DelegationSubject delegation : subject.getRestrictToSubjects()) {
                MGMTAPI.DelegationSubject.Builder item = MGMTAPI.DelegationSubject.newBuilder()
                        .setReadOnly(delegation.isReadOnly())
                        .setNoPrivilegedAccess(delegation.isForbidRoot());
                if (delegation.getTenant() != null) {
                    item.setTenant(delegation.getTenant());
                }
                if (delegation.getVolume() != null) {
                    item.setVolume(delegation.getVolume());
                }
                if (delegation.getUser() != null) {
                    item.setUser(delegation.getUser());
                }
                if (delegation.getGroups() != null) {
                    item.addAllGroups(delegation.getGroups());
                }
                result.addRestrictToSubjects(item);
            }
        }
        return result.build();
    }

    /**
     * Copies the client's fields one to one; the API's OS name and kernel version become clientOs
     * and clientKernel.
     */
    private static Client clientFromApi(MGMTAPI.Client client) {
        Client result = new Client();
        result.setClientUuid(client.getClientUuid());
        result.setStatusUrl(client.getStatusUrl());
        result.setMountPoint(client.getMountPoint());
        result.setMountUser(client.getMountUser());
        result.setHostname(client.getHostname());
        result.setVersion(client.getVersion());
        result.setClientOs(client.getOsName());
        result.setClientKernel(client.getKernelVersion());
        // The console's Client holds a list of mounted volumes while the API's client names at
        // most one, so the list has one element or none.
        List<String> volumes = new ArrayList<>();
        if (client.hasMountedVolumeUuid()) {
            volumes.add(client.getMountedVolumeUuid());
        }
        result.setMountedVolumeUuidList(volumes);
        return result;
    }

    /**
     * The two sides name device contents differently: METADATA is METADATA_DEVICE, REGISTRY is
     * DIR_DEVICE, and any other API value, DATA included, is DATA_DEVICE.
     */
    private static DeviceContent.ContentType contentTypeFromApi(MGMTAPI.DeviceContent.ContentType type) {
        switch (type) {
        case METADATA:
            return DeviceContent.ContentType.METADATA_DEVICE;
        case REGISTRY:
            return DeviceContent.ContentType.DIR_DEVICE;
        default:
            return DeviceContent.ContentType.DATA_DEVICE;
        }
    }

    private static List<DeviceContent> deviceContentFromApi(List<MGMTAPI.DeviceContent> contents) {
        List<DeviceContent> result = new ArrayList<>();
        for (MGMTAPI.DeviceContent content : contents) {
            result.add(new DeviceContent.Builder()
                    .contentType(contentTypeFromApi(content.getContentType()))
                    .serviceUuid(content.getServiceUuid())
                    .available(content.getIsAvailable())
                    .lastSeenTimestamp(content.getLastSeenTimestampMs())
                    .lastSeenServiceUuid(content.getLastSeenServiceUuid())
                    .lastSeenServiceName(content.getLastSeenServiceName())
                    .lastSeenMountPath(content.getLastSeenMountPath())
                    .build());
        }
        return result;
    }

    /**
     * The inverse mapping; any console value other than the two named ones is sent as DATA.
     */
    private static MGMTAPI.DeviceContent.ContentType contentTypeToApi(DeviceContent.ContentType type) {
        switch (type) {
        case METADATA_DEVICE:
            return MGMTAPI.DeviceContent.ContentType.METADATA;
        case DIR_DEVICE:
            return MGMTAPI.DeviceContent.ContentType.REGISTRY;
        default:
            return MGMTAPI.DeviceContent.ContentType.DATA;
        }
    }

    /**
     * The user name is always set; the password and each metadata value only when non-null, so a
     * null leaves that field out of the update request.
     */
    private static MGMTAPI.UpdateUserRequest updateUserRequest(String userName, String password, UserMetadata metadata) {
        MGMTAPI.UpdateUserRequest.Builder request = MGMTAPI.UpdateUserRequest.newBuilder().setUserName(userName);
        if (password != null) {
            request.setPassword(password);
        }
        if (metadata != null) {
            if (metadata.getEmail() != null) {
                request.setEmail(metadata.getEmail());
            }
            if (metadata.getRole() != null) {
                request.setRole(MGMTAPI.UserRole.valueOf(metadata.getRole().name()));
            }
            if (metadata.getDeleteRoles() != null) {
                request.setDeleteRoles(metadata.getDeleteRoles());
            }
            if (metadata.getPrimaryGroup() != null) {
                request.setPrimaryGroup(metadata.getPrimaryGroup());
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
        }
        return request.build();
    }

    /** The constant of the same name, or null where the other side has none. */
    private static <E extends Enum<E>> E enumByName(Class<E> type, String name) {
        // A linear scan by name that returns null where valueOf would throw, for enum pairs whose
        // sides may not share every constant. Example: "CANCELLING" is not a TaskInfo.TaskState
        // name, which is why taskFromApi maps that state explicitly before falling back to this.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * A subject type the console lacks leaves subjectType null; the other fields are copied as
     * they are.
     */
    private static AuditEvent auditEventFromApi(MGMTAPI.AuditEvent event) {
        return new AuditEvent.Builder()
                .timestampInMs(event.getTimestampMs())
                .username(event.getUsername())
                .subjectType(enumByName(AuditEvent.SubjectType.class, event.getSubjectType().name()))
                .subjectId(event.getSubjectId())
                .action(event.getAction())
                .comment(event.getComment())
                .build();
    }

    /**
     * The API stores a pair as a list: its first two entries become the pair, missing ones null,
     * and further entries are dropped.
     */
    private static NetworkPair networkPair(MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList pair) {
        return new NetworkPair.Builder()
                .firstNetwork(pair.getNetworkCount() > 0 ? pair.getNetwork(0) : null)
                .secondNetwork(pair.getNetworkCount() > 1 ? pair.getNetwork(1) : null)
                .build();
    }

    /**
     * Null networks are skipped, so a pair holding only its second network is sent as a one-entry
     * list and reads back as a first network.
     */
    private static MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList networkList(NetworkPair pair) {
        MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList.Builder list =
                MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList.newBuilder();
        if (pair.getFirstNetwork() != null) {
            list.addNetwork(pair.getFirstNetwork());
        }
        if (pair.getSecondNetwork() != null) {
            list.addNetwork(pair.getSecondNetwork());
        }
        return list.build();
    }

    /**
     * Report entries for the setup wizard's steps; failed carries the exception's message as the
     * step's text.
     */
    private static SetupReport configured() {
        return new SetupReport(SetupReport.SetupState.CONFIGURED, null);
    }

    private static SetupReport skipped() {
        return new SetupReport(SetupReport.SetupState.SKIPED, null);
    }

    private static SetupReport failed(Exception e) {
        return new SetupReport(SetupReport.SetupState.FAILED, e.getMessage());
    }

    /**
     * Sections the metric leaves null stay unset on the DTO.
     */
    private static SystemMetric systemMetricFromApi(com.peldavik.api.SystemMetric metric) {
        SystemMetric.Builder result = new SystemMetric.Builder()
                .metricName(metric.metricName)
                .intervalMs(metric.intervalMs);
        if (metric.values != null) {
            List<Double> values = new ArrayList<>();
            // Each value is a Number of whatever type, turned into a double, so longs above 2^53
            // lose precision.
            for (Object value : metric.values) {
                values.add(((Number) value).doubleValue());
            }
            result.values(values);
        }
        if (metric.textValues != null) {
            List<String> texts = new ArrayList<>();
            // Text values go through String.valueOf, so a null entry becomes the text "null".
            for (Object text : metric.textValues) {
                texts.add(String.valueOf(text));
            }
            result.textValues(texts);
        }
        if (metric.counterMap != null) {
            List<CounterMapEntry> entries = new ArrayList<>();
            for (Metrics.CounterMap.Entry entry : metric.counterMap.getEntryList()) {
                // Counter map labels are longs, turned into strings for the client.
                entries.add(new CounterMapEntry.Builder().label(Long.toString(entry.getLabel()))
                        .count(entry.getCount()).build());
            }
            result.counterMapEntries(entries);
        }
        if (metric.qualifiersValues != null) {
            List<QualifiersValue> qualifiersValues = new ArrayList<>();
            for (com.peldavik.api.SystemMetric.QualifiersValue value : metric.qualifiersValues) {
                qualifiersValues.add(new QualifiersValue.Builder().qualifiers(value.qualifiers).value(value.value).build());
            }
            result.qualifiersValues(qualifiersValues);
        }
        return result.build();
    }

    /**
     * Only non-null values are set; the entity type travels by constant name.
     */
    private static MGMTAPI.ConsumingEntity consumingEntityToApi(ConsumingEntity entity) {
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

    /**
     * One usage or limit entry of a single resource type.
     */
    private static AccountingResource resource(AccountingResource.Type type, long value) {
        return new AccountingResource.Builder().type(type).value(value).build();
    }

    /**
     * Most console consumer types name the API's constant in the plural: a type T is looked up as
     * T + "S", and valueOf throws when no such constant exists. VOLUME_SNAPSHOT and
     * EXTERNAL_STORAGE keep their names.
     */
    private static ACCOUNTING.ConsumerType consumerTypeToApi(Entity.Type type) {
        switch (type) {
        case VOLUME_SNAPSHOT:
            return ACCOUNTING.ConsumerType.VOLUME_SNAPSHOT;
        case EXTERNAL_STORAGE:
            return ACCOUNTING.ConsumerType.EXTERNAL_STORAGE;
        default:
            return ACCOUNTING.ConsumerType.valueOf(type.name() + "S");
        }
    }

    /**
     * The role is matched by name and is null when the console lacks it; the tenant ids may be
     * null.
     */
    private static GroupsToAttributesMapping groupsMapping(List<String> groups, String role, String adminOfTenantId,
            String memberOfTenantId) {
        return new GroupsToAttributesMapping.Builder()
                .addAllGroups(groups)
                .role(enumByName(UserRole.class, role))
                .adminOfTenantId(adminOfTenantId)
                .memberOfTenantId(memberOfTenantId)
                .build();
    }

    /**
     * Optional API fields become null when unset. The nested attribute mapping and group search
     * are read up front, where protobuf answers default instances when unset; the has checks below
     * decide whether they reach the DTO at all. The bind password becomes the DTO's
     * bindUserSecret.
     */
    private static LdapServerConfig ldapFromApi(GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldap) {
        List<GroupsToAttributesMapping> mappings = new ArrayList<>();
        for (GLOBALCONFIGURATION.GroupsToAttributesMapping mapping : ldap.getGroupsToAttributesMappingList()) {
            // Each mapping's role travels by name; tenant ids are null when unset.
            mappings.add(groupsMapping(mapping.getGroupList(), mapping.getRole().name(),
                    mapping.hasAdminOfTenantId() ? mapping.getAdminOfTenantId() : null,
                    mapping.hasMemberOfTenantId() ? mapping.getMemberOfTenantId() : null));
        }
        GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping attributes =
                ldap.getLdapAttributesMapping();
        GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch search =
                attributes.getGroupSearch();
        return new LdapServerConfig.Builder()
                .id(ldap.getId())
                .name(ldap.getName())
                .disabled(ldap.getDisabled())
                .url(ldap.getUrl())
                .baseDn(ldap.getBaseDn())
                .bindUserDn(ldap.getBindUserDn())
                .bindUserSecret(ldap.getBindPassword())
                .userRdnAttributeName(ldap.getUserRdnAttributeName())
                .groupRdns(new ArrayList<>(ldap.getGroupRdnList()))
                .referralFollow(ldap.hasReferralFollow() ? ldap.getReferralFollow() : null)
                .connectionSecurity(ldap.hasConnectionSecurity() ? enumByName(LdapServerConfig.ConnectionSecurity.class,
                        ldap.getConnectionSecurity().name()) : null)
                .useSsl(ldap.hasLdapUseSsl() ? ldap.getLdapUseSsl() : null)
                .caContainerOrFile(ldap.hasLdapCaContainerOrFile() ? ldap.getLdapCaContainerOrFile() : null)
                .certContainerOrFile(ldap.hasLdapCertContainerOrFile() ? ldap.getLdapCertContainerOrFile() : null)
                .keyContainerOrFile(ldap.hasLdapKeyContainerOrFile() ? ldap.getLdapKeyContainerOrFile() : null)
                .userAttributesSource(ldap.hasUserAttributesSource() ? enumByName(LdapServerConfig.DataSource.class,
                        ldap.getUserAttributesSource().name()) : null)
                .groupsToAttributesMapping(mappings)
                .ldapAttributesMapping(ldap.hasLdapAttributesMapping() ? new LdapAttributesMapping.Builder()
                        .userObjectClass(attributes.getUserObjectClass())
                        .uidAttribute(attributes.getUidAttribute())
                        .emailAttribute(attributes.getEmailAttribute())
                        .accessKeyObjectClass(attributes.getAccessKeyObjectClass())
                        .accessKeyIdAttribute(attributes.getAccessKeyIdAttribute())
                        .accessKeySecretAttribute(attributes.getAccessKeySecretAttribute())
                        .accessKeyMemberUidAttribute(attributes.getAccessKeyMemberUidAttribute())
                        .accessKeyTenantAttribute(attributes.getAccessKeyTenantAttribute())
                        .accessKeyExpirationAttribute(attributes.getAccessKeyExpirationAttribute())
                        .groupSearch(attributes.hasGroupSearch() ? new LdapGroupSearch.Builder()
                                .retrieveFromUser(search.getRetrieveFromUser())
                                .groupObjectClass(search.getGroupObjectClass())
                                .groupMemberAttribute(search.getGroupMemberAttribute())
                                .userMemberAttribute(search.getUserMemberAttribute())
                                .groupIdAttribute(search.getGroupIdAttribute())
                                .groupSearchBaseDn(search.getGroupSearchBaseDn())
                                .build() : null)
                        .build() : null)
                .build();
    }

    /**
     * disabled is always sent; every other value only when non-null, so the message carries
     * exactly what the page filled in.
     */
    private static GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldapToApi(LdapServerConfig ldap) {
        GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.Builder result =
                GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.newBuilder().setDisabled(ldap.isDisabled());
        if (ldap.getId() != null) {
            result.setId(ldap.getId());
        }
        if (ldap.getName() != null) {
            result.setName(ldap.getName());
        }
        if (ldap.getUrl() != null) {
            result.setUrl(ldap.getUrl());
        }
        if (ldap.getBaseDn() != null) {
            result.setBaseDn(ldap.getBaseDn());
        }
        if (ldap.getBindUserDn() != null) {
            result.setBindUserDn(ldap.getBindUserDn());
        }
        if (ldap.getBindUserSecret() != null) {
            result.setBindPassword(ldap.getBindUserSecret());
        }
        if (ldap.getUserRdnAttributeName() != null) {
            result.setUserRdnAttributeName(ldap.getUserRdnAttributeName());
        }
        if (ldap.getGroupRdns() != null) {
            result.addAllGroupRdn(ldap.getGroupRdns());
        }
        if (ldap.getReferralFollow() != null) {
            result.setReferralFollow(ldap.getReferralFollow());
        }
        // The connection security and the data source travel by constant name and must exist in
        // the API's enums.
        if (ldap.getConnectionSecurity() != null) {
            result.setConnectionSecurity(GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.ConnectionSecurity
                    .valueOf(ldap.getConnectionSecurity().name()));
        }
        if (ldap.getUseSsl() != null) {
            result.setLdapUseSsl(ldap.getUseSsl());
        }
        if (ldap.getCaContainerOrFile() != null) {
            result.setLdapCaContainerOrFile(ldap.getCaContainerOrFile());
        }
        if (ldap.getCertContainerOrFile() != null) {
            result.setLdapCertContainerOrFile(ldap.getCertContainerOrFile());
        }
        if (ldap.getKeyContainerOrFile() != null) {
            result.setLdapKeyContainerOrFile(ldap.getKeyContainerOrFile());
        }
        if (ldap.getUserAttributesSource() != null) {
            result.setUserAttributesSource(GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.DataSource
                    .valueOf(ldap.getUserAttributesSource().name()));
        }
        if (ldap.getGroupsToAttributesMapping() != null) {
            for (GroupsToAttributesMapping mapping : ldap.getGroupsToAttributesMapping()) {
                // A mapping without groups is sent with an empty group list; its role is
                // translated by name into the user data model's role enum.
                GLOBALCONFIGURATION.GroupsToAttributesMapping.Builder item = GLOBALCONFIGURATION.GroupsToAttributesMapping
                        .newBuilder().addAllGroup(mapping.getGroups() == null ? List.of() : mapping.getGroups());
                if (mapping.getRole() != null) {
                    item.setRole(USERDATAMODEL.UserRole.valueOf(mapping.getRole().name()));
                }
                if (mapping.getAdminOfTenantId() != null) {
                    item.setAdminOfTenantId(mapping.getAdminOfTenantId());
                }
                if (mapping.getMemberOfTenantId() != null) {
                    item.setMemberOfTenantId(mapping.getMemberOfTenantId());
                }
                result.addGroupsToAttributesMapping(item);
            }
        }
        // The attribute mapping, and inside it the group search, are sent only when the page holds
        // them, each value only when non-null.
        LdapAttributesMapping attributes = ldap.getLdapAttributesMapping();
        if (attributes != null) {
            GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.Builder mapping =
                    GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.newBuilder();
            if (attributes.getUserObjectClass() != null) {
                mapping.setUserObjectClass(attributes.getUserObjectClass());
            }
            if (attributes.getUidAttribute() != null) {
                mapping.setUidAttribute(attributes.getUidAttribute());
            }
            if (attributes.getEmailAttribute() != null) {
                mapping.setEmailAttribute(attributes.getEmailAttribute());
            }
            if (attributes.getAccessKeyObjectClass() != null) {
                mapping.setAccessKeyObjectClass(attributes.getAccessKeyObjectClass());
            }
            if (attributes.getAccessKeyIdAttribute() != null) {
                mapping.setAccessKeyIdAttribute(attributes.getAccessKeyIdAttribute());
            }
            if (attributes.getAccessKeySecretAttribute() != null) {
                mapping.setAccessKeySecretAttribute(attributes.getAccessKeySecretAttribute());
            }
            if (attributes.getAccessKeyMemberUidAttribute() != null) {
                mapping.setAccessKeyMemberUidAttribute(attributes.getAccessKeyMemberUidAttribute());
            }
            if (attributes.getAccessKeyTenantAttribute() != null) {
                mapping.setAccessKeyTenantAttribute(attributes.getAccessKeyTenantAttribute());
            }
            if (attributes.getAccessKeyExpirationAttribute() != null) {
                mapping.setAccessKeyExpirationAttribute(attributes.getAccessKeyExpirationAttribute());
            }
            LdapGroupSearch search = attributes.getGroupSearch();
            if (search != null) {
                GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch.Builder group =
                        GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch.newBuilder();
                if (search.getRetrieveFromUser() != null) {
                    group.setRetrieveFromUser(search.getRetrieveFromUser());
                }
                if (search.getGroupObjectClass() != null) {
                    group.setGroupObjectClass(search.getGroupObjectClass());
                }
                if (search.getGroupMemberAttribute() != null) {
                    group.setGroupMemberAttribute(search.getGroupMemberAttribute());
                }
                if (search.getUserMemberAttribute() != null) {
                    group.setUserMemberAttribute(search.getUserMemberAttribute());
                }
                if (search.getGroupIdAttribute() != null) {
                    group.setGroupIdAttribute(search.getGroupIdAttribute());
                }
                if (search.getGroupSearchBaseDn() != null) {
                    group.setGroupSearchBaseDn(search.getGroupSearchBaseDn());
                }
                mapping.setGroupSearch(group);
            }
            result.setLdapAttributesMapping(mapping);
        }
        return result.build();
    }

    /**
     * Same rules as ldapToApi: disabled always set, every other value only when non-null.
     */
    private static MGMTAPI.SystemConfiguration.OpenIdConnectConfig oidcToApi(OpenIdConnectConfig oidc) {
        MGMTAPI.SystemConfiguration.OpenIdConnectConfig.Builder result =
                MGMTAPI.SystemConfiguration.OpenIdConnectConfig.newBuilder().setDisabled(oidc.isDisabled());
        if (oidc.getId() != null) {
            result.setId(oidc.getId());
        }
        if (oidc.getName() != null) {
            result.setName(oidc.getName());
        }
        // Provider, client and claim mapping each become a nested message only when the DTO holds
        // one.
        OidcProvider provider = oidc.getProvider();
        if (provider != null) {
            GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.Provider.Builder item =
                    GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.Provider.newBuilder();
            if (provider.getIssuer() != null) {
                item.setIssuer(provider.getIssuer());
            }
            if (provider.getAuthorizationEndpoint() != null) {
                item.setAuthorizationEndpoint(provider.getAuthorizationEndpoint());
            }
            if (provider.getTokenEndpoint() != null) {
                item.setTokenEndpoint(provider.getTokenEndpoint());
            }
            if (provider.getUserinfoEndpoint() != null) {
                item.setUserinfoEndpoint(provider.getUserinfoEndpoint());
            }
            result.setProvider(item);
        }
        OidcClient client = oidc.getClient();
        if (client != null) {
            MGMTAPI.SystemConfiguration.OpenIdConnectConfig.Client.Builder item =
                    MGMTAPI.SystemConfiguration.OpenIdConnectConfig.Client.newBuilder();
            if (client.getClientId() != null) {
                item.setClientId(client.getClientId());
            }
            if (client.getClientSecret() != null) {
                item.setClientSecret(client.getClientSecret());
            }
            if (client.getScopes() != null) {
                item.addAllScope(client.getScopes());
            }
            result.setClient(item);
        }
        ClaimMapping claims = oidc.getClaimMapping();
        if (claims != null) {
            GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.ClaimMapping.Builder item =
                    GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.ClaimMapping.newBuilder();
            if (claims.getUsername() != null) {
                item.setUsername(claims.getUsername());
            }
            if (claims.getUserId() != null) {
                item.setUserId(claims.getUserId());
            }
            if (claims.getEmail() != null) {
                item.setEmail(claims.getEmail());
            }
            if (claims.getRole() != null) {
                item.setRole(claims.getRole());
            }
            if (claims.getPrimaryGroup() != null) {
                item.setPrimaryGroup(claims.getPrimaryGroup());
            }
            if (claims.getMemberOfGroups() != null) {
                item.setMemberOfGroups(claims.getMemberOfGroups());
            }
            if (claims.getAdminOfTenants() != null) {
                item.setAdminOfTenants(claims.getAdminOfTenants());
            }
            if (claims.getMemberOfTenants() != null) {
                item.setMemberOfTenants(claims.getMemberOfTenants());
            }
            result.setClaimMapping(item);
        }
        // The user data source travels by constant name.
        if (oidc.getUserDataSource() != null) {
            result.setUserDataSource(GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.DataSource
                    .valueOf(oidc.getUserDataSource().name()));
        }
        if (oidc.getGroupsToAttributesMapping() != null) {
            for (GroupsToAttributesMapping mapping : oidc.getGroupsToAttributesMapping()) {
                // Here a mapping's role is translated into MGMTAPI's role enum by name; a mapping
                // without groups gets an empty group list.
                MGMTAPI.GroupsToAttributesMapping.Builder item = MGMTAPI.GroupsToAttributesMapping.newBuilder()
                        .addAllGroup(mapping.getGroups() == null ? List.of() : mapping.getGroups());
                if (mapping.getRole() != null) {
                    item.setRole(MGMTAPI.UserRole.valueOf(mapping.getRole().name()));
                }
                if (mapping.getAdminOfTenantId() != null) {
                    item.setAdminOfTenantId(mapping.getAdminOfTenantId());
                }
                if (mapping.getMemberOfTenantId() != null) {
                    item.setMemberOfTenantId(mapping.getMemberOfTenantId());
                }
                result.addGroupsToAttributesMapping(item);
            }
        }
        return result.build();
    }

    /** The answer for a call the management API does not serve (as the API answers one). */
    private static RemoteException notSupported(String method) {
        // The message is taken from a PBRPCException of type NOT_IMPLEMENTED, so the client sees
        // it in the same form as an API error of that type.
        return new RemoteException(new PBRPCException(ErrorType.NOT_IMPLEMENTED, method + " is not supported").getMessage());
    }

    /** Whether the session's user still stands as logged in: the registry still knows the user. */
    @Override
    public CheckUserValidityResponse checkUserValidity() {
        // Never throws: every outcome is an error type in the answer, and none set means the user
        // is still valid.
        CheckUserValidityResponse.Builder response = new CheckUserValidityResponse.Builder();
        try {
            UserSession session = userSession();
            UserCredentials credentials = session.getAuthenticatedUser().getUserCredentials();
            // The lambda names its session s because session is taken; only the first user
            // answered is examined.
            List<MGMTAPI.UserConfiguration> users = forUser(s -> s.getUsers(List.of(credentials.getUsername())));
            // No user answered for the name means the user is gone; a stored user whose role list
            // is not empty and holds no role named like the session's role means the role changed
            // since login. A user without roles passes.
            if (users.isEmpty()) {
                response.errorType(CheckUserValidityResponse.ResponseErrorType.INVALID_USER);
            } else if (!users.get(0).getRoleList().isEmpty()
                    && !users.get(0).getRoleList().stream().anyMatch(r -> r.name().equals(credentials.getRole()))) {
                response.errorType(CheckUserValidityResponse.ResponseErrorType.USER_ROLE_CHANGE);
            }
        } catch (AuthorizationException e) {
            // No login gives NOT_LOGGED_IN; any other authorization failure, such as
            // NOT_AUTHORIZED from ACCESS_DENIED, counts as INVALID_USER.
            response.errorType(e.getError() == AuthorizationErrorType.NOT_LOGGED_IN
                    ? CheckUserValidityResponse.ResponseErrorType.NOT_LOGGED_IN
                    : CheckUserValidityResponse.ResponseErrorType.INVALID_USER);
        } catch (RemoteException e) {
            // Any other failure of the lookup is UNEXPECTED_ERROR.
            response.errorType(CheckUserValidityResponse.ResponseErrorType.UNEXPECTED_ERROR);
        }
        return response.build();
    }

    @Override
    public List<DeviceDescriptor> getDevices(GetDeviceRequest getDeviceRequest) throws AuthorizationException, RemoteException {
        MGMTAPI.GetDeviceListRequest.Builder request = MGMTAPI.GetDeviceListRequest.newBuilder();
        // A null request, or one without a device id, asks for every device; the console's string
        // id is parsed as the API's long id.
        if (getDeviceRequest != null && getDeviceRequest.getDeviceId() != null) {
            request.addDeviceId(Long.parseLong(getDeviceRequest.getDeviceId()));
        }
        return forUser(session -> {
            List<DeviceDescriptor> devices = new ArrayList<>();
            for (MGMTAPI.Device device : session.getDeviceList(request.build()).getDevicesList()) {
                // Ids become strings for the client, optional enums are null when unset or unknown
                // to the console, and the two error flags only say whether the counts are above
                // zero.
                devices.add(new DeviceDescriptor.Builder()
                        .deviceId(Long.toString(device.getDeviceId()))
                        .hostname(device.getHostName())
                        .deviceLabel(device.getDeviceLabel())
                        .deviceModel(device.getDeviceModel())
                        .deviceSerialNumber(device.getDeviceSerialNumber())
                        .detectedDeviceType(enumByName(DeviceDescriptor.DeviceHardwareType.class,
                                device.getDetectedDiskType().name()))
                        .addAllDeviceTagList(new ArrayList<>(device.getDeviceTagsList()))
                        .addDeviceContentList(deviceContentFromApi(device.getContentList()))
                        .totalSpaceInBytes(device.getTotalDiskSpaceBytes())
                        .usedSpaceInBytes(device.getUsedDiskSpaceBytes())
                        .objectLoadingInBytes(device.getObjectLoaderFetchingBytes())
                        .isEmpty(device.getIsEmpty())
                        .fileCount(device.getFileCount())
                        .fileWithErrorCount(device.getFileWithErrorCount())
                        .volumeDatabaseCount(device.getVolumeDatabaseCount())
                        .registryDatabaseCount(device.getRegistryDatabaseCount())
                        .status(device.hasDeviceStatus() ? enumByName(DeviceDescriptor.DeviceStatus.class,
                                device.getDeviceStatus().name()) : null)
                        .ledStatus(device.hasLedStatus() ? enumByName(DeviceDescriptor.LEDStatus.class,
                                device.getLedStatus().name()) : null)
                        .mountState(device.hasMountState() ? enumByName(DeviceDescriptor.MountState.class,
                                device.getMountState().name()) : null)
                        .currentUtilization(device.getCurrentUtilization())
                        .isPrimaryDevice(device.getIsPrimary())
                        .hasCrcError(device.getCrcErrorCount() > 0)
                        .hasIOError(device.getIoErrorCount() > 0)
                        .build());
            }
            return devices;
        });
    }

    @Override
    public List<VolumeDescriptor> getVolumeList(GetVolumeRequest getVolumeRequest) throws AuthorizationException, RemoteException {
        MGMTAPI.GetVolumeListRequest.Builder request = MGMTAPI.GetVolumeListRequest.newBuilder();
        // Filters the page leaves null leave the request unfiltered on that side.
        if (getVolumeRequest.getVolumeUuids() != null) {
            request.addAllVolumeUuid(getVolumeRequest.getVolumeUuids());
        }
        if (getVolumeRequest.getTenantDomain() != null) {
            request.setTenantDomain(getVolumeRequest.getTenantDomain());
        }
        return forUser(session -> {
            List<VolumeDescriptor> volumes = new ArrayList<>();
            // The session answers untyped objects, cast to the API's volume.
            for (Object item : session.getVolumeList(request.build())) {
                MGMTAPI.Volume volume = (MGMTAPI.Volume) item;
                // Space values are copied in bytes as the API reports them; the tenant default
                // flag becomes isDefaultBucket.
                volumes.add(new VolumeDescriptor.Builder()
                        .uuid(volume.getVolumeUuid())
                        .volumeName(volume.getName())
                        .totalSpaceInBytes(volume.getQuotaDiskSpaceBytes())
                        .usedPhysicalSpaceInBytes(volume.getUsedDiskSpaceBytes())
                        .usedLogicalSpaceInBytes(volume.getUsedLogicalSpaceBytes())
                        .usedAllocatedSpaceInBytes(volume.getUsedAllocatedSpaceBytes())
                        .isScheduledForDeletion(volume.getScheduledForDeletion())
                        .tenantId(volume.getTenantDomain())
                        .bucketNames(new ArrayList<>(volume.getBucketNamesList()))
                        .isExclusiveVolumeBucket(volume.getIsExclusiveVolumeBucket())
                        .isDefaultBucket(volume.getTenantDefault())
                        .fileCount(volume.getFileCount())
                        .fileWithErrorCount(volume.getFileWithErrorCount())
                        .asyncReplicationSource(asyncReplicationSource(volume))
                        // the row draws a status for every volume (one without a mirror's progress: CONNECTING)
                        .asyncReplicationStatus(AsyncReplicationProgress.convertToStatus(
                                asyncReplicationProgress(volume), volume.getDirectoryCount()))
                        .build());
            }
            return volumes;
        });
    }

    @Override
    public List<VolumeDescriptorDetails> getVolumeDetailsList(List<String> volumeUuids) throws AuthorizationException, RemoteException {
        // Built before forUser since it depends only on the ids.
        MGMTAPI.GetVolumeListRequest request = MGMTAPI.GetVolumeListRequest.newBuilder().addAllVolumeUuid(volumeUuids).build();
        return forUser(session -> {
            List<VolumeDescriptorDetails> volumes = new ArrayList<>();
            if (volumeUuids.isEmpty()) {
                // no volume expanded (the API's list without uuids answers every volume)
                return volumes;
            }
            for (Object item : session.getVolumeList(request)) {
                MGMTAPI.Volume volume = (MGMTAPI.Volume) item;
                List<String> replicas = new ArrayList<>();
                // Device ids travel as strings on the console side, for both replicas and spread.
                volume.getReplicaDeviceIdsList().forEach(id -> replicas.add(Long.toString(id)));
                List<String> spread = new ArrayList<>();
                volume.getDeviceSpreadList().forEach(id -> spread.add(Long.toString(id)));
                // the API's volume names no owner: ownerId stays unset
                volumes.add(new VolumeDescriptorDetails.Builder()
                        .volumeUuid(volume.getVolumeUuid())
                        .volumeName(volume.getName())
                        .quotaDiskSpaceBytes(volume.getQuotaDiskSpaceBytes())
                        .addReplicaDeviceUuid(replicas)
                        .bucketNames(new ArrayList<>(volume.getBucketNamesList()))
                        .lastSuccessfulScrubMs(volume.getLastSuccessfulScrubMs())
                        .tenantId(volume.getTenantDomain())
                        .fileWithErrorCount(volume.getFileWithErrorCount())
                        .dynamicVolumeInfo(new DynamicVolumeInfo.Builder()
                                .fileCount(volume.getFileCount())
                                .directoryCount(volume.getDirectoryCount())
                                .deviceSpread(spread)
                                .usedDiskSpaceBytes(volume.getUsedDiskSpaceBytes())
                                .usedLogicalSpaceInBytes(volume.getUsedLogicalSpaceBytes())
                                .usedAllocatedSpaceInBytes(volume.getUsedAllocatedSpaceBytes())
                                .primaryDeviceId(volume.getPrimaryDeviceId()).build())
                        .asyncReplicationSource(asyncReplicationSource(volume))
                        .asyncReplicationProgress(asyncReplicationProgress(volume))
                        .build());
            }
            return volumes;
        });
    }

    /**
     * Null when the volume has no replication source, so the client shows none.
     */
    private static AsyncReplicationSource asyncReplicationSource(MGMTAPI.Volume volume) {
        return volume.hasAsyncReplicationSource() ? new AsyncReplicationSource.Builder()
                .remoteVolumeUuid(volume.getAsyncReplicationSource().getRemoteVolumeUuid())
                .externalStorageLocationUuid(volume.getAsyncReplicationSource().getExternalStorageLocationUuid())
                .build() : null;
    }

    /**
     * Null when the API reports no progress, which is what convertToStatus receives for a volume
     * without a mirror's progress.
     */
    private static AsyncReplicationProgress asyncReplicationProgress(MGMTAPI.Volume volume) {
        return volume.hasAsyncReplicationProgress() ? new AsyncReplicationProgress.Builder()
                .connected(volume.getAsyncReplicationProgress().getConnected())
                .filesInProgress(volume.getAsyncReplicationProgress().getFilesInProgress())
                .inSyncUpToTimestampS(volume.getAsyncReplicationProgress().getInSyncUpToTimestampS())
                .build() : null;
    }

    /**
     * The API's list answers the tasks by id or parent; the page's other filters (types, state,
     * roots only, running only, count limit) are applied here, newest first unless asked otherwise.
     */
    @Override
    public List<TaskInfo> getTasks(GetTaskListRequest getTaskListRequest) throws AuthorizationException, RemoteException {
        // Only the parent and id filters go to the API.
        MGMTAPI.GetTaskListRequest.Builder request = MGMTAPI.GetTaskListRequest.newBuilder();
        if (getTaskListRequest.getByParentTaskId() != null) {
            request.setByParentTaskId(getTaskListRequest.getByParentTaskId());
        }
        if (getTaskListRequest.getTaskId() != null) {
            request.addAllTaskId(getTaskListRequest.getTaskId());
        }
        List<TaskInfo> tasks = new ArrayList<>();
        // A task is dropped when any filter rejects it: its type is not among non-empty requested
        // types, its state differs from a requested state, it has a parent while only roots are
        // asked, or it is neither RUNNING nor CANCELING while only running tasks are asked.
        for (TaskInfo task : tasksFromApi(request.build())) {
            if ((getTaskListRequest.getTaskTypes() != null && !getTaskListRequest.getTaskTypes().isEmpty()
                    && !getTaskListRequest.getTaskTypes().contains(task.getTaskType()))
                    || (getTaskListRequest.getTaskState() != null && getTaskListRequest.getTaskState() != task.getTaskState())
                    || (getTaskListRequest.isOnlyRoots() && !Strings.isNullOrEmpty(task.getSuperTaskId()))
                    || (getTaskListRequest.isOnlyProcessing() && task.getTaskState() != TaskInfo.TaskState.RUNNING
                            && task.getTaskState() != TaskInfo.TaskState.CANCELING)) {
                continue;
            }
            tasks.add(task);
        }
        // Sorted by submission time, newest first unless oldest first is requested.
        java.util.Comparator<TaskInfo> bySubmission = java.util.Comparator.comparingLong(TaskInfo::getSubmissionTimestampMs);
        tasks.sort(getTaskListRequest.isOldestTasksFirst() ? bySubmission : bySubmission.reversed());
        // A limit of zero or less means no limit. Example: 250 matching tasks with a limit of 200
        // return the first 200 after sorting; the subList view is copied into an ArrayList before
        // it leaves.
        if (getTaskListRequest.getTaskCountLimit() > 0 && tasks.size() > getTaskListRequest.getTaskCountLimit()) {
            return new ArrayList<>(tasks.subList(0, getTaskListRequest.getTaskCountLimit()));
        }
        return tasks;
    }

    /** The sub-tasks of a task with their states; those failed or with errors also whole. */
    @Override
    public SubTasksSummary getSubTaskSummary(String rootTaskId) throws RemoteException {
        // Only direct children of the root task are listed, through the parent filter.
        SubTasksSummary.Builder summary = new SubTasksSummary.Builder().rootTaskId(rootTaskId);
        for (TaskInfo task : tasksFromApi(MGMTAPI.GetTaskListRequest.newBuilder().setByParentTaskId(rootTaskId).build())) {
            // A task counts as problematic when it failed or carries at least one error detail; a
            // null detail list counts as none.
            boolean problems = task.getTaskState() == TaskInfo.TaskState.FAILED
                    || (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty());
            summary.addSubTaskInformation(new SubTaskInformation.Builder().taskId(task.getTaskId())
                    .state(task.getTaskState()).hasProblems(problems).build());
            if (problems) {
                summary.addProblematicTask(task);
            }
        }
        return new SubTasksSummary(summary);
    }

    /**
     * One delegation scope for the list call; each untyped item is cast and converted by
     * taskFromApi.
     */
    private List<TaskInfo> tasksFromApi(MGMTAPI.GetTaskListRequest request) throws RemoteException {
        return forUser(session -> {
            List<TaskInfo> tasks = new ArrayList<>();
            for (Object item : session.getTasks(request)) {
                tasks.add(taskFromApi((MGMTAPI.TaskInfo) item));
            }
            return tasks;
        });
    }

    /** A task of the API as the page shows it; the copy settings of copy tasks are not converted. */
    private static TaskInfo taskFromApi(MGMTAPI.TaskInfo from) {
        TaskInfo task = new TaskInfo();
        task.setTaskId(from.getTaskId());
        // Two names differ between the sides: CONVERT_FILES_IN_VOLUMES is CONVERT_FILES and
        // CANCELLING is CANCELING; all other types, states and priorities go by name and are null
        // where the console lacks one.
        task.setTaskType(from.getTaskType() == MGMTAPI.TaskType.CONVERT_FILES_IN_VOLUMES ? TaskInfo.TaskType.CONVERT_FILES
                : enumByName(TaskInfo.TaskType.class, from.getTaskType().name()));
        task.setTaskState(from.getTaskState() == MGMTAPI.TaskInfo.TaskState.CANCELLING ? TaskInfo.TaskState.CANCELING
                : enumByName(TaskInfo.TaskState.class, from.getTaskState().name()));
        task.setTaskPriority(enumByName(TaskInfo.TaskPriority.class, from.getTaskPriority().name()));
        task.setSubmissionTimestampMs(from.getSubmissionTimestampMs());
        task.setTotalRuntimeMs(from.getTotalRuntimeMs());
        task.setBeginTimestampMs(from.getBeginTimestampMs());
        task.setEndTimestampMs(from.getEndTimestampMs());
        // Optional strings become null when unset, so the client can tell absent from empty.
        task.setErrorMessage(from.hasBriefErrorMessage() ? from.getBriefErrorMessage() : null);
        task.setSuperTaskId(from.hasSuperTaskId() ? from.getSuperTaskId() : null);
        // An unset owner type leaves the task's owner type as the TaskInfo constructor set it.
        if (from.hasOwnerType()) {
            task.setOwnerType(enumByName(TaskInfo.OwnerType.class, from.getOwnerType().name()));
        }
        task.setOwnerName(from.hasOwnerName() ? from.getOwnerName() : null);
        List<com.peldavik.ui.webconsole.shared.SubjectList> scope = new ArrayList<>();
        for (MGMTAPI.SubjectList subjects : from.getScopeList()) {
            // Each scope entry's type and device type are mapped by name into the console's enums.
            scope.add(new com.peldavik.ui.webconsole.shared.SubjectList.Builder()
                    .type(enumByName(com.peldavik.ui.webconsole.shared.SubjectList.Type.class, subjects.getType().name()))
                    .subjectIds(new ArrayList<>(subjects.getSubjectIdList()))
                    .subjectDeviceType(enumByName(MakeDeviceSettings.DeviceType.class, subjects.getDeviceType().name()))
                    .build());
        }
        task.setScope(scope);
        if (from.hasProgressSummary()) {
            com.peldavik.proto.MAINTENANCEAPI.TaskInfo.Progress progress = from.getProgressSummary();
            // Fractions are narrowed from double to float; ETA and summary are null when unset.
            task.setProgress(new Progress.Builder()
                    .successFraction((float) progress.getSuccessFraction())
                    .failureFraction((float) progress.getFailureFraction())
                    .timeElapsedS(progress.getTimeElapsedS())
                    .etaS(progress.hasEtaS() ? progress.getEtaS() : null)
                    .areAllSubjectOperationsOk(progress.getAreAllSubjectOperationsOk())
                    .humanReadableSummary(progress.hasHumanReadableSummary() ? progress.getHumanReadableSummary() : null)
                    .build());
        }
        List<Performance> performances = new ArrayList<>();
        for (com.peldavik.proto.MAINTENANCEAPI.TaskInfo.Performance performance : from.getPerformanceList()) {
            // The rate's presence is passed separately, so the page can tell an unset rate from a
            // rate of zero; total is null when unset.
            performances.add(new Performance.Builder()
                    .type(enumByName(Performance.Type.class, performance.getType().name()))
                    .perSecond(performance.getPerSecond())
                    .hasPerSecond(performance.hasPerSecond())
                    .processed(performance.getProcessed())
                    .error(performance.getError())
                    .total(performance.hasTotal() ? performance.getTotal() : null)
                    .build());
        }
        task.setPerformanceList(performances);
        List<com.peldavik.ui.webconsole.shared.ErrorDetails> errors = new ArrayList<>();
        for (MGMTAPI.TaskInfo.ErrorDetails error : from.getErrorDetailsList()) {
            // Each error detail keeps its description and item list.
            errors.add(new com.peldavik.ui.webconsole.shared.ErrorDetails.Builder()
                    .description(error.getDescription()).item(new ArrayList<>(error.getItemList())).build());
        }
        task.setErrorDetails(errors);
        List<TaskInfo.SchedulingReason> reasons = new ArrayList<>();
        // Reasons the console does not know are added as null entries rather than dropped.
        from.getSchedulingReasonList().forEach(reason -> reasons.add(enumByName(TaskInfo.SchedulingReason.class, reason.name())));
        task.setSchedulingreasons(reasons);
        List<MakeDeviceSettings> makeDevices = new ArrayList<>();
        for (MGMTAPI.MakeDeviceSettings settings : from.getMakeDeviceSettingsList()) {
            // Optional settings become null when unset; device and file system types go by name.
            makeDevices.add(new MakeDeviceSettings.Builder()
                    .devicePath(settings.getDevicePath())
                    .serviceUuid(settings.hasServiceUuid() ? settings.getServiceUuid() : null)
                    .deviceType(settings.hasDeviceType()
                            ? enumByName(MakeDeviceSettings.DeviceType.class, settings.getDeviceType().name()) : null)
                    .fsType(settings.hasFsType() ? enumByName(MakeDeviceSettings.FsType.class, settings.getFsType().name()) : null)
                    .addAllInitialDeviceTags(new ArrayList<>(settings.getInitialDeviceTagList()))
                    .build());
        }
        task.setMakeDeviceSettings(makeDevices);
        // Delete settings carry only the directory path; absent settings leave the field unset.
        if (from.hasDeleteFilesSettings()) {
            task.setDeleteFileSettings(new DeleteFileSettings.Builder()
                    .directoryPath(from.getDeleteFilesSettings().getDirectoryPath()).build());
        }
        if (from.hasExecutionProblem()) {
            task.setExecutionProblem(executionProblemFromApi(from.getExecutionProblem()));
        }
        return task;
    }

    /**
     * Counts and id lists are copied one to one.
     */
    private static ExecutionProblem executionProblemFromApi(MGMTAPI.TaskInfo.ExecutionProblem from) {
        ExecutionProblem.Builder problem = new ExecutionProblem.Builder()
                .operationsForOfflineDevice(from.getOperationsForOfflineDevice())
                .operationsForFullDevice(from.getOperationsForFullDevice())
                .operationsForDefectiveDevice(from.getOperationsForDefectiveDevice())
                .operationsForUnmountedDevice(from.getOperationsForUnmountedDevice())
                .operationsForUnregisteredDevice(from.getOperationsForUnregisteredDevice())
                .operationsForBusyDevice(from.getOperationsForBusyDevice())
                .operationsForNoPrimaryVolume(from.getOperationsForNoPrimaryVolume())
                .operationsForDeletedVolume(from.getOperationsForDeletedVolume())
                .operationsForUnavailableService(from.getOperationsForUnavailableService())
                .operationsForRemoteCluster(from.getOperationsForRemoteCluster());
        from.getOfflineDeviceIdList().forEach(problem::addOfflineDeviceId);
        from.getFullDeviceIdList().forEach(problem::addFullDeviceId);
        from.getDefectiveDeviceIdList().forEach(problem::addDefectiveDeviceId);
        from.getUnmountedDeviceIdList().forEach(problem::addUnmountedDeviceId);
        from.getUnregisteredDeviceIdList().forEach(problem::addUnregisteredDeviceId);
        from.getBusyDeviceList().forEach(problem::addBusyDeviceId);
        from.getNoPrimaryVolumeUuidList().forEach(problem::addNoPrimaryVolumeUuid);
        from.getDeletedVolumeUuidList().forEach(problem::addDeletedVolumeUuid);
        from.getUnavailableServiceUuidList().forEach(problem::addUnavailableServiceUuid);
        from.getRemoteClusterList().forEach(problem::addRemoteCluster);
        // Each per-target counter becomes an identifier and count pair.
        from.getOperationCountPerVolumeUuidList().forEach(c -> problem.addOperationCountPerVolumeUuid(counterFromApi(c)));
        from.getOperationCountPerDeviceIdList().forEach(c -> problem.addOperationCountPerDeviceId(counterFromApi(c)));
        from.getOperationCountPerServiceUuidList().forEach(c -> problem.addOperationCountPerServiceUuid(counterFromApi(c)));
        return problem.build();
    }

    private static CounterByRpcTarget counterFromApi(MGMTAPI.TaskInfo.ExecutionProblem.CounterByRpcTarget from) {
        return new CounterByRpcTarget.Builder().identifier(from.getIdentifier()).count(from.getCount()).build();
    }

    @Override
    public String createTask(CreateTaskRequest createTaskRequest) throws AuthorizationException, RemoteException {
        // The reverse of taskFromApi's type mapping: CONVERT_FILES is sent as
        // CONVERT_FILES_IN_VOLUMES, every other type by name.
        MGMTAPI.TaskType type = createTaskRequest.getTaskType() == TaskInfo.TaskType.CONVERT_FILES
                ? MGMTAPI.TaskType.CONVERT_FILES_IN_VOLUMES
                : enumByName(MGMTAPI.TaskType.class, createTaskRequest.getTaskType().name());
        MGMTAPI.CreateTaskRequest.Builder request = MGMTAPI.CreateTaskRequest.newBuilder().setTaskType(type);
        // Device and volume restrictions are sent only when the page gives them.
        if (createTaskRequest.getRestrictedToDevices() != null) {
            request.addAllRestrictToDevices(createTaskRequest.getRestrictedToDevices());
        }
        if (createTaskRequest.getRestrictedToVolumes() != null) {
            request.addAllRestrictToVolumes(createTaskRequest.getRestrictedToVolumes());
        }
        if (createTaskRequest.getComment() != null) {
            request.setComment(createTaskRequest.getComment());
        }
        if (createTaskRequest.getRebalanceSettings() != null) {
            // Both thresholds are sent together whenever rebalance settings are present.
            request.setRebalanceSettings(MGMTAPI.RebalanceSettings.newBuilder()
                    .setUnderutilizedThresholdPercentage(createTaskRequest.getRebalanceSettings().getUnderutilizedThresholdPercentage())
                    .setOverutilizedThresholdPercentage(createTaskRequest.getRebalanceSettings().getOverutilizedThresholdPercentage()));
        }
        if (createTaskRequest.getMakeDeviceSettings() != null) {
            for (MakeDeviceSettings settings : createTaskRequest.getMakeDeviceSettings()) {
                // Each device settings entry sets only the values the page filled in; device and
                // file system types travel by name.
                MGMTAPI.MakeDeviceSettings.Builder makeDevice = MGMTAPI.MakeDeviceSettings.newBuilder();
                if (settings.getDevicePath() != null) {
                    makeDevice.setDevicePath(settings.getDevicePath());
                }
                if (settings.getServiceUuid() != null) {
                    makeDevice.setServiceUuid(settings.getServiceUuid());
                }
                if (settings.getDeviceType() != null) {
                    makeDevice.setDeviceType(MGMTAPI.MakeDeviceSettings.DeviceType.valueOf(settings.getDeviceType().name()));
                }
                if (settings.getFsType() != null) {
                    makeDevice.setFsType(MGMTAPI.MakeDeviceSettings.FsType.valueOf(settings.getFsType().name()));
                }
                if (settings.getInitialDeviceTags() != null) {
                    makeDevice.addAllInitialDeviceTag(settings.getInitialDeviceTags());
                }
                request.addMakeDeviceSettings(makeDevice);
            }
        }
        // Copy settings go through copySettingsToApi; the API's answer to the creation is returned
        // to the page.
        if (createTaskRequest.getCopyFileSettings() != null) {
            request.setCopyFilesSettings(copySettingsToApi(createTaskRequest.getCopyFileSettings()));
        }
        return forUser(session -> session.createTask(request.build()));
    }

    /**
     * The copy jobs of a copy, move, push or pull task. The job's commit action goes into the API's
     * (OBSOLETE_)commit_action field, the one the message has for it.
     */
    private static MGMTAPI.CopyFilesSettings copySettingsToApi(CopyFileSettings settings) {
        // run_as_user is always sent; without jobs the settings hold only that flag.
        MGMTAPI.CopyFilesSettings.Builder result = MGMTAPI.CopyFilesSettings.newBuilder().setRunAsUser(settings.isRunAsUser());
        if (settings.getJobs() == null) {
            return result.build();
        }
        for (Job job : settings.getJobs()) {
            MGMTAPI.CopyFilesSettings.Job.Builder apiJob = MGMTAPI.CopyFilesSettings.Job.newBuilder()
                    .setDoNotFailOnModifiedFiles(job.isDoNotFailOnModifiedFiles());
            if (job.getSource() != null) {
                apiJob.setSource(locationToApi(job.getSource()));
            }
            if (job.getDestination() != null) {
                apiJob.setDestination(locationToApi(job.getDestination()));
            }
            if (job.getFilters() != null) {
                for (Filter filter : job.getFilters()) {
                    // Filter type and operator go by name; the value must be non-null, since the
                    // setter refuses null.
                    apiJob.addFilter(MGMTAPI.CopyFilesSettings.Job.Filter.newBuilder()
                            .setType(MGMTAPI.CopyFilesSettings.Job.Filter.Type.valueOf(filter.getType().name()))
                            .setOperator(MGMTAPI.CopyFilesSettings.Job.Filter.Operator.valueOf(filter.getOperator().name()))
                            .setValue(filter.getValue()));
                }
            }
            // Destination settings are sent only when present, each enum value by name.
            DestinationFileSettings destination = job.getDestinationFileSettings();
            if (destination != null) {
                MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings.Builder apiDestination =
                        MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings.newBuilder();
                if (destination.getCreateBehavior() != null) {
                    apiDestination.setCreateBehavior(MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
                            .valueOf(destination.getCreateBehavior().name()));
                }
                if (destination.getRedundancySetting() != null) {
                    apiDestination.setRedundancySetting(MGMTAPI.CopyFilesSettings.Job.DestinationFileSettings
                            .RedundancySetting.valueOf(destination.getRedundancySetting().name()));
                }
                apiJob.setDestinationFileSettings(apiDestination);
            }
            if (job.getCommitAction() != null) {
                apiJob.setOBSOLETECommitAction(MGMTAPI.CopyFilesSettings.Job.CommitAction.valueOf(job.getCommitAction().name()));
            }
            result.addJob(apiJob);
        }
        return result.build();
    }

    /**
     * Each location kind present on the DTO is converted independently into its nested message,
     * every value only when non-null.
     */
    private static MGMTAPI.CopyFilesSettings.Job.Location locationToApi(Location location) {
        MGMTAPI.CopyFilesSettings.Job.Location.Builder result = MGMTAPI.CopyFilesSettings.Job.Location.newBuilder();
        Peldavik peldavik = location.getPeldavik();
        if (peldavik != null) {
            MGMTAPI.CopyFilesSettings.Job.Location.Peldavik.Builder apiPeldavik =
                    MGMTAPI.CopyFilesSettings.Job.Location.Peldavik.newBuilder();
            if (peldavik.getRegistries() != null) {
                apiPeldavik.addAllRegistry(peldavik.getRegistries());
            }
            if (peldavik.getVolume() != null) {
                apiPeldavik.setVolume(peldavik.getVolume());
            }
            if (peldavik.getPath() != null) {
                apiPeldavik.setPath(peldavik.getPath());
            }
            if (peldavik.getSnapshotVersion() != null) {
                apiPeldavik.setSnapshotVersion(peldavik.getSnapshotVersion());
            }
            result.setPeldavik(apiPeldavik);
        }
        S3Bucket s3 = location.getS3Bucket();
        if (s3 != null) {
            MGMTAPI.CopyFilesSettings.Job.Location.S3Bucket.Builder bucket = MGMTAPI.CopyFilesSettings.Job.Location.S3Bucket.newBuilder();
            if (s3.getUrl() != null) {
                bucket.setUrl(s3.getUrl());
            }
            if (s3.getAccessKeyId() != null) {
                bucket.setAccessKeyId(s3.getAccessKeyId());
            }
            if (s3.getAccessKeySecret() != null) {
                bucket.setAccessKeySecret(s3.getAccessKeySecret());
            }
            if (s3.getPrefix() != null) {
                bucket.setPrefix(s3.getPrefix());
            }
            result.setS3Bucket(bucket);
        }
        AzureContainer azure = location.getAzureContainer();
        if (azure != null) {
            MGMTAPI.CopyFilesSettings.Job.Location.AzureContainer.Builder container =
                    MGMTAPI.CopyFilesSettings.Job.Location.AzureContainer.newBuilder();
            if (azure.getUrl() != null) {
                container.setUrl(azure.getUrl());
            }
            if (azure.getAccessKey() != null) {
                container.setAccessKey(azure.getAccessKey());
            }
            result.setAzureContainer(container);
        }
        // The external storage location uuid is sent alongside whatever kinds were set above.
        if (location.getExternalStorageLocationUuid() != null) {
            result.setExternalStorageLocationUuid(location.getExternalStorageLocationUuid());
        }
        return result.build();
    }

    @Override
    public void eraseVolume(EraseVolumeRequest request) throws AuthorizationException, RemoteException {
        forUser(session -> {
            // One scope for all volumes; force applies to each, and a failure stops at that volume
            // with earlier erasures kept.
            for (String volumeUuid : request.getVolumeUuids()) {
                session.eraseVolume(volumeUuid, request.isForce());
            }
            return null;
        });
    }

    @Override
    public String createVolume(CreateVolumeRequest createVolumeRequest) throws AuthorizationException, RemoteException {
        // The access mode is always sent; name, root user and root group only when given.
        MGMTAPI.CreateVolumeRequest.Builder request = MGMTAPI.CreateVolumeRequest.newBuilder()
                .setAccessMode(createVolumeRequest.getAccessMode());
        if (createVolumeRequest.getVolumeName() != null) {
            request.setName(createVolumeRequest.getVolumeName());
        }
        if (createVolumeRequest.getRootUserId() != null) {
            request.setRootUserId(createVolumeRequest.getRootUserId());
        }
        if (createVolumeRequest.getRootGroupId() != null) {
            request.setRootGroupId(createVolumeRequest.getRootGroupId());
        }
        if (createVolumeRequest.getReplicaDeviceList() != null) {
            for (String deviceId : createVolumeRequest.getReplicaDeviceList()) {
                // Replica device ids are parsed from the console's strings into the API's longs.
                request.addReplicaDeviceIds(Long.parseLong(deviceId));
            }
        }
        if (createVolumeRequest.getLabels() != null) {
            createVolumeRequest.getLabels().forEach(label -> request.addLabel(labelToApi(label)));
        }
        // The API's answer to the creation is returned to the page.
        return forUser(session -> session.createVolume(request.build()));
    }

    @Override
    public void updateVolume(UpdateVolumeRequest updateVolumeRequest) throws AuthorizationException, RemoteException {
        MGMTAPI.UpdateVolumeRequest.Builder request = MGMTAPI.UpdateVolumeRequest.newBuilder()
                .setVolumeUuid(updateVolumeRequest.getVolumeUuid());
        if (updateVolumeRequest.getVolumeName() != null) {
            request.setName(updateVolumeRequest.getVolumeName());
        }
        // Zero or less means no device to add or remove, so the field is left unset.
        if (updateVolumeRequest.getAddReplicaDeviceId() > 0) {
            request.setAddReplicaDeviceId(updateVolumeRequest.getAddReplicaDeviceId());
        }
        if (updateVolumeRequest.getRemoveReplicaDeviceId() > 0) {
            request.setRemoveReplicaDeviceId(updateVolumeRequest.getRemoveReplicaDeviceId());
        }
        forUser(session -> {
            session.updateVolume(request.build());
            // The bucket is published only after the update succeeded, within the same scope; a
            // failed update publishes nothing.
            if (updateVolumeRequest.getBucketName() != null) {
                session.publishBucketVolume(updateVolumeRequest.getVolumeUuid(), updateVolumeRequest.getBucketName());
            }
            return null;
        });
    }

    @Override
    public List<DeviceNetworkEndpoint> getDeviceNetworkEndpoints(long deviceId) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<DeviceNetworkEndpoint> endpoints = new ArrayList<>();
            // Endpoint device types use the same content type mapping as devices.
            for (Object item : session.getDeviceNetworkEndpoints(deviceId)) {
                MGMTAPI.DeviceNetworkEndpoint endpoint = (MGMTAPI.DeviceNetworkEndpoint) item;
                endpoints.add(new DeviceNetworkEndpoint.Builder()
                        .hostname(endpoint.getHostname())
                        .port(endpoint.getPort())
                        .deviceType(contentTypeFromApi(endpoint.getDeviceType()))
                        .build());
            }
            return endpoints;
        });
    }

    @Override
    public String getDirectoryServiceAddress() throws AuthorizationException, RemoteException {
        List<String> registries = new ArrayList<>();
        for (ServiceDescriptor service : getServices(new GetServiceRequest.Builder()
                .serviceTypes(List.of(ServiceDescriptor.ServiceType.DIRECTORY_SERVICE)).build())) {
            // the API's service description names no RPC addresses: the host of its status server
            if (service.getStatusServer() != null) {
                registries.add(service.getStatusServer().getIpAddress());
            }
        }
        // Addresses joined by commas, e.g. "h1,h2"; no directory service with a status server
        // gives an empty string.
        return String.join(",", registries);
    }

    @Override
    public void updateDevice(UpdateDeviceRequest updateDeviceRequest) throws AuthorizationException, RemoteException {
        // The three flags are always sent, so each call sets them; the other values only when
        // present.
        MGMTAPI.UpdateDeviceRequest.Builder request = MGMTAPI.UpdateDeviceRequest.newBuilder()
                .setDeviceId(updateDeviceRequest.getDeviceId())
                .setUpdateDeviceTags(updateDeviceRequest.isUpdateDeviceTags())
                .setRemoveDeviceType(updateDeviceRequest.isRemoveDeviceType())
                .setDraining(updateDeviceRequest.isDraining());
        if (updateDeviceRequest.getDeviceTags() != null) {
            request.addAllDeviceTags(updateDeviceRequest.getDeviceTags());
        }
        if (updateDeviceRequest.getComment() != null) {
            request.setComment(updateDeviceRequest.getComment());
        }
        // Status, LED status and mount state travel by name; the device type goes through
        // contentTypeToApi.
        if (updateDeviceRequest.getDeviceStatus() != null) {
            request.setSetDeviceStatus(MGMTAPI.Device.Status.valueOf(updateDeviceRequest.getDeviceStatus().name()));
        }
        if (updateDeviceRequest.getDeviceType() != null) {
            request.setDeviceType(contentTypeToApi(updateDeviceRequest.getDeviceType()));
        }
        if (updateDeviceRequest.getLedStatus() != null) {
            request.setSetLedStatus(MGMTAPI.Device.LEDStatus.valueOf(updateDeviceRequest.getLedStatus().name()));
        }
        if (updateDeviceRequest.getMountState() != null) {
            request.setSetMountState(MGMTAPI.Device.MountState.valueOf(updateDeviceRequest.getMountState().name()));
        }
        forUser(session -> {
            session.updateDevice(request.build());
            return null;
        });
    }

    @Override
    public List<FiringRule> getFiringRules(boolean acknowledged) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<FiringRule> rules = new ArrayList<>();
            for (MGMTAPI.FiringRule rule : session.getFiringRules(MGMTAPI.GetFiringRulesRequest.newBuilder()
                    .setFilterOutSilenced(!acknowledged).build())) {
                FiringRule result = new FiringRule();
                result.setRuleIdentifier(rule.getRuleIdentifier());
                result.setAlertIdentifier(rule.getAlertIdentifier());
                // The severity travels by name and is null where the console lacks one.
                result.setSeverity(enumByName(FiringRule.Severity.class, rule.getSeverity().name()));
                result.setUserMessage(rule.getUserMessage());
                result.setUserSuggestedAction(rule.getUserSuggestedAction());
                // Optional subject fields become null when unset, so the page shows only what the
                // rule concerns.
                result.setDeviceId(rule.hasDeviceId() ? rule.getDeviceId() : null);
                result.setVolumeUuid(rule.hasVolumeUuid() ? rule.getVolumeUuid() : null);
                result.setClientUuid(rule.hasClientUuid() ? rule.getClientUuid() : null);
                result.setServiceUuid(rule.hasServiceUuid() ? rule.getServiceUuid() : null);
                result.setTenantId(rule.hasTenantId() ? rule.getTenantId() : null);
                result.setDb(rule.hasDb() ? rule.getDb() : null);
                result.setConfig(rule.hasConfig() ? rule.getConfig() : null);
                result.setUserAtTenant(rule.hasUserAtTenant() ? rule.getUserAtTenant() : null);
                result.setGroupAtTenant(rule.hasGroupAtTenant() ? rule.getGroupAtTenant() : null);
                result.setFiringSinceTimestampInS(rule.getFiringSinceTimestampS());
                rules.add(result);
            }
            return rules;
        });
    }

    @Override
    public List<Client> getClientList(ClientRequest clientRequest) throws AuthorizationException, RemoteException {
        MGMTAPI.GetClientListRequest.Builder request = MGMTAPI.GetClientListRequest.newBuilder();
        // A null request, or one without a tenant, asks for every client the user may list.
        if (clientRequest != null && clientRequest.getTenantDomain() != null) {
            request.setTenantDomain(clientRequest.getTenantDomain());
        }
        return forUser(session -> {
            List<Client> clients = new ArrayList<>();
            for (Object client : session.getClientList(request.build())) {
                clients.add(clientFromApi((MGMTAPI.Client) client));
            }
            return clients;
        });
    }

    @Override
    public SystemStats getSystemStats() throws AuthorizationException, RemoteException {
        MGMTAPI.SystemStatistics stats = forUser(ManagementSession::getSystemStatistics).getStatistics();
        // Several counts are narrowed from long to int, the decommissioned device count included.
        return new SystemStats.Builder()
                .volumeCount((int) stats.getVolumeCount())
                .registeredDeviceCount(stats.getRegisteredDeviceCount())
                .unassociatedDeviceCount(stats.getUnassociatedDeviceCount())
                .unavailableDeviceCount(stats.getUnavailableDeviceCount())
                .decommissionedDevicCount(stats.getDecommissionedDevice())
                .defectiveDeviceCount(stats.getDefectiveDeviceCount())
                .offlineUndefectiveDeviceCount(stats.getOfflineUndefectiveDeviceCount())
                .unformattedDeviceCount(stats.getUnformattedDeviceCount())
                .activeInfoAlertCount((int) stats.getActiveInfoAlertCount())
                .activeWarnAlertCount((int) stats.getActiveWarnAlertCount())
                .activeErrorAlertCount((int) stats.getActiveErrorAlertCount())
                .silencedAlertCount((int) stats.getSilencedAlertCount())
                .acknowledgedAlertCount((int) stats.getAcknowledgedAlertCount())
                .clientCount(stats.getClientCount())
                .availableServiceCount(stats.getAvailableServiceCount())
                .unavailableServiceCount(stats.getUnavailableServiceCount())
                .build();
    }

    @Override
    public List<RuleDescriptor> getRules() throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<RuleDescriptor> rules = new ArrayList<>();
            for (MGMTAPI.RuleDescriptor rule : session.getRules(MGMTAPI.GetRulesRequest.getDefaultInstance()).getRuleList()) {
                // Severity goes by name; the alert configuration's enabled flag and delay are
                // copied, the delay narrowed to int.
                rules.add(new RuleDescriptor.Builder()
                        .ruleIdentifier(rule.getRuleIdentifier())
                        .sensorIdentifier(rule.getSensorIdentifier())
                        .sensorParameters(new ArrayList<>(rule.getSensorParametersList()))
                        .sensorDescription(rule.getSensorDescription())
                        .sensorMessage(rule.getSensorMessage())
                        .sensorSuggestedAction(rule.getSensorSuggestedAction())
                        .severity(enumByName(FiringRule.Severity.class, rule.getSeverity().name()))
                        .enabled(rule.getAlertConfiguration().getEnabled())
                        .alertAfterSeconds((int) rule.getAlertConfiguration().getAlertAfterSeconds())
                        .build());
            }
            return rules;
        });
    }

    @Override
    public void configureRule(RuleDescriptor ruleDescriptor) throws AuthorizationException, RemoteException {
        // The alert configuration is always sent, so enabled and alertAfterSeconds are replaced on
        // every call; sensor identifier and parameters only when given.
        MGMTAPI.ConfigureRuleRequest.Builder request = MGMTAPI.ConfigureRuleRequest.newBuilder()
                .setRuleIdentifier(ruleDescriptor.getRuleIdentifier())
                .setSetAlertConfiguration(MGMTAPI.AlertConfiguration.newBuilder()
                        .setEnabled(ruleDescriptor.isEnabled())
                        .setAlertAfterSeconds(ruleDescriptor.getAlertAfterSeconds()));
        if (ruleDescriptor.getSensorIdentifier() != null) {
            request.setSetSensorIdentifier(ruleDescriptor.getSensorIdentifier());
        }
        if (ruleDescriptor.getSensorParameters() != null) {
            request.addAllSetSensorParameters(ruleDescriptor.getSensorParameters());
        }
        forUser(session -> session.configureRule(request.build()));
    }

    @Override
    public NetworkConfig getNetworkConfig() throws AuthorizationException, RemoteException {
        MGMTAPI.SystemConfiguration.NetworkConfig network = systemConfiguration().getNetwork();
        // The three network lists are copied so the DTO owns them.
        NetworkConfig.Builder config = new NetworkConfig.Builder()
                .setEnabledClientNetworks(new ArrayList<>(network.getEnabledClientNetworksList()))
                .setEnabledServiceNetworks(new ArrayList<>(network.getEnabledServiceNetworksList()))
                .setTrustedServiceNetworks(new ArrayList<>(network.getTrustedServiceNetworksList()));
        // Each stored pair list becomes a NetworkPair through networkPair.
        for (MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList pair : network.getEncryptedNetworkPairsList()) {
            config.addEncryptedNetworkPair(networkPair(pair));
        }
        for (MGMTAPI.SystemConfiguration.NetworkConfig.NetworkList pair : network.getRdmaNetworkPairsList()) {
            config.addRdmaNetworkPair(networkPair(pair));
        }
        // QoS settings are converted only when stored.
        if (network.hasQosSettings()) {
            config.setQosSettings(new QosSettings.Builder()
                    .ibTrafficClass(network.getQosSettings().getIbTrafficClass())
                    .ibServiceLevel(network.getQosSettings().getIbServiceLevel())
                    .roceDscp(network.getQosSettings().getRoceDscp()).build());
        }
        return config.build();
    }

    @Override
    public void setNetworkConfig(NetworkConfig config) throws AuthorizationException, RemoteException {
        // Builds the network part from the page alone; updateSystemConfiguration then replaces the
        // stored network part whole, so a list the page leaves null is stored empty and missing
        // QoS settings are dropped.
        MGMTAPI.SystemConfiguration.NetworkConfig.Builder network = MGMTAPI.SystemConfiguration.NetworkConfig.newBuilder();
        if (config.getEnabledClientNetworks() != null) {
            network.addAllEnabledClientNetworks(config.getEnabledClientNetworks());
        }
        if (config.getEnabledServiceNetworks() != null) {
            network.addAllEnabledServiceNetworks(config.getEnabledServiceNetworks());
        }
        if (config.getTrustedServiceNetworks() != null) {
            network.addAllTrustedServiceNetworks(config.getTrustedServiceNetworks());
        }
        if (config.getEncryptedNetworkPairs() != null) {
            for (NetworkPair pair : config.getEncryptedNetworkPairs()) {
                network.addEncryptedNetworkPairs(networkList(pair));
            }
        }
        if (config.getRdmaNetworkPairs() != null) {
            for (NetworkPair pair : config.getRdmaNetworkPairs()) {
                network.addRdmaNetworkPairs(networkList(pair));
            }
        }
        if (config.getQosSettings() != null) {
            network.setQosSettings(MGMTAPI.QosSettings.newBuilder()
                    .setIbTrafficClass(config.getQosSettings().getIbTrafficClass())
                    .setIbServiceLevel(config.getQosSettings().getIbServiceLevel())
                    .setRoceDscp(config.getQosSettings().getRoceDscp()));
        }
        updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder().setNetwork(network).build());
    }

    @Override
    public List<Quota> getQuotas(QuotaRequest getQuotaRequest) throws AuthorizationException, RemoteException {
        // include_default_quotas is always sent; tenant and entity filters only when given.
        MGMTAPI.GetQuotaRequest.Builder request = MGMTAPI.GetQuotaRequest.newBuilder()
                .setIncludeDefaultQuotas(getQuotaRequest.getIncludeDefaultQuotas());
        if (getQuotaRequest.getTenantDomain() != null) {
            request.setTenantDomain(getQuotaRequest.getTenantDomain());
        }
        if (getQuotaRequest.getOnlyEntities() != null) {
            getQuotaRequest.getOnlyEntities().forEach(entity -> request.addOnlyEntity(consumingEntityToApi(entity)));
        }
        if (getQuotaRequest.getOnlyResourceTypes() != null) {
            // Resource types the API lacks are dropped from the filter rather than failing the
            // request.
            for (QuotaResource.Type type : getQuotaRequest.getOnlyResourceTypes()) {
                MGMTAPI.Resource.Type resourceType = enumByName(MGMTAPI.Resource.Type.class, type.name());
                if (resourceType != null) {
                    request.addOnlyResourceType(resourceType);
                }
            }
        }
        return forUser(session -> {
            List<Quota> quotas = new ArrayList<>();
            for (MGMTAPI.Quota quota : session.getQuota(request.build())) {
                Quota.Builder result = new Quota.Builder().id(quota.getId());
                // A quota's first consumer becomes its entity; further consumers are not shown.
                if (quota.getConsumerCount() > 0) {
                    MGMTAPI.ConsumingEntity entity = quota.getConsumer(0);
                    result.entity(new ConsumingEntity.Builder()
                            .entityType(enumByName(ConsumingEntity.Type.class, entity.getType().name()))
                            .identifier(entity.getIdentifier())
                            .tenantId(entity.hasTenantId() ? entity.getTenantId() : null)
                            .build());
                }
                // Limits keep their order; types the console lacks become null.
                for (MGMTAPI.Resource limit : quota.getLimitsList()) {
                    result.addLimit(new QuotaResource.Builder()
                            .type(enumByName(QuotaResource.Type.class, limit.getType().name()))
                            .value(limit.getValue()).build());
                }
                quotas.add(result.build());
            }
            return quotas;
        });
    }

    @Override
    public void setQuota(List<Quota> setQuotaRequestList) throws AuthorizationException, RemoteException {
        // All quotas are converted first and sent in one call.
        List<MGMTAPI.Quota> quotas = new ArrayList<>();
        for (Quota quota : setQuotaRequestList) {
            MGMTAPI.Quota.Builder result = MGMTAPI.Quota.newBuilder();
            if (quota.getId() != null) {
                result.setId(quota.getId());
            }
            if (quota.getEntity() != null) {
                result.addConsumer(consumingEntityToApi(quota.getEntity()));
            }
            if (quota.getLimits() != null) {
                for (QuotaResource limit : quota.getLimits()) {
                    MGMTAPI.Resource.Builder resource = MGMTAPI.Resource.newBuilder().setValue(limit.getValue());
                    // A limit whose type the API lacks goes without a type.
                    MGMTAPI.Resource.Type type = enumByName(MGMTAPI.Resource.Type.class, limit.getType().name());
                    if (type != null) {
                        resource.setType(type);
                    }
                    result.addLimits(resource);
                }
            }
            quotas.add(result.build());
        }
        forUser(session -> {
            session.setQuota(quotas);
            return null;
        });
    }

    @Override
    public void sendEmail(EmailDescriptor emailDescriptor) throws AuthorizationException, RemoteException {
        forUser(session -> {
            // Recipients, subject, body and cc come from the page; the remaining parameters are
            // passed as null and false.
            session.sendEmail(emailDescriptor.getRecipientAddresses(), emailDescriptor.getSubject(), emailDescriptor.getBody(), emailDescriptor.getCc(), null,
                    null, null, null, null, false);
            return null;
        });
    }

    @Override
    public SmtpServerConfig getSmtpServerConfig() throws AuthorizationException, RemoteException {
        MGMTAPI.SystemConfiguration.SmtpServerConfig smtp = systemConfiguration().getSmtp();
        // The port is null when unset; the other values come back as stored, password included.
        return new SmtpServerConfig.Builder()
                .host(smtp.getHost())
                .port(smtp.hasPort() ? smtp.getPort() : null)
                .username(smtp.getUsername())
                .password(smtp.getPassword())
                .useTls(smtp.getUseTls())
                .defaultSender(smtp.getDefaultSender())
                .build();
    }

    @Override
    public void setSmtpServerConfig(SmtpServerConfig smtpServerConfig) throws AuthorizationException, RemoteException {
        // Replaces the stored SMTP part whole: values the page leaves null are dropped from the
        // stored configuration, and useTls is always sent.
        MGMTAPI.SystemConfiguration.SmtpServerConfig.Builder smtp = MGMTAPI.SystemConfiguration.SmtpServerConfig.newBuilder()
                .setUseTls(smtpServerConfig.isUseTls());
        if (smtpServerConfig.getHost() != null) {
            smtp.setHost(smtpServerConfig.getHost());
        }
        if (smtpServerConfig.getPort() != null) {
            smtp.setPort(smtpServerConfig.getPort());
        }
        if (smtpServerConfig.getUsername() != null) {
            smtp.setUsername(smtpServerConfig.getUsername());
        }
        if (smtpServerConfig.getPassword() != null) {
            smtp.setPassword(smtpServerConfig.getPassword());
        }
        if (smtpServerConfig.getDefaultSender() != null) {
            smtp.setDefaultSender(smtpServerConfig.getDefaultSender());
        }
        updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder().setSmtp(smtp).build());
    }

    @Override
    public Map<String, List<Client>> getClientsByVolume(List<String> volumeUuids) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            Map<String, List<Client>> result = new HashMap<>();
            // The session answers an untyped map; keys are cast to volume uuids and each value to
            // a list of API clients.
            Map<?, ?> byVolume = session.getClientsByVolume(volumeUuids);
            for (Map.Entry<?, ?> entry : byVolume.entrySet()) {
                List<Client> clients = new ArrayList<>();
                for (Object client : (List<?>) entry.getValue()) {
                    clients.add(clientFromApi((MGMTAPI.Client) client));
                }
                result.put((String) entry.getKey(), clients);
            }
            return result;
        });
    }

    @Override
    public void setUserDirectoryConfigs(UserDirectoryConfigs userDirectoryConfigs) throws AuthorizationException, RemoteException {
        // Stores the whole configuration withUserDirectories built, not a merged part.
        storeSystemConfiguration(withUserDirectories(userDirectoryConfigs));
    }

    /** The stored system configuration with the directories as the page holds them: the lists and Keystone replace the stored ones. */
    private MGMTAPI.SystemConfiguration withUserDirectories(UserDirectoryConfigs userDirectoryConfigs) throws RemoteException {
        // Starts from the stored configuration with its LDAP and OpenID Connect lists cleared, so
        // the page's lists replace them entirely.
        MGMTAPI.SystemConfiguration.Builder configuration = systemConfiguration().toBuilder().clearLdap().clearOidc();
        if (userDirectoryConfigs.getLdapConfigs() != null) {
            for (LdapServerConfig ldap : userDirectoryConfigs.getLdapConfigs()) {
                configuration.addLdap(ldapToApi(ldap));
            }
        }
        if (userDirectoryConfigs.getOidcConfigs() != null) {
            for (OpenIdConnectConfig oidc : userDirectoryConfigs.getOidcConfigs()) {
                configuration.addOidc(oidcToApi(oidc));
            }
        }
        // Keystone is replaced by the page's, or cleared when the page holds none.
        if (userDirectoryConfigs.getKeystoneConfig() == null) {
            configuration.clearKeystone();
        } else {
            configuration.setKeystone(keystoneToApi(userDirectoryConfigs.getKeystoneConfig()));
        }
        return configuration.build();
    }

    private static GLOBALCONFIGURATION.SystemConfiguration.KeystoneConfig keystoneToApi(KeystoneConfig keystone) {
        // disabled is always sent, every other value only when non-null.
        GLOBALCONFIGURATION.SystemConfiguration.KeystoneConfig.Builder result =
                GLOBALCONFIGURATION.SystemConfiguration.KeystoneConfig.newBuilder().setDisabled(keystone.isDisabled());
        if (keystone.getHostname() != null) {
            result.setHostname(keystone.getHostname());
        }
        if (keystone.getPort() != null) {
            result.setPort(keystone.getPort());
        }
        if (keystone.getAdminUserId() != null) {
            result.setAdminUserId(keystone.getAdminUserId());
        }
        if (keystone.getAdminPassword() != null) {
            result.setAdminPassword(keystone.getAdminPassword());
        }
        if (keystone.getAdminProject() != null) {
            result.setAdminProject(keystone.getAdminProject());
        }
        if (keystone.getAlternativeMapping() != null) {
            result.setAlternativeMapping(keystone.getAlternativeMapping());
        }
        return result.build();
    }

    private static KeystoneConfig keystoneFromApi(GLOBALCONFIGURATION.SystemConfiguration.KeystoneConfig keystone) {
        // Every optional value is null when unset, so the page can tell absent from empty.
        return new KeystoneConfig.Builder()
                .disabled(keystone.getDisabled())
                .hostname(keystone.hasHostname() ? keystone.getHostname() : null)
                .port(keystone.hasPort() ? keystone.getPort() : null)
                .adminUserId(keystone.hasAdminUserId() ? keystone.getAdminUserId() : null)
                .adminPassword(keystone.hasAdminPassword() ? keystone.getAdminPassword() : null)
                .adminProject(keystone.hasAdminProject() ? keystone.getAdminProject() : null)
                .alternativeMapping(keystone.hasAlternativeMapping() ? keystone.getAlternativeMapping() : null)
                .build();
    }

    @Override
    public UserDirectoryConfigs getUserDirectoryConfigs() throws AuthorizationException, RemoteException {
        // One read of the stored configuration serves all three directory kinds.
        MGMTAPI.SystemConfiguration configuration = systemConfiguration();
        UserDirectoryConfigs.Builder configs = new UserDirectoryConfigs.Builder();
        for (GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldap : configuration.getLdapList()) {
            configs.addLdapConfig(ldapFromApi(ldap));
        }
        // Provider, client and claim mapping are read even when unset, giving protobuf's default
        // values on the page.
        for (MGMTAPI.SystemConfiguration.OpenIdConnectConfig oidc : configuration.getOidcList()) {
            List<GroupsToAttributesMapping> mappings = new ArrayList<>();
            for (MGMTAPI.GroupsToAttributesMapping mapping : oidc.getGroupsToAttributesMappingList()) {
                mappings.add(groupsMapping(mapping.getGroupList(), mapping.getRole().name(),
                        mapping.hasAdminOfTenantId() ? mapping.getAdminOfTenantId() : null,
                        mapping.hasMemberOfTenantId() ? mapping.getMemberOfTenantId() : null));
            }
            GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.ClaimMapping claims = oidc.getClaimMapping();
            configs.addOidcConfig(new OpenIdConnectConfig.Builder()
                    .id(oidc.getId())
                    .name(oidc.getName())
                    .disabled(oidc.getDisabled())
                    .provider(new OidcProvider.Builder()
                            .issuer(oidc.getProvider().getIssuer())
                            .authorizationEndpoint(oidc.getProvider().getAuthorizationEndpoint())
                            .tokenEndpoint(oidc.getProvider().getTokenEndpoint())
                            .userinfoEndpoint(oidc.getProvider().getUserinfoEndpoint())
                            .build())
                    .client(new OidcClient.Builder()
                            .clientId(oidc.getClient().getClientId())
                            .clientSecret(oidc.getClient().getClientSecret())
                            .scopes(new ArrayList<>(oidc.getClient().getScopeList()))
                            .build())
                    .claimMapping(new ClaimMapping.Builder()
                            .username(claims.getUsername())
                            .userId(claims.getUserId())
                            .email(claims.getEmail())
                            .role(claims.getRole())
                            .primaryGroup(claims.getPrimaryGroup())
                            .memberOfGroups(claims.getMemberOfGroups())
                            .adminOfTenants(claims.getAdminOfTenants())
                            .memberOfTenants(claims.getMemberOfTenants())
                            .build())
                    .userDataSource(oidc.hasUserDataSource() ? enumByName(OpenIdConnectConfig.DataSource.class,
                            oidc.getUserDataSource().name()) : null)
                    .groupsToAttributesMapping(mappings)
                    .build());
        }
        // Keystone appears only when stored.
        if (configuration.hasKeystone()) {
            configs.keystoneConfig(keystoneFromApi(configuration.getKeystone()));
        }
        return configs.build();
    }

    @Override
    public void setTenant(TenantConfig tenantConfig) throws AuthorizationException, RemoteException {
        // A tenant set from its own page goes without labels.
        forUser(session -> session.setTenant(tenantToApi(tenantConfig), List.of()));
    }

    @Override
    public List<FailureDomain> getFailureDomainConfigs() throws AuthorizationException, RemoteException {
        MGMTAPI.GetConfigurationResponse configuration = forUser(session -> session.getConfigurations(
                MGMTAPI.ConfigurationType.FAILURE_DOMAINS, null));
        List<FailureDomain> domains = new ArrayList<>();
        // Each failure domain keeps its name, its type by name, and copies of its IP and network
        // lists.
        for (GLOBALCONFIGURATION.FailureDomain domain : configuration.getFailureDomains().getDomainList()) {
            domains.add(new FailureDomain.Builder()
                    .name(domain.getName())
                    .domainType(enumByName(FailureDomain.FailureDomainType.class, domain.getDomainType().name()))
                    .ip(new ArrayList<>(domain.getIpList()))
                    .network(new ArrayList<>(domain.getNetworkList()))
                    .build());
        }
        return domains;
    }

    @Override
    public List<AuditEvent> getAuditLog(AuditLogRequest auditLogRequest) throws AuthorizationException, RemoteException {
        MGMTAPI.GetAuditLogRequest.Builder request = MGMTAPI.GetAuditLogRequest.newBuilder()
                .setOldestLogFirst(auditLogRequest.isOldestLogFirst());
        // A limit of zero or less leaves the API's own default.
        if (auditLogRequest.getLogsLimit() > 0) {
            request.setLogsLimit(auditLogRequest.getLogsLimit());
        }
        if (auditLogRequest.getOnlySubjectType() != null) {
            MGMTAPI.AuditEvent.SubjectType type = enumByName(MGMTAPI.AuditEvent.SubjectType.class, auditLogRequest.getOnlySubjectType().name());
            // A subject type the API lacks cannot match any stored event, so an empty list is
            // answered without a call.
            if (type == null) {
                return new ArrayList<>();
            }
            request.setOnlySubjectType(type);
        }
        if (auditLogRequest.getOnlySubjectId() != null) {
            request.setOnlySubjectId(auditLogRequest.getOnlySubjectId());
        }
        if (auditLogRequest.getOnlyUsername() != null) {
            request.setOnlyUsername(auditLogRequest.getOnlyUsername());
        }
        return forUser(session -> {
            List<AuditEvent> events = new ArrayList<>();
            // Each untyped event is cast and converted by auditEventFromApi.
            for (Object event : session.getAuditLog(request.build())) {
                events.add(auditEventFromApi((MGMTAPI.AuditEvent) event));
            }
            return events;
        });
    }

    @Override
    public void updateUserOwnParameters(UserParameter parameter) throws AuthorizationException, RemoteException {
        // The name comes from the session's credentials, not from the parameter, so this call can
        // only change the caller's own password; no metadata is sent.
        String self = userSession().getAuthenticatedUser().getUserCredentials().getUsername();
        forUser(session -> session.updateUser(updateUserRequest(self, parameter.getPassword(), null)));
    }

    @Override
    public void processActionOnTask(ActionOnTasks actionOnTasks) throws AuthorizationException, RemoteException {
        forUser(session -> {
            // An action other than the three handled is answered with notSupported, thrown inside
            // the call so forUser passes it on unchanged.
            switch (actionOnTasks.getActionType()) {
            case CANCEL:
                session.cancelTask(actionOnTasks.getTaskIds(), false, false);
                break;
            case RESUME:
                session.resumeTask(actionOnTasks.getTaskIds());
                break;
            case RETRY:
                session.retryTask(actionOnTasks.getTaskIds());
                break;
            default:
                throw notSupported("task action " + actionOnTasks.getActionType());
            }
            return null;
        });
    }

    @Override
    public void createTenant(CreateTenantRequest createTenantRequest) throws AuthorizationException, RemoteException {
        // Labels are converted before the call, so a conversion failure stops the request before
        // anything is stored.
        List<MGMTAPI.Label> labels = new ArrayList<>();
        if (createTenantRequest.getLabels() != null) {
            for (Label label : createTenantRequest.getLabels()) {
                labels.add(labelToApi(label));
            }
        }
        forUser(session -> session.setTenant(tenantToApi(createTenantRequest.getTenant()), labels));
    }

    @Override
    public void deleteTenant(String tenantId) throws AuthorizationException, RemoteException {
        forUser(session -> {
            session.deleteTenant(tenantId);
            return null;
        });
    }

    @Override
    public GetTenantResponse getTenants(TenantDomainRequest request) throws AuthorizationException, RemoteException {
        // A null id list is sent as empty.
        List<String> ids = request.getTenantIds() == null ? List.of() : request.getTenantIds();
        GetTenantResponse.Builder response = new GetTenantResponse.Builder();
        if (request.getRequestType() == TenantDomainRequest.RequestType.RESOLVE_NAMES) {
            response.responseType(GetTenantResponse.ResponeType.RESOLVED_NAMES);
            // RESOLVE_NAMES makes one management call per tenant id, each in its own delegation
            // scope; the answer keeps the order of the ids, and a failure stops at that id.
            for (String id : ids) {
                MGMTAPI.ResolveTenantNameResponse name = forUser(session -> session.resolveTenantName(
                        MGMTAPI.ResolveTenantNameRequest.newBuilder().setTenantId(id).build()));
                response.addTenantInfoMapping(new TenantInfoMapping.Builder().tenantId(name.getTenantId())
                        .tenantName(name.getTenantName()).build());
            }
            return response.build();
        }
        response.responseType(GetTenantResponse.ResponeType.TENANT_LIST);
        // Otherwise one call answers the tenant list, each tenant wrapped in a descriptor.
        for (MGMTAPI.TenantDomainConfiguration tenant : forUser(session -> session.getTenants(ids))) {
            TenantDescriptor descriptor = new TenantDescriptor();
            descriptor.setTenant(tenantFromApi(tenant));
            response.addTenant(descriptor);
        }
        return response.build();
    }

    @Override
    public List<UserConfiguration> getUserConfigs(GetUserConfigRequest request) throws AuthorizationException, RemoteException {
        // A null request or id list is sent as empty.
        List<String> ids = request == null || request.getUserIds() == null ? List.of() : request.getUserIds();
        return forUser(session -> {
            List<UserConfiguration> users = new ArrayList<>();
            for (MGMTAPI.UserConfiguration user : session.getUsers(ids)) {
                // Only the first role is shown, and a user without roles has a null role; role
                // names must exist in the console's UserRole.
                users.add(new UserConfiguration.Builder()
                        .id(user.getId())
                        .passwordHash(user.getPasswordHash())
                        .email(user.getEmail())
                        .role(user.getRoleCount() == 0 ? null : UserRole.valueOf(user.getRole(0).name()))
                        .primaryGroup(user.getPrimaryGroup())
                        .addAllGroups(new ArrayList<>(user.getGroupList()))
                        .addAllAdminOfTenantIds(new ArrayList<>(user.getAdminOfTenantIdList()))
                        .addAllMemberOfTenantIds(new ArrayList<>(user.getMemberOfTenantIdList()))
                        .lastLoginDirectoryId(user.getLastLoginDirectoryId())
                        .lastLoginTimestampMs(user.getLastLoginTimestampMs())
                        .build());
            }
            return users;
        });
    }

    @Override
    public void updateUser(SetUserParameters setUserParameters) throws AuthorizationException, RemoteException {
        forUser(session -> session.updateUser(updateUserRequest(setUserParameters.getUserName(), setUserParameters.getPassword(), setUserParameters.getMetadata())));
    }

    @Override
    public void createUser(SetUserParameters setUserParameters) throws AuthorizationException, RemoteException {
        // Same null handling as updateUserRequest, without delete_roles.
        MGMTAPI.CreateUserRequest.Builder request = MGMTAPI.CreateUserRequest.newBuilder()
                .setUserName(setUserParameters.getUserName());
        if (setUserParameters.getPassword() != null) {
            request.setPassword(setUserParameters.getPassword());
        }
        UserMetadata metadata = setUserParameters.getMetadata();
        if (metadata != null) {
            if (metadata.getEmail() != null) {
                request.setEmail(metadata.getEmail());
            }
            if (metadata.getRole() != null) {
                request.setRole(MGMTAPI.UserRole.valueOf(metadata.getRole().name()));
            }
            if (metadata.getPrimaryGroup() != null) {
                request.setPrimaryGroup(metadata.getPrimaryGroup());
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
        }
        forUser(session -> session.createUser(request.build()));
    }

    @Override
    public List<CertificateAuthority> getCAs() throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<CertificateAuthority> cas = new ArrayList<>();
            for (Object item : session.listCa()) {
                MGMTAPI.CertificateAuthority ca = (MGMTAPI.CertificateAuthority) item;
                // A CA's name on the page is its fingerprint; its certificate and record are
                // converted as for exported certificates.
                cas.add(new CertificateAuthority.Builder()
                        .name(ca.getFingerprint())
                        .certificate(new Certificate.Builder()
                                .certificate(ca.getCertificate().getCertificate())
                                .record(recordFromApi(ca.getCertificate().getRecord()))
                                .build())
                        .build());
            }
            return cas;
        });
    }

    @Override
    public void unpublishVolume(BucketRequest bucketRequest) throws AuthorizationException, RemoteException {
        forUser(session -> {
            session.unpublishBucketVolume(bucketRequest.getBucketName());
            return null;
        });
    }

    @Override
    public AddCertificateResponse addCertificate(AddCertificateRequest addCertificateRequest) throws AuthorizationException, RemoteException {
        // The fingerprint the API answers is all the page receives back.
        MGMTAPI.AddCertificateResponse response = forUser(session -> session.addCertificate(
                addCertificateRequest.getCertificate(), addCertificateRequest.getKey(), addCertificateRequest.getCsrId()));
        return new AddCertificateResponse.Builder()
                .fingerprint(response.getFingerprint())
                .build();
    }

    @Override
    public Certificate exportCertificate(String uuid) throws AuthorizationException, RemoteException {
        // The certificate text is copied and its record converted by recordFromApi.
        MGMTAPI.Certificate certificate = forUser(session -> session.exportCertificate(uuid));
        return new Certificate.Builder()
                .certificate(certificate.getCertificate())
                .record(recordFromApi(certificate.getRecord()))
                .build();
    }

    @Override
    public CertificateSubject getCertificateSubject(String uuid) throws AuthorizationException, RemoteException {
        return subjectFromApi(forUser(session -> session.getCertificateSubject(uuid)));
    }

    @Override
    public List<CertificateRecord> getCertificates() throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<CertificateRecord> records = new ArrayList<>();
            // Each untyped record is cast and converted.
            for (Object record : session.listCertificates()) {
                records.add(recordFromApi((MGMTAPI.CertificateRecord) record));
            }
            return records;
        });
    }

    @Override
    public void setCertificateSubject(SetCertificateSubjectRequest request) throws AuthorizationException, RemoteException {
        forUser(session -> {
            // The subject is converted by subjectToApi before it is set.
            session.setCertificateSubject(request.getSerialNumber(), subjectToApi(request.getSubject()));
            return null;
        });
    }

    /** The registry logs the user in against the directories given (not stored); a refusal is the answer's exception. */
    @Override
    public TestConfigurationWithUserResponse testSecuritySettingsWithUser(String username, String password, UserDirectoryConfigs userDirectoryConfigs) throws RemoteException {
        // The directories are applied onto the stored configuration, but the result is only used
        // for the test and not stored.
        MGMTAPI.SystemConfiguration configuration = withUserDirectories(userDirectoryConfigs);
        forUser(session -> session.testConfigurationWithUser(configuration, username, password));
        return new TestConfigurationWithUserResponse();
    }

    @Override
    public List<GetTopConsumerResponse> getTopConsumers(List<GetTopConsumerRequest> topConsumerRequests) throws RemoteException {
        // One API call per pair of consumer type and resource type: a request with two consumer
        // types and three resource types makes six calls.
        return forUser(session -> {
            List<GetTopConsumerResponse> responses = new ArrayList<>();
            for (GetTopConsumerRequest request : topConsumerRequests) {
                GetTopConsumerResponse.Builder response = new GetTopConsumerResponse.Builder()
                        .scopeIdentifier(request.getScopeIdentifier());
                for (Entity.Type consumerType : request.getOnlyConsumerTypes()) {
                    for (AccountingResource.Type resourceType : request.getOnlyResourceTypes()) {
                        // Resource names differ by suffix: LOGICAL_DISK_SPACE is sent as
                        // LOGICAL_BYTES; names without "_DISK_SPACE" go unchanged.
                        MGMTAPI.GetTopCapacityConsumerRequest.Builder top = MGMTAPI.GetTopCapacityConsumerRequest.newBuilder()
                                .setMaxEntries(request.getTopConsumerLimit())
                                .addConsumerType(consumerTypeToApi(consumerType))
                                .addResourceType(ACCOUNTING.ResourceType.valueOf(
                                        resourceType.name().replace("_DISK_SPACE", "_BYTES")));
                        // TENANT and VOLUME scopes narrow the query by the scope identifier; any
                        // other scope sets neither.
                        if (request.getScope() == GetTopConsumerRequest.Scope.TENANT) {
                            top.setTenantId(request.getScopeIdentifier());
                        } else if (request.getScope() == GetTopConsumerRequest.Scope.VOLUME) {
                            top.setVolumeUuid(request.getScopeIdentifier());
                        }
                        TopConsumer.Builder consumers = new TopConsumer.Builder().consumerType(consumerType)
                                .resourceType(resourceType);
                        for (ACCOUNTING.GetTopConsumerResponse.Consumer consumer : session.getTopConsumer(top.build())
                                .getConsumerList()) {
                            // Each consumer's entity type goes by name, null where the console
                            // lacks it; its tenant id is null when unset.
                            consumers.addConsumer(new Consumer.Builder()
                                    .entity(new Entity.Builder()
                                            .type(enumByName(Entity.Type.class, consumer.getIdentifier().getType().name()))
                                            .identifier(consumer.getIdentifier().getIdentifier())
                                            .tenantId(consumer.getIdentifier().hasTenantId()
                                                    ? consumer.getIdentifier().getTenantId() : null)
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

    @Override
    public List<EntityUsage> getAccounting(List<Entity> requestedEntities) throws RemoteException {
        // My Peldavik asks with no list where the user has no volume: nothing to account
        if (requestedEntities == null || requestedEntities.isEmpty()) {
            return new ArrayList<>();
        }
        List<MGMTAPI.ConsumingEntity> entities = new ArrayList<>();
        // Each entity is converted before any call; a type the API lacks ends the whole request
        // with notSupported.
        for (Entity entity : requestedEntities) {
            MGMTAPI.ConsumingEntity.Builder consumer = MGMTAPI.ConsumingEntity.newBuilder();
            MGMTAPI.ConsumingEntity.Type type = enumByName(MGMTAPI.ConsumingEntity.Type.class, entity.getType().name());
            if (type == null) {
                throw notSupported("accounting of " + entity.getType());
            }
            consumer.setType(type);
            if (entity.getIdentifier() != null) {
                consumer.setIdentifier(entity.getIdentifier());
            }
            if (entity.getTenantId() != null) {
                consumer.setTenantId(entity.getTenantId());
            }
            if (entity.getVolumeId() != null) {
                consumer.setVolumeUuid(entity.getVolumeId());
            }
            entities.add(consumer.build());
        }
        return forUser(session -> {
            List<EntityUsage> usages = new ArrayList<>();
            // Each untyped usage is cast; its entity's optional tenant and volume become null when
            // unset.
            for (Object item : session.getAccounting(entities)) {
                MGMTAPI.EntityUsage usage = (MGMTAPI.EntityUsage) item;
                EntityUsage.Builder result = new EntityUsage.Builder().entity(new Entity.Builder()
                        .type(enumByName(Entity.Type.class, usage.getEntity().getType().name()))
                        .identifier(usage.getEntity().getIdentifier())
                        .tenantId(usage.getEntity().hasTenantId() ? usage.getEntity().getTenantId() : null)
                        .volumeId(usage.getEntity().hasVolumeUuid() ? usage.getEntity().getVolumeUuid() : null)
                        .build());
                MGMTAPI.Usage values = usage.getUsage();
                // PHYSICAL_DISK_SPACE is the sum of the three media: 100 HDD, 20 SSD and 5 NVMe
                // bytes give 125.
                result.addUsage(resource(AccountingResource.Type.VOLUME_COUNT, values.getVolumeCount()))
                        .addUsage(resource(AccountingResource.Type.FILE_COUNT, values.getFileCount()))
                        .addUsage(resource(AccountingResource.Type.FILE_WITH_ERROR_COUNT, values.getFileWithErrorCount()))
                        .addUsage(resource(AccountingResource.Type.DIRECTORY_COUNT, values.getDirectoryCount()))
                        .addUsage(resource(AccountingResource.Type.LOGICAL_DISK_SPACE, values.getLogicalBytes()))
                        .addUsage(resource(AccountingResource.Type.PHYSICAL_DISK_SPACE, values.getHddPhysicalBytes()
                                + values.getSsdPhysicalBytes() + values.getNvmePhysicalBytes()))
                        .addUsage(resource(AccountingResource.Type.HDD_PHYSICAL_DISK_SPACE, values.getHddPhysicalBytes()))
                        .addUsage(resource(AccountingResource.Type.HDD_ALLOCATED_DISK_SPACE, values.getHddAllocatedBytes()))
                        .addUsage(resource(AccountingResource.Type.SSD_PHYSICAL_DISK_SPACE, values.getSsdPhysicalBytes()))
                        .addUsage(resource(AccountingResource.Type.SSD_ALLOCATED_DISK_SPACE, values.getSsdAllocatedBytes()))
                        .addUsage(resource(AccountingResource.Type.NVME_PHYSICAL_DISK_SPACE, values.getNvmePhysicalBytes()))
                        .addUsage(resource(AccountingResource.Type.NVME_ALLOCATED_DISK_SPACE, values.getNvmeAllocatedBytes()));
                usages.add(result.build());
            }
            return usages;
        });
    }

    @Override
    public List<VolumeMappingInfo> getVolumeMappingInfo(GetVolumeMappingInfosRequest volumeMappingInfosRequest) throws AuthorizationException, RemoteException {
        // include_mirrored is always sent; uuid and tenant filters only when given.
        MGMTAPI.GetVolumeMappingInfosRequest.Builder request = MGMTAPI.GetVolumeMappingInfosRequest.newBuilder()
                .setIncludeMirrored(volumeMappingInfosRequest.isIncludeMirrored());
        if (volumeMappingInfosRequest.getUuids() != null) {
            request.addAllUuid(volumeMappingInfosRequest.getUuids());
        }
        if (volumeMappingInfosRequest.getTenantId() != null) {
            request.setTenantDomain(volumeMappingInfosRequest.getTenantId());
        }
        return forUser(session -> volumeMappingInfosFromApi(session.getVolumeMappingInfos(request.build())));
    }

    /** The API's volume mapping infos name no configuration: configurationName stays unset. */
    private static List<VolumeMappingInfo> volumeMappingInfosFromApi(List<?> infos) {
        List<VolumeMappingInfo> result = new ArrayList<>();
        // Each untyped info is cast; the tenant id is null when unset.
        for (Object item : infos) {
            MGMTAPI.VolumeMappingInfo info = (MGMTAPI.VolumeMappingInfo) item;
            result.add(new VolumeMappingInfo.Builder().volumeUuid(info.getVolumeUuid()).volumeName(info.getName())
                    .tenantId(info.hasTenantId() ? info.getTenantId() : null).build());
        }
        return result;
    }

    @Override
    public String createSnapshot(String volumeId, String snapshotName, String snapshotDescription, boolean create_rwen) throws AuthorizationException, RemoteException {
        // The snapshot's numeric answer is sent to the page as a string.
        return Long.toString(forUser(session -> session.createSnapshot(volumeId, snapshotName, snapshotDescription, create_rwen)));
    }

    @Override
    public List<AuditEvent> getLatestAuditLog(List<GetLatestEventRequest> latestEventRequests) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            List<AuditEvent> events = new ArrayList<>();
            // One call per request; a request whose subject has no event adds nothing, so the
            // answer can be shorter than the request list and its entries do not line up with it
            // by index.
            for (GetLatestEventRequest request : latestEventRequests) {
                MGMTAPI.GetLatestEventRequest.Builder latest = MGMTAPI.GetLatestEventRequest.newBuilder();
                // A missing or unknown subject type leaves the request without one.
                MGMTAPI.AuditEvent.SubjectType type = request.getSubjectType() == null ? null
                        : enumByName(MGMTAPI.AuditEvent.SubjectType.class, request.getSubjectType().name());
                if (type != null) {
                    latest.setSubjectType(type);
                }
                if (request.getSubjectId() != null) {
                    latest.setSubjectId(request.getSubjectId());
                }
                MGMTAPI.GetLatestEventResponse response = session.getLatestEvent(latest.build());
                if (response.hasLatestEvent()) {
                    events.add(auditEventFromApi(response.getLatestEvent()));
                }
            }
            return events;
        });
    }

    @Override
    public boolean isSetupWizardNeeded() throws RemoteException {
        // With the wizard disabled no call is made at all.
        if (!WebconsoleService.ENABLE_SETUP_WIZARD.get()) {
            return false;
        }
        // asked as the service itself: nobody is logged in yet
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            // Needed exactly while the registry lists no user; a failure of the lookup reaches the
            // page as a RemoteException.
            return managementInterface().getRpcImplementation().getUsers(List.of()).isEmpty();
        } catch (Exception e) {
            throw remoteException(e);
        }
    }

    @Override
    public List<Label> getLabels(GetLabelsRequest request) throws AuthorizationException, RemoteException {
        // the console's labels are those of the system namespace; the scope TENANT_AND_VOLUME asks for
        // the labels of all tenants and volumes
        List<MGMTAPI.Label.EntityType> entityTypes = new ArrayList<>();
        if (request.getScope() == GetLabelsRequest.RequestScope.TENANT_AND_VOLUME) {
            entityTypes.add(MGMTAPI.Label.EntityType.TENANT);
            entityTypes.add(MGMTAPI.Label.EntityType.VOLUME);
        } else {
            // A request without an entity type puts null into the list, which is passed on to
            // getLabels as it is.
            entityTypes.add(request.getEntityType() == null ? null : MGMTAPI.Label.EntityType.valueOf(request.getEntityType().name()));
        }
        return forUser(session -> {
            List<Label> labels = new ArrayList<>();
            for (MGMTAPI.Label.EntityType entityType : entityTypes) {
                // The namespace defaults to SYSTEM when the request names none; one call is made
                // per entity type.
                for (Object label : session.getLabels(
                        request.getNamespace() == null ? MGMTAPI.Label.Namespace.SYSTEM
                                : MGMTAPI.Label.Namespace.valueOf(request.getNamespace().name()),
                        request.getEntityId(), entityType, request.getLabelName())) {
                    labels.add(labelFromApi((MGMTAPI.Label) label));
                }
            }
            return labels;
        });
    }

    @Override
    public void setS3ProxyConfig(S3ProxyConfig config) throws AuthorizationException, RemoteException {
        // Replaces the stored S3 proxy part whole; LDAP and Keystone go through the same
        // converters as the user directories.
        GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig.Builder s3 =
                GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig.newBuilder();
        if (config.getLdap() != null) {
            s3.setLdap(ldapToApi(config.getLdap()));
        }
        if (config.getKeystone() != null) {
            s3.setKeystone(keystoneToApi(config.getKeystone()));
        }
        if (config.getHostnames() != null) {
            s3.addAllHostname(config.getHostnames());
        }
        if (config.getAuthenticationType() != null) {
            s3.setAuthenticationType(GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig.AuthenticationType
                    .valueOf(config.getAuthenticationType().name()));
        }
        // A port of zero means unset and is left out.
        if (config.getHttpPortAsPrimitive() != 0) {
            s3.setHttpPort(config.getHttpPortAsPrimitive());
        }
        if (config.getHttpsPortAsPrimitive() != 0) {
            s3.setHttpsPort(config.getHttpsPortAsPrimitive());
        }
        if (config.isRedirectToHttps() != null) {
            s3.setRedirectToHttps(config.isRedirectToHttps());
        }
        if (config.getBrowserBucketName() != null) {
            s3.setBrowserBucketName(config.getBrowserBucketName());
        }
        // The page's createVolumePerBucket is the API's exclusive_volume_buckets_only.
        if (config.isCreateVolumePerBucket() != null) {
            s3.setExclusiveVolumeBucketsOnly(config.isCreateVolumePerBucket());
        }
        if (config.isEnableAccessLog() != null) {
            s3.setEnableAccessLog(config.isEnableAccessLog());
        }
        updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder().setS3Proxy(s3).build());
    }

    @Override
    public S3ProxyConfig getS3Config() throws AuthorizationException, RemoteException {
        GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig s3 = systemConfiguration().getS3Proxy();
        // Optional values become null when unset; the hostname list is copied.
        return new S3ProxyConfig.Builder()
                .ldap(s3.hasLdap() ? ldapFromApi(s3.getLdap()) : null)
                .keystone(s3.hasKeystone() ? keystoneFromApi(s3.getKeystone()) : null)
                .httpPort(s3.hasHttpPort() ? s3.getHttpPort() : null)
                .httpsPort(s3.hasHttpsPort() ? s3.getHttpsPort() : null)
                .redirectToHttps(s3.hasRedirectToHttps() ? s3.getRedirectToHttps() : null)
                .hostnames(new ArrayList<>(s3.getHostnameList()))
                .authenticationType(s3.hasAuthenticationType()
                        ? S3ProxyConfig.AuthenticationType.valueOf(s3.getAuthenticationType().name()) : null)
                .browserBucketName(s3.hasBrowserBucketName() ? s3.getBrowserBucketName() : null)
                .createVolumePerBucket(s3.hasExclusiveVolumeBucketsOnly() ? s3.getExclusiveVolumeBucketsOnly() : null)
                .enableAccessLog(s3.hasEnableAccessLog() ? s3.getEnableAccessLog() : null)
                .build();
    }

    /** A created key is valid for the days asked (none or fewer than one: without end); a deletion answers null. */
    @Override
    public AccessKeyCredentials requestAccessKeyAction(AccessKeyActionRequest accessKeyActionRequest) throws AuthorizationException, RemoteException {
        return forUser(session -> {
            // A deletion answers null to the client.
            if (accessKeyActionRequest.getAction() == AccessKeyActionRequest.Action.DELETE) {
                session.deleteAccessKeyCredentials(MGMTAPI.DeleteAccessKeyCredentialsRequest.newBuilder()
                        .setUserId(accessKeyActionRequest.getUserId()).setAccessKeyId(accessKeyActionRequest.getAccessKeyId()).build());
                return null;
            }
            MGMTAPI.CreateAccessKeyCredentialsRequest.Builder request = MGMTAPI.CreateAccessKeyCredentialsRequest
                    .newBuilder().setUserId(accessKeyActionRequest.getUserId());
            // Key type and tenant are sent only when given, the type by name.
            if (accessKeyActionRequest.getType() != null) {
                request.setType(USERDATAMODEL.AccessKeyType.valueOf(accessKeyActionRequest.getType().name()));
            }
            if (accessKeyActionRequest.getTenantId() != null) {
                request.setTenantId(accessKeyActionRequest.getTenantId());
            }
            // Example: 30 days adds 2,592,000,000 ms to the current time; zero or fewer days
            // leaves the expiry unset.
            if (accessKeyActionRequest.getValidityInDays() > 0) {
                request.setValidUntilTimestampMs(System.currentTimeMillis()
                        + java.util.concurrent.TimeUnit.DAYS.toMillis(accessKeyActionRequest.getValidityInDays()));
            }
            USERDATAMODEL.AccessKeyCredentials key = session.createAccessKeyCredentials(request.build())
                    .getAccessKeyCredentials();
            // The created key, secret included, goes back to the page; its type travels by name
            // and the tenant is null when unset.
            return new AccessKeyCredentials.Builder().accessKeyId(key.getAccessKeyId())
                    .secretAccessKey(key.getSecretAccessKey()).validUntilTimestampMs(key.getValidUntilTimestampMs())
                    .type(AccessKeyCredentials.AccessKeyType.valueOf(key.getType().name()))
                    .tenantId(key.hasTenantId() ? key.getTenantId() : null).build();
        });
    }

    @Override
    public void createSetupWizardSession() throws RemoteException {
        // Only while the cluster still needs setting up; afterwards the session cannot be marked.
        if (!isSetupWizardNeeded()) {
            throw new AuthorizationException(AuthorizationErrorType.NOT_AUTHORIZED, "the cluster is set up already");
        }
        // The session is created when needed and marked; requestPeldavikInitialSetup refuses
        // sessions without the mark.
        currentRequest.get().getSession(true).setAttribute(SETUP_WIZARD_ATTR, Boolean.TRUE);
    }

    @Override
    public Map<SetupReport.SetupStep, SetupReport> requestPeldavikInitialSetup(PeldavikInitialSetupRequest request) throws AuthorizationException, RemoteException {
        HttpSession httpSession = currentRequest.get().getSession(false);
        // All three are needed: a session, its wizard mark, and a cluster still without users, so
        // a finished setup cannot run again.
        if (httpSession == null || httpSession.getAttribute(SETUP_WIZARD_ATTR) == null || !isSetupWizardNeeded()) {
            throw new AuthorizationException(AuthorizationErrorType.NOT_AUTHORIZED, "no setup wizard session");
        }
        Map<SetupReport.SetupStep, SetupReport> report = new HashMap<>();
        // The shared implementation is used directly, because forUser needs a UserSession the
        // wizard's session does not have yet.
        ManagementSession session = managementInterface().getRpcImplementation();
        // the first user is made by the service itself, as a tool would; the other steps act as that user
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            // The acceptance is recorded with the terms version and the browser's remote address.
            if (request.isAgreementAcepted()) {
                session.acceptTermsAndConditions(request.getVersionOfTermsAndConditions(),
                        currentRequest.get().getRemoteAddr());
                report.put(SetupReport.SetupStep.TERMS_AND_CONDITIONS, configured());
            } else {
                report.put(SetupReport.SetupStep.TERMS_AND_CONDITIONS, skipped());
            }
            // The first user is always a super user; name and password are required by the
            // setters.
            MGMTAPI.CreateUserRequest.Builder user = MGMTAPI.CreateUserRequest.newBuilder()
                    .setUserName(request.getUserName()).setPassword(request.getPassword())
                    .setRole(MGMTAPI.UserRole.SUPER_USER);
            if (request.getEmail() != null) {
                user.setEmail(request.getEmail());
            }
            // the users are those of the registry's own user database: no other mode to set up
            report.put(SetupReport.SetupStep.AUTHORIZATION_MODE, configured());
            // The authorization mode step is reported as configured before the user is created, so
            // a failed creation leaves that entry in place.
            session.createUser(user.build());
            report.put(SetupReport.SetupStep.USER, configured());
        } catch (Exception e) {
            // A failure records the terms step as failed only if it had no entry yet, marks the
            // user step failed even when the terms step was the one that failed, and returns at
            // once: later steps get no entry.
            report.putIfAbsent(SetupReport.SetupStep.TERMS_AND_CONDITIONS, failed(e));
            report.put(SetupReport.SetupStep.USER, failed(e));
            return report;
        }
        // Logging in as the new super user changes the session id and stores its UserSession, so
        // the remaining steps run through forUser as that user; a login failure ends the call with
        // its AuthorizationException instead of a report.
        userLogin(request.getUserName(), request.getPassword());
        // The session object survives the id change, so the mark is removed from the now logged-in
        // session.
        httpSession.removeAttribute(SETUP_WIZARD_ATTR);
        if (Strings.isNullOrEmpty(request.getLicenseKey())) {
            report.put(SetupReport.SetupStep.LICENSE, skipped());
        } else {
            try {
                // Any result other than OK is a failed step with the result's name as its text.
                LicenseVerificationResult result = setLicenseKey(request.getLicenseKey());
                report.put(SetupReport.SetupStep.LICENSE, result == LicenseVerificationResult.OK ? configured()
                        : new SetupReport(SetupReport.SetupState.FAILED, result.name()));
            } catch (RemoteException e) {
                report.put(SetupReport.SetupStep.LICENSE, failed(e));
            }
        }
        // the wizard's SMTP page, when skipped, hands in a configuration without a host
        if (request.getSmtpConfig() == null || Strings.isNullOrEmpty(request.getSmtpConfig().getHost())) {
            report.put(SetupReport.SetupStep.SMTP, skipped());
        } else {
            try {
                setSmtpServerConfig(request.getSmtpConfig());
                report.put(SetupReport.SetupStep.SMTP, configured());
            } catch (RemoteException e) {
                report.put(SetupReport.SetupStep.SMTP, failed(e));
            }
        }
        // The service authentication step is skipped when the page gives no trusted networks.
        if (request.getTrustedServiceNetworks() == null || request.getTrustedServiceNetworks().isEmpty()) {
            report.put(SetupReport.SetupStep.SERVICE_AUTH, skipped());
        } else {
            try {
                // updateSystemConfiguration replaces the stored network part with one holding only
                // these trusted networks.
                updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder().setNetwork(
                        MGMTAPI.SystemConfiguration.NetworkConfig.newBuilder()
                                .addAllTrustedServiceNetworks(request.getTrustedServiceNetworks())).build());
                report.put(SetupReport.SetupStep.SERVICE_AUTH, configured());
            } catch (RemoteException e) {
                report.put(SetupReport.SetupStep.SERVICE_AUTH, failed(e));
            }
        }
        // The report holds one entry per step reached, each configured, skipped or failed.
        return report;
    }

    /** Leaving the setup wizard logs the given user in. */
    @Override
    public LoginResponse exitSetupWizardAndStartApplication(UserParameter userParameter) throws AuthorizationException {
        // Both the wizard mark and any earlier UserSession are removed before logging in.
        exitSetupWizard();
        return userLogin(userParameter.getUsername(), userParameter.getPassword());
    }

    @Override
    public String createMirroredVolume(CreateMirroredVolumeRequest createMirroredVolumeRequest) throws RemoteException {
        // Only the values given are set; the API's answer goes back to the page.
        MGMTAPI.CreateMirroredVolumeRequest.Builder request = MGMTAPI.CreateMirroredVolumeRequest.newBuilder();
        if (createMirroredVolumeRequest.getVolumeName() != null) {
            request.setLocalVolumeName(createMirroredVolumeRequest.getVolumeName());
        }
        if (createMirroredVolumeRequest.getTenantId() != null) {
            request.setLocalTenantId(createMirroredVolumeRequest.getTenantId());
        }
        if (createMirroredVolumeRequest.getRemoteVolumeUuid() != null) {
            request.setRemoteVolumeUuid(createMirroredVolumeRequest.getRemoteVolumeUuid());
        }
        return forUser(session -> session.createMirroredVolume(request.build()));
    }

    @Override
    public void disconnectMirroredVolume(String volumeUuid) throws RemoteException {
        forUser(session -> {
            session.disconnectMirroredVolume(volumeUuid);
            return null;
        });
    }

    /** The volumes of the remote cluster whose registries are given (for a mirror's source). */
    @Override
    public List<VolumeMappingInfo> listRemoteVolumeNames(List<String> registryTargetList) throws RemoteException {
        // The registry targets are passed as the page gives them; the answer is converted like
        // local mapping infos.
        return forUser(session -> volumeMappingInfosFromApi(session.getRemoteVolumeMappingInfo(registryTargetList)));
    }

    /**
     * Stores the health manager's settings in the system configuration. The ejectable devices policy
     * has no counterpart there and is not stored.
     */
    @Override
    public void setHealthManagerConfig(HealthManagerConfig healthManagerConfig) throws RemoteException {
        // Builds the whole health manager part; updateSystemConfiguration replaces the stored one,
        // so a policy the page leaves null is removed from the stored configuration.
        GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig.Builder config = GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig.newBuilder()
                .setEnable(healthManagerConfig.isEnable());
        if (healthManagerConfig.getMaintenanceWindow() != null) {
            // Each maintenance window keeps only the restriction lists the page filled in.
            for (RestrictTime window : healthManagerConfig.getMaintenanceWindow()) {
                GLOBALCONFIGURATION.SystemConfiguration.RestrictTime.Builder time = GLOBALCONFIGURATION.SystemConfiguration.RestrictTime.newBuilder();
                if (window.getRestrictToWeekOfYear() != null) {
                    time.addAllRestrictToWeekOfYear(window.getRestrictToWeekOfYear());
                }
                if (window.getRestrictToWeekdays() != null) {
                    time.addAllRestrictToWeekdays(window.getRestrictToWeekdays());
                }
                if (window.getRestrictToHours() != null) {
                    time.addAllRestrictToHours(window.getRestrictToHours());
                }
                config.addMaintenanceWindow(time);
            }
        }
        // Each policy below follows one pattern: the enable flag is always sent when the policy is
        // present, every optional value only when non-null.
        if (healthManagerConfig.getCleanupPolicy() != null) {
            CleanupPolicy cleanupPolicy = healthManagerConfig.getCleanupPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.CleanupPolicy.Builder cleanupPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.CleanupPolicy.newBuilder();
            cleanupPolicyConfig.setEnable(cleanupPolicy.isEnable());
            if (cleanupPolicy.isRestrictToMaintenanceWindow() != null) {
                cleanupPolicyConfig.setRestrictToMaintenanceWindow(cleanupPolicy.isRestrictToMaintenanceWindow());
            }
            if (cleanupPolicy.getIntervalInSec() != null) {
                // Second values are narrowed from long to int, so more than Integer.MAX_VALUE
                // seconds would wrap.
                cleanupPolicyConfig.setIntervalS(cleanupPolicy.getIntervalInSec().intValue());
            }
            config.setCleanupPolicy(cleanupPolicyConfig);
        }
        if (healthManagerConfig.getCatchupPolicy() != null) {
            CatchupPolicy catchupPolicy = healthManagerConfig.getCatchupPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.CatchupPolicy.Builder catchupPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.CatchupPolicy.newBuilder();
            catchupPolicyConfig.setEnable(catchupPolicy.isEnable());
            if (catchupPolicy.isOnDemand() != null) {
                catchupPolicyConfig.setOnDemand(catchupPolicy.isOnDemand());
            }
            config.setCatchupPolicy(catchupPolicyConfig);
        }
        if (healthManagerConfig.getEnforcePlacementPolicy() != null) {
            EnforcePlacementPolicy enforcePlacementPolicy = healthManagerConfig.getEnforcePlacementPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.EnforcePlacementPolicy.Builder enforcePlacementPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.EnforcePlacementPolicy.newBuilder();
            enforcePlacementPolicyConfig.setEnable(enforcePlacementPolicy.isEnable());
            if (enforcePlacementPolicy.isOnDemand() != null) {
                enforcePlacementPolicyConfig.setOnDemand(enforcePlacementPolicy.isOnDemand());
            }
            if (enforcePlacementPolicy.getIntervalInSec() != null) {
                enforcePlacementPolicyConfig.setIntervalS(enforcePlacementPolicy.getIntervalInSec().intValue());
            }
            if (enforcePlacementPolicy.isRestrictToMaintenanceWindow() != null) {
                enforcePlacementPolicyConfig.setRestrictToMaintenanceWindow(enforcePlacementPolicy.isRestrictToMaintenanceWindow());
            }
            config.setEnforcePlacementPolicy(enforcePlacementPolicyConfig);
        }
        if (healthManagerConfig.getEraseSnapshotPolicy() != null) {
            EraseSnapshotPolicy eraseSnapshotPolicy = healthManagerConfig.getEraseSnapshotPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.EraseSnapshotPolicy.Builder eraseSnapshotPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.EraseSnapshotPolicy.newBuilder();
            eraseSnapshotPolicyConfig.setEnable(eraseSnapshotPolicy.isEnable());
            if (eraseSnapshotPolicy.isRestrictToMaintenanceWindow() != null) {
                eraseSnapshotPolicyConfig.setRestrictToMaintenanceWindow(eraseSnapshotPolicy.isRestrictToMaintenanceWindow());
            }
            config.setEraseSnapshotPolicy(eraseSnapshotPolicyConfig);
        }
        if (healthManagerConfig.getEraseVolumePolicy() != null) {
            EraseVolumePolicy eraseVolumePolicy = healthManagerConfig.getEraseVolumePolicy();
            GLOBALCONFIGURATION.SystemConfiguration.EraseVolumePolicy.Builder eraseVolumePolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.EraseVolumePolicy.newBuilder();
            // This policy has no enable flag, only the window restriction.
            if (eraseVolumePolicy.isRestrictToMaintenanceWindow() != null) {
                eraseVolumePolicyConfig.setRestrictToMaintenanceWindow(eraseVolumePolicy.isRestrictToMaintenanceWindow());
            }
            config.setEraseVolumePolicy(eraseVolumePolicyConfig);
        }
        if (healthManagerConfig.getFstrimPolicy() != null) {
            FstrimPolicy fstrimPolicy = healthManagerConfig.getFstrimPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.FstrimPolicy.Builder fstrimPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.FstrimPolicy.newBuilder();
            fstrimPolicyConfig.setEnable(fstrimPolicy.isEnable());
            if (fstrimPolicy.getIntervalInSec() != null) {
                fstrimPolicyConfig.setIntervalS(fstrimPolicy.getIntervalInSec().intValue());
            }
            if (fstrimPolicy.isRestrictToMaintenanceWindow() != null) {
                fstrimPolicyConfig.setRestrictToMaintenanceWindow(fstrimPolicy.isRestrictToMaintenanceWindow());
            }
            config.setFstrimPolicy(fstrimPolicyConfig);
        }
        if (healthManagerConfig.getHandleDefectiveDevicesPolicy() != null) {
            HandleDefectiveDevicesPolicy handleDefectiveDevicesPolicy = healthManagerConfig.getHandleDefectiveDevicesPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy.Builder handleDefectiveDevicesPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy.newBuilder();
            handleDefectiveDevicesPolicyConfig.setEnable(handleDefectiveDevicesPolicy.isEnable());
            // The task limit is sent as the page gives it, without narrowing.
            if (handleDefectiveDevicesPolicy.getLimitMaxTasks() != null) {
                handleDefectiveDevicesPolicyConfig.setLimitMaxTasks(handleDefectiveDevicesPolicy.getLimitMaxTasks());
            }
            config.setHandleDefectiveDevicesPolicy(handleDefectiveDevicesPolicyConfig);
        }
        if (healthManagerConfig.getRebalanceDataPolicy() != null) {
            RebalanceDataPolicy rebalanceDataPolicy = healthManagerConfig.getRebalanceDataPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy.Builder rebalanceDataPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy.newBuilder();
            rebalanceDataPolicyConfig.setEnable(rebalanceDataPolicy.isEnable());
            if (rebalanceDataPolicy.getKeepUsageWithinBandFraction() != null) {
                rebalanceDataPolicyConfig.setKeepUsageWithinBandFraction(rebalanceDataPolicy.getKeepUsageWithinBandFraction());
            }
            if (rebalanceDataPolicy.getRetrySuccessfulPeriodInSec() != null) {
                rebalanceDataPolicyConfig.setRetrySuccessfulPeriodS(rebalanceDataPolicy.getRetrySuccessfulPeriodInSec().intValue());
            }
            if (rebalanceDataPolicy.getRetryFailedPeriodInSec() != null) {
                rebalanceDataPolicyConfig.setRetryFailedPeriodS(rebalanceDataPolicy.getRetryFailedPeriodInSec().intValue());
            }
            if (rebalanceDataPolicy.isRestrictToMaintenanceWindow() != null) {
                rebalanceDataPolicyConfig.setRestrictToMaintenanceWindow(rebalanceDataPolicy.isRestrictToMaintenanceWindow());
            }
            config.setRebalanceDataPolicy(rebalanceDataPolicyConfig);
        }
        if (healthManagerConfig.getRebalanceMetadataPolicy() != null) {
            RebalanceMetadataPolicy rebalanceMetadataPolicy = healthManagerConfig.getRebalanceMetadataPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.RebalanceMetadataPolicy.Builder rebalanceMetadataPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.RebalanceMetadataPolicy.newBuilder();
            rebalanceMetadataPolicyConfig.setEnable(rebalanceMetadataPolicy.isEnable());
            if (rebalanceMetadataPolicy.getRetrySuccessfulPeriodInSec() != null) {
                rebalanceMetadataPolicyConfig.setRetrySuccessfulPeriodS(rebalanceMetadataPolicy.getRetrySuccessfulPeriodInSec().intValue());
            }
            if (rebalanceMetadataPolicy.getRetryFailedPeriodInSec() != null) {
                rebalanceMetadataPolicyConfig.setRetryFailedPeriodS(rebalanceMetadataPolicy.getRetryFailedPeriodInSec().intValue());
            }
            if (rebalanceMetadataPolicy.isRestrictToMaintenanceWindow() != null) {
                rebalanceMetadataPolicyConfig.setRestrictToMaintenanceWindow(rebalanceMetadataPolicy.isRestrictToMaintenanceWindow());
            }
            config.setRebalanceMetadataPolicy(rebalanceMetadataPolicyConfig);
        }
        if (healthManagerConfig.getRecodePolicy() != null) {
            RecodePolicy recodePolicy = healthManagerConfig.getRecodePolicy();
            GLOBALCONFIGURATION.SystemConfiguration.RecodePolicy.Builder recodePolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.RecodePolicy.newBuilder();
            recodePolicyConfig.setEnable(recodePolicy.isEnable());
            if (recodePolicy.getIntervalInSec() != null) {
                recodePolicyConfig.setIntervalS(recodePolicy.getIntervalInSec().intValue());
            }
            if (recodePolicy.isRestrictToMaintenanceWindow() != null) {
                recodePolicyConfig.setRestrictToMaintenanceWindow(recodePolicy.isRestrictToMaintenanceWindow());
            }
            config.setRecodePolicy(recodePolicyConfig);
        }
        if (healthManagerConfig.getRegenerateUnavailableServicePolicy() != null) {
            RegenerateUnavailableServicePolicy regenerateUnavailableServicePolicy = healthManagerConfig.getRegenerateUnavailableServicePolicy();
            GLOBALCONFIGURATION.SystemConfiguration.RegenerateUnavailableServicePolicy.Builder regenerateUnavailableServicePolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.RegenerateUnavailableServicePolicy.newBuilder();
            regenerateUnavailableServicePolicyConfig.setEnable(regenerateUnavailableServicePolicy.isEnable());
            if (regenerateUnavailableServicePolicy.getUnavailableGracePeriodInSec() != null) {
                regenerateUnavailableServicePolicyConfig.setUnavailableGracePeriodS(regenerateUnavailableServicePolicy.getUnavailableGracePeriodInSec().intValue());
            }
            if (regenerateUnavailableServicePolicy.getLimitMaxTasks() != null) {
                regenerateUnavailableServicePolicyConfig.setLimitMaxTasks(regenerateUnavailableServicePolicy.getLimitMaxTasks());
            }
            config.setRegenerateUnavailableServicePolicy(regenerateUnavailableServicePolicyConfig);
        }
        if (healthManagerConfig.getResetAccountingPolicy() != null) {
            ResetAccountingPolicy resetAccountingPolicy = healthManagerConfig.getResetAccountingPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.ResetAccountingPolicy.Builder resetAccountingPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.ResetAccountingPolicy.newBuilder();
            resetAccountingPolicyConfig.setEnable(resetAccountingPolicy.isEnable());
            config.setResetAccountingPolicy(resetAccountingPolicyConfig);
        }
        if (healthManagerConfig.getRetentionCleanupPolicy() != null) {
            RetentionCleanupPolicy retentionCleanupPolicy = healthManagerConfig.getRetentionCleanupPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.RetentionCleanupPolicy.Builder retentionCleanupPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.RetentionCleanupPolicy.newBuilder();
            retentionCleanupPolicyConfig.setEnable(retentionCleanupPolicy.isEnable());
            if (retentionCleanupPolicy.getIntervalInSec() != null) {
                retentionCleanupPolicyConfig.setIntervalS(retentionCleanupPolicy.getIntervalInSec().intValue());
            }
            if (retentionCleanupPolicy.isRestrictToMaintenanceWindow() != null) {
                retentionCleanupPolicyConfig.setRestrictToMaintenanceWindow(retentionCleanupPolicy.isRestrictToMaintenanceWindow());
            }
            config.setRetentionCleanupPolicy(retentionCleanupPolicyConfig);
        }
        if (healthManagerConfig.getScrubPolicy() != null) {
            ScrubPolicy scrubPolicy = healthManagerConfig.getScrubPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.ScrubPolicy.Builder scrubPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.ScrubPolicy.newBuilder();
            scrubPolicyConfig.setEnable(scrubPolicy.isEnable());
            if (scrubPolicy.getIntervalInSec() != null) {
                scrubPolicyConfig.setIntervalS(scrubPolicy.getIntervalInSec().intValue());
            }
            if (scrubPolicy.isRestrictToMaintenanceWindow() != null) {
                scrubPolicyConfig.setRestrictToMaintenanceWindow(scrubPolicy.isRestrictToMaintenanceWindow());
            }
            config.setScrubPolicy(scrubPolicyConfig);
        }
        if (healthManagerConfig.getTieringPolicy() != null) {
            TieringPolicy tieringPolicy = healthManagerConfig.getTieringPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.TieringPolicy.Builder tieringPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.TieringPolicy.newBuilder();
            tieringPolicyConfig.setEnable(tieringPolicy.isEnable());
            if (tieringPolicy.getIntervalInSec() != null) {
                tieringPolicyConfig.setIntervalS(tieringPolicy.getIntervalInSec().intValue());
            }
            if (tieringPolicy.isRestrictToMaintenanceWindow() != null) {
                tieringPolicyConfig.setRestrictToMaintenanceWindow(tieringPolicy.isRestrictToMaintenanceWindow());
            }
            config.setTieringPolicy(tieringPolicyConfig);
        }
        if (healthManagerConfig.getAutomaticReleaseRolloutPolicy() != null) {
            AutomaticReleaseRolloutPolicy automaticReleaseRolloutPolicy = healthManagerConfig.getAutomaticReleaseRolloutPolicy();
            GLOBALCONFIGURATION.SystemConfiguration.AutomaticReleaseRolloutPolicy.Builder automaticReleaseRolloutPolicyConfig = GLOBALCONFIGURATION.SystemConfiguration.AutomaticReleaseRolloutPolicy.newBuilder();
            automaticReleaseRolloutPolicyConfig.setEnable(automaticReleaseRolloutPolicy.isEnable());
            config.setAutomaticReleaseRolloutPolicy(automaticReleaseRolloutPolicyConfig);
        }
        // Only the health manager part is merged; the rest of the system configuration stays as
        // stored.
        updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder().setHealthManagerConfig(config).build());
    }

    /** The health manager's settings of the system configuration; the ejectable devices policy stays unset. */
    @Override
    public HealthManagerConfig getHealthManagerConfig() throws AuthorizationException, RemoteException {
        GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config = systemConfiguration().getHealthManagerConfig();
        List<RestrictTime> windows = new ArrayList<>();
        // The lists of each window are copied so the DTO owns them.
        for (GLOBALCONFIGURATION.SystemConfiguration.RestrictTime time : config.getMaintenanceWindowList()) {
            RestrictTime window = new RestrictTime();
            window.setRestrictToWeekOfYear(new ArrayList<>(time.getRestrictToWeekOfYearList()));
            window.setRestrictToWeekdays(new ArrayList<>(time.getRestrictToWeekdaysList()));
            window.setRestrictToHours(new ArrayList<>(time.getRestrictToHoursList()));
            windows.add(window);
        }
        // Policies appear on the DTO only when stored; the others stay null.
        HealthManagerConfig.Builder result = new HealthManagerConfig.Builder().enable(config.getEnable())
                .maintenanceWindow(windows);
        if (config.hasCleanupPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.CleanupPolicy cleanupPolicy = config.getCleanupPolicy();
            result.cleanupPolicy(new CleanupPolicy.Builder()
                    .enable(cleanupPolicy.getEnable())
                    .restrictToMaintenanceWindow(cleanupPolicy.hasRestrictToMaintenanceWindow() ? cleanupPolicy.getRestrictToMaintenanceWindow() : null)
                    .intervalInSec(cleanupPolicy.hasIntervalS() ? Long.valueOf(cleanupPolicy.getIntervalS()) : null)
                    .build());
        }
        if (config.hasCatchupPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.CatchupPolicy catchupPolicy = config.getCatchupPolicy();
            result.catchupPolicy(new CatchupPolicy.Builder()
                    .enable(catchupPolicy.getEnable())
                    .onDemand(catchupPolicy.hasOnDemand() ? catchupPolicy.getOnDemand() : null)
                    .build());
        }
        if (config.hasEnforcePlacementPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.EnforcePlacementPolicy enforcePlacementPolicy = config.getEnforcePlacementPolicy();
            result.enforcePlacementPolicy(new EnforcePlacementPolicy.Builder()
                    .enable(enforcePlacementPolicy.getEnable())
                    .onDemand(enforcePlacementPolicy.hasOnDemand() ? enforcePlacementPolicy.getOnDemand() : null)
                    .intervalInSec(enforcePlacementPolicy.hasIntervalS() ? Long.valueOf(enforcePlacementPolicy.getIntervalS()) : null)
                    .restrictToMaintenanceWindow(enforcePlacementPolicy.hasRestrictToMaintenanceWindow() ? enforcePlacementPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasEraseSnapshotPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.EraseSnapshotPolicy eraseSnapshotPolicy = config.getEraseSnapshotPolicy();
            result.eraseSnapshotPolicy(new EraseSnapshotPolicy.Builder()
                    .enable(eraseSnapshotPolicy.getEnable())
                    .restrictToMaintenanceWindow(eraseSnapshotPolicy.hasRestrictToMaintenanceWindow() ? eraseSnapshotPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasEraseVolumePolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.EraseVolumePolicy eraseVolumePolicy = config.getEraseVolumePolicy();
            // Only the window restriction is read, since this policy stores no enable flag.
            result.eraseVolumePolicy(new EraseVolumePolicy.Builder()
                    .restrictToMaintenanceWindow(eraseVolumePolicy.hasRestrictToMaintenanceWindow() ? eraseVolumePolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasFstrimPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.FstrimPolicy fstrimPolicy = config.getFstrimPolicy();
            result.fstrimPolicy(new FstrimPolicy.Builder()
                    .enable(fstrimPolicy.getEnable())
                    .intervalInSec(fstrimPolicy.hasIntervalS() ? Long.valueOf(fstrimPolicy.getIntervalS()) : null)
                    .restrictToMaintenanceWindow(fstrimPolicy.hasRestrictToMaintenanceWindow() ? fstrimPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasHandleDefectiveDevicesPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy handleDefectiveDevicesPolicy = config.getHandleDefectiveDevicesPolicy();
            result.handleDefectiveDevicesPolicy(new HandleDefectiveDevicesPolicy.Builder()
                    .enable(handleDefectiveDevicesPolicy.getEnable())
                    .limitMaxTasks(handleDefectiveDevicesPolicy.hasLimitMaxTasks() ? handleDefectiveDevicesPolicy.getLimitMaxTasks() : null)
                    .build());
        }
        if (config.hasRebalanceDataPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy rebalanceDataPolicy = config.getRebalanceDataPolicy();
            result.rebalanceDataPolicy(new RebalanceDataPolicy.Builder()
                    .enable(rebalanceDataPolicy.getEnable())
                    .keepUsageWithinBandFraction(rebalanceDataPolicy.hasKeepUsageWithinBandFraction() ? rebalanceDataPolicy.getKeepUsageWithinBandFraction() : null)
                    .retrySuccessfulPeriodInSec(rebalanceDataPolicy.hasRetrySuccessfulPeriodS() ? Long.valueOf(rebalanceDataPolicy.getRetrySuccessfulPeriodS()) : null)
                    .retryFailedPeriodInSec(rebalanceDataPolicy.hasRetryFailedPeriodS() ? Long.valueOf(rebalanceDataPolicy.getRetryFailedPeriodS()) : null)
                    .restrictToMaintenanceWindow(rebalanceDataPolicy.hasRestrictToMaintenanceWindow() ? rebalanceDataPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasRebalanceMetadataPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.RebalanceMetadataPolicy rebalanceMetadataPolicy = config.getRebalanceMetadataPolicy();
            result.rebalanceMetadataPolicy(new RebalanceMetadataPolicy.Builder()
                    .enable(rebalanceMetadataPolicy.getEnable())
                    .retrySuccessfulPeriodInSec(rebalanceMetadataPolicy.hasRetrySuccessfulPeriodS() ? Long.valueOf(rebalanceMetadataPolicy.getRetrySuccessfulPeriodS()) : null)
                    .retryFailedPeriodInSec(rebalanceMetadataPolicy.hasRetryFailedPeriodS() ? Long.valueOf(rebalanceMetadataPolicy.getRetryFailedPeriodS()) : null)
                    .restrictToMaintenanceWindow(rebalanceMetadataPolicy.hasRestrictToMaintenanceWindow() ? rebalanceMetadataPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasRecodePolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.RecodePolicy recodePolicy = config.getRecodePolicy();
            result.recodePolicy(new RecodePolicy.Builder()
                    .enable(recodePolicy.getEnable())
                    .intervalInSec(recodePolicy.hasIntervalS() ? Long.valueOf(recodePolicy.getIntervalS()) : null)
                    .restrictToMaintenanceWindow(recodePolicy.hasRestrictToMaintenanceWindow() ? recodePolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasRegenerateUnavailableServicePolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.RegenerateUnavailableServicePolicy regenerateUnavailableServicePolicy = config.getRegenerateUnavailableServicePolicy();
            result.regenerateUnavailableServicePolicy(new RegenerateUnavailableServicePolicy.Builder()
                    .enable(regenerateUnavailableServicePolicy.getEnable())
                    .unavailableGracePeriodInSec(regenerateUnavailableServicePolicy.hasUnavailableGracePeriodS() ? Long.valueOf(regenerateUnavailableServicePolicy.getUnavailableGracePeriodS()) : null)
                    .limitMaxTasks(regenerateUnavailableServicePolicy.hasLimitMaxTasks() ? regenerateUnavailableServicePolicy.getLimitMaxTasks() : null)
                    .build());
        }
        if (config.hasResetAccountingPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.ResetAccountingPolicy resetAccountingPolicy = config.getResetAccountingPolicy();
            result.resetAccountingPolicy(new ResetAccountingPolicy.Builder()
                    .enable(resetAccountingPolicy.getEnable())
                    .build());
        }
        if (config.hasRetentionCleanupPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.RetentionCleanupPolicy retentionCleanupPolicy = config.getRetentionCleanupPolicy();
            result.retentionCleanupPolicy(new RetentionCleanupPolicy.Builder()
                    .enable(retentionCleanupPolicy.getEnable())
                    .intervalInSec(retentionCleanupPolicy.hasIntervalS() ? Long.valueOf(retentionCleanupPolicy.getIntervalS()) : null)
                    .restrictToMaintenanceWindow(retentionCleanupPolicy.hasRestrictToMaintenanceWindow() ? retentionCleanupPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasScrubPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.ScrubPolicy scrubPolicy = config.getScrubPolicy();
            result.scrubPolicy(new ScrubPolicy.Builder()
                    .enable(scrubPolicy.getEnable())
                    .intervalInSec(scrubPolicy.hasIntervalS() ? Long.valueOf(scrubPolicy.getIntervalS()) : null)
                    .restrictToMaintenanceWindow(scrubPolicy.hasRestrictToMaintenanceWindow() ? scrubPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasTieringPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.TieringPolicy tieringPolicy = config.getTieringPolicy();
            result.tieringPolicy(new TieringPolicy.Builder()
                    .enable(tieringPolicy.getEnable())
                    .intervalInSec(tieringPolicy.hasIntervalS() ? Long.valueOf(tieringPolicy.getIntervalS()) : null)
                    .restrictToMaintenanceWindow(tieringPolicy.hasRestrictToMaintenanceWindow() ? tieringPolicy.getRestrictToMaintenanceWindow() : null)
                    .build());
        }
        if (config.hasAutomaticReleaseRolloutPolicy()) {
            GLOBALCONFIGURATION.SystemConfiguration.AutomaticReleaseRolloutPolicy automaticReleaseRolloutPolicy = config.getAutomaticReleaseRolloutPolicy();
            result.automaticReleaseRolloutPolicy(new AutomaticReleaseRolloutPolicy.Builder()
                    .enable(automaticReleaseRolloutPolicy.getEnable())
                    .build());
        }
        // The ejectable devices policy, having no counterpart here, stays as the builder leaves
        // it.
        return result.build();
    }

    /** Ends the setup wizard's session (see createSetupWizardSession). */
    @Override
    public void exitSetupWizard() throws AuthorizationException {
        // Removes the wizard mark and the login but keeps the HTTP session itself.
        HttpSession session = currentRequest.get().getSession(false);
        if (session != null) {
            session.removeAttribute(SETUP_WIZARD_ATTR);
            session.removeAttribute(USER_SESSION_ATTR);
        }
    }

    @Override
    public List<DeviceDescriptorDetails> getDevicesDetails(List<Long> deviceIds) throws AuthorizationException, RemoteException {
        // The devices asked for are read in one call.
        MGMTAPI.GetDeviceListRequest request = MGMTAPI.GetDeviceListRequest.newBuilder().addAllDeviceId(deviceIds).build();
        return forUser(session -> {
            List<DeviceDescriptorDetails> devices = new ArrayList<>();
            for (MGMTAPI.Device device : session.getDeviceList(request).getDevicesList()) {
                // The has flags tell the page whether life left and percentage used were reported
                // at all, since their getters answer zero when unset.
                devices.add(new DeviceDescriptorDetails.Builder()
                        .deviceId(Long.toString(device.getDeviceId()))
                        .hostname(device.getHostName())
                        .currentMountPath(device.getCurrentMountPath())
                        .deviceLabel(device.getDeviceLabel())
                        .deviceModel(device.getDeviceModel())
                        .deviceSerialNumber(device.getDeviceSerialNumber())
                        .firmwareVersion(device.getFirmwareVersion())
                        .detectedDeviceType(enumByName(DeviceDescriptor.DeviceHardwareType.class,
                                device.getDetectedDiskType().name()))
                        .addDeviceTagList(new ArrayList<>(device.getDeviceTagsList()))
                        .addDeviceContentList(deviceContentFromApi(device.getContentList()))
                        .status(device.hasDeviceStatus() ? enumByName(DeviceDescriptor.DeviceStatus.class,
                                device.getDeviceStatus().name()) : null)
                        .isEmpty(device.getIsEmpty())
                        .totalSpaceInBytes(device.getTotalDiskSpaceBytes())
                        .usedSpaceInBytes(device.getUsedDiskSpaceBytes())
                        .fileCount(device.getFileCount())
                        .fileWithErrorCount(device.getFileWithErrorCount())
                        .volumeDatabaseCount(device.getVolumeDatabaseCount())
                        .registryDatabaseCount(device.getRegistryDatabaseCount())
                        .ioErrorCount(device.getIoErrorCount())
                        .crcErrorCount(device.getCrcErrorCount())
                        .smartCrcErrorCount(device.getSmartCrcErrorCount())
                        .lastCleanupMs(device.getLastCleanupMs())
                        .lastFstrimMs(device.getLastFstrimMs())
                        .currentUtilization(device.getCurrentUtilization())
                        .reallocatedSectorCt(device.getReallocatedSectorCt())
                        .reportedUncorrect(device.getReportedUncorrect())
                        .commandTimeout(device.getCommandTimeout())
                        .currentPendingSector(device.getCurrentPendingSector())
                        .offlineUncorrectable(device.getOfflineUncorrectable())
                        .powerOnHours(device.getPowerOnHours())
                        .totalBytesWritten(device.getTotalBytesWritten())
                        .totalBytesRead(device.getTotalBytesRead())
                        .deviceLifeLeft(device.getDeviceLifeLeft())
                        .hasDeviceLifeLeft(device.hasDeviceLifeLeft())
                        .deviceTemperatureInC(device.getDeviceTemperatureInC())
                        .availableSpare(device.getAvailableSpare())
                        .percentageUsed(device.getPercentageUsed())
                        .hasPercentageUsed(device.hasPercentageUsed())
                        .unsafeShutdowns(device.getUnsafeShutdowns())
                        .mediaErrors(device.getMediaErrors())
                        .criticalWarningIndicator(device.getCriticalWarningIndicator())
                        .build());
            }
            return devices;
        });
    }

    @Override
    public LinksToServices getLinksToServices() throws AuthorizationException {
        // The links are gathered with the user's rights; only the status server addresses of
        // directory services and S3 proxies are collected.
        LinksToServices links = new LinksToServices();
        try {
            links.setApiUrl(forUser(ManagementSession::getApiUrl));
            List<String> registries = new ArrayList<>();
            List<String> s3Proxies = new ArrayList<>();
            for (ServiceDescriptor service : getServices(new GetServiceRequest.Builder().serviceTypes(List.of(
                    ServiceDescriptor.ServiceType.DIRECTORY_SERVICE, ServiceDescriptor.ServiceType.S3_PROXY)).build())) {
                // Services without a status server are skipped, so they appear in neither list.
                if (service.getStatusServer() == null) {
                    continue;
                }
                (service.getServiceType() == ServiceDescriptor.ServiceType.S3_PROXY ? s3Proxies : registries)
                        .add(service.getStatusServer().getIpAddress());
            }
            // Registries go back joined by commas, S3 proxies as a list.
            links.setRegistryAddresses(String.join(",", registries));
            links.setS3Proxies(s3Proxies);
        } catch (AuthorizationException e) {
            throw e;
        } catch (RemoteException e) {
            throw new AuthorizationException(AuthorizationErrorType.FAILED, e.getMessage());
        }
        return links;
    }

    @Override
    public int getPageLimit() throws AuthorizationException, RemoteException {
        // Called only for its check: without a login it throws NOT_LOGGED_IN instead of answering
        // the limit.
        userSession();
        return PAGE_LIMIT.get();
    }

    /** The registry's rule sets hold their version only: creator and comment stay unset. */
    @Override
    public List<PolicyRuleSet> getPolicyRuleSets() throws RemoteException {
        return forUser(session -> {
            List<PolicyRuleSet> sets = new ArrayList<>();
            for (com.peldavik.proto.POLICIESDATAMODEL.PolicyRuleSet set : session.getPolicyRuleSets(
                    MGMTAPI.GetPolicyRuleSetsRequest.getDefaultInstance()).getPolicyRuleSetList()) {
                // Each rule set is converted by PolicyDtoConverter, which pairs fields by name.
                sets.add(PolicyDtoConverter.toDto(set, PolicyRuleSet.class));
            }
            return sets;
        });
    }

    /** The given rules replace the rules in force; the comment is not stored (the registry's rule sets hold none). */
    @Override
    public void createPolicyRuleSets(CreatePolicyRuleSetRequest createPolicyRuleSetRequest) throws RemoteException {
        // The whole request DTO is converted by name; fields without a counterpart, such as the
        // comment, are left out.
        forUser(session -> session.createPolicyRuleSet(
                PolicyDtoConverter.toProto(createPolicyRuleSetRequest, MGMTAPI.CreatePolicyRuleSetRequest.newBuilder()).build()));
    }

    /** The rules in force, or those of the request's rule set version and subject. The registry's rules hold no description. */
    @Override
    public List<PolicyRule> getPolicyRules(FilterPolicyRulesRequest request) throws RemoteException {
        return forUser(session -> {
            List<PolicyRule> rules = new ArrayList<>();
            // policyRules picks between the filtered and the full list.
            for (MGMTAPI.PolicyRule rule : policyRules(session, request)) {
                rules.add(PolicyDtoConverter.toDto(rule, PolicyRule.class));
            }
            return rules;
        });
    }

    private static List<MGMTAPI.PolicyRule> policyRules(ManagementSession session, FilterPolicyRulesRequest filter)
            throws Exception {
        // A filter counts only when its flag is set; otherwise, and for null, the rules in force
        // are answered.
        if (filter != null && filter.isFilterPolicyRequest()) {
            return session.filterPolicyRules(PolicyDtoConverter.toProto(filter,
                    MGMTAPI.FilterPolicyRulesRequest.newBuilder()).build()).getPolicyRuleList();
        }
        return session.getPolicyRules(MGMTAPI.GetPolicyRulesRequest.getDefaultInstance()).getPolicyRuleList();
    }

    @Override
    public List<PolicyPreset> getPolicyPresets() throws RemoteException {
        return forUser(session -> {
            List<PolicyPreset> presets = new ArrayList<>();
            for (MGMTAPI.PolicyPreset preset : session.getPolicyPresets(
                    MGMTAPI.GetPolicyPresetsRequest.getDefaultInstance()).getPolicyPresetList()) {
                // Presets are converted by name like the rules.
                presets.add(PolicyDtoConverter.toDto(preset, PolicyPreset.class));
            }
            return presets;
        });
    }

    /** The API's rules hold no description and no enabled flag: those stay unset (their defaults). */
    @Override
    public List<NotificationRule> getNotificationRules() throws RemoteException {
        return forUser(session -> {
            List<NotificationRule> rules = new ArrayList<>();
            for (MGMTAPI.NotificationRule rule : session.getNotificationRules(
                    MGMTAPI.GetNotificationRulesRequest.getDefaultInstance()).getRuleList()) {
                NotificationRule.Builder result = new NotificationRule.Builder().uuid(rule.getUuid());
                if (rule.hasSeverity()) {
                    // INFO means info and above, WARN warning and above, and any other severity
                    // errors only.
                    result.filterSeverity(rule.getSeverity() == NOTIFICATIONSDATAMODEL.Severity.INFO
                            ? NotificationRule.Severity.INFO_WARN_ERROR
                            : rule.getSeverity() == NOTIFICATIONSDATAMODEL.Severity.WARN
                                    ? NotificationRule.Severity.WARN_ERROR : NotificationRule.Severity.ERROR);
                }
                List<NotificationRule.NotificationSource> sources = new ArrayList<>();
                // Sources travel by name and must exist in the console's enum.
                rule.getFilterSourceList().forEach(source -> sources.add(
                        NotificationRule.NotificationSource.valueOf(source.name())));
                result.setFilterSources(sources);
                List<NotificationTarget> targets = new ArrayList<>();
                // Each target's type goes by name; its email address is null when unset.
                for (NOTIFICATIONSDATAMODEL.NotificationTarget target : rule.getNotificationTargetList()) {
                    targets.add(new NotificationTarget.Builder()
                            .targetType(NotificationTarget.TargetType.valueOf(target.getTargetType().name()))
                            .emailAddress(target.hasEmailAddress() ? target.getEmailAddress() : null)
                            .build());
                }
                result.setNotificationTargets(targets);
                rules.add(result.build());
            }
            return rules;
        });
    }

    /**
     * A rule of the page as the API stores it. The API's target holds an email address only: a
     * target naming a domain or a role is refused; the description and the enabled flag are not sent
     * (the API's rule holds neither).
     */
    private static MGMTAPI.NotificationRule notificationRuleToApi(NotificationRule rule) throws RemoteException {
        // Every value is checked here, before any management call is made.
        MGMTAPI.NotificationRule.Builder result = MGMTAPI.NotificationRule.newBuilder();
        if (rule.getUuid() != null) {
            result.setUuid(rule.getUuid());
        }
        if (rule.getFilterSeverity() != null) {
            // The inverse of getNotificationRules' severity mapping: each console filter is sent
            // as the lowest severity it includes.
            switch (rule.getFilterSeverity()) {
            case INFO_WARN_ERROR:
                result.setSeverity(NOTIFICATIONSDATAMODEL.Severity.INFO);
                break;
            case WARN_ERROR:
                result.setSeverity(NOTIFICATIONSDATAMODEL.Severity.WARN);
                break;
            default:
                result.setSeverity(NOTIFICATIONSDATAMODEL.Severity.ERROR);
            }
        }
        if (rule.getFilterSources() != null) {
            rule.getFilterSources().forEach(source -> result.addFilterSource(
                    NOTIFICATIONSDATAMODEL.NotificationSource.valueOf(source.name())));
        }
        if (rule.getNotificationTargets() != null) {
            for (NotificationTarget target : rule.getNotificationTargets()) {
                if (target.getTargetType() == NotificationTarget.TargetType.EMAIL_DOMAIN
                        || target.getTargetType() == NotificationTarget.TargetType.EMAIL_ROLE) {
                    throw notSupported("notification target " + target.getTargetType());
                }
                // The target type travels by name; the address is set only when given.
                NOTIFICATIONSDATAMODEL.NotificationTarget.Builder apiTarget = NOTIFICATIONSDATAMODEL.NotificationTarget
                        .newBuilder().setTargetType(NOTIFICATIONSDATAMODEL.NotificationTarget.TargetType
                                .valueOf(target.getTargetType().name()));
                if (target.getEmailAddress() != null) {
                    apiTarget.setEmailAddress(target.getEmailAddress());
                }
                result.addNotificationTarget(apiTarget);
            }
        }
        return result.build();
    }

    @Override
    public void silenceAlerts(List<SilenceAlertRequest> silenceAlertRequests) throws AuthorizationException, RemoteException {
        forUser(session -> {
            for (SilenceAlertRequest request : silenceAlertRequests) {
                // The alert id comes from the request, or from its rule when the request names
                // none; the silence duration is sent only when given.
                MGMTAPI.SilenceAlertRequest.Builder silence = MGMTAPI.SilenceAlertRequest.newBuilder()
                        .setAlertIdentifier(request.getAlertIdentifier() != null ? request.getAlertIdentifier()
                                : request.getRule().getAlertIdentifier());
                if (request.getSilenceForS() != null) {
                    silence.setSilenceForS(request.getSilenceForS());
                }
                session.silenceAlert(silence.build());
            }
            return null;
        });
    }

    /** A new rule without an ordering number comes last (after the rules in force). */
    @Override
    public void createPolicyRule(CreatePolicyRuleRequest request) throws RemoteException {
        forUser(session -> {
            MGMTAPI.PolicyRule.Builder rule = PolicyDtoConverter.toProto(request.getPolicyRule(), MGMTAPI.PolicyRule.newBuilder());
            // Without an ordering number the rule goes after the highest one in force: numbers 0,
            // 3 and 7 give 8, and no rules give 0. Reading and creating run in the same delegation
            // scope.
            if (!rule.hasOrderingNumber()) {
                int last = -1;
                for (MGMTAPI.PolicyRule existing : policyRules(session, null)) {
                    last = Math.max(last, existing.getOrderingNumber());
                }
                rule.setOrderingNumber(last + 1);
            }
            return session.createPolicyRule(MGMTAPI.CreatePolicyRuleRequest.newBuilder().setPolicyRule(rule).build());
        });
    }

    @Override
    public void updatePolicyRules(UpdatePolicyRulesRequest request) throws RemoteException {
        // The request DTO is converted by name with PolicyDtoConverter.
        forUser(session -> session.updatePolicyRules(
                PolicyDtoConverter.toProto(request, MGMTAPI.UpdatePolicyRulesRequest.newBuilder()).build()));
    }

    @Override
    public void deletePolicyRules(DeletePolicyRulesRequest request) throws RemoteException {
        // All uuids go in one deletion request.
        forUser(session -> session.deletePolicyRules(MGMTAPI.DeletePolicyRulesRequest.newBuilder()
                .addAllPolicyRuleUuid(request.getPolicyRuleUuids()).build()));
    }

    /**
     * The rule trades its ordering number with the rule before it (INCREASE: rules are considered by
     * ascending ordering number) or after it, both stored as one update; default rules stay first.
     */
    @Override
    public void changePolicyRulePriority(ChangePolicyRulePriorityRequest request) throws RemoteException {
        forUser(session -> {
            List<MGMTAPI.PolicyRule> rules = new ArrayList<>();
            for (MGMTAPI.PolicyRule rule : policyRules(session, null)) {
                // Default rules are excluded, so they never take part in a swap.
                if (!rule.getDefault()) {
                    rules.add(rule);
                }
            }
            rules.sort(Comparator.comparingInt(MGMTAPI.PolicyRule::getOrderingNumber));
            int index = -1;
            // Example: ordering numbers 2, 5 and 9 with the rule at 5 and INCREASE: it trades with
            // the rule at 2, taking 2 while that one takes 5.
            for (int i = 0; i < rules.size(); i++) {
                if (rules.get(i).getUuid().equals(request.getPolicyRuleUuid())) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new RemoteException("Policy rule " + request.getPolicyRuleUuid() + " does not exist.");
            }
            int other = request.getPriorityChange() == ChangePolicyRulePriorityRequest.PriorityChange.INCREASE
                    ? index - 1 : index + 1;
            // At either end there is no neighbour, and nothing changes.
            if (other < 0 || other >= rules.size()) {
                return null;
            }
            MGMTAPI.PolicyRule rule = rules.get(index);
            MGMTAPI.PolicyRule neighbour = rules.get(other);
            // Both rules go in one update so the two numbers change together.
            return session.updatePolicyRules(MGMTAPI.UpdatePolicyRulesRequest.newBuilder()
                    .addPolicyRule(rule.toBuilder().setOrderingNumber(neighbour.getOrderingNumber()))
                    .addPolicyRule(neighbour.toBuilder().setOrderingNumber(rule.getOrderingNumber())).build());
        });
    }

    @Override
    public void setLabels(SetLabelsRequest labelRequest) throws AuthorizationException, RemoteException {
        List<MGMTAPI.Label> set = new ArrayList<>();
        List<MGMTAPI.Label> delete = new ArrayList<>();
        if (labelRequest.getLabels() != null) {
            labelRequest.getLabels().forEach(label -> set.add(labelToApi(label)));
        }
        if (labelRequest.getLabelsToDelete() != null) {
            labelRequest.getLabelsToDelete().forEach(label -> delete.add(labelToApi(label)));
        }
        forUser(session -> {
            // Deletions run before sets, so a label in both lists ends up set; empty lists cause
            // no call.
            if (!delete.isEmpty()) {
                session.deleteLabels(delete);
            }
            if (!set.isEmpty()) {
                session.setLabels(set);
            }
            return null;
        });
    }

    @Override
    public void deleteLabels(List<Label> labels) throws AuthorizationException, RemoteException {
        List<MGMTAPI.Label> delete = new ArrayList<>();
        // All labels are converted first, then deleted in one call.
        labels.forEach(label -> delete.add(labelToApi(label)));
        forUser(session -> {
            session.deleteLabels(delete);
            return null;
        });
    }

    @Override
    public HealthManagerStatus getHealthManagerStatus() throws AuthorizationException, RemoteException {
        MGMTAPI.HealthManagerStatus status = forUser(session -> session.getHealthManagerStatus(
                MGMTAPI.GetHealthManagerStatusRequest.getDefaultInstance())).getHealthManagerStatus();
        // Enum values the console lacks become null; the counts and the reason list are copied.
        return new HealthManagerStatus.Builder()
                .nextMaintenanceWindowState(enumByName(HealthManagerStatus.MaintenanceWindowMode.class,
                        status.getNextMaintenanceWindowState().name()))
                .nextMaintenanceWindowStartMs(status.getNextMaintenanceWindowStartMs())
                .devicesWithCleanupDue(status.getDevicesWithCleanupDue())
                .devicesWithFstrimDue(status.getDevicesWithFstrimDue())
                .volumesWithScrubDue(status.getVolumesWithScrubDue())
                .runningHealthManagerTasks(status.getRunningHealthManagerTasks())
                .defectiveDevices(status.getDefectiveDevices())
                .devicesWithCatchupDue(status.getDevicesWithCatchupDue())
                .volumesWithEnforcePlacementDue(status.getVolumesWithEnforcePlacementDue())
                .hostsWithVersionUpdateDue(status.getHostsWithVersionUpdateDue())
                .systemHealth(enumByName(HealthManagerStatus.SystemHealth.class, status.getSystemHealth().name()))
                .addAllSystemHealtReasons(new ArrayList<>(status.getSystemHealthReasonList()))
                .build();
    }

    @Override
    public GeneralConfig getGeneralConfig() throws AuthorizationException, RemoteException {
        MGMTAPI.SystemConfiguration configuration = systemConfiguration();
        // Only the minidump flag and the cluster name are read from the stored configuration.
        return new GeneralConfig.Builder()
                .clientConfig(new ClientConfig.Builder()
                        .enableMinidumpUploads(configuration.getClientConfig().getEnableMinidumpUploads()).build())
                .clusterConfig(new ClusterConfiguration.Builder()
                        .clusterName(configuration.getClusterConfiguration().getClusterName()).build())
                .build();
    }

    @Override
    public void setGeneralConfig(UpdateGeneralConfiguration request) throws AuthorizationException, RemoteException {
        GeneralConfig config = request.getGeneralConfig();
        MGMTAPI.SystemConfiguration.Builder configuration = MGMTAPI.SystemConfiguration.newBuilder();
        // The client part is replaced by one holding only the minidump flag.
        if (config.getClientConfig() != null) {
            configuration.setClientConfig(GLOBALCONFIGURATION.SystemConfiguration.ClientConfig.newBuilder()
                    .setEnableMinidumpUploads(config.getClientConfig().isEnableMinidumpUploads()));
        }
        if (config.getClusterConfig() != null && config.getClusterConfig().getClusterName() != null) {
            // the cluster's other settings (constant overrides, minimum version) stay
            configuration.setClusterConfiguration(systemConfiguration().getClusterConfiguration().toBuilder()
                    .setClusterName(config.getClusterConfig().getClusterName()));
        }
        // Only the parts built above are merged; a page without either changes nothing.
        updateSystemConfiguration(configuration.build());
    }

    /** The maximum access key lifetime (0: none) the client bounds a new key's validity with. */
    @Override
    public void setSecurityConfig(SecurityConfig request) throws AuthorizationException, RemoteException {
        // Only the top-level lifetime is sent and merged; everything else is kept.
        updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder()
                .setMaxAccessKeyLifetimeS(request.getMaxAccessKeyLifetimeS()).build());
    }

    @Override
    public SecurityConfig getSecurityConfig() throws AuthorizationException, RemoteException {
        return new SecurityConfig.Builder()
                .maxAccessKeyLifetimeS(systemConfiguration().getMaxAccessKeyLifetimeS()).build();
    }

    @Override
    public Integer uploadServiceDump(String serviceUuid, Integer maxAge) throws AuthorizationException, RemoteException {
        MGMTAPI.GetServiceDumpResponse dump = forUser(session -> session.getServiceDump(serviceUuid, maxAge));
        // Null when no upload code was reported, so the page can tell that from a code.
        return dump.hasS3UploadResponseCode() ? dump.getS3UploadResponseCode() : null;
    }

    @Override
    public DeviceManagerConfig getDeviceManagerConfig() throws AuthorizationException, RemoteException {
        GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig config = systemConfiguration().getDeviceManagerConfig();
        // The fsck mode is null when unset; the two online flags are copied.
        return new DeviceManagerConfig.Builder()
                .setCreatedDataDevicesOnline(config.getSetCreatedDataDevicesOnline())
                .setCreatedMetadataDevicesOnline(config.getSetCreatedMetadataDevicesOnline())
                .fsckBeforeMount(config.hasFsckBeforeMount() ? DeviceManagerConfig.AutoFilesSystemCheckOnDeviceMount
                        .valueOf(config.getFsckBeforeMount().name()) : null)
                .build();
    }

    @Override
    public void setDeviceManagerConfig(DeviceManagerConfig deviceManagerConfig) throws AuthorizationException, RemoteException {
        // Both flags are always sent, and the device manager part is replaced whole.
        GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.Builder config =
                GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig.newBuilder()
                        .setSetCreatedDataDevicesOnline(deviceManagerConfig.isSetCreatedDataDevicesOnline())
                        .setSetCreatedMetadataDevicesOnline(deviceManagerConfig.isSetCreatedMetadataDevicesOnline());
        if (deviceManagerConfig.getFsckBeforeMount() != null) {
            config.setFsckBeforeMount(GLOBALCONFIGURATION.SystemConfiguration.DeviceManagerConfig
                    .AutoFilesSystemCheckOnDeviceMount.valueOf(deviceManagerConfig.getFsckBeforeMount().name()));
        }
        updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder().setDeviceManagerConfig(config).build());
    }

    @Override
    public DnsServerConfig getDnsServerConfig() throws AuthorizationException, RemoteException {
        GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig dns = systemConfiguration().getDnsServerConfig();
        return new DnsServerConfig.Builder()
                .enable(dns.getEnable())
                .domain(dns.getDomain())
                .setPreferredHttpFrontendNetworks(new ArrayList<>(dns.getPreferredHttpFrontendNetworksList()))
                .build();
    }

    @Override
    public void setDnsServerConfig(DnsServerConfig dnsServerConfig) throws AuthorizationException, RemoteException {
        // The enable flag is always sent; the DNS part is replaced whole.
        GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig.Builder dns = GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig.newBuilder()
                .setEnable(dnsServerConfig.isEnable());
        if (dnsServerConfig.getDomain() != null) {
            dns.setDomain(dnsServerConfig.getDomain());
        }
        if (dnsServerConfig.getPreferredHttpFrontendNetworks() != null) {
            dns.addAllPreferredHttpFrontendNetworks(dnsServerConfig.getPreferredHttpFrontendNetworks());
        }
        updateSystemConfiguration(MGMTAPI.SystemConfiguration.newBuilder().setDnsServerConfig(dns).build());
    }

    @Override
    public String getClusterName() throws AuthorizationException, RemoteException {
        return systemConfiguration().getClusterConfiguration().getClusterName();
    }

    @Override
    public KeyStoreStatus getEncryptStatus() throws RemoteException {
        // the API answers the keystore's status text ("Encryption enabled. Keystore is unlocked. ")
        String status = forUser(session -> session.getEncryptStatusRequest(
                MGMTAPI.GetEncryptStatusRequest.getDefaultInstance())).getStatus();
        // Both flags come from substrings of that text; a text without them reports encryption off
        // and the keystore locked.
        return new KeyStoreStatus.Builder()
                .isEnabled(status.startsWith("Encryption enabled"))
                .isUnlocked(status.contains("Keystore is unlocked"))
                .build();
    }

    @Override
    public void requestKeyStoreAction(KeyStoreActionRequest keyStoreActionRequest) throws AuthorizationException, RemoteException {
        forUser(session -> {
            switch (keyStoreActionRequest.getAction()) {
            case CREATE_MASTER_KEY:
                session.createMasterKeystoreSlot(MGMTAPI.CreateMasterKeystoreSlotRequest.newBuilder()
                        .setMasterKeystoreSlotPassword(keyStoreActionRequest.getMasterPassword())
                        .setMasterKeystoreSlotName(keyStoreActionRequest.getKeyName()).build());
                break;
            case UNLOCK:
                session.unlockMasterKeystoreSlot(MGMTAPI.UnlockMasterKeystoreSlotRequest.newBuilder()
                        .setMasterKeystoreSlotPassword(keyStoreActionRequest.getMasterPassword()).build());
                break;
            // Creates the slot, then unlocks it with the same password; a failed creation stops
            // before the unlock.
            case INIT_AND_UNLOCK:
                session.createMasterKeystoreSlot(MGMTAPI.CreateMasterKeystoreSlotRequest.newBuilder()
                        .setMasterKeystoreSlotPassword(keyStoreActionRequest.getMasterPassword())
                        .setMasterKeystoreSlotName(keyStoreActionRequest.getKeyName()).build());
                session.unlockMasterKeystoreSlot(MGMTAPI.UnlockMasterKeystoreSlotRequest.newBuilder()
                        .setMasterKeystoreSlotPassword(keyStoreActionRequest.getMasterPassword()).build());
                break;
            case REMOVE_MASTER_KEY:
                session.removeMasterKeystoreSlot(MGMTAPI.RemoveMasterKeystoreSlotRequest.newBuilder()
                        .setKeystoreSlotUuid(keyStoreActionRequest.getKeyUuid()).build());
                break;
            // Any other action is answered with notSupported, passed on unchanged by forUser.
            default:
                throw notSupported("keystore action " + keyStoreActionRequest.getAction());
            }
            return null;
        });
    }

    @Override
    public List<MasterKeystoreSlotDescriptor> getMasterKeystoreSlots() throws RemoteException {
        return forUser(session -> {
            List<MasterKeystoreSlotDescriptor> slots = new ArrayList<>();
            for (KEYSTORE.MasterKeystoreSlotDescriptor slot : session.getMasterKeystoreSlots(
                    MGMTAPI.GetMasterKeystoreSlotsRequest.getDefaultInstance()).getSlotList()) {
                // Each slot's fields are copied one to one.
                slots.add(new MasterKeystoreSlotDescriptor.Builder()
                        .uuid(slot.getUuid())
                        .name(slot.getName())
                        .createdByUsername(slot.getCreatedByUsername())
                        .createdTimestampMs(slot.getCreatedTimestampMs())
                        .build());
            }
            return slots;
        });
    }

    @Override
    public void saveNotificationRules(NotificationRuleConfigRequest request) throws RemoteException {
        // All rules are converted before any call, so a refused target stops the save before
        // anything changes.
        List<MGMTAPI.NotificationRule> create = new ArrayList<>();
        List<MGMTAPI.NotificationRule> update = new ArrayList<>();
        if (request.getCreateRules() != null) {
            for (NotificationRule rule : request.getCreateRules()) {
                create.add(notificationRuleToApi(rule));
            }
        }
        if (request.getUpdateRules() != null) {
            for (NotificationRule rule : request.getUpdateRules()) {
                update.add(notificationRuleToApi(rule));
            }
        }
        forUser(session -> {
            // Deletions, updates and creations then run in that order within one scope; a failure
            // leaves the earlier steps applied.
            if (request.getDeleteRuleUuids() != null) {
                for (String uuid : request.getDeleteRuleUuids()) {
                    session.deleteNotificationRule(MGMTAPI.DeleteNotificationRuleRequest.newBuilder().setUuid(uuid).build());
                }
            }
            for (MGMTAPI.NotificationRule rule : update) {
                session.setNotificationRule(MGMTAPI.SetNotificationRuleRequest.newBuilder().setRule(rule).build());
            }
            for (MGMTAPI.NotificationRule rule : create) {
                session.createNotificationRule(MGMTAPI.CreateNotificationRuleRequest.newBuilder().setRule(rule).build());
            }
            return null;
        });
    }

    @Override
    public List<SystemMetricResponse> requestSystemMetrics(List<SystemMetricRequest> metricRequests) throws RemoteException {
        return forUser(session -> {
            List<SystemMetricResponse> responses = new ArrayList<>();
            for (SystemMetricRequest request : metricRequests) {
                // A null qualifier list is sent as empty.
                List<String> qualifiers = request.getQualifierValues() == null ? List.of() : request.getQualifierValues();
                Map<String, com.peldavik.api.SystemMetric> metrics = session.getSystemMetric(request.getMetricName(), qualifiers);
                if (metrics == null) {
                    // a metric no bundle serves, or a poll that answered nothing
                    continue;
                }
                // Each key of the answer becomes one response carrying the request's qualifier key
                // and that key as the qualifier value.
                for (Map.Entry<String, com.peldavik.api.SystemMetric> entry : metrics.entrySet()) {
                    responses.add(new SystemMetricResponse.Builder()
                            .metric(systemMetricFromApi(entry.getValue()))
                            .qualifierKey(request.getQualifierKey())
                            .qualifierValue(entry.getKey())
                            .build());
                }
            }
            return responses;
        });
    }

    @Override
    public List<ExternalStorageLocation> getExternalStorageLocation() throws AuthorizationException, RemoteException {
        List<ExternalStorageLocation> locations = new ArrayList<>();
        for (MGMTAPI.ExternalStorageLocation location : forUser(session -> session.getConfigurations(
                MGMTAPI.ConfigurationType.EXTERNAL_STORAGE_LOCATION, null)).getExternalStorageLocationList()) {
            // The API's type name gains the console's prefix: a type T becomes EXTERNAL_STORAGE_T;
            // an unset type stays null.
            ExternalStorageLocation.Builder result = new ExternalStorageLocation.Builder()
                    .id(location.getId())
                    .name(location.getName())
                    .comment(location.hasComment() ? location.getComment() : null)
                    .deleted(location.getDeleted())
                    .locationType(location.hasLocationType() ? ExternalStorageLocation.ExternalStorageLocationType
                            .valueOf("EXTERNAL_STORAGE_" + location.getLocationType().name()) : null);
            // Each kind present is copied; URL fields are named differently on the two sides.
            if (location.hasS3()) {
                result.s3(new ExternalStorageLocationS3.Builder().url(location.getS3().getBucketUrl())
                        .accessKeyId(location.getS3().getAccessKeyId())
                        .accessKeySecret(location.getS3().getAccessKeySecret()).build());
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

    /** A location without id is created; one with id replaces the stored one (deleted marks it so). */
    @Override
    public void setExternalStorageLocation(ExternalStorageLocation request) throws AuthorizationException, RemoteException {
        // The deleted flag is always sent, the other values only when given.
        MGMTAPI.ExternalStorageLocation.Builder location = MGMTAPI.ExternalStorageLocation.newBuilder()
                .setDeleted(request.isDeleted());
        if (request.getId() != null) {
            location.setId(request.getId());
        }
        if (request.getName() != null) {
            location.setName(request.getName());
        }
        if (request.getComment() != null) {
            location.setComment(request.getComment());
        }
        if (request.getLocationType() != null) {
            // Removes the 17-character prefix "EXTERNAL_STORAGE_" to get the API's name, the
            // inverse of getExternalStorageLocation.
            location.setLocationType(GLOBALCONFIGURATION.ExternalStorageLocation.LocationType
                    .valueOf(request.getLocationType().name().substring("EXTERNAL_STORAGE_".length())));
        }
        if (request.getS3() != null) {
            GLOBALCONFIGURATION.ExternalStorageLocationS3.Builder s3 = GLOBALCONFIGURATION.ExternalStorageLocationS3.newBuilder();
            if (request.getS3().getUrl() != null) {
                s3.setBucketUrl(request.getS3().getUrl());
            }
            if (request.getS3().getAccessKeyId() != null) {
                s3.setAccessKeyId(request.getS3().getAccessKeyId());
            }
            if (request.getS3().getAccessKeySecret() != null) {
                s3.setAccessKeySecret(request.getS3().getAccessKeySecret());
            }
            location.setS3(s3);
        }
        // Registries are sent only when the page gives them.
        if (request.getPeldavik() != null && request.getPeldavik().getRegistries() != null) {
            location.setPeldavik(GLOBALCONFIGURATION.ExternalStorageLocationPeldavik.newBuilder()
                    .addAllRegistry(request.getPeldavik().getRegistries()));
        }
        if (request.getAzure() != null) {
            GLOBALCONFIGURATION.ExternalStorageLocationAzure.Builder azure = GLOBALCONFIGURATION.ExternalStorageLocationAzure.newBuilder();
            if (request.getAzure().getUrl() != null) {
                azure.setContainerUrl(request.getAzure().getUrl());
            }
            if (request.getAzure().getAccessKey() != null) {
                azure.setAccessKey(request.getAzure().getAccessKey());
            }
            location.setAzure(azure);
        }
        forUser(session -> {
            // Creation and update take different configuration type enums, each the one its
            // request expects.
            if (request.getId() == null) {
                session.createConfiguration(MGMTAPI.CreateConfigurationRequest.newBuilder()
                        .setConfigurationType(com.peldavik.proto.CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION)
                        .setExternalStorageLocation(location).build());
            } else {
                session.updateConfiguration(MGMTAPI.UpdateConfigurationRequest.newBuilder()
                        .setConfigurationType(MGMTAPI.ConfigurationType.EXTERNAL_STORAGE_LOCATION)
                        .setExternalStorageLocation(location).build());
            }
            return null;
        });
    }

    /** The health manager's device groups with their tag groups; the rules behind them are not named (the API's groups hold none). */
    @Override
    public List<DeviceGroup> getDeviceGroups() throws RemoteException {
        return forUser(session -> {
            List<DeviceGroup> groups = new ArrayList<>();
            for (MGMTAPI.DeviceGroup group : session.getDeviceGroups(
                    MGMTAPI.GetDeviceGroupsRequest.getDefaultInstance()).getDeviceGroupList()) {
                DeviceGroup.Builder result = new DeviceGroup.Builder();
                // Each tag group keeps its required and forbidden tags.
                for (MGMTAPI.DeviceGroup.TagGroup tags : group.getTagGroupList()) {
                    result.addTagGroup(new TagGroup.Builder().addAllRequiredTags(tags.getRequiredTagList())
                            .addAllForbiddenTags(tags.getForbiddenTagList()).build());
                }
                groups.add(result.build());
            }
            return groups;
        });
    }

    @Override
    public List<UserDirectoryInfo> getUserDirectoryInfos() throws RemoteException {
        // One read of the stored configuration lists every directory with its type and disabled
        // flag.
        MGMTAPI.SystemConfiguration configuration = systemConfiguration();
        List<UserDirectoryInfo> directories = new ArrayList<>();
        for (GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldap : configuration.getLdapList()) {
            directories.add(new UserDirectoryInfo.Builder().id(ldap.getId()).name(ldap.getName())
                    .type(UserSource.DirectoryType.LDAP).disabled(ldap.getDisabled()).build());
        }
        for (MGMTAPI.SystemConfiguration.OpenIdConnectConfig oidc : configuration.getOidcList()) {
            directories.add(new UserDirectoryInfo.Builder().id(oidc.getId()).name(oidc.getName())
                    .type(UserSource.DirectoryType.OIDC).disabled(oidc.getDisabled()).build());
        }
        if (configuration.hasKeystone()) {
            // Keystone has no id of its own: its type name serves as both id and name.
            directories.add(new UserDirectoryInfo.Builder().id(UserSource.DirectoryType.KEYSTONE.name())
                    .name(UserSource.DirectoryType.KEYSTONE.name()).type(UserSource.DirectoryType.KEYSTONE)
                    .disabled(configuration.getKeystone().getDisabled()).build());
        }
        return directories;
    }

    /** The virtual IP groups and export groups, each with its id. */
    @Override
    public NfsConfig getNfsConfig() throws RemoteException {
        NfsConfig.Builder config = new NfsConfig.Builder();
        // Two reads, each in its own delegation scope.
        for (MGMTAPI.VirtualIpGroup group : forUser(session -> session.getConfigurations(
                MGMTAPI.ConfigurationType.VIRTUAL_IP, null)).getVirtualIpsList()) {
            // The subnet mask length is null when unset.
            VirtualIpGroup.Builder item = new VirtualIpGroup.Builder().id(group.getId())
                    .interfaceName(group.getInterfaceName())
                    .subnetMaskLength(group.hasSubnetMaskLength() ? group.getSubnetMaskLength() : null);
            for (GLOBALCONFIGURATION.VirtualIp ip : group.getVirtualIpList()) {
                item.addVirtualIp(new VirtualIp.Builder().ip(ip.getIp())
                        .serviceUuidAffinity(ip.getServiceUuidAffinity()).build());
            }
            config.addVirtualGroup(item.build());
        }
        for (MGMTAPI.ExportGroup group : forUser(session -> session.getConfigurations(
                MGMTAPI.ConfigurationType.EXPORTS, null)).getExportsList()) {
            // Each export group keeps its client network restrictions and its exports.
            ExportGroup.Builder item = new ExportGroup.Builder().id(group.getId())
                    .addAllRestrictToClientNetwork(group.getRestrictToClientNetworkList());
            for (GLOBALCONFIGURATION.Export export : group.getExportList()) {
                item.addExport(new Export.Builder().export(export.getExport()).volumeUuid(export.getVolumeUuid())
                        .pathInVolume(export.getPathInVolume()).build());
            }
            config.addExportGroup(item.build());
        }
        return config.build();
    }

    /** Groups are set under their ids, then the removed ones deleted. */
    @Override
    public void setNfsConfig(SetNfsConfigRequest request) throws AuthorizationException, RemoteException {
        forUser(session -> {
            // Each group is stored under its id, replacing what that id held; strings left null
            // are sent empty, because the setters refuse null.
            for (VirtualIpGroup group : nullToEmpty(request.getVirtualIpGroups())) {
                MGMTAPI.VirtualIpGroup.Builder vips = MGMTAPI.VirtualIpGroup.newBuilder()
                        .setInterfaceName(Strings.nullToEmpty(group.getInterfaceName()));
                if (group.getSubnetMaskLength() != null) {
                    vips.setSubnetMaskLength(group.getSubnetMaskLength());
                }
                for (VirtualIp ip : nullToEmpty(group.getVirtualIps())) {
                    vips.addVirtualIp(GLOBALCONFIGURATION.VirtualIp.newBuilder().setIp(ip.getIp())
                            .setServiceUuidAffinity(Strings.nullToEmpty(ip.getServiceUuidAffinity())));
                }
                session.setConfiguration(MGMTAPI.SetConfigurationRequest.newBuilder()
                        .setConfigurationType(MGMTAPI.ConfigurationType.VIRTUAL_IP)
                        .setConfigurationName(group.getId()).setVirtualIps(vips).build());
            }
            for (ExportGroup group : nullToEmpty(request.getExportGroups())) {
                MGMTAPI.ExportGroup.Builder exports = MGMTAPI.ExportGroup.newBuilder()
                        .addAllRestrictToClientNetwork(nullToEmpty(group.getRestrictToClientNetworks()));
                for (Export export : nullToEmpty(group.getExports())) {
                    exports.addExport(GLOBALCONFIGURATION.Export.newBuilder().setExport(export.getExport())
                            .setVolumeUuid(export.getVolumeUuid())
                            .setPathInVolume(Strings.nullToEmpty(export.getPathInVolume())));
                }
                session.setConfiguration(MGMTAPI.SetConfigurationRequest.newBuilder()
                        .setConfigurationType(MGMTAPI.ConfigurationType.EXPORTS)
                        .setConfigurationName(group.getId()).setExports(exports).build());
            }
            // Deletions come after the sets; a failure midway leaves the earlier changes in place.
            for (String id : nullToEmpty(request.getVipGroupsToDelete())) {
                session.deleteConfiguration(MGMTAPI.ConfigurationType.VIRTUAL_IP, id);
            }
            for (String id : nullToEmpty(request.getExportGroupsToDelete())) {
                session.deleteConfiguration(MGMTAPI.ConfigurationType.EXPORTS, id);
            }
            return null;
        });
    }

    /** A list the client left null (its DTOs keep lists null until the first add) reads as empty. */
    private static <T> List<T> nullToEmpty(List<T> list) {
        // The empty list is immutable; callers only iterate it.
        return list == null ? List.of() : list;
    }
}
