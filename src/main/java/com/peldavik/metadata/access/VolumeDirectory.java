package com.peldavik.metadata.access;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessLevel;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

/**
 * Source of IP- and principal-based access data. allowedVolumes must return an empty set, not
 * null, when nothing matches, because callers test isEmpty().
 */
public interface VolumeDirectory {
    /**
     * Resolve the given (tenant, volume, clientIp) tuple to an access level.
     */
    AccessLevel resolveAccess(InetAddress ip, ByteString tenant, ByteString volume);

    /**
     * Resolve a client's IP address to the tenants it may access; empty if none.
     */
    Set allowedVolumes(InetAddress ip);

    /**
     * Check if the given user or one of its groups has access to the given tenant.
     */
    boolean hasTenantAccess(ByteString tenant, ByteString user, List groups);
}
