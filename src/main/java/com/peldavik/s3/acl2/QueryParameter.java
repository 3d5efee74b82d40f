/*
 * Names of the query parameters the server recognises, covering request signing, bucket and object
 * subresources, listing options and response header overrides. parseFrom maps a raw parameter name
 * to its constant by scanning values() in declaration order and comparing case-insensitively, so
 * the first constant whose name matches wins. toString returns the name in its canonical spelling.
 */
package com.peldavik.s3.acl2;

/** Query parameters recognized in S3 requests. */
public enum QueryParameter {
  /**
   * Query-string signing parameters: V2 uses AWSAccessKeyId, Signature and Expires, and V4 uses
   * the X-Amz ones.
   */
  AWS_ACCESS_KEY_ID("AWSAccessKeyId"),
  SIGNATURE("Signature"),
  EXPIRES("Expires"),
  X_AMZ_ALGORITHM("X-Amz-Algorithm"),
  X_AMZ_CREDENTIAL("X-Amz-Credential"),
  X_AMZ_EXPIRES("X-Amz-Expires"),
  X_AMZ_SIGNEDHEADERS("X-Amz-SignedHeaders"),
  X_AMZ_SIGNATURE("X-Amz-Signature"),
  X_AMZ_DATE("X-Amz-Date"),

  ACL("acl"),
  CORS("cors"),
  POLICY("policy"),
  VERSION_ID("versionId"),
  VERSION_ID_MARKER("version-id-marker"),
  DELIMITER("delimiter"),
  MARKER("marker"),
  MAX_KEYS("max-keys"),
  UPLOAD_ID("uploadId"),
  UPLOAD_ID_MARKER("upload-id-marker"),
  UPLOADS("uploads"),
  KEY_MARKER("key-marker"),
  MAX_UPLOADS("max-uploads"),

  PART_NUMBER("partNumber"), // <part-number> for multipart upload
  MAX_PARTS("max-parts"),
  PART_NUMBER_MARKER("part-number-marker"),
  PREFIX("prefix"),
  LIST_TYPE("list-type"),
  FETCH_OWNER("fetch-owner"),
  START_AFTER("start-after"),
  CONTINUATION_TOKEN("continuation-token"),
  /**
   * encodingtype and encoding-type are separate constants; parseFrom does not treat one as the
   * other.
   */
  ENCODINGTYPE("encodingtype"),
  ENCODING_TYPE("encoding-type"),
  VERSIONING("versioning"),
  VERSIONS("versions"),
  LOCATION("location"),
  ANALYTICS("analytics"),
  DELETE("delete"),
  ENCRYPTION("encryption"),
  INVENTORY("inventory"),
  LIFECYCLE("lifecycle"),
  METRICS("metrics"),
  REPLICATION("replication"),
  LOGGING("logging"),
  NOTIFICATION("notification"),
  TAGGING("tagging"),
  TORRENT("torrent"),
  REQUESTPAYMENT("requestpayment"),
  WEBSITE("website"),
  SELECT("select"),
  RESTORE("restore"),
  BUCKET("bucket"),
  KEY("key"),
  ETAG("etag"),
  INTELLIGENT_TIERING("intelligent-tiering"),
  OWNERSHIP_CONTROLS("ownershipControls"),
  PUBLIC_ACCESS_BLOCK("publicAccessBlock"),
  ACCELERATE("accelerate"),
  POLICY_STATUS("policyStatus"),
  LEGAL_HOLD("legal-hold"),
  OBJECT_LOCK("object-lock"),
  RETENTION("retention"),
  /**
   * X-Goog signing parameters; parseFrom recognises them alongside the X-Amz ones.
   */
  X_GOOGLE_SIGNATURE("X-Goog-Signature"),
  X_GOOGLE_DATE("X-Goog-Date"),
  X_GOOGLE_ALGORITHM("X-Goog-Algorithm"),
  X_GOOGLE_CREDENTIAL("X-Goog-Credential"),
  X_GOOGLE_EXPIRES("X-Goog-Expires"),
  X_GOOGLE_SIGNED_HEADERS("X-Goog-SignedHeaders"),
  /**
   * response-* parameters, which in S3 let a GET override the named response header.
   */
  RESPONSE_HEADER_CONTENT_TYPE("response-content-type"),
  RESPONSE_HEADER_CONTENT_LANGUAGE("response-content-language"),
  RESPONSE_HEADER_EXPIRES("response-expires"),
  RESPONSE_HEADER_CACHE_CONTROL("response-cache-control"),
  RESPONSE_HEADER_CONTENT_DISPOSITION("response-content-disposition"),
  RESPONSE_HEADER_CONTENT_ENCODING("response-content-encoding");

  private final String value;

  QueryParameter(String parameter) {
    this.value = parameter;
  }

  // Case-insensitive lookup, null if the parameter is unknown
  public static QueryParameter parseFrom(String parameter) {
    for (QueryParameter candidate : values()) {
      // Each call scans all constants, so lookup cost grows with the enum; a null parameter
      // matches nothing and yields null.
      if (candidate.value.equalsIgnoreCase(parameter)) {
        return candidate;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return value;
  }
}
