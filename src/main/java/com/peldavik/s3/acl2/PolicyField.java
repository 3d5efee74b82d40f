/*
 * Keys recognised in a POST policy document; EXPIRATION and CONDITIONS are top-level keys, and the
 * rest name condition fields.
 */
package com.peldavik.s3.acl2;

enum PolicyField {
  CONDITIONS("conditions"),
  EXPIRATION("expiration"),
  /**
   * PostPolicy looks these strings up exactly, so a condition key spelt in a different case does
   * not match.
   */
  ACL("acl"),
  KEY("key"),
  BUCKET("bucket"),
  CACHE_CONTROL("Cache-Control"),
  CONTENT_TYPE("Content-Type"),
  CONTENT_DISPOSITION("Content-Disposition"),
  CONTENT_ENCODING("Content-Encoding"),
  EXPIRES("Expires"),
  SUCCESS_ACTION_REDIRECT("success_action_redirect"),
  REDIRECT("redirect"),
  SUCCESS_ACTION_STATUS("success_action_status"),
  X_AMZ_ALGORITHM("x-amz-algorithm"),
  X_AMZ_CREDENTIAL("x-amz-credential"),
  X_AMZ_DATE("x-amz-date"),
  X_AMZ_EXPIRES("x-amz-expires");

  private final String value;

  PolicyField(String fieldName) {
    this.value = fieldName;
  }

  @Override
  public String toString() {
    return this.value;
  }
}
