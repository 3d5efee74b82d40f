package com.peldavik.common.authorization;

import com.peldavik.net.Subnet;
import com.peldavik.proto.REMOTECONFIGURATION;

/**
 * Trusted service networks, written as "<ip address>/<prefix length>".
 */
public final class AddressAuthorization {

    private AddressAuthorization() {
    }

    /** The network as a remote configuration entry, or null if it does not parse. */
    public static REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork parseServiceNetwork(
            String network) {
        // Subnet.parse only validates here. Any exception, including one on null, makes the result
        // null.
        try {
            Subnet.parse(network);
        } catch (Exception e) {
            return null;
        }
        String[] parts = network.trim().split("/");
        return REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork.newBuilder()
                .setIpAddress(parts[0])
                .setNetworkPrefixLength(Integer.parseInt(parts[1]))
                .build();
    }
}
