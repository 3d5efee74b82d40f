package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;

import java.net.InetAddress;

/** Tells whether a client address may access a volume of a tenant at all. */
public interface AccessVerifier {

    boolean isAccessAllowed(InetAddress address, ByteString tenantId, ByteString volumeId);
}
