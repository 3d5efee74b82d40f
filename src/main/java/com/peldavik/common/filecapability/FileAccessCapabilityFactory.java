/*
 * Builds signed FileAccessCapability messages that grant a set of devices access to one file in a
 * given mode at a given file layout version. Every public method fills a builder, sets an
 * expiration, wraps the built message in a CachedCapability with the shared signer, and returns
 * what sign() produces. The create methods and updateCapability expire at the current Clock time
 * plus validityMs. createNonExpiring and withNoExpiration set MAX_EXPIRATION_MS instead.
 * updateCapability replaces the device list, layout version and deleted flag of an existing
 * capability and renews its expiration.
 */
package com.peldavik.common.filecapability;

import com.peldavik.proto.FILEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Builder;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;

import java.util.Collection;

public class FileAccessCapabilityFactory {
    private final CapabilitySigner signer;
    /**
     * This is the lifetime added to Clock.currentTimeMillis(). For example, a value of 60000 at
     * clock time 1000 gives an expiration timestamp of 61000.
     */
    private final long validityMs;
    /**
     * Long.MAX_VALUE is used as an expiration timestamp that no clock value reaches.
     */
    static final long MAX_EXPIRATION_MS = Long.MAX_VALUE;

    public FileAccessCapabilityFactory(CapabilitySigner signer, long validityMs) {
        this.signer = signer;
        this.validityMs = validityMs;
    }

    public FILEDATAMODEL.FileAccessCapability createWithMode(
            ByteString globalFileId,
            FILEDATAMODEL.FileAccessCapability.Mode accessMode,
            Collection accessibleDeviceIds,
            long latestFileLayoutVersion) {
        return buildCapability(globalFileId, accessibleDeviceIds,
                latestFileLayoutVersion, accessMode, false);
    }

    public FILEDATAMODEL.FileAccessCapability createReadOnly(
            ByteString globalFileId,
            Collection accessibleDeviceIds,
            long latestFileLayoutVersion) {
        return buildCapability(globalFileId, accessibleDeviceIds,
                latestFileLayoutVersion, FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY, false);
    }

    /**
     * The only create method that passes fileDeleted through; the other create methods fix it to
     * false through buildCapability.
     */
    public FILEDATAMODEL.FileAccessCapability createReadWrite(
            ByteString globalFileId, Collection accessibleDeviceIds, long latestFileLayoutVersion,
            boolean fileDeleted) {
        return buildCapability(globalFileId, accessibleDeviceIds,
                latestFileLayoutVersion, FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE, fileDeleted);
    }

    public FILEDATAMODEL.FileAccessCapability createReadWriteNoExtend(
            ByteString globalFileId, Collection accessibleDeviceIds, long latestFileLayoutVersion) {
        return buildCapability(globalFileId, accessibleDeviceIds,
                latestFileLayoutVersion, FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE_NO_EXTEND, false);
    }

    public FILEDATAMODEL.FileAccessCapability createReadOnlyFrozen(
            ByteString globalFileId, Collection accessibleDeviceIds, long latestFileLayoutVersion) {
        return buildCapability(globalFileId, accessibleDeviceIds,
                latestFileLayoutVersion, FILEDATAMODEL.FileAccessCapability.Mode.READ_ONLY_FROZEN, false);
    }

    /**
     * Sets fileDeleted explicitly on every capability it builds, then leaves the expiration and
     * signing to finishBuilder.
     */
    private FILEDATAMODEL.FileAccessCapability buildCapability(
            ByteString globalFileId, Collection accessibleDeviceIds, long latestFileLayoutVersion,
            FILEDATAMODEL.FileAccessCapability.Mode accessMode, boolean fileDeleted) {
        return finishBuilder(FILEDATAMODEL.FileAccessCapability.newBuilder()
                .setGlobalFileIdBytes(globalFileId)
                .setAccessMode(accessMode)
                .addAllAllowedDeviceId(deviceIdStrings(accessibleDeviceIds))
                .setFileLayoutVersion(latestFileLayoutVersion)
                .setFileDeleted(fileDeleted));
    }

    /**
     * Builds a READ_WRITE capability without going through withExpiration, so its expiration is
     * MAX_EXPIRATION_MS and fileDeleted keeps its proto default.
     */
    public FILEDATAMODEL.FileAccessCapability createNonExpiring(ByteString globalFileId,
            Collection accessibleDeviceIds,
            long latestFileLayoutVersion) {
        return new CachedCapability(signer, FILEDATAMODEL.FileAccessCapability.newBuilder()
                .setGlobalFileIdBytes(globalFileId)
                .setAccessMode(FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE)
                .addAllAllowedDeviceId(deviceIdStrings(accessibleDeviceIds))
                .setFileLayoutVersion(latestFileLayoutVersion)
                .setGlobalExpirationTimestampMs(MAX_EXPIRATION_MS)
                .build()).sign();
    }

    /**
     * Keeps every field of old, including mode, devices and layout version, and replaces only the
     * expiration before signing again.
     */
    public FILEDATAMODEL.FileAccessCapability withNoExpiration(FILEDATAMODEL.FileAccessCapability old)
            throws ErrorResponseException {
        return new CachedCapability(signer, old.toBuilder()
                .setGlobalExpirationTimestampMs(MAX_EXPIRATION_MS)
                .build()).sign();
    }

    /**
     * The device list is cleared before the new ids are added, so devices are replaced rather than
     * merged. Because the expiration is recomputed from now, a capability made non-expiring
     * becomes expiring again.
     */
    public FILEDATAMODEL.FileAccessCapability updateCapability(FILEDATAMODEL.FileAccessCapability old,
                                       Collection newAccessibleDeviceIds, long latestFileLayoutVersion, boolean fileDeleted) {
        return new CachedCapability(signer, withExpiration(old.toBuilder()
                .clearAllowedDeviceId()
                .addAllAllowedDeviceId(deviceIdStrings(newAccessibleDeviceIds))
                .setFileLayoutVersion(latestFileLayoutVersion)
                .setFileDeleted(fileDeleted))).sign();
    }

    private FILEDATAMODEL.FileAccessCapability finishBuilder(FILEDATAMODEL.FileAccessCapability.Builder builder) {
        return new CachedCapability(signer, withExpiration(builder)).sign();
    }

    private FILEDATAMODEL.FileAccessCapability withExpiration(FILEDATAMODEL.FileAccessCapability.Builder builder) {
        return builder.setGlobalExpirationTimestampMs(Clock.currentTimeMillis() + validityMs).build();
    }

    /** The capability names devices by their decimal ids; callers hand in ids (Long) or such strings. */
    private static Iterable<String> deviceIdStrings(Collection deviceIds) {
        // Returns a lazy Iterable whose iterator streams the collection anew on each call.
        // String.valueOf turns a Long 42 into "42" and passes a String through unchanged.
        return () -> ((Collection<?>) deviceIds).stream().map(String::valueOf).iterator();
    }
}
