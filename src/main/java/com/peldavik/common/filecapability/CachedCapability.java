package com.peldavik.common.filecapability;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL;
import java.security.MessageDigest;

/**
 * A file access capability with its signature: signs a new capability, or checks the signature of
 * one received, and answers what it permits. The signature covers every field of the capability
 * but the signature itself.
 */
public class CachedCapability {

    private final CapabilitySigner signer;
    private final FILEDATAMODEL.FileAccessCapability capability;

    public CachedCapability(CapabilitySigner signer, FILEDATAMODEL.FileAccessCapability capability) {
        this.signer = signer;
        this.capability = capability;
    }

    private ByteString computeSignature() {
        // The signature is cleared before serializing, so signing and checking hash the same bytes
        // whether or not a signature is present.
        return signer.sign(capability.toBuilder().clearSignature().build().toByteString());
    }

    /** The capability with its signature set. */
    public FILEDATAMODEL.FileAccessCapability sign() {
        return capability.toBuilder().setSignature(computeSignature()).build();
    }

    public boolean isSignatureValid() {
        // MessageDigest.isEqual does not stop at the first differing byte.
        return capability.hasSignature()
                && MessageDigest.isEqual(
                        capability.getSignature().toByteArray(), computeSignature().toByteArray());
    }

    /** Expired once the time has reached the expiration time. */
    public boolean isExpired(long nowMs) {
        // A capability whose expiration equals now counts as expired.
        return capability.getGlobalExpirationTimestampMs() <= nowMs;
    }

    /**
     * Capabilities that never expire are not kept in caches, which drop their entries once
     * expired.
     */
    public boolean isCacheable() {
        // An expiration of MAX_EXPIRATION_MS marks a capability that never expires.
        return capability.getGlobalExpirationTimestampMs() != FileAccessCapabilityFactory.MAX_EXPIRATION_MS;
    }

    public boolean permitsDevice(long deviceId) {
        // Allowed device ids are held as decimal strings, so 42 matches "42" but not "042".
        return capability.getAllowedDeviceIdList().contains(Long.toString(deviceId));
    }
}
