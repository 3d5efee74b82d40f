/*
 * Multipart form field names of a POST upload; toString yields the exact name used for part
 * lookup.
 */
package com.peldavik.s3.acl2;

enum FormField {
  AWS_ACCESS_KEY_ID("AWSAccessKeyId"),
  ACL("acl"),
  CACHE_CONTROL("Cache-Control"),
  CONTENT_TYPE("Content-Type"),
  CONTENT_DISPOSITION("Content-Disposition"),
  CONTENT_ENCODING("Content-Encoding"),
  EXPIRES("Expires"),
  FILE("file"),
  KEY("key"),
  POLICY("policy"),
  SUCCESS_ACTION_REDIRECT("success_action_redirect"),
  REDIRECT("redirect"),
  SUCCESS_ACTION_STATUS("success_action_status"),
  SIGNATURE("signature"),
  X_AMZ_STORAGE_CLASS("x-amz-storage-class"),
  /**
   * A name prefix, not a whole field name: metadata fields are found by startsWith over all parts.
   */
  X_AMZ_META("x-amz-meta-");

  private final String value;

  FormField(String fieldName) {
    this.value = fieldName;
  }

  @Override
  public String toString() {
    return value;
  }
}
