/*
 * Wraps one variant of a copy-job location message (a Peldavik volume, an S3 bucket, an Azure
 * container or an external storage UUID) and gives it accessors plus validation as a copy source
 * or destination. fromLocation picks the variant, and the private constructors store only that
 * field, so getLocationType and both validators branch on whichever field is non-null. Each
 * variant's accessors have a precondition that their variant is set. An external-storage location
 * can later receive concrete S3 or Azure settings through setS3Bucket or setAzureContainer, which
 * record a connection id and re-run destination validation.
 */
package com.peldavik.common.copy;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.net.Resolver;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.resolver.ResolverConfig;
import com.peldavik.util.ByteStrings;

import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a copy location (S3, Azure, Peldavik or an external storage location) with contextual
 * information that is necessary to interface this location.
 */
public class CopyLocation {
    /**
     * Each constructor sets exactly one of these four fields. setS3Bucket and setAzureContainer
     * can add a second one next to the external storage UUID.
     */
    private MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik peldavik;
    private MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket s3Bucket;
    private ByteString externalStorageLocationUuid;
    private MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer azureContainer;
    /**
     * Stays 0 until setS3Bucket or setAzureContainer stores a connection id.
     */
    private int volumeConnectionId;

    /**
     * Exactly one variant is taken, checked in the order Peldavik, S3, external storage UUID,
     * Azure; a location with none set is rejected with IllegalArgumentException.
     */
    public static CopyLocation fromLocation(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location location) {
        if (location.hasPeldavik()) {
            return new CopyLocation(location.getPeldavik());
        } else if (location.hasS3Bucket()) {
            return new CopyLocation(location.getS3Bucket());
        } else if (location.hasExternalStorageLocationUuid()) {
            return new CopyLocation(location.getExternalStorageLocationUuidBytes());
        } else if (location.hasAzureContainer()) {
            return new CopyLocation(location.getAzureContainer());
        } else {
            throw new IllegalArgumentException("Unsupported copy location type " + location);
        }
    }

    private CopyLocation(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik peldavik) {
        this.peldavik = peldavik;
    }

    private CopyLocation(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket s3Bucket) {
        this.s3Bucket = s3Bucket;
    }

    private CopyLocation(ByteString externalStorageLocationUuid) {
        this.externalStorageLocationUuid = externalStorageLocationUuid;
    }

    private CopyLocation(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer azureContainer) {
        this.azureContainer = azureContainer;

    }

    /**
     * Checks S3 and Azure before the external UUID, so an external location that was given S3
     * settings by setS3Bucket reports S3. It returns null only when no field is set.
     */
    public LocationType getLocationType() {
        if (peldavik != null) {
            return LocationType.PELDAVIK;
        } else if (s3Bucket != null) {
            return LocationType.S3;
        } else if (azureContainer != null) {
            return LocationType.AZURE;
        } else if (externalStorageLocationUuid != null) {
            return LocationType.EXTERNAL_LOCATION;
        } else {
            return null;
        }
    }

    /** Registry addresses of the Peldavik location. */
    public List getRegistries() {
        return peldavik.getRegistryList();
    }

    /** Volume UUID of the Peldavik location. */
    public ByteString getVolumeUuid() {
        return peldavik.getVolumeBytes();
    }

    /**
     * An empty stored path means the volume root, so PathConstants.ROOT is returned instead of an
     * empty ByteString.
     */
    public ByteString getPath() {
        if (peldavik.getPathBytes().isEmpty()) {
            return PathConstants.ROOT;
        }
        return peldavik.getPathBytes();
    }

    /**
     * Like the other Peldavik accessors, requires a Peldavik location.
     */
    public boolean hasDelegationCredentials() {
        return peldavik.hasDelegationCredentials();
    }

    /** Delegation credentials, or null if absent or root credentials. */
    public RPC.UserCredentials getDelegationCredentials() {
        return peldavik.hasDelegationCredentials() ? stripRootCredentials(peldavik.getDelegationCredentials()) : null;
    }

    /**
     * Returns null only for credentials whose role is SUPER_USER, whose username is root and whose
     * first group is root. Any other credentials are returned unchanged.
     */
    private static RPC.UserCredentials stripRootCredentials(RPC.UserCredentials credentials) {
        if (credentials == null) {
            return null;
        }
        if (credentials.getRole().equals("SUPER_USER")
                && credentials.getUsername().equals("root")
                && credentials.getGroups(0).equals("root")) {
            // Strip root credentials.
            credentials = null;
        }
        return credentials;
    }

