/*
 * Creates time-limited signed URLs for files held in an external Azure container or S3 bucket, and
 * checks URLs that callers present. createExternalClient picks the signer by location type and
 * signs the configured base URL joined with the stub's external file handle. isValidSignedUrl
 * rebuilds the expected URL from getLocationBaseUrl and joinUrl, compares its path with the
 * presented URL's, and then has the same signer check signature and age. The static
 * urlExpirySeconds is shared by every instance and feeds both verifiers.
 */
package com.peldavik.metadata.utils;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.azure.AzureSasSigner;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocationAzure;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocationS3;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.s3.auth.ExpiringValue;
import com.peldavik.s3.auth.PresignedUrlSigner;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class ExternalStorageAccess {

    /**
     * A bucket URL containing this host is signed in Google's style instead of AWS's.
     */
    public static final String GOOGLE_STORAGE_HOST = "storage.googleapis.com";

    // Allowed validity of signed URLs in seconds
    public static int urlExpirySeconds = 300;

    /**
     * SneakyThrows lets the checked ErrorResponseException escape without being declared.
     */
    @SneakyThrows
    public ExpiringValue createExternalClient(GLOBALCONFIGURATION.ExternalStorageLocation location,
            MRCDATAMODEL.RemoteFileStub remoteStub) {
        if (location == null) {
            // A null location means the stub's volume connection id did not resolve, so the error
            // carries that id.
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENXIO,
                    "Failed resolving external volume connection id: %d", remoteStub.getVolumeConnectionId());
        }
        switch (location.getLocationType()) {
        case AZURE: {
            final GLOBALCONFIGURATION.ExternalStorageLocationAzure cfg = location.getAzure();
            // Azure joins with a plain "/", unlike S3, which uses joinUrl, so slashes are not
            // normalized here.
            String sasUrl = cfg.getContainerUrl() + "/" + remoteStub.getExternalFileHandle();
            // The container's access key signs the full object URL, and the result comes back as
            // an ExpiringValue.
            return AzureSasSigner.createSasUrl(sasUrl, cfg.getAccessKey());
        }
        case S3: {
            // S3 locations also cover Google Cloud Storage buckets, told apart inside
            // createS3Client.
            return createS3Client(remoteStub, location);
        }
        default:
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENXIO,
                    "Unsupported external location for client read");
        }
    }

    private static ExpiringValue createS3Client(MRCDATAMODEL.RemoteFileStub remoteStub,
            GLOBALCONFIGURATION.ExternalStorageLocation location) throws ErrorResponseException {
        final GLOBALCONFIGURATION.ExternalStorageLocationS3 cfg = location.getS3();
        // joinUrl leaves exactly one slash between bucket URL and handle when each has at most one
        // at the seam.
        String s3Url = joinUrl(cfg.getBucketUrl(), remoteStub.getExternalFileHandle());
        try {
            PresignedUrlSigner signer = new PresignedUrlSigner(s3Url,
                    cfg.getAccessKeyId(),
                    cfg.getAccessKeySecret()
                    );
            // This is a substring test on the whole URL, so the host text appearing anywhere, even
            // in the file handle, selects Google-style signing.
            if(s3Url.contains(GOOGLE_STORAGE_HOST))
                return signer.presignGoogle();
            else
                return signer.presignAws();
        } catch (MalformedURLException e) {
            // Only a URL rejected while building the signer maps to EINVAL here, and the message
            // includes that URL.
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                    "Invalid S3 stub URL %s", s3Url);
        }
    }

    static String joinUrl(String base, String suffix) {
        // Strip single, trailing slash
        if(base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        // And avoid double "/" by removing leading slashes from suffix
        if(suffix.startsWith("/"))
            suffix = suffix.substring(1);
        return base + "/" + suffix;
    }

    @SneakyThrows
    public boolean isValidSignedUrl(GLOBALCONFIGURATION.ExternalStorageLocation location, String fileHandle, String signedUrl, long maxObjectStorageTimeSec) {
        // Missing URL or location counts as not valid rather than as an error.
        if (Strings.isNullOrEmpty(signedUrl) || (location == null))
            return false;
        final URL url;
        try {
            url = new URL(signedUrl);
            // The expected URL is rebuilt with joinUrl for both location types.
            final URL configBase = new URL(joinUrl(getLocationBaseUrl(location), fileHandle));
            // Only the path is compared, so scheme, host and query may differ; the query carries
            // the signature checked below.
            if (!configBase.getPath().equals(url.getPath()))
                return false;
        } catch (MalformedURLException e) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                    "Invalid external URL");
        }

        // Verify the signature and validity time of the signed URL
        switch (location.getLocationType()) {
        case AZURE:
            // Azure verification receives urlExpirySeconds in seconds, e.g. 300.
            return AzureSasSigner.verifySasUrl(url, location.getAzure().getAccessKey(),
                    maxObjectStorageTimeSec, urlExpirySeconds);
        case S3:
            // S3 verification receives the expiry in milliseconds, so the default 300 becomes
            // 300000.
            return PresignedUrlSigner.verifyPresignedUrl(url, location.getS3().getAccessKeySecret(),
                    maxObjectStorageTimeSec, urlExpirySeconds * 1000);
        default:
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENXIO,
                    "Unsupported external location");
        }
    }

    /**
     * For an unknown type this throws IllegalArgumentException; isValidSignedUrl calls it before
     * its own switch, so that exception, not the ENXIO error, is what leaves there.
     */
    private static String getLocationBaseUrl(GLOBALCONFIGURATION.ExternalStorageLocation location) {
        switch (location.getLocationType()) {
        case AZURE:
            return location.getAzure().getContainerUrl();
        case S3:
            return location.getS3().getBucketUrl();
        default:
            throw new IllegalArgumentException("Unsupported external location type");
        }
    }
}
