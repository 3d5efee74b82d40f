package com.peldavik.ui.webconsole.client.ui.config.network;

/**
 * Holds one network string in CIDR form and splits it into address and mask on demand; the string
 * is kept as given and never validated.
 */
public class NetworkConfigElement {
    // Construct with the network in CIDR representation.
    private String network;

    public NetworkConfigElement(final String network) {
        this.network = network;
    }

    public String getNetwork() {
        return network;
    }
    // Returns the network address without netmask. E.g. "192.0.2.0" (without
    // "/24") for "192.0.2.0/24". Returns null if network is null.
    public String getNetworkAddress() {
        if (network == null) {
            return null;
        }
        return network.split("/")[0];
    }

    // Returns the network mask as string. E.g. "24" (without "192.0.2.0") for
    // "192.0.2.0/24". Returns null if network is null.
    public String getNetworkMask() {
        if (network == null) {
            return null;
        }
        // A string without "/" has no mask and gives "".
        return network.contains("/") ? network.split("/", -1)[1] : "";
    }
}