    public String getBucketUrl() {
        return s3Bucket.getUrl();
    }

    public String getAccessKeyId() {
        return s3Bucket.getAccessKeyId();
    }

    public String getAccessKeySecret() {
        return s3Bucket.getAccessKeySecret();
    }

    public String getPrefix() {

        // Checks hasPrefix, so a bucket with no prefix field gives null rather than the proto
        // default.
        return s3Bucket.hasPrefix() ? s3Bucket.getPrefix() : null;
    }

    public ByteString getExternalStorageLocationUuid() {
        return externalStorageLocationUuid;
    }

    public int getVolumeConnectionId() {
        return volumeConnectionId;
    }

    /** Validates this location as a copy source. */
    public void validateSource() {
        if (peldavik != null) {
            ErrorResponses.checkArgument(peldavik.hasVolume(), "Requires Peldavik source volume uuid");
            ErrorResponses.checkArgument(peldavik.getRegistryList().isEmpty(),
                    "Do not provide source registry endpoints");
            if (peldavik.hasPath() && !peldavik.getPath().isEmpty()) {
                ErrorResponses.checkArgument(peldavik.getPath().startsWith("/"),
                        "Copy source path must be an absolute path (must start with /)");
            }
        } else if (s3Bucket != null) {
            validateS3Bucket();
        } else {
            ErrorResponses.checkArgument(false, "Requires Peldavik or S3 copy source");
        }
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions raised here propagate without a throws clause.
     */
    @SneakyThrows
    private void validateS3Bucket() {
        // Checked before parsing so that an empty URL gets this message instead of a
        // MalformedURLException.
        ErrorResponses.checkArgument(!s3Bucket.getUrl().isEmpty(), "Requires S3 bucket url");
        URL url = null;
        try {
            url = new URL(s3Bucket.getUrl());
        } catch (MalformedURLException e) {
            // A URL that cannot be parsed is reported as an ErrorResponseException that wraps the
            // parse error.
            throw new ErrorResponseException(e);
        }
        ErrorResponses.checkArgument(
                "http".equals(url.getProtocol()) || "https".equals(url.getProtocol()),
                "Bucket URL must start with protocol (http:// or https://)");
        // Only the presence of the key fields is checked, not their content.
        ErrorResponses.checkArgument(s3Bucket.hasAccessKeyId(),
                "Requires S3 access key id");
        ErrorResponses.checkArgument(s3Bucket.hasAccessKeySecret(),
                "Requires S3 access key secret");
    }

    /** Validates this location as a copy destination. */
    @SneakyThrows
    public void validateDestination() {
        // A destination may be any of the four variants, unlike a source, which must be Peldavik
        // or S3.
        ErrorResponses.checkArgument(
                peldavik != null
                        || s3Bucket != null
                        || azureContainer != null
                        || externalStorageLocationUuid != null,
                "Requires at least one of Peldavik/S3/Azure copy destination");
        if (peldavik != null) {
            ErrorResponses.checkArgument(
                    peldavik.hasVolume(), "Requires Peldavik destination volume uuid");
            if (peldavik.hasPath() && !peldavik.getPath().isEmpty()) {
                // This check uses Guava Preconditions, so a relative destination path surfaces as
                // IllegalArgumentException rather than through ErrorResponses.
                Preconditions.checkArgument(peldavik.getPath().startsWith("/"),
                        "Copy destination path must be an absolute path (must start with /)");
            }

            // Registries are optional for a destination, whereas a source must not list any, so
            // they are validated only when present.
            if (peldavik.getRegistryCount() > 0) {
                validateRegistries(peldavik.getRegistryList());
            }
        } else if (s3Bucket != null) {
            validateS3Bucket();
        } else if (azureContainer != null) {
            ErrorResponses.checkArgument(!azureContainer.getUrl().isEmpty(),
                    "Requires Azure container url");
            URL url = null;
            try {
                url = new URL(azureContainer.getUrl());
            } catch (MalformedURLException e) {
                throw new ErrorResponseException(e);
            }
            ErrorResponses.checkArgument(
                    "http".equals(url.getProtocol()) || "https".equals(url.getProtocol()),
                    "Container URL must start with protocol (http:// or https://)");

            ErrorResponses.checkArgument(azureContainer.hasAccessKey(),
                    "Requires Azure shared key");
        }
    }

    /**
     * Turns the Peldavik path into a relative prefix that ends in a slash. For example, "/a/b"
     * gives "a/b/", "a" gives "a/", "a/" is returned as is, and both "/" and "" give an empty
     * prefix. Requires a Peldavik location.
     */
    public ByteString getPathPrefix() {
        assert peldavik != null;
        ByteString pathBytes = peldavik.getPathBytes();
        if (pathBytes.isEmpty()) {
            return pathBytes;
        }
        String pathString = pathBytes.toStringUtf8();
        // A relative path that already ends with "/" is already in prefix form, so its original
        // bytes are returned without re-encoding.
        if (!pathString.startsWith("/") && pathString.endsWith("/")) {
            return pathBytes;
        }
        if (pathString.startsWith("/")) {
            pathString = pathString.substring(1);
        }
        // Reached for "/", which becomes empty once the leading slash is removed.
        if (pathString.isEmpty()) {
            return ByteString.EMPTY;
        }
        return ByteString.copyFromUtf8(pathString.endsWith("/") ? pathString : pathString + "/");
    }

    /** Snapshot version to copy, or null if not set. */
    public Long getSnapshotVersion() {
        assert peldavik != null;
        if (!peldavik.hasSnapshotVersion()) {
            return null;
        }
        return peldavik.getSnapshotVersion();
    }

    @Override
    public String toString() {
        String result = "";
        if (peldavik != null) {
            result += TextFormat.shortDebugString(peldavik);
        }
        if (s3Bucket != null) {
            result += s3Bucket.getUrl();
        }
        if (s3Bucket != null && s3Bucket.getPrefix() != null) {
            result += "/" + s3Bucket.getPrefix();
        }
        if (externalStorageLocationUuid != null) {
            result += externalStorageLocationUuid.toStringUtf8();
        }
        return result;
    }

    /**
     * Binds an external-storage location to concrete S3 settings; the assertion requires the UUID
     * to be set. The fields are assigned before validateDestination runs, so a failed validation
     * leaves them set. The trailing assertion holds because getLocationType checks S3 before the
     * UUID.
     */
    public void setS3Bucket(final int connectionId, final MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket s3) {
        assert !ByteStrings.isNullOrEmpty(externalStorageLocationUuid);
        this.s3Bucket = s3;
        this.volumeConnectionId = connectionId;
        validateDestination();
        assert getLocationType() == LocationType.S3;
    }

    /**
     * The Azure counterpart of setS3Bucket, but without the UUID assertion. The trailing assertion
     * holds only when neither Peldavik nor S3 is set, because getLocationType checks both before
     * Azure.
     */
    public void setAzureContainer(int connectionId, MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer container) {
        this.azureContainer = container;
        this.volumeConnectionId = connectionId;
        validateDestination();
        assert getLocationType() == LocationType.AZURE;
    }

    /**
     * Accepts two forms. A single entry without a colon is taken as a DNS name and must resolve to
     * at least one endpoint. Otherwise every entry must be a host:port with no comma that parses
     * as a direct RPC target. For example, ["hostA"] is looked up, while ["hostA:7000", "hostB"]
     * fails on hostB for lacking a port.
     */
    private static void validateRegistries(List<String> registries)
            throws ErrorResponseException {
        if (registries.size() == 1 && !registries.get(0).contains(":")) {
            String dns = registries.get(0);
            if (ResolverConfig.resolveRegistry(dns, "", 6, Resolver.getInstance()).isEmpty()) {
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Could not resolve '%s' to any socket endpoint or address list. "
                        + "Please fix your DNS configuration, or configure each registry "
                        + "as a separate list item of format <host>:<port>",
                        dns);
            }
        } else {
            List<String> registryServicesList = new ArrayList<>();
            for (String registry : registries) {
                if (registry.contains(",")) {
                    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                            "Invalid registry address %s for copy job. Registry address"
                            + " should not contain a comma. Configure each registry as a "
                            + "list item of format <host>:<port>",
                            registry);
                } else if (!registry.contains(":")) {
                    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                            "Registry address %s is not of format host:port", registry);
                }
                // Parse failures are collected so that one error lists every unparseable registry.
                // Comma or missing-colon entries, by contrast, stop at the first bad entry.
                try {
                    RpcTargets.parseDirectAddress("direct:" + registry);
                } catch (ErrorResponseException e) {
                    registryServicesList.add(registry);
                }
            }
            if (registryServicesList.size() > 0) {
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Registries %s cannot be resolved", registryServicesList);
            }
        }
    }

    /**
     * Requires an Azure location; the assertion only fires when assertions are enabled.
     */
    public String getAzureUrl() {
        assert azureContainer != null;
        return azureContainer.getUrl();
    }

    public String getAzureAccessKey() {
        assert azureContainer != null;
        return azureContainer.getAccessKey();
    }
}
