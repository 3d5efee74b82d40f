/*
 * Serves the tenant RPCs over the tenant config store. Reads go straight to the store, while
 * writes run in a store transaction that is committed with commitAndNotify before the response is
 * sent. The constructor registers the service as a change listener of that store, and
 * onTenantChanged forwards a changed tenant to the tenant repository and, converted by S3Response,
 * to the subscribers of the tenant stream. Stream subscriptions are kept by a SubscriptionManager
 * on the given executor, and tenantSender builds both the full snapshot and the per-tenant update
 * messages.
 */
package com.peldavik.registry.certificate;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration;
import com.peldavik.proto.TENANTServiceSkeleton;
import com.peldavik.registry.TenantRepoUpdater;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.registry.database.accounting.TenantChangeListener;
import com.peldavik.registry.database.accounting.TenantConfigManager;
import com.peldavik.rpc.RpcContext;

import java.util.concurrent.Executor;

import lombok.SneakyThrows;

/**
 * The registry's TENANT service over its tenant store. A committed tenant change reaches the
 * registry's tenant repository and the tenant streams, which get all tenants first.
 */
public class TenantService extends TENANTServiceSkeleton implements TenantChangeListener {

    private final TenantConfigManager tenants;
    private final LabelManager labels;
    private final TenantRepoUpdater tenantRepository;
    private final AccessControl accessControl;
    private final SubscriptionManager subscriptions;
    /**
     * The default message lists every stored tenant, while an update message carries only the one
     * changed tenant.
     */
    private final UpdateSender tenantSender =
            new UpdateSender(TENANT.StreamTenantEventsResponse.getDefaultInstance()) {
                @Override
                public Message buildMessage(Object update) {
                    // The cast holds because the only send in this class, in onTenantChanged,
                    // passes a TenantDomainConfiguration.
                    return TENANT.StreamTenantEventsResponse.newBuilder()
                            .addTenant(S3Response.toTenant((TenantDomainConfiguration) update)).build();
                }

                @Override
                public Message buildDefaultMessage() {
                    TENANT.StreamTenantEventsResponse.Builder response = TENANT.StreamTenantEventsResponse.newBuilder();
                    for (TenantDomainConfiguration tenant : tenants.getAllTenants()) {
                        response.addTenant(S3Response.toTenant(tenant));
                    }
                    return response.build();
                }
            };

    public TenantService(TenantConfigManager tenants, LabelManager labels, TenantRepoUpdater tenantRepository,
                         AccessControl accessControl, Executor executor) {
        this.tenants = tenants;
        this.labels = labels;
        this.tenantRepository = tenantRepository;
        this.accessControl = accessControl;
        this.subscriptions = new SubscriptionManager("tenants", executor);
        tenants.addListener(this);
    }

    @Override
    public void deleteTenant(TENANT.DeleteTenantRequest request, RpcContext ctx) {
        // Try-with-resources closes the transaction on every path; if the delete or the commit
        // throws, the exception leaves the method and no response is sent.
        try (DatabaseTransaction transaction = tenants.beginTransaction()) {
            tenants.deleteTenant(actorOf(ctx), request.getTenantId(), transaction);
            transaction.commitAndNotify();
        }
        ctx.sendResponse(TENANT.DeleteTenantResponse.getDefaultInstance(), null);
    }

    @Override
    public void getTenants(TENANT.GetTenantsRequest request, RpcContext ctx) throws ErrorResponseException {
        TENANT.GetTenantsResponse.Builder response = TENANT.GetTenantsResponse.newBuilder();
        for (TenantDomainConfiguration tenant : tenants.getTenants(request.getTenantIdList())) {
            response.addTenant(S3Response.toTenant(tenant));
        }
        ctx.sendResponse(response.build(), null);
    }

