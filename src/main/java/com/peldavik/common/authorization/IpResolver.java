package com.peldavik.common.authorization;

import com.google.common.net.InetAddresses;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC;

import java.net.InetAddress;

/**
 * The address a request is authorized for: the IP address the delegation credentials name (a
 * service forwarding a client's request), else the address of the connected client.
 */
public class IpResolver {

    public InetAddress resolveEffectiveAddress(InetAddress clientAddress,
            RPC.UserCredentials delegationCredentials) throws AccessDeniedException {
        // The client address is used when there are no credentials or their IP address field is
        // unset.
        if (delegationCredentials == null || !delegationCredentials.hasIpAddress()) {
            return clientAddress;
        }
        // A literal address only; no name is looked up.
        try {
            return InetAddresses.forString(delegationCredentials.getIpAddress());
        } catch (IllegalArgumentException e) {
            throw new AccessDeniedException(
                    "invalid IP address in credentials: " + delegationCredentials.getIpAddress());
        }
    }
}
