/*
 * Serves the registry's configuration RPCs by dispatching each request on its configuration type
 * to the store that owns that type: keyed tables, the configuration source, the rule repository,
 * the quota manager inside a system-state transaction, and the external location and export
 * handlers, which get an authorized principal. The get, set, update and delete handlers answer on
 * the RpcContext after their switch, except a user delete, which the user service answers itself,
 * and a type a call does not serve throws INVALID_ARGUMENTS before any answer. Reads strip
 * password hashes and user writes restore a missing one, so a user read and written back keeps its
 * hash. System configuration streams are held by a subscription manager and pushed again from
 * onTableChanged.
 */
package com.peldavik.registry.certificate;

import com.google.protobuf.Message;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceSkeleton;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.registry.LicenseManager;
import com.peldavik.registry.authentication.UserAuthenticator;
import com.peldavik.registry.authentication.UserService;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.accounting.ClusterInfo;
import com.peldavik.registry.database.accounting.QuotaManager;
import com.peldavik.registry.database.accounting.RuleRepository;
import com.peldavik.registry.externallocation.ExportGroupService;
import com.peldavik.registry.externallocation.ExternalLocationHandler;
import com.peldavik.rpc.RpcContext;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemStateProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The registry's CONFIGURATION service: the stored configurations by type (the system
 * configuration through its source once its user directories are valid, external locations and exports through their handlers, the
 * others from their tables), the license as the license source reports it, and the stream of the
 * system configuration, which gets the stored one first and again each time its table changes.
 */
