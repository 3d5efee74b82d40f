/*
 * Checks the x-amz-copy-source conditional headers of a copy request against the source object.
 * The constructor reads the two date headers and the two ETag lists once and turns any parse
 * failure into InvalidArgument. checkPreconditions then applies each condition that was set and
 * throws PreconditionFailed on the first one that fails.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.peldavik.s3.acl.S3Object;

import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class CopySourceConditionalHeaders {
  private final long modifiedSince;
  private final long unmodifiedSince;
  private final List<String> ifMatchETags;
  private final List<String> ifNoneMatchETags;

  /**
   * SneakyThrows lets the checked S3Exception leave the constructor without being declared. A date
   * of 0 means the header was absent.
   */
  @SneakyThrows
  CopySourceConditionalHeaders(Map<String, String> httpGetHeaders) {
    try {
      modifiedSince = !Strings.isNullOrEmpty(httpGetHeaders.get("x-amz-copy-source-if-modified-since")) ?
          HttpDates.parseRfc1123(httpGetHeaders.get("x-amz-copy-source-if-modified-since")) : 0;
      unmodifiedSince = !Strings.isNullOrEmpty(httpGetHeaders.get("x-amz-copy-source-if-unmodified-since")) ?
          HttpDates.parseRfc1123(httpGetHeaders.get("x-amz-copy-source-if-unmodified-since")) : 0;
      ifMatchETags            = ConditionalHeaders.parseETags(httpGetHeaders.get("x-amz-copy-source-if-match"));
      ifNoneMatchETags        = ConditionalHeaders.parseETags(httpGetHeaders.get("x-amz-copy-source-if-none-match"));
    } catch (IllegalArgumentException | DateTimeParseException e) {
      throw new S3Exception(S3ErrorCode.InvalidArgument, e);
    }
  }

  /**
   * The dates are compared directly with getLastModifiedMs, so both must use the same unit. With
   * modifiedSince 1000, an object modified at 1000 fails, because it must be strictly newer. With
   * unmodifiedSince 1000, the same object passes. A null ETag list skips its check.
   */
  public void checkPreconditions(S3Object object) throws S3Exception {
    if (modifiedSince > 0) {
      if (object.getLastModifiedMs() <= modifiedSince) {
        throw new S3Exception(S3ErrorCode.PreconditionFailed);
      }
    }
    if (unmodifiedSince > 0) {
      if (object.getLastModifiedMs() > unmodifiedSince) {
        throw new S3Exception(S3ErrorCode.PreconditionFailed);
      }
    }
    if (ifMatchETags != null) {
      if (!ifMatchETags.contains(object.getEtag())) {
        throw new S3Exception(S3ErrorCode.PreconditionFailed);
      }
    }
    if (ifNoneMatchETags != null) {
      if (ifNoneMatchETags.contains(object.getEtag())) {
        throw new S3Exception(S3ErrorCode.PreconditionFailed);
      }
    }
  }
}
