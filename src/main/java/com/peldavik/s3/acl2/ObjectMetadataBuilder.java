/*
 * Builds the stored form of an object being written. build copies the given object with values
 * read from the request headers, and sorts prefixed headers into user metadata and encryption
 * settings. It uses the ACL passed to the constructor, or else one built from the ACL headers for
 * the principal. Header lookups ignore case.
 */
package com.peldavik.s3.acl2;

import com.peldavik.foundation.Clock;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.auth.AuthProvider;
import com.peldavik.s3.auth.S3Principal;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of an object being written, from the request's headers: the standard content
 * headers, the storage class, the user metadata (x-amz-meta-*), the server-side encryption
 * headers, and the ACL of the request body or else of its ACL headers.
 */
public class ObjectMetadataBuilder {
    private static final String USER_METADATA_PREFIX = "x-amz-meta-";
    private static final String ENCRYPTION_PREFIX = "x-amz-server-side-encryption";

    private final S3Path path;
    private final Map<String, String> headers;
    private final AclPolicy acl;
    private final AuthProvider auth;
    private final S3Principal principal;

    ObjectMetadataBuilder(S3Path path, Map<String, String> headers, AclPolicy acl,
            AuthProvider auth, S3Principal principal) {
        this.path = path;
        this.headers = headers;
        this.acl = acl;
        this.auth = auth;
        this.principal = principal;
    }

    /** The object with its metadata; owner is the writing tenant, size the body's length. */
    S3Object build(S3Object object, String owner, long size) {
        Map<String, String> userMetadata = new HashMap<>();
        Map<String, String> encryption = new HashMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Names are lowercased before the prefix test, so X-Amz-Meta-Color is stored as
            // x-amz-meta-color; of two headers differing only in case, the one the map yields last
            // wins.
            String name = header.getKey().toLowerCase();
            if (name.startsWith(USER_METADATA_PREFIX)) {
                userMetadata.put(name, header.getValue());
            } else if (name.startsWith(ENCRYPTION_PREFIX)) {
                encryption.put(name, header.getValue());
            }
        }
        AclPolicy objectAcl = acl;
        // A given ACL is used as is; otherwise the grants are read from the headers and email
        // grantees are resolved through the auth provider.
        if (objectAcl == null) {
            objectAcl = new AclPolicy(headers, principal);
            objectAcl.resolveEmailGrants(auth);
        }
        return object.copyWith(header("Content-MD5"),
                null,
                owner,
                header("Content-Type"),
                header("Content-Encoding"),
                header("Content-Language"),
                header("Cache-Control"),
                header("Content-Disposition"),
                header("Expires"),
                size,
                StorageClass.fromString(header("x-amz-storage-class")),
                Clock.currentTimeMillis(),
                userMetadata,
                objectAcl,
                new Encryption(encryption),
                null,
                false);
    }

    /**
     * Linear scan with equalsIgnoreCase; returns the first match in the map's iteration order, or
     * null when absent, which build passes on unchanged.
     */
    private String header(String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
