package com.peldavik.registry.resolver;

import com.peldavik.net.Subnet;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Looks up the subnets of the local network interface that holds a given address.
 */
public interface NetworkInterfaceLookup {

    /**
     * May return an empty array but not null; the resolver loops over the result directly.
     */
    public Subnet[] getInterfaceEndpoints(InetAddress localhost) throws SocketException;
}
