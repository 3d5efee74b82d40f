package com.peldavik.registry.service;

import com.google.common.base.Function;
import com.peldavik.proto.DIRDATAMODEL;

/**
 * Formats a network endpoint for the log: "ip:port" (IPv6 addresses in brackets), with the
 * protocol unless it is the plain RPC protocol.
 */
public class EndpointFormatter implements Function<DIRDATAMODEL.NetworkEndpoint, String> {

    @Override
    public String apply(DIRDATAMODEL.NetworkEndpoint endpoint) {
        String ip = endpoint.getIpAddress();
        // Any colon marks an IPv6 address, so brackets keep its colons apart from the port colon,
        // e.g. [fe80::1]:8080.
        String address = ip.contains(":") ? "[" + ip + "]" : ip;
        String text = address + ":" + endpoint.getPort();
        if (endpoint.getProtocol() != DIRDATAMODEL.NetworkEndpoint.Protocol.PLAIN) {
            text += " (" + endpoint.getProtocol() + ")";
        }
        return text;
    }
}
