/*
 * Checks that an open-ended byte range starting beyond the object's size fails with InvalidRange.
 */
package com.peldavik.s3.acl2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import org.junit.jupiter.api.Test;

/**
 * Resolving a Range header against the object size.
 */
public class RangeHeaderTest {

    @Test
    public void aRangeStartingPastTheEndIsNotSatisfiable() {
        RangeHeader range = new RangeHeader(Collections.singletonMap("Range", "bytes=2000-"), "Range");
        // Bytes of a 1000-byte object run from 0 to 999, so a start of 2000 cannot be served.
        S3Exception e = assertThrows(S3Exception.class, () -> range.setTotalLength(1000));
        assertEquals(S3ErrorCode.InvalidRange, e.getErrorCode());
    }
}
