/*
 * Answers which access level a client address gets for a tenant's volume, using rules held in a
 * concurrent map keyed by tenant id. initialize clears the map, loads the tenant protos and only
 * then sets the volatile ready flag; until that flag is set, every query fails with a RETRY error.
 * update adds or replaces tenants by id without removing tenants absent from the new list. reset
 * empties the map and clears the flag again.
 */
package com.peldavik.common.authorization;

import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.google.common.collect.HashMultimap;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.Subnet;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.TENANT.Tenant;
import com.peldavik.proto.TENANT.VolumeAccess;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe registry that supports concurrent read and write access.
 */
class TenantAccessRegistry implements AccessAuthorizer {

    private final ConcurrentMap<ByteString, TenantAccess> tenants
            = new ConcurrentHashMap<ByteString, TenantAccess>();

    private volatile boolean isInitialized = false;

    public TenantAccessRegistry() {
    }

    /**
     * Volume rules are checked before tenant networks, so a matching volume rule grants access
     * even to an address outside the tenant's networks, and a read-only rule caps an address the
     * tenant networks would allow read-write. Example: an address inside a read-only rule yields
     * READ_ONLY_FROM_VOLUME; one matching no rule but inside a tenant network yields
     * READ_WRITE_FROM_TENANT; one matching neither yields ACCESS_DENIED.
     */
    @Override
    public AccessLevel checkAccess(InetAddress address, ByteString tenantId, ByteString volumeId) {
        checkInitialized();

        TenantAccess tenantAccess = tenants.get(tenantId);
        if (tenantAccess == null) {
            return AccessLevel.ACCESS_DENIED_UNKNOWN_TENANT;
        }
        Set volumeAccess = tenantAccess.getVolumeAccess(volumeId);
        if (volumeAccess != null) {
            // The first rule in the set's iteration order that contains the address decides the
            // result.
            for (VolumeAccessRule rule : (Set<VolumeAccessRule>) volumeAccess) {
                if (rule.matches(address)) {
                    return rule.isReadOnly() ?
                            AccessLevel.READ_ONLY_FROM_VOLUME : AccessLevel.READ_WRITE_FROM_VOLUME;
                }
            }
        }
        return tenantAccess.allowsAddress(address) ?
                AccessLevel.READ_WRITE_FROM_TENANT : AccessLevel.ACCESS_DENIED;
    }

    /**
     * Lombok's SneakyThrows lets the checked ErrorResponseException escape without a throws
     * clause, so callers of checkAccess and getAccessibleVolumes receive it undeclared.
     */
    @SneakyThrows
    private void checkInitialized() {
        if (!isInitialized) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, "Volume access control is not initialized yet");
        }
    }

    @Override
    public Set getAccessibleVolumes(InetAddress address) {
        checkInitialized();
        Set volumes = new HashSet();
        for (Map.Entry<ByteString, TenantAccess> tenantAccessEntry : tenants.entrySet()) {
            TenantAccess tenantAccess = tenantAccessEntry.getValue();
            if (tenantAccess.allowsAddress(address)) {
                volumes.add(tenantAccessEntry.getKey());
            }
        }

        return volumes;
    }

    /**
     * Registry cannot be used before initialized.
     */
    @Override
    public void initialize(List tenantProtos) {
        // Clearing first means tenants from an earlier load do not survive re-initialization;
        // concurrent queries fail with RETRY until the flag is set below.
        reset();
        loadTenants(tenantProtos);
        isInitialized = true;
    }

    /**
     * Not safe to call before initialize().
     */
    @Override
    public void update(List tenantProtos) {
        assert isInitialized;
        loadTenants(tenantProtos);
    }

    @Override
    public void reset() {
        isInitialized = false;
        tenants.clear();
    }

    private void loadTenants(List tenantProtos) {
        for (TENANT.Tenant tenantProto : (List<TENANT.Tenant>) tenantProtos) {
            List tenantNetworks = new ArrayList();
            for (String tenantNetworkString : tenantProto.getRestrictToNetworkList()) {
                Subnet tenantSubnet = parseSubnet(tenantProto.getTenantIdBytes(), tenantNetworkString);
                if (tenantSubnet == null) {
                    continue; // unparsable is ignored
                }
                tenantNetworks.add(tenantSubnet);
            }


            HashMultimap<ByteString, VolumeAccessRule> allVolumeAccess
                    = HashMultimap.<ByteString, VolumeAccessRule>create();
            for (TENANT.VolumeAccess volumeAccessProto : tenantProto.getVolumeAccessList()) {
                Subnet volumeNetwork = parseSubnet(volumeAccessProto.getVolumeUuidBytes(),
                        volumeAccessProto.getRestrictToNetwork());
                if (volumeNetwork == null) {
                    continue; // unparsable is ignored
                }
                VolumeAccessRule rule = new VolumeAccessRule(volumeNetwork, volumeAccessProto.getReadOnly());
                allVolumeAccess.put(volumeAccessProto.getVolumeUuidBytes(), rule);
            }

            TenantAccess tenantAccess = new TenantAccess(tenantNetworks, allVolumeAccess);
            // Replaces any earlier entry for the same tenant id, including a duplicate from
            // earlier in the same list.
            tenants.put(tenantProto.getTenantIdBytes(), tenantAccess);
        }
    }

    /**
     * The tenant id is used only in the warning text; for volume rules, callers pass the volume id
     * in its place.
     */
    private Subnet parseSubnet(ByteString tenantId, String tenantNetworkString) {
        try {
            return Subnet.parse(tenantNetworkString);
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Ignoring unparsable subnet for tenant or volume %s: %s, error: %s",
                    tenantId.toStringUtf8(), tenantNetworkString, ex.getMessage());
            return null;
        }
    }

    /**
     * Text snapshot of the map sorted by tenant id through a TreeMap; tenants changed during the
     * walk may or may not appear.
     */
    public Map describeTenants() {
        Map<String, String> descriptions = new TreeMap<String, String>();
        for (Map.Entry<ByteString, TenantAccess> entry : tenants.entrySet()) {
            descriptions.put(entry.getKey().toStringUtf8(), entry.getValue().toString());
        }
        return descriptions;
    }
}
