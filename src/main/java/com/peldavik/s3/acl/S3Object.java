/*
 * Describes an object by its S3Path plus optional metadata, with equality and hashing by path
 * alone. The package-private constructors make placeholders with no owner, so hasMetadata is false
 * and most getters assert against use. copyWith checks a full set of metadata and returns a
 * filled-in object at the same path and version. The copy constructors move an object's metadata
 * to a new path with new permissions. Only the etag, version id and retention can change after
 * construction. validateName rejects reserved names before an object is created.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl2.AclPolicy;
import com.peldavik.s3.acl2.Encryption;
import com.peldavik.s3.acl2.ObjectRetention;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.util.Codec;
import lombok.SneakyThrows;

import java.util.Map;

/**
 * Represents an object. An object can have an associated {@link AclPolicy}.
 *
 */
public class S3Object {
    /**
     * Decoded once at class load with Codec and turned into lowercase hex to form defaultEtag.
     */
    private final static String encodedEmptyEtag = "1B2M2Y8AsgTpgAmY7PhCfg==";

    // Etag used for empty objects without an etag of their own
    public final static String defaultEtag = Codec.toHex(Codec.decode(
            encodedEmptyEtag)).toLowerCase();
    /**
     * Built once so getQuotedEtag need not concatenate for every empty object.
     */
    private final static String quotedDefaultEtag = "\"" + defaultEtag + "\"";
    private final S3Path path;
    private final String ownerId;
    private final long size;
    private final long lastModifiedMs;
    private final StorageClass storageClass;
    private final Map<String, String> userMetadata;
    private final String contentType;
    private final String contentEncoding;
    private final String contentLanguage;
    private final String cacheControl;
    private final String contentDisposition;
    private final String expires;
    /**
     * Not final so setVersionId can fill it in once on an object that has none.
     */
    private String versionId;
    private final AclPolicy permissions;
    private final Encryption encryption;
    /**
     * Not copied by the copy constructors, so copies start with null retention; it can be set
     * later through setRetention.
     */
    private ObjectRetention retention;
    /**
     * Not final so setEtag can replace it after the content digest is known.
     */
    private String etag;
    private final boolean latest;

    /**
     * Creates a copy of src under newInfo with the given permissions.
     */
    public S3Object(final S3Object src, final S3Path newInfo, final AclPolicy permissions) {
        this(src, newInfo, null, permissions);
    }

    /**
     * Creates a new object copying the metadata of src.
     *
     * @param src          the source object used to copy metadata
     * @param newInfo      describes bucket name, tag and object name
     * @param storageClass use to override the source, if not null
     * @param permissions  replaces the permissions of src
     */
    public S3Object(final S3Object src, final S3Path newInfo, final StorageClass storageClass, final
    AclPolicy permissions) {
        // The metadata map is assigned by reference, so src and the copy share one map.
        this.path = newInfo;
        this.permissions = permissions;
        this.etag = src.etag;
        this.ownerId = src.ownerId;
        // Reading the class from src goes through an accessor that asserts src has metadata, so
        // src should not be a bare placeholder.
        this.storageClass = storageClass == null ? src.getStorageClass() : storageClass;
        this.size = src.size;
        this.lastModifiedMs = src.lastModifiedMs;
        this.userMetadata = src.userMetadata;
        this.contentType = src.contentType;
        this.contentEncoding = src.contentEncoding;
        this.contentLanguage = src.contentLanguage;
        this.cacheControl = src.cacheControl;
        this.contentDisposition = src.contentDisposition;
        this.expires = src.expires;
        this.versionId = src.versionId;
        this.encryption = src.encryption;
        this.latest = src.latest;
    }

    /**
     * Placeholder for a path alone: ownerId is null, so hasMetadata is false. Size is -1, so
     * isEmpty is false and getEtag returns the etag field, which starts as defaultEtag.
     */
    S3Object(final S3Path info) {
        path = info;
        this.etag = defaultEtag;
        ownerId = null;
        permissions = null;
        storageClass = null;
        size = -1;
        lastModifiedMs = -1;
        userMetadata = null;
        contentType = null;
        contentEncoding = null;
        contentLanguage = null;
        cacheControl = null;
        contentDisposition = null;
        expires = null;
        versionId = null;
        this.encryption = null;
        this.latest = false;
    }

    /**
     * Same placeholder as the path-only constructor, but it carries a version id, which copyWith
     * later keeps.
     */
    S3Object(final S3Path info, final String versionId) {
        path = info;
        this.versionId = versionId;
        this.etag = defaultEtag;
        ownerId = null;
        permissions = null;
        storageClass = null;
        size = -1;
        lastModifiedMs = -1;
        userMetadata = null;
        contentType = null;
        contentEncoding = null;
        contentLanguage = null;
        cacheControl = null;
        contentDisposition = null;
        expires = null;
        this.encryption = null;
        this.latest = false;
    }