    @Override
    public void resolveTenantName(TENANT.ResolveTenantNameRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // A request naming both an id and a name is resolved by the id alone, and the error
        // message likewise reports whichever key was used.
        TenantDomainConfiguration tenant = request.hasTenantId()
                ? tenants.getTenant(request.getTenantId()) : tenants.findTenantByName(request.getTenantName());
        if (tenant == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Tenant %s not found",
                    request.hasTenantId() ? request.getTenantId() : request.getTenantName());
        }
        ctx.sendResponse(TENANT.ResolveTenantNameResponse.newBuilder()
                .setTenantId(tenant.getTenantId()).setTenantName(tenant.getName()).build(), null);
    }

    /**
     * Creates the tenant (under a generated id if it names none) with its labels, or updates it; a
     * user needs the permissions its changes call for.
     */
    @Override
    @SneakyThrows(InvalidProtocolBufferException.class)
    public void setTenant(TENANT.SetTenantRequest request, RpcContext ctx) {
        // Declared outside the try so that the response, sent after the transaction is closed, can
        // report the id.
        String tenantId;
        try (DatabaseTransaction transaction = tenants.beginTransaction()) {
            // An empty tenant id in the request means create: the lookup is skipped and a fresh id
            // is generated. A non-empty id that is not found also creates the tenant, under that
            // id; for example, id "t1" absent from the store yields a new tenant "t1".
            TenantDomainConfiguration old = request.getTenant().getTenantId().isEmpty()
                    ? null : tenants.getTenantConfiguration(request.getTenant().getTenantId(), transaction);
            if (old == null) {
                tenantId = request.getTenant().getTenantId().isEmpty()
                        ? tenants.generateTenantId(transaction) : request.getTenant().getTenantId();
                tenants.insertTenant(actorOf(ctx), tenantId, toConfiguration(tenantId, request.getTenant()),
                        transaction);
                // Creation labels are re-read as StoredLabel from the Label's wire bytes, which
                // relies on the two messages sharing field numbers. They are then tagged with the
                // TENANT entity type and the new id, and a parse failure is rethrown unchecked
                // through SneakyThrows.
                for (LABEL.Label label : request.getOnCreateLabelList()) {
                    labels.setLabel(StoredLabel.parseFrom(label.toByteString()).toBuilder()
                            .setEntityType(StoredLabel.EntityType.TENANT).setEntityId(tenantId).build(), transaction);
                }
            } else {
                tenantId = old.getTenantId();
                TenantDomainConfiguration updated = toConfiguration(tenantId, request.getTenant());
                // Permissions are checked only on the update path and only for user requests;
                // service requests skip the check. The needed permissions come from comparing the
                // old and new configuration, and each is checked against the tenant id.
                if (accessControl.isUserRequest(ctx)) {
                    AuthorizedPrincipal principal = accessControl.authorize(ctx);
                    for (Permission permission : TenantConfigManager.getUpdatePermissions(old, updated)) {
                        principal.checkPermission(permission, ByteString.copyFromUtf8(tenantId));
                    }
                }
                tenants.updateTenant(actorOf(ctx), tenantId, old, updated, transaction);
            }
            transaction.commitAndNotify();
        }
        ctx.sendResponse(TENANT.SetTenantResponse.newBuilder().setTenantId(tenantId).build(), null);
    }

    @Override
    public void streamTenantEvents(TENANT.StreamTenantEventsRequest request, RpcContext ctx) {
        // The stream id from the request keys the subscription, and the snapshot and later updates
        // are built by tenantSender.
        subscriptions.publish(request.getStreamId(), ctx, tenantSender, null);
    }

    /** A deleted tenant is not streamed: its last state stays with the subscribers. */
    @Override
    @SneakyThrows(ErrorResponseException.class)
    public void onTenantChanged(String tenantId) {
        // The repository is updated before the store lookup, so it also hears about deleted
        // tenants, which are not streamed.
        tenantRepository.updateTenant(tenantId);
        // An ErrorResponseException from getTenant leaves this listener unchecked via
        // SneakyThrows.
        TenantDomainConfiguration tenant = tenants.getTenant(tenantId);
        if (tenant != null) {
            tenantSender.send(subscriptions, tenant);
        }
    }

    /**
     * Reverse of S3Response.toTenant, except that the name is always set, so a request without a
     * name stores an empty one.
     */
    private static TenantDomainConfiguration toConfiguration(String tenantId, TENANT.Tenant tenant) {
        TenantDomainConfiguration.Builder configuration = TenantDomainConfiguration.newBuilder()
                .setTenantId(tenantId)
                .setName(tenant.getTenantName())
                .addAllRestrictToNetwork(tenant.getRestrictToNetworkList())
                .addAllPrivilegedUser(tenant.getPrivilegedUserList());
        if (tenant.hasPrivilegedGroup()) {
            configuration.setPrivilegedGroup(tenant.getPrivilegedGroup());
        }
        for (TENANT.VolumeAccess access : tenant.getVolumeAccessList()) {
            TenantDomainConfiguration.VolumeAccess.Builder volumeAccess = TenantDomainConfiguration.VolumeAccess
                    .newBuilder().setVolumeUuid(access.getVolumeUuid()).setReadOnly(access.getReadOnly());
            if (access.hasRestrictToNetwork()) {
                volumeAccess.setRestrictToNetwork(access.getRestrictToNetwork());
            }
            configuration.addVolumeAccess(volumeAccess);
        }
        return configuration.build();
    }

    /** The user a request acts for, empty for a service. */
    static ByteString actorOf(RpcContext ctx) {
        RPC.UserCredentials credentials = ctx.getDelegationCredentials();
        return credentials == null ? ByteString.EMPTY : credentials.getUsernameBytes();
    }
}
