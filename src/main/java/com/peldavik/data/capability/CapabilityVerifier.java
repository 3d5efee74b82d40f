/*
 * Checks a client's file access capability before this device serves a request for a file. Both
 * public entry points first run verifyCapability and then require the storage file id to start
 * with the capability's global file id. verifyCapability checks, in order, the global id format,
 * the signature under the signing key, expiry against the current clock, and whether the local
 * device is permitted. Every rejection is thrown as an ErrorResponseException; the only other
 * state is two shared static counters.
 */
package com.peldavik.data.capability;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.filecapability.CachedCapability;
import com.peldavik.common.filecapability.CapabilitySigner;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.ByteStrings;

import lombok.SneakyThrows;

class CapabilityVerifier {
    
    /**
     * Counts capabilities that carry a valid signature but have expired. Capabilities with a bad
     * signature are rejected earlier, so they are not counted here even when they are also
     * expired.
     */
    static final Counter3 expiredCapabilityMetric = new Counter3(
            "/osd/expired_capability", Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of expired capabilities received");

    /**
     * Counts every verification attempt that passes the global id format check, including attempts
     * that then fail on signature, expiry or device.
     */
    private static final Counter3 xcapVerifyMetric = new Counter3("/osd/xcap_verify",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of xcap verifications");
    
    // constants to IndexOf
    private static final byte COLON = (byte) ':';

    /**
     * Device id that each capability must list in its permitted devices.
     */
    private final long deviceId;
    private final CapabilitySigner signingKey;
    
    CapabilityVerifier(long deviceId, CapabilitySigner key) {
        this.deviceId = deviceId;
        this.signingKey = key;
    }

    /**
     * String variant of verify that declares the checked exception and returns nothing. The check
     * is a prefix match: with a global id "v:7", a storage id "v:7-0" passes and "v:8" is
     * rejected.
     */
    void checkFileId(ClientIdentity clientId, String storageFileId, FILEDATAMODEL.FileAccessCapability xcap)
            throws ErrorResponseException {
        verifyCapability(clientId, xcap);
        if (!storageFileId.startsWith(xcap.getGlobalFileId())) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Capability from client '%s' not valid for file id: "
                            + "global:%s storage:%s", clientId, xcap.getGlobalFileId(),
                    storageFileId);
            throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID,
                    "Capability is not valid for file %s", storageFileId);
        }
    }
    
    /**
     * SneakyThrows lets the checked ErrorResponseException escape even though this method does not
     * declare it.
     */
    @SneakyThrows
    CachedCapability verify(ClientIdentity clientId, ByteString storageFileIdBytes,
            FILEDATAMODEL.FileAccessCapability capabilityProto) {
        CachedCapability xcap = verifyCapability(clientId, capabilityProto);
        // The same prefix test as checkFileId, but done on the raw bytes. This avoids decoding the
        // storage id, which is only converted to UTF-8 for the log and error text.
        if (!storageFileIdBytes.startsWith(capabilityProto.getGlobalFileIdBytes())) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Capability from client '%s' not valid for file id: "
                            + "global:%s storage:%s", clientId, capabilityProto.getGlobalFileId(),
                    storageFileIdBytes.toStringUtf8());
            throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID,
                    "Capability is not valid for file %s", storageFileIdBytes.toStringUtf8());
        }
        return xcap;
    }

    @SneakyThrows
    private CachedCapability verifyCapability(ClientIdentity clientId,
            FILEDATAMODEL.FileAccessCapability capabilityProto) {
        // Rejects any global file id that contains no ':' byte, before any signature work is done.
        ErrorResponses.checkArgument(ByteStrings.indexOf(capabilityProto.getGlobalFileIdBytes(), COLON) >= 0,
                "Malformed global file identifier: %s", capabilityProto.getGlobalFileId());
        CachedCapability xcap = new CachedCapability(signingKey, capabilityProto);
        xcapVerifyMetric.add(1L);
        // Signature is checked before expiry, so a forged capability is never reported as merely
        // expired.
        if (!xcap.isSignatureValid()) {
            // A bad signature on an expired capability gets an info-level log and its own message,
            // rather than a warning that dumps the whole proto.
            if (xcap.isExpired(Clock.currentTimeMillis())) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Capability for file '%s' from client '%s' has invalid signature and is expired"
                                + " (client was likely offline for a longer period)", capabilityProto.getGlobalFileId(), clientId);
                throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID,
                        "Capability has invalid signature and is expired"
                                + " (client was likely offline for a longer period)");
            }
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Capability from client '%s' has invalid signature: %s", clientId,
                    TextFormat.shortDebugString(capabilityProto));
            throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID, 
                    "Capability has invalid signature");
        }
        if (xcap.isExpired(Clock.currentTimeMillis())) {
            expiredCapabilityMetric.increment();
            throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID,
                    "Capability has expired");
        }
        // This check runs only after the signature and expiry checks have passed, so the device
        // list it reads comes from a signed, unexpired capability.
        if (!xcap.permitsDevice(deviceId)) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Capability from client '%s' does not include local device %d: %s", clientId,
                    deviceId, TextFormat.shortDebugString(capabilityProto));
            throw new ErrorResponseException(RPC.ErrorType.CAPABILITY_INVALID,
                    "Target device (%d) is not a permitted device", deviceId);
        }
        return xcap;
    }
}