    /**
     * Reached only from copyWith, after its argument checks, so every field arrives as given.
     */
    private S3Object(final S3Path path,
                     final String contentMD5,
                     final String etag,
                     final String owner,
                     final String contentType,
                     final String contentEncoding,
                     final String contentLanguage,
                     final String cacheControl,
                     final String contentDisposition,
                     final String expires,
                     final long size,
                     final StorageClass storageClass,
                     final long lastModifiedMs,
                     final Map<String, String> userMetadata,
                     final AclPolicy acl,
                     final Encryption encryption,
                     final ObjectRetention retention,
                     final String versionId,
                     final boolean latest) {
        this.path = path;
        this.ownerId = owner;
        this.contentType = contentType;
        this.contentEncoding = contentEncoding;
        this.contentLanguage = contentLanguage;
        this.cacheControl = cacheControl;
        this.contentDisposition = contentDisposition;
        this.expires = expires;
        this.size = size;
        this.storageClass = storageClass;
        this.lastModifiedMs = lastModifiedMs;
        this.userMetadata = userMetadata;
        this.permissions = acl;
        this.encryption = encryption;
        this.retention = retention;
        this.etag = etag;
        this.versionId = versionId;
        this.latest = latest;
    }

    /**
     * Keeps this object's path and version id and replaces all other metadata. Any failed check
     * throws IllegalArgumentException before an object is built. Content, caching and expiry
     * strings and retention may be null.
     */
    public S3Object copyWith(final String contentMD5,
                             final String etag,
                             final String owner,
                             final String contentType,
                             final String contentEncoding,
                             final String contentLanguage,
                             final String cacheControl,
                             final String contentDisposition,
                             final String expires,
                             final long size,
                             final StorageClass storageClass,
                             final long lastModifiedMs,
                             final Map<String, String> userMetadata,
                             final AclPolicy acl,
                             final Encryption encryption,
                             final ObjectRetention retention,
                             final boolean latest) {
        Preconditions.checkArgument(owner != null, "Invalid owner given.");
        Preconditions.checkArgument(size >= 0, "Invalid size given.");
        Preconditions.checkArgument(storageClass != null,
                                    "StorageClass undefined.");
        Preconditions.checkArgument(lastModifiedMs >= 0,
                                    "Invalid last modification timestamp.");
        Preconditions.checkArgument(userMetadata != null,
                                    "User metadata must not be null.");
        Preconditions.checkArgument(acl != null, "User permissions must not be null.");
        Preconditions.checkArgument(encryption != null, "User encryption must not be null.");
        // A missing etag is replaced only for zero-size content. For example, a null etag with
        // size 0 stores defaultEtag, but a null etag with size 5 stores null.
        return new S3Object(path,
                            contentMD5,
                            Strings.isNullOrEmpty(etag) && size == 0 ? defaultEtag : etag,
                            owner,
                            contentType,
                            contentEncoding,
                            contentLanguage,
                            cacheControl,
                            contentDisposition,
                            expires,
                            size,
                            storageClass,
                            lastModifiedMs,
                            userMetadata,
                            acl,
                            encryption,
                            retention,
                            this.versionId, latest);
    }

    /**
     * ownerId is non-null only after copyWith, which refuses a null owner, or when copied from a
     * source that had one.
     */
    public boolean hasMetadata() {
        return ownerId != null;
    }


    public AclPolicy getPermissions() {
        assert hasMetadata();
        return permissions;
    }

    public Encryption getEncryption() {
        assert hasMetadata();
        return encryption;
    }

    /**
     * Falls back to the precomputed quoted default. Otherwise it wraps getEtag in double quotes,
     * so an etag of abc becomes "abc" with the quotes included.
     */
    public String getQuotedEtag() {
        if (isEmpty() && Strings.isNullOrEmpty(etag)) {
            return quotedDefaultEtag;
        }
        return "\"" + getEtag() + "\"";
    }

    /**
     * The default stands in only when the size is exactly 0 and the stored etag is null or empty;
     * any other null etag is returned as null.
     */
    public String getEtag() {
        if (isEmpty() && Strings.isNullOrEmpty(etag)) {
            return defaultEtag;
        }
        return etag;
    }

    /**
     * Only a size of exactly 0 counts; placeholders carry -1 and so are not empty.
     */
    public boolean isEmpty() {
        return size == 0L;
    }

    /**
     * The empty-digest check is an assert, so with assertions disabled a null or empty value is
     * stored.
     */
    public void setEtag(final String contentMD5) {
        assert !Strings.isNullOrEmpty(contentMD5);
        this.etag = contentMD5;
    }

    public String getContentType() {
        assert hasMetadata();
        return contentType;
    }

    public String getContentEncoding() {
        assert hasMetadata();
        return contentEncoding;
    }

    public String getContentLanguage() {
        assert hasMetadata();
        return contentLanguage;
    }

