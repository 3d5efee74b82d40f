package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

/**
 * AccessAuthorizer implements authorization logic for a
 * (tenantId, clientAddress, volumeId) tuple.
 */
public interface AccessAuthorizer {

    /**
     * Returns the access level of a client address for one volume of one tenant.
     */
    AccessLevel checkAccess(InetAddress address, ByteString tenant, ByteString volume);

    Set getAccessibleVolumes(InetAddress address);

    void initialize(List tenants);

    void update(List tenants);

    void reset();
}