public class ConfigurationService extends CONFIGURATIONServiceSkeleton
        implements UpdateListener.TableListener {

    /**
     * Principal handed to the export and external location listings for requests that carry no
     * user: empty credentials with only the read-only super user role.
     */
    private static final AuthorizedPrincipal SERVICE_READER = new AuthorizedPrincipal(
            RPC.UserCredentials.getDefaultInstance(), USERDATAMODEL.UserConfiguration.newBuilder()
                    .addRole(USERDATAMODEL.UserRole.SUPER_USER_READONLY).build());

    /** The one record of the failure domain table. */
    private static final String FAILURE_DOMAINS_KEY = "ALL";

    private final ConfigurationSource configurationSource;
    private final Table2 failureDomains;
    private final Table2 users;
    private final UserService userManagement;
    private final Table2 quotaPools;
    private final QuotaManager quotaStore;
    private final Table2 virtualIps;
    private final RuleRepository rules;
    private final ExternalLocationHandler externalLocations;
    private final ExportGroupService exports;
    private final ClusterInfo clusterInfo;
    private final LicenseManager licenseSource;
    private final AccessControl accessControl;
    private final SubscriptionManager subscriptions;
    /**
     * Turns a pushed update, which must be a SystemConfiguration or the cast fails, into a stream
     * message; the default message reads the source when it is built, not when this field is
     * initialized, so configurationSource being assigned later in the constructor does not matter.
     */
    private final UpdateSender systemConfigurationSender =
            new UpdateSender(CONFIGURATION.StreamSystemConfigurationResponse.getDefaultInstance()) {
                @Override
                public Message buildMessage(Object update) {
                    return CONFIGURATION.StreamSystemConfigurationResponse.newBuilder()
                            .setSystemConfiguration((GLOBALCONFIGURATION.SystemConfiguration) update).build();
                }

                @Override
                public Message buildDefaultMessage() {
                    return buildMessage(configurationSource.getSystemConfiguration());
                }
            };

    /**
     * The executor is used only by the subscription manager built here; every other collaborator
     * is kept as given.
     */
    public ConfigurationService(ConfigurationSource configurationSource, Table2 failureDomains, Table2 users,
                                UserService userManagement, Table2 quotaPools, QuotaManager quotaStore, Table2 virtualIps, RuleRepository rules, ExternalLocationHandler externalLocations,
                                ExportGroupService exports, ClusterInfo clusterInfo, LicenseManager licenseSource,
                                AccessControl accessControl, Executor executor) {
        this.configurationSource = configurationSource;
        this.failureDomains = failureDomains;
        this.users = users;
        this.userManagement = userManagement;
        this.quotaPools = quotaPools;
        this.quotaStore = quotaStore;
        this.virtualIps = virtualIps;
        this.rules = rules;
        this.externalLocations = externalLocations;
        this.exports = exports;
        this.clusterInfo = clusterInfo;
        this.licenseSource = licenseSource;
        this.accessControl = accessControl;
        this.subscriptions = new SubscriptionManager("system configuration", executor);
    }

    @Override
    public void acceptTermsAndConditions(CONFIGURATION.AcceptTermsAndConditionsRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // A request without delegation credentials records an empty user name rather than failing.
        RPC.UserCredentials user = ctx.getDelegationCredentials();
        // The timestamp is whole seconds, truncated: 5_999 ms becomes 5.
        clusterInfo.acceptTermsAndConditions(GLOBALCONFIGURATION.TermsAndConditionsMetadata.newBuilder()
                .setAcceptedByUser(user == null ? "" : user.getUsername())
                .setAcceptTimestampS(Clock.currentTimeMillis() / 1000)
                .build());
        ctx.sendResponse(CONFIGURATION.AcceptTermsAndConditionsResponse.getDefaultInstance(), null);
    }

    @Override
    public void getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest request, RpcContext ctx)
            throws ErrorResponseException {
        String key = request.getKey();
        CONFIGURATION.GetGlobalConfigurationResponse.Builder response =
                CONFIGURATION.GetGlobalConfigurationResponse.newBuilder();
        // Each case reads only its own response field; the key selects one record where the type
        // is keyed, and FAILURE_DOMAINS ignores it since its table holds a single record.
        switch (request.getConfiguration()) {
            case SYSTEM_CONFIGURATION:
                response.setSystemConfiguration(configurationSource.getSystemConfiguration(null));
                break;
            case FAILURE_DOMAINS:
                GLOBALCONFIGURATION.FailureDomainConfiguration domains =
                        (GLOBALCONFIGURATION.FailureDomainConfiguration) failureDomains.get(FAILURE_DOMAINS_KEY);
                if (domains != null) {
                    response.setFailureDomains(domains);
                }
                break;
            case USER:
                // Every user is copied without its password hash, so the stored hash never leaves
                // the service; storeUser relies on this when a client writes the user back.
                for (USERDATAMODEL.UserConfiguration user
                        : (Collection<USERDATAMODEL.UserConfiguration>) recordsOf(users, key)) {
                    response.addUserConfiguration(user.toBuilder().clearPasswordHash());
                }
                break;
            case QUOTA_POOL:
                response.addAllQuotaPool((Collection<QUOTADATAMODEL.QuotaPool>) recordsOf(quotaPools, key));
                break;
            case VIRTUAL_IP:
                response.addAllVirtualIps((Collection<GLOBALCONFIGURATION.VirtualIpGroup>) recordsOf(virtualIps, key));
                break;
            case RULE_CONFIGURATION:
                // The key goes to the rule repository unchanged, and a missing rule yields an
                // empty descriptor list rather than an error.
                AUTOMATION.RuleDescriptor rule = rules.getRuleDescriptor(key);
                if (rule != null) {
                    response.addRuleDescriptor(rule);
                }
                break;
            case EXTERNAL_STORAGE_LOCATION:
                // Unlike the writes, these listings accept service requests through readerOf.
                response.addAllExternalStorageLocation(externalLocations.listExportGroups(readerOf(ctx), key));
                break;
            case EXPORTS:
                response.addAllExports(exports.listExportGroups(readerOf(ctx), key));
                break;
            default:
                throw unsupported(request.getConfiguration());
        }
        ctx.sendResponse(response.build(), null);
    }

    @Override
    public void setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // A request whose type is not handled throws before the response line, so a client never
        // gets a success for an unsupported type.
        switch (request.getConfiguration()) {
            case SYSTEM_CONFIGURATION:
                // Validation runs before the store, so a failure there leaves the stored
                // configuration untouched.
                UserAuthenticator.validateConfiguration(request.getSystemConfiguration());
                configurationSource.setSystemConfiguration(request.getSystemConfiguration());
                break;
            case FAILURE_DOMAINS:
                failureDomains.store(FAILURE_DOMAINS_KEY, request.getFailureDomains());
                break;
            case USER:
                storeUser(request.getUserConfiguration());
                break;
            case RULE_CONFIGURATION:
                rules.storeRule(request.getRuleDescriptor());
                break;
            case QUOTA_POOL:
                // An empty key makes setQuotaPool create a new pool id.
                setQuotaPool(request.getKey(), request.getQuotaPool());
                break;
            case VIRTUAL_IP:
                storeVirtualIps(request.getKey(), request.getVirtualIps());
                break;
            case EXTERNAL_STORAGE_LOCATION:
                // Writes always go through authorize, so a service request gets no read-only
                // fallback here.
                externalLocations.saveExportGroupUntyped(accessControl.authorize(ctx), request.getKey(),
                        request.getExternalStorageLocation());
                break;
            case EXPORTS:
                exports.saveExportGroup(accessControl.authorize(ctx), request.getKey(), request.getExports());
                break;
            default:
                throw unsupported(request.getConfiguration());
        }
        ctx.sendResponse(CONFIGURATION.SetGlobalConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void createGlobalConfiguration(CONFIGURATION.CreateGlobalConfigurationRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // Only external storage locations can be created; the response is whatever createLocation
        // returns, sent as is.
        if (request.getConfigurationType() != CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION) {
            throw unsupported(request.getConfigurationType());
        }
        ctx.sendResponse(externalLocations.createLocation(accessControl.authorize(ctx),
                request.getExternalStorageLocation()), null);
    }

    /** The API sends a system configuration without a type. */
    @Override
    public void updateGlobalConfiguration(CONFIGURATION.UpdateGlobalConfigurationRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // A request with no type, or the system type, is treated as a system configuration,
        // validated before it is stored.
        if (!request.hasConfigurationType() || request.getConfigurationType()
                == CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION) {
            UserAuthenticator.validateConfiguration(request.getSystemConfiguration());
            configurationSource.setSystemConfiguration(request.getSystemConfiguration());
        } else {
            switch (request.getConfigurationType()) {
                case FAILURE_DOMAINS:
                    failureDomains.store(FAILURE_DOMAINS_KEY, request.getFailureDomainConfiguration());
                    break;
                case USER:
                    storeUser(request.getUserConfiguration());
                    break;
                case RULE_CONFIGURATION:
                    rules.storeRule(request.getRuleDescriptor());
                    break;
                case VIRTUAL_IP:
                    // The key is the group's own id, so a group without one is stored under a new
                    // id by storeVirtualIps.
                    storeVirtualIps(request.getVirtualIp().getId(), request.getVirtualIp());
                    break;
                case EXTERNAL_STORAGE_LOCATION:
                    externalLocations.updateLocation(accessControl.authorize(ctx),
                            request.getExternalStorageLocation());
                    break;
                // Quota pools and exports are not served by this call and end here with
                // INVALID_ARGUMENTS.
                default:
                    throw unsupported(request.getConfigurationType());
            }
        }
        ctx.sendResponse(CONFIGURATION.UpdateGlobalConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void deleteGlobalConfiguration(CONFIGURATION.DeleteGlobalConfigurationRequest request, RpcContext ctx)
            throws ErrorResponseException {
        switch (request.getConfigurationType()) {
            case USER:
                // the user management deletes the user and answers
                userManagement.deleteUser(USERMGMT.DeleteUserRequest.newBuilder().setUserName(request.getId())
                        .build(), ctx);
                // Return rather than break, so the shared response below is not sent a second
                // time.
                return;
            case QUOTA_POOL:
                // A null pool makes setQuotaPool delete the quota instead of storing one.
                setQuotaPool(request.getId(), null);
                break;
            case VIRTUAL_IP:
                virtualIps.delete(request.getId());
                break;
            case EXTERNAL_STORAGE_LOCATION:
                externalLocations.deleteExportGroup(accessControl.authorize(ctx), request.getId());
                break;
            case EXPORTS:
                exports.deleteExportGroup(accessControl.authorize(ctx), request.getId());
                break;
            default:
                throw unsupported(request.getConfigurationType());
        }
        ctx.sendResponse(CONFIGURATION.DeleteGlobalConfigurationResponse.getDefaultInstance(), null);
    }

    /** Refused while the license source grants no license. */
    @Override
    public void getLicenseDetails(CONFIGURATION.GetLicenseDetailsRequest request, RpcContext ctx)
            throws ErrorResponseException {
        LICENSE.LicenseDetails license = licenseSource.getLicenseDetails();
        // The feature set is sent as its enum constant name, not its number.
        ctx.sendResponse(CONFIGURATION.GetLicenseDetailsResponse.newBuilder()
                .setLimitedToTotalAllocatedBytes(license.getLimitedToTotalAllocatedBytes())
                .setLimitedToTotalDeviceCapacityBytes(license.getLimitedToTotalDeviceCapacityBytes())
                .setLimitedToExternalStorageTotalLogicalBytes(
                        license.getLimitedToExternalStorageTotalLogicalBytes())
                .setFeatureSet(license.getFeatureSet().name())
                .build(), null);
    }

    /** No key can be verified (see LicenseManager): the key is not stored. */
    @Override
    public void setLicenseKey(CONFIGURATION.SetLicenseKeyRequest request, RpcContext ctx) {
        // Every key gets INVALID, whatever the request holds.
        ctx.sendResponse(CONFIGURATION.SetLicenseKeyResponse.newBuilder()
                .setVerificationResult(CONFIGURATION.LicenseVerificationResult.INVALID).build(), null);
    }

    @Override
    public void verifyLicense(CONFIGURATION.VerifyLicenseRequest request, RpcContext ctx) {
        // Both the obsolete boolean and the verification result report invalid, whichever field a
        // client reads.
        ctx.sendResponse(CONFIGURATION.VerifyLicenseResponse.newBuilder().setOBSOLETEValid(false)
                .setVerificationResult(CONFIGURATION.LicenseVerificationResult.INVALID).build(), null);
    }

    @Override
    public void streamSystemConfiguration(CONFIGURATION.StreamSystemConfigurationRequest request, RpcContext ctx) {
        // The stream is registered under the client's stream id with the system configuration
        // sender, whose default message is the current configuration.
        subscriptions.publish(request.getStreamId(), ctx, systemConfigurationSender, null);
    }

    /** The system configuration table changed: its streams get the stored configuration. */
    @Override
    public void onTableChanged(TableHandle table) {
        // The table argument is not checked: any table this listener is registered on triggers a
        // push to all system configuration streams.
        systemConfigurationSender.send(subscriptions, null);
    }

    /**
     * The user of the request; a service (a request without user credentials, e.g. the registry
     * cache of the external locations) reads as a read-only super user.
     */
    private AuthorizedPrincipal readerOf(RpcContext ctx) {
        // A user request gets its full authorization; anything else must pass the service-only
        // check, which stands between a request and the read-only principal.
        if (accessControl.isUserRequest(ctx)) {
            return accessControl.authorize(ctx);
        }
        ServiceAccessControl.allowOnlyServices(ctx);
        return SERVICE_READER;
    }

    /**
     * A quota pool (null: deleted) is changed in a transaction of the system state: stored, and on
     * commit applied to the quota manager's limits. A volume quota must fit its tenant's quota; a
     * new pool without an id gets one.
     */
    private void setQuotaPool(String quotaId, QUOTADATAMODEL.QuotaPool pool) throws ErrorResponseException {
        // If any step throws, commit is skipped and only the transaction's close runs.
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            if (pool == null) {
                quotaStore.deleteQuota(quotaId, tx);
            } else {
                // Example: key "" gets a random UUID; key "q1" is kept and overwrites whatever id
                // the pool carried.
                quotaId = quotaId.isEmpty() ? UUID.randomUUID().toString() : quotaId;
                pool = pool.toBuilder().setQuotaPoolId(quotaId).build();
                if (pool.getAssignedEntity().getType() == QUOTADATAMODEL.ConsumingEntity.Type.VOLUME) {
                    // The volume check works on the underlying database transaction, while the
                    // update and delete take the cache transaction itself.
                    quotaStore.checkVolumeQuota(pool, tx.getTransaction());
                }
                quotaStore.updateQuota(quotaId, pool, tx);
            }
            tx.commit();
        }
    }

    /**
     * A virtual IP group is stored under its key (else its own id, else a new one) and holds that
     * key as its id, as export groups do: the list of groups names each.
     */
    private void storeVirtualIps(String id, GLOBALCONFIGURATION.VirtualIpGroup group) {
        // Example: key "" with group id "g7" stores under "g7"; key "a" with group id "g7" stores
        // under "a" and rewrites the group's id to "a"; both empty get a random UUID.
        if (id.isEmpty()) {
            id = group.getId().isEmpty() ? UUID.randomUUID().toString() : group.getId();
        }
        virtualIps.store(id, group.toBuilder().setId(id).build());
    }

    /** Users are handed out without their password hash: a user stored without one keeps its own. */
    private void storeUser(USERDATAMODEL.UserConfiguration user) {
        USERDATAMODEL.UserConfiguration stored = (USERDATAMODEL.UserConfiguration) users.get(user.getId());
        // Example: a user sent back without a hash while the stored copy has one is stored with
        // the old hash; a user sent with a hash replaces it.
        if (!user.hasPasswordHash() && stored != null && stored.hasPasswordHash()) {
            user = user.toBuilder().setPasswordHash(stored.getPasswordHash()).build();
        }
        users.store(user.getId(), user);
    }

    /**
     * Returns a raw collection, so each caller casts it to the record type of its table; an empty
     * key lists the whole table, and any other key gives one record or none.
     */
    private static Collection recordsOf(Table2 table, String key) {
        if (key.isEmpty()) {
            return table.listAll();
        }
        Message record = table.get(key);
        return record == null ? Collections.emptyList() : Collections.singletonList(record);
    }

    /**
     * Returned rather than thrown so callers can write throw unsupported(...) and the switch needs
     * no fallthrough.
     */
    private static ErrorResponseException unsupported(CONFIGURATION.GlobalConfigurationType type) {
        return new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                "Configuration type " + type + " is not served by this call");
    }
}
