package com.peldavik.s3.acl2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import lombok.SneakyThrows;

import java.util.Map;

/**
 * A range can be specified in many different ways to read slices, suffixes and infinite ranges.
 * Each request has a specific range, the interesting methods are:
 *
 * #hasRange          : true if Range is specified
 * #getOffset         : the byte offset of the 0-th byte to return
 * #getLength         : if specified, the number of bytes to return
 */
public class RangeHeader {

    /**
     * Renders a Content-Range value such as "bytes 0-99/1000".
     */
    private static final String RANGE_FORMAT = "bytes %d-%d/%d";

    private final boolean hasRange;
    /**
     * -1 means unknown until setTotalLength is called.
     */
    private long totalLength = -1;
    private long length = -1;
    /**
     * -1 in offset or end means that side was omitted: "-500" gives offset -1, and "100-" gives
     * end -1.
     */
    private long offset;
    private long end;

    @SneakyThrows
    public RangeHeader(Map<String, String> requestHeader, String rangeHeaderName) {
        String rangeHeader = requestHeader.get(rangeHeaderName);
        if (Strings.isNullOrEmpty(rangeHeader)) {
            hasRange = false;
            offset = 0;
            end = -1;
        } else {
            try {
                String[] rangeValues = splitRangeHeader(rangeHeader);
                offset = parseStart(rangeValues);
                end = parseEnd(rangeValues);
                validateRange(offset, end);
            } catch (IllegalArgumentException e) {
                // Malformed numbers and a start after the end are reported as InvalidArgument.
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            } catch (UnsupportedOperationException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: Range query '%s', because %s", rangeHeader, e);
                // Multi-range and unusual forms are reported as NotImplemented rather than
                // invalid.
                throw new S3Exception(S3ErrorCode.NotImplemented, e);
            }
            hasRange = true;
        }
    }

    private static void validateRange(long offset, long end) {
        if (offset == -1 || end == -1) {
            return;
        }

        if (offset > end) {
            throw new IllegalArgumentException("Range start cannot be smaller than range end");
        }
    }

    private static String[] splitRangeHeader(String rangeHeader) {
        Preconditions.checkArgument(rangeHeader.startsWith("bytes="),
                "Range header value should start with bytes=");
        String sanitizedHeader = rangeHeader.substring("bytes=".length());
        String[] rangeSpecs = sanitizedHeader.split(","); // multi-part aware
        if (rangeSpecs.length != 1) {
            throw new UnsupportedOperationException("Multi-range requests are not supported yet.");
        }
        String range = rangeSpecs[0];
        String[] rangeValues = range.split("-");
        // "bytes=-" splits to zero parts and is rejected; "-" must be present so a bare number is
        // rejected too.
        if (!range.contains("-") || rangeValues.length == 0 || rangeValues.length > 2) {
            throw new UnsupportedOperationException("Range should be one of x-y or x- or -y format.");
        }
        return rangeValues;
    }

    private static long parseStart(String[] rangeValues) {
        return Strings.isNullOrEmpty(rangeValues[0]) ? -1 : Long.parseLong(rangeValues[0]);
    }

    private static long parseEnd(String[] rangeValues) {
        return rangeValues.length < 2 ? -1 : Long.parseLong(rangeValues[1]);
    }

    /**
     * Resolves the offset, end and length against the object size. For a size of 1000: "100-"
     * gives 100..999, length 900; "-300" gives 700..999, length 300.
     */
    private void applyTotalLength(long totalLength) {
        this.totalLength = totalLength;

        if (!hasRange) {
            offset = 0;
            // An empty object gets end 0, not -1, so the range stays nonnegative.
            end = totalLength == 0 ? 0 : totalLength - 1;
            length = totalLength;
            return;
        }

        if (offset >= 0) {
            // range: 100-2000 where end is > totalLength
            // range: 100-     where end is not defined
            end = clampEnd(end, totalLength);
        } else {
            // offset is undefined, since it's a range: -2000 (last 2000 bytes)
            offset = computeLength(end, totalLength);
            // now, end without range can be recalculated
            end = totalLength - 1; // inclusive, zero-indexed!
        }
        // A range starting at or past the end cannot be satisfied; offset 0 stays accepted so an
        // empty object can still be fetched.
        if (offset > 0 && offset >= totalLength) {
            throw new S3Exception(S3ErrorCode.InvalidRange);
        }
        // Capped by totalLength so the length never exceeds the object size.
        length = Math.min(end - offset + 1, totalLength);
    }

    private static long computeLength(long offset, long totalLength) {
        // A suffix longer than the object starts at offset 0, giving the whole object.
        return offset > totalLength ? 0 : totalLength - offset;
    }

    private static long clampEnd(long end, long totalLength) {
        if (totalLength == 0) {
            return 0;
        }
        if (end != -1 && end < totalLength) {
            return end;
        } else {
            return totalLength - 1;
        }
    }

    public boolean hasRange() {
        return hasRange;
    }

    public void setTotalLength(long totalLength) {
        applyTotalLength(totalLength);
    }

    public long getOffset() {
        assertValid();
        return offset;
    }

    public long getLength() {
        // Without a range, the length is the full size, and -1 if the total length was never set.
        if (!hasRange) {
            return totalLength;
        } else {
            assertValid();
            return length;
        }
    }

    @Override
    public String toString() {
        assertValid();
        return "[" + offset + "; " + end + "]";
    }

    public String toContentRangeHeader() {
        assertValid();
        return String.format(RANGE_FORMAT, offset, end, totalLength);
    }

    /**
     * Checked only with assertions enabled; valid only after setTotalLength.
     */
    private void assertValid() {
        assert offset >= 0;
        assert end >= 0;
        assert totalLength >= 0;
        assert length >= 0;
    }
}
