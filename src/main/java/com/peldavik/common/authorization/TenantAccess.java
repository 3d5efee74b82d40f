/*
 * Access rules of one tenant: the subnets from which the whole tenant may be reached, and
 * per-volume rules kept in a multimap so that one volume id can hold several network rules.
 */
package com.peldavik.common.authorization;

import com.google.common.collect.HashMultimap;
import com.google.protobuf.ByteString;
import com.peldavik.net.Subnet;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TenantAccess {
    private final List<Subnet> tenantNetworks;
    private final HashMultimap<ByteString, VolumeAccessRule> volumeAccess;

    public TenantAccess(List tenantNetworks, HashMultimap<ByteString, VolumeAccessRule> volumeAccess) {
        this.tenantNetworks = tenantNetworks;
        this.volumeAccess = volumeAccess;
    }

    /**
     * Linear scan; a tenant whose network list is empty rejects every address.
     */
    public boolean allowsAddress(InetAddress address) {
        for (Subnet tenantNetwork : tenantNetworks) {
            if (tenantNetwork.contains(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Guava's HashMultimap returns an empty set for a volume with no rules, not null.
     */
    public Set getVolumeAccess(ByteString volumeId) {
        return volumeAccess.get(volumeId);
    }

    @Override
    public String toString() {
        String rulesString = "";
        for (Map.Entry<ByteString, VolumeAccessRule> entry : volumeAccess.entries()) {
            rulesString += "  " + entry.getKey().toStringUtf8() + ": " + entry.getValue().toString() + "\n";
        }
        return "Tenant networks: " + tenantNetworks.toString() + "\n" + "Volume networks:\n" + rulesString;
    }
}