    public String getCacheControl() {
        assert hasMetadata();
        return cacheControl;
    }

    public String getContentDisposition() {
        assert hasMetadata();
        return contentDisposition;
    }

    public String getExpires() {
        assert hasMetadata();
        return expires;
    }

    public boolean isDirectory() {
        return path.objectName.endsWith("/");
    }

    public String getName() {
        return path.objectName;
    }

    /**
     * The tag takes precedence when set; otherwise the object name is shown.
     */
    public String getDisplayName() {
        return Strings.isNullOrEmpty(path.tag) ? path.objectName : path.tag;
    }

    /**
     * For "a/b/c" the last slash is at 3, giving "a/b". For the directory "a/b/" the search starts
     * at index 2, skipping the trailing slash, finds 1 and gives "a". A name with no slash, or
     * whose only slash is at index 0, gives null.
     */
    public String getParentPath() {
        int lastSlash;
        if (isDirectory()) {
            lastSlash = path.objectName.lastIndexOf("/", path.objectName.length() - 2);
        } else {
            lastSlash = path.objectName.lastIndexOf("/");
        }
        return (lastSlash > 0) ? path.objectName.substring(0, lastSlash) : null;
    }

    /**
     * Prefers the owner grantee recorded in the ACL and falls back to an ID grantee built from
     * ownerId; permissions must be non-null or this throws NullPointerException.
     */
    public Grantee getOwner() {
        assert hasMetadata();
        return permissions.getOwnerGrantee() == null ? new Grantee(GranteeType.ID, ownerId) :
               permissions.getOwnerGrantee();
    }

    public long getSize() {
        assert hasMetadata();
        return size;
    }

    public long getLastModifiedMs() {
        assert hasMetadata();
        return lastModifiedMs;
    }

    public StorageClass getStorageClass() {
        assert hasMetadata();
        return storageClass;
    }

    /**
     * Asserts a non-empty id; getRawVersionId returns the stored value, null or empty included,
     * without checking.
     */
    public String getVersionId() {
        assert hasVersionId();
        return versionId;
    }

    public String getRawVersionId() {
        return versionId;
    }

    public boolean hasVersionId() {
        return !Strings.isNullOrEmpty(versionId);
    }

    /**
     * The assert allows only one assignment when assertions are enabled; with them disabled a
     * later call overwrites the id.
     */
    public void setVersionId(final String versionId) {
        assert this.versionId == null;
        this.versionId = versionId;
    }

    /**
     * Returns the latest flag exactly as given to the constructor or copyWith.
     */
    public boolean isDeleteMarker() {
        return latest;
    }

    public ObjectRetention getRetention() {
        return retention;
    }

    public void setRetention(final ObjectRetention retention) {
        this.retention = retention;
    }

    public Bucket getBucket() {
        return path.toBucketPath();
    }

    public S3Path getInfo() {
        return path;
    }

    public Map<String, String> getUserMetadata() {
        assert hasMetadata();
        return userMetadata;
    }

    @Override
    public String toString() {
        return "Bucket: " + path.bucketName + ", Object: " + path.objectName;
    }

    /**
     * Only the S3Path is compared, so metadata, etag, version id and retention play no part in
     * equality or hashing.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof S3Object) {
            return path.equals(((S3Object) o).path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Checks run in order and the first failing one supplies the logged message; "a//b" stops at
     * the first check. Reserved markers are rejected at the start of the name for three prefixes,
     * but anywhere in it for the last two. A null name throws NullPointerException, which this
     * catch does not convert.
     */
    @SneakyThrows
    static void validateName(final String name) {
        try {
            Preconditions.checkArgument(!name.contains("//"), "Object name must not contain '//'.");
            Preconditions.checkArgument(!name.startsWith("/"), "Object name must not start with '/'.");
            Preconditions.checkArgument(!name.startsWith(".peldavik.s3.multipart"),
                                        "Object name must not be in the sub directory '.peldavik.s3.multipart'.");
            Preconditions.checkArgument(!name.startsWith(".snapshots"),
                                        "Object name must not begin with Peldavik reserved .snapshots");
            Preconditions.checkArgument(!name.startsWith(".peldavik_s3_upload"),
                                        "Object name must not be in the sub directory '.peldavik_s3_upload'.");
            Preconditions.checkArgument(!name.contains(".peldavik_s3_object_data"),
                                        "Object name must not contain '.peldavik_s3_object_data'.");
            Preconditions.checkArgument(!name.contains("_peldavik_s3_slash"),
                                        "Object name must not contain '_peldavik_s3_slash'.");
        } catch (IllegalArgumentException e) {
            Logging.logMessage(Logging.LEVEL_INFO, S3Object.class, "Invalid Object name: %s Error: %s", name, e.getMessage
                    ());
            throw new S3Exception(S3ErrorCode.InvalidURI, e);
        }
    }
}
