/*
 * Parses the range and conditional headers of an object read and tests them against a stored
 * object. The constructor reads Range, If-Modified-Since, If-Unmodified-Since, If-Match and
 * If-None-Match from the header map once. An unparsable date becomes an InvalidArgument
 * S3Exception. checkPreconditions later compares the saved values with the object's last-modified
 * time and ETag, and getRange hands the parsed range to the response builder.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.peldavik.s3.acl.S3Object;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class ConditionalHeaders  {

    private final RangeHeader range;
    /**
     * Zero stands for an absent or empty header and turns its check off; the same holds for
     * ifUnmodifiedSince.
     */
    private final long ifModifiedSince;
    private final long ifUnmodifiedSince;
    /**
     * Null when the header is absent or empty, which skips the check; otherwise the ETags with
     * quotes removed. The same holds for ifNoneMatch.
     */
    private final List<String> ifMatch;
    private final List<String> ifNoneMatch;

    @SneakyThrows
    ConditionalHeaders(Map<String, String> headers) {
        super();
        try {
            range = new RangeHeader(headers, "Range");
            ifModifiedSince = Strings.isNullOrEmpty(headers.get("If-Modified-Since")) ? 0 :
                    HttpDates.parseRfc1123(headers.get("If-Modified-Since"));
            ifUnmodifiedSince = Strings.isNullOrEmpty(headers.get("If-Unmodified-Since")) ? 0 :
                    HttpDates.parseRfc1123(headers.get("If-Unmodified-Since"));
            ifMatch = parseETags(headers.get("If-Match"));
            ifNoneMatch = parseETags(headers.get("If-None-Match"));
        } catch (DateTimeParseException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
    }

    public void checkPreconditions(S3Object object) throws S3Exception {
        // HTTP dates carry whole seconds, so the time is cut to the second first. For example,
        // 1500 ms becomes 1000, which is not after an If-Modified-Since of 1000, so the result is
        // NotModified.
        final long lastModifiedMs = object.getLastModifiedMs() / 1000 * 1000;
        if (ifModifiedSince > 0 && lastModifiedMs <= ifModifiedSince) {
            throw new S3Exception(S3ErrorCode.NotModified);
        }
        if (ifUnmodifiedSince > 0 && lastModifiedMs > ifUnmodifiedSince) {
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }
        // The checks run in order and the first failing one throws, so a failed date check wins
        // over an ETag check.
        if (ifMatch != null && !ifMatch.contains(object.getEtag())) {
            throw new S3Exception(S3ErrorCode.PreconditionFailed);
        }
        if (ifNoneMatch != null && ifNoneMatch.contains(object.getEtag())) {
            throw new S3Exception(S3ErrorCode.NotModified);
        }
    }

    /**
     * @return range parameters.
     */
    public RangeHeader getRange() {
        return range;
    }

    /**
     * @param header ETag header of the request.
     * @return ETags listed in the header with surrounding quotes removed; null if the header is empty.
     */
    @SneakyThrows
    static List<String> parseETags(String header) {
        if (Strings.isNullOrEmpty(header)) return null;
        // A wildcard is refused as InvalidArgument rather than matched.
        if (header.equals("*")) throw new S3Exception(S3ErrorCode.InvalidArgument);

        final List<String> names = new ArrayList<>();
        for (String etag: header.split(",")) {
            etag = etag.trim();
            // Surrounding double quotes are stripped, so the header "a", b yields [a, b].
            if ((etag.charAt(0) == '"') && (etag.charAt(etag.length() - 1) == '"')) {
                names.add(etag.substring(1, etag.length() - 1));
            } else {
                names.add(etag);
            }
        }
        return names;
    }

}
