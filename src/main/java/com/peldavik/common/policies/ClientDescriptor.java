package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL;

import java.net.InetAddress;

/** The client a policy is looked up for: its address and type, either of which may be null. */
class ClientDescriptor {
    private final InetAddress clientAddress;
    private final POLICIESDATAMODEL.ClientScope.ClientType clientType;

    /**
     * Either value may be null; the client scope filter gets them exactly as the file view gave
     * them.
     */
    ClientDescriptor(InetAddress clientAddress, POLICIESDATAMODEL.ClientScope.ClientType clientType) {
        this.clientAddress = clientAddress;
        this.clientType = clientType;
    }

    InetAddress getClientAddress() {
        return clientAddress;
    }

    POLICIESDATAMODEL.ClientScope.ClientType getClientType() {
        return clientType;
    }
}
