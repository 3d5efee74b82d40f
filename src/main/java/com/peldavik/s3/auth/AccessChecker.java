/*
 * Rejects with AccessDenied any principal whose isAnonymous() is true; every other principal
 * passes.
 */
package com.peldavik.s3.auth;

import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;

public class AccessChecker {
    public static void assertNotDenied(final S3Principal principal) throws S3Exception {
        if (principal.isAnonymous())
            throw new S3Exception(S3ErrorCode.AccessDenied);
    }
}
