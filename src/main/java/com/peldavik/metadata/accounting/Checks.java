package com.peldavik.metadata.accounting;

import com.peldavik.proto.DBDATAMODEL;

/**
 * The check an accounting record carries: the key it was written for and the version of the key's
 * value in the accounting index when the record was made, so a reader of the log can tell which
 * value of the key a record replaced.
 */
class Checks {

  private final byte[] key;
  private final long version;

  private Checks(byte[] key, long version) {
    this.key = key;
    this.version = version;
  }

  static Checks forKey(byte[] key) {
    return new Checks(key, 0);
  }

  static Checks withVersion(Checks check, long version) {
    return new Checks(check.key, version);
  }

  DBDATAMODEL.Record.RecordAnnotation toAnnotation() {
    return AnnotationDelta.toAnnotation(AnnotationType.KEY_VERSION_CHECK, version);
  }
}
