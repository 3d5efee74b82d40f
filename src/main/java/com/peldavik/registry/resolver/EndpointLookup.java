/*
 * Plain holder for one endpoint selection: the candidate list, the sender and local addresses,
 * whether the request came from a client, and the chosen endpoint, kept for the lookup history
 * table.
 */
package com.peldavik.registry.resolver;

import com.peldavik.proto.RESOLVER;

import java.net.InetAddress;
import java.util.List;

class EndpointLookup {
    List candidates;
    InetAddress senderAddress;
    InetAddress localAddress;
    boolean fromClient;
    RESOLVER.NetworkEndpoint result;

    EndpointLookup(
            List candidates,
            InetAddress senderAddress,
            InetAddress localAddress,
            boolean fromClient,
            RESOLVER.NetworkEndpoint result) {
        this.candidates = candidates;
        this.senderAddress = senderAddress;
        this.localAddress = localAddress;
        this.fromClient = fromClient;
        this.result = result;
    }
}
