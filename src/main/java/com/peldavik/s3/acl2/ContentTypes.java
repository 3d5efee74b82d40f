package com.peldavik.s3.acl2;

/** Content types of the proxy's answers. */
public final class ContentTypes {
  /** S3 answers with an XML body. */
  public static final String RESPONSE_TYPE = "application/xml";

  /**
   * Holds constants only and is not meant to be instantiated.
   */
  private ContentTypes() {
  }
}
