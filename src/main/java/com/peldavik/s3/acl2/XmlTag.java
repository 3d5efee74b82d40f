/*
 * Names XML element, attribute and namespace strings as constants; toString gives the exact text
 * for writing, and matches compares an incoming name ignoring case.
 */
package com.peldavik.s3.acl2;

public enum XmlTag {

    DISPLAY_NAME("DisplayName"),
    NAME("Name"),
    ID("ID"),
    XSI_TYPE("xsi:type"),
    ACCESS_CONTROL_POLICY("AccessControlPolicy"),
    OWNER("Owner"),
    ACCESS_CONTROL_LIST("AccessControlList"),
    GRANT("Grant"),
    GRANTEE("Grantee"),
    PERMISSION("Permission"),
    ENCODING_TYPE("EncodingType"),
    STORAGE_CLASS("StorageClass"),
    XMLNS_XSI("xmlns:xsi"),
    /**
     * This constant and XMLNS_AWS hold namespace URIs rather than tag names.
     */
    SCHEMA("http://www.w3.org/2001/XMLSchema-instance"),
    XMLNS("xmlns"),
    XMLNS_AWS("http://s3.amazonaws.com/doc/2006-03-01/"),
    CONTENTS("Contents"),
    LIST_BUCKET_RESULT("ListBucketResult"),
    LIST_VERSIONS_RESULT("ListVersionsResult"),
    PREFIX("Prefix"),
    DELIMITER("Delimiter"),
    MAX_KEYS("MaxKeys"),
    KEY_COUNT("KeyCount"),
    START_AFTER("StartAfter"),
    MARKER("Marker"),
    KEY_MARKER("KeyMarker"),
    NEXT_KEY_MARKER("NextKeyMarker"),
    VERSION_ID_MARKER("VersionIdMarker"),
    NEXT_VERSION_ID_MARKER("NextVersionIdMarker"),
    CONTINUATION_TOKEN("ContinuationToken"),
    NEXT_CONTINUATION_TOKEN("NextContinuationToken"),
    BUCKET("Bucket"),
    KEY("Key"),
    ETAG("ETag"),
    LAST_MODIFIED("LastModified"),
    LOCATION("Location"),
    VERSION_ID("VersionId"),
    UPLOAD_ID("UploadId"),
    SIZE("Size"),
    RETENTION("Retention"),
    /**
     * MODE and OBJECT_LOCK_MODE share the text Mode, so matches gives the same answer for both.
     */
    MODE("Mode"),
    RETAIN_UNTIIL_DATE("RetainUntilDate"),
    DELETE_RESULT("DeleteResult"),
    DELETED("Deleted"),
    POST_RESPONSE("PostResponse"),
    INITIATE_MULTIPART_UPLOAD_RESULT("InitiateMultipartUploadResult"),
    COPY_OBJECT_RESULT("CopyObjectResult"),
    COPY_PART_RESULT("CopyPartResult"),
    /**
     * The constant name differs from its XML text: this tag is written and matched as Status.
     */
    VERSIONING_STATUS("Status"),
    OBJECT_LOCK_ENABLED("ObjectLockEnabled"),
    OBJECT_LOCK_RULE("Rule"),
    OBJECT_LOCK_DEFAULT_RETENTION("DefaultRetention"),
    OBJECT_LOCK_MODE("Mode"),
    OBJECT_LOCK_YEARS("Years"),
    OBJECT_LOCK_DAYS("Days");

    private final String xmlName;

    XmlTag(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * Case-insensitive, so "etag" and "ETAG" both match ETAG; a null argument returns false.
     */
    public boolean matches(String other) {
        return xmlName.equalsIgnoreCase(other);
    }

    @Override
    public String toString() {
        // Returns the XML text, not the constant name, so constants can be written straight into
        // output.
        return xmlName;
    }
}
