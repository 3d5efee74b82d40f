/*
 * Lists the S3 error codes the proxy answers with. Each constant's name is the code itself, and
 * S3Exception builds its message from name(). Each constant also carries the HTTP status and the
 * fixed message for the error body. S3Exception holds one of these constants, and S3ErrorResponse
 * pairs it with a request id and resource.
 */
package com.peldavik.s3.acl2;

/**
 * The S3 error codes the proxy answers with: each carries its HTTP status and the message sent in
 * the error body.
 */
public enum S3ErrorCode {
  AccessDenied(403, "Access Denied"),
  AccountProblem(403, "There is a problem with your account that prevents the operation from completing successfully."),
  AmbiguousGrantByEmailAddress(400, "The email address you provided is associated with more than one account."),
  BadDigest(400, "The Content-MD5 you specified did not match what we received."),
  BucketAlreadyExists(409, "The requested bucket name is not available."),
  BucketNotEmpty(409, "The bucket you tried to delete is not empty."),
  IncompleteBody(400, "You did not provide the number of bytes specified by the Content-Length HTTP header."),
  InternalError(500, "We encountered an internal error. Please try again."),
  InvalidAccessKeyId(403, "The access key Id you provided does not exist in our records."),
  InvalidArgument(400, "Invalid Argument"),
  InvalidBucketName(400, "The specified bucket is not valid."),
  InvalidDigest(400, "The Content-MD5 you specified is not valid."),
  InvalidObjectState(403, "The operation is not valid for the current state of the object."),
  InvalidPart(400, "One or more of the specified parts could not be found."),
  InvalidPolicyDocument(400, "The content of the form does not meet the conditions specified in the policy document."),
  /**
   * 416 is the HTTP status for a range that cannot be satisfied.
   */
  InvalidRange(416, "The requested range cannot be satisfied."),
  InvalidSecurity(403, "The provided security credentials are not valid."),
  InvalidURI(400, "Couldn't parse the specified URI."),
  /**
   * Shares its message with MalformedXML; only the code name tells an ACL body apart from other
   * XML bodies.
   */
  MalformedACLError(400, "The XML you provided was not well-formed or did not validate against our published schema."),
  MalformedPOSTRequest(400, "The body of your POST request is not well-formed multipart/form-data."),
  MalformedXML(400, "The XML you provided was not well-formed or did not validate against our published schema."),
  MetadataTooLarge(400, "Your metadata headers exceed the maximum allowed metadata size."),
  MethodNotAllowed(405, "The specified method is not allowed against this resource."),
  NoSuchBucket(404, "The specified bucket does not exist."),
  NoSuchKey(404, "The specified key does not exist."),
  NoSuchObjectLockConfiguration(404, "The specified object does not have an ObjectLock configuration."),
  NoSuchUpload(404, "The specified multipart upload does not exist."),
  NoSuchVersion(404, "The specified version does not exist."),
  NotImplemented(501, "A header you provided implies functionality that is not implemented."),
  /**
   * Carries 304, which is not an error status: thrown in an S3Exception, it yields that status
   * just as every other code yields its own.
   */
  NotModified(304, "Not Modified"),
  ObjectLockConfigurationNotFoundError(404, "Object Lock configuration does not exist for this bucket."),
  PreconditionFailed(412, "At least one of the preconditions you specified did not hold."),
  /**
   * Answered with 400, not the HTTP 408 timeout status.
   */
  RequestTimeout(400, "Your socket connection to the server was not read from or written to within the timeout period."),
  SignatureDoesNotMatch(403, "The request signature we calculated does not match the signature you provided."),
  /**
   * One of only three 5xx codes here, with InternalError (500) and NotImplemented (501).
   */
  SlowDown(503, "Please reduce your request rate."),
  UnresolvableGrantByEmailAddress(400, "The email address you provided does not match any account on record."),
  UserKeyMustBeSpecified(400, "The bucket POST must contain the specified field name.");

  /**
   * Read through getHttpStatusCode; the values here range from 304 to 503.
   */
  private final int httpStatusCode;
  /**
   * Package-private and without a getter, so only code in this package reads the message.
   */
  final String message;

  S3ErrorCode(int httpStatusCode, String message) {
    this.httpStatusCode = httpStatusCode;
    this.message = message;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }
}
