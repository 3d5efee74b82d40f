package com.peldavik.registry.resolver;

import com.peldavik.net.Subnet;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Enumerates the addresses of the local network interface that holds a given address.
 */
class LocalNetworkInterfaces implements NetworkInterfaceLookup {

    private static final Subnet[] NO_INTERFACES = new Subnet[0];

    @Override
    public Subnet[] getInterfaceEndpoints(InetAddress localhost)
            throws SocketException {
        NetworkInterface iface = NetworkInterface.getByInetAddress(localhost);
        if (iface ==  null)
            return NO_INTERFACES;

        // find all addresses that are located on the same interface as our local address
        Subnet[] result = new Subnet[iface.getInterfaceAddresses().size()];
        int j = 0;
        for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
            result[j++] = new Subnet(addr);
        }
        return result;
    }
}
