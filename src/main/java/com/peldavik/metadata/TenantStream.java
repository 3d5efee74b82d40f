package com.peldavik.metadata;

import com.peldavik.proto.TENANT;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessLevel;
import com.peldavik.common.authorization.Principals;
import com.peldavik.common.authorization.CachedAccessAuthorizer;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metadata.access.VolumeDirectory;
import com.peldavik.proto.TENANT.StreamTenantEventsRequest;
import com.peldavik.proto.TENANT.StreamTenantEventsResponse;
import com.peldavik.proto.TENANT.Tenant;
import com.peldavik.proto.TENANTServiceClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Caches tenant privileges, names and authorizations streamed from the tenant service.
 */
public class TenantStream extends RefreshingService<TENANT.StreamTenantEventsRequest, TENANT.StreamTenantEventsResponse> implements VolumeDirectory {
    private final String streamId;
    private final TENANTServiceClient client;
    private final List<TenantListener> listeners;
    private final CachedAccessAuthorizer authorizer;

    /**
     * i.e tenant uuid to list of tenant privileges
     * initialized by {@link #handleResponse}.
     * */
    private volatile Map<ByteString,List<TenantPrivilege>> privileges;

    /**
     * i.e. tenant uuid to tenant name
     * initialized by {@link #handleResponse}.
     * */
    private volatile Map<ByteString,ByteString> tenantNames;

    public TenantStream(String uuid, ScheduledExecutorService scheduledExecutorService,
                        TENANTServiceClient client) {
        super("tenants", uuid, TENANT.StreamTenantEventsResponse.getDefaultInstance(), scheduledExecutorService);
        this.streamId = "tenants#" + uuid;
        this.client = client;
        this.listeners = new ArrayList<>();
        this.authorizer = new CachedAccessAuthorizer();
    }

    public void addListener(TenantListener listener) {
        listeners.add(listener);
    }

    public void start() {
        startStreaming(TENANT.StreamTenantEventsRequest.newBuilder()
                .setStreamId(streamId)
                .build());
    }

    @Override
    protected void sendStreamRequest(TENANT.StreamTenantEventsRequest streamRequest, RpcControl rpcControl) {
        client.streamTenantEvents(streamRequest, rpcControl);
    }

    @Override
    public void handleResponse(TENANT.StreamTenantEventsResponse response, boolean full) {
        // create a copy and swap the volatile references to avoid the need to synchronize
        Map<ByteString, List<TenantPrivilege>> newPrivileges = new HashMap<>();
        if (!full && privileges != null) {
            newPrivileges.putAll(privileges); // populate it with current data, which will not be changed
        }
        Map<ByteString, ByteString> newTenantNames = new HashMap<>();
        if (!full && tenantNames != null) {
            newTenantNames.putAll(tenantNames); // populate it with current data, which will not be changed
        }
        // Entries for tenants in the response replace earlier ones; tenants that are absent keep
        // their cached data, except in a full response.
        collectTenants(response.getTenantList(), newPrivileges, newTenantNames);
        privileges = newPrivileges;
        tenantNames = newTenantNames;

        // A full response replaces the authorizer state, like the name and privilege maps.
        if (full) { // replace any previous authorization cache
            authorizer.initialize(response.getTenantList());
        } else { // maintain the authorization cache
            authorizer.update(response.getTenantList());
        }

        for (TenantListener listener : listeners) {
            // Listeners run after the new maps are published, so they see the updated data.
            listener.onTenantsChanged();
        }
    }

    /**
     * @return the access level of the given user connecting from the given address.
     * */
    @Override
    public AccessLevel resolveAccess(InetAddress srcIp, ByteString userId, ByteString userDomain) {
        return authorizer.checkAccess(srcIp, userId, userDomain);
    }

    /**
     * @return the volumes allowed for the given address.
     * */
    @Override
    public Set allowedVolumes(InetAddress srcIp) {
        // Checked only with assertions enabled; before the first response privileges is null and
        // would throw.
        assert hasInitialResponse() : "Missing initial response.";
        return authorizer.getAccessibleVolumes(srcIp);
    }

    @Override
    public boolean hasTenantAccess(ByteString tenantUuid, ByteString userName, List userGroups) {
        assert hasInitialResponse() : "Missing initial response.";
        Collection<TenantPrivilege> tenantPrivileges = privileges.get(tenantUuid);
        // A tenant with no privileges allows only the default privileged user.
        if (tenantPrivileges == null || tenantPrivileges.isEmpty()) {
            return userName.equals(Principals.DEFAULT_PRIVILEGED_USER);
        }
        for (TenantPrivilege privilege : tenantPrivileges) {
            switch(privilege.type) {
                case GROUP:
                    if (userGroups.contains(privilege.principal)) {
                        return true;
                    }
                    break;
                case USER:
                    if (privilege.principal.equals(userName)) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public ByteString getTenantName(ByteString tenantUuid) {
        assert hasInitialResponse() : "Missing initial response.";
        return tenantNames.get(tenantUuid);
    }

    public Map<?, ?> getTenantAuthorizations() {
        return authorizer.describe();
    }

    private static void collectTenants(Collection<TENANT.Tenant> tenants,
            Map<ByteString, List<TenantPrivilege>> privileges,
            Map<ByteString, ByteString> names) {
        for (TENANT.Tenant tenant : tenants) {
            names.put(tenant.getTenantIdBytes(), tenant.getTenantNameBytes());
            List<TenantPrivilege> tenantPrivileges = new ArrayList<>();
            for (ByteString userId : tenant.getPrivilegedUserList().asByteStringList()) {
                tenantPrivileges.add(new TenantPrivilege(PrivilegeType.USER, userId));
            }
            // An empty group field means no group privilege, so an empty principal never matches.
            if (!tenant.getPrivilegedGroupBytes().isEmpty()) {
                tenantPrivileges.add(new TenantPrivilege(PrivilegeType.GROUP, tenant.getPrivilegedGroupBytes()));
            }
            privileges.put(tenant.getTenantIdBytes(), tenantPrivileges);
        }
    }

    @Override
    protected String getServiceDescription() {
        return client.toString();
    }
}
