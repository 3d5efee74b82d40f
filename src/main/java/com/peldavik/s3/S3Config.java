package com.peldavik.s3;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.BytesConstant;
import com.peldavik.constants.IntegerConstant;

/** Settings of the S3 proxy: request limits, budgets and the worker pool. */
public class S3Config {
    /** Most keys one object listing returns. */
    public static final IntegerConstant MAX_KEYS = new IntegerConstant("s3.maxKeys", 1000);
    /** Most entries a listing of parts or versions returns. */
    public static final IntegerConstant maxListItems = new IntegerConstant("s3.maxListItems", 1000);
    /** Highest part number of a multipart upload. */
    public static final IntegerConstant MAX_PART_NUMBER = new IntegerConstant("s3.maxPartNumber", 10000);
    /** Most parts one multipart upload may hold; its digit count sets the width of part file names. */
    public static final IntegerConstant MAX_MULTIPART_PART_COUNT =
            new IntegerConstant("s3.maxMultipartPartCount", 10000);
    /**
     * 5L keeps the product a long: 5 * 1024^3 is 5368709120 (5 GiB), beyond the int range.
     */
    public static final BytesConstant MAX_PART_SIZE =
            new BytesConstant("s3.maxPartSize", 5L * 1024 * 1024 * 1024);
    /**
     * 5 TiB; the long literal again keeps the product from overflowing int.
     */
    public static final BytesConstant maxObjectSize =
            new BytesConstant("s3.maxObjectSize", 5L * 1024 * 1024 * 1024 * 1024);
    /** Most bytes of user metadata headers per object. */
    public static final BytesConstant maxMetadataSize = new BytesConstant("s3.maxMetadataSize", 2 * 1024);
    public static final IntegerConstant maxAclEntries = new IntegerConstant("s3.maxAclEntries", 100);
    public static final IntegerConstant maxFormContentSize =
            new IntegerConstant("s3.maxFormContentSize", 200000);
    /** Validity of a presigned URL when the request names none. */
    public static final IntegerConstant DEFAULT_EXPIRES_SECONDS =
            new IntegerConstant("s3.presign.defaultExpiresSeconds", 900);
    /** Bounds of the validity a presigned request may ask for (X-Amz-Expires, in seconds). */
    public static final IntegerConstant MIN_EXPIRES = new IntegerConstant("s3.presign.minExpiresSeconds", 1);
    /**
     * 604800 seconds are seven days.
     */
    public static final IntegerConstant MAX_EXPIRES = new IntegerConstant("s3.presign.maxExpiresSeconds", 604800);
    public static final BooleanConstant disableKeepAlive = new BooleanConstant("s3.disableKeepAlive", false);
    /** Bytes in flight for downloads and uploads; 0 for either turns budgeting off. */
    public static final BytesConstant downloadBudgetBytes = new BytesConstant("s3.downloadBudgetBytes", 0);
    /**
     * Default 0: uploads are not budgeted unless this is configured.
     */
    public static final BytesConstant uploadBudgetBytes = new BytesConstant("s3.uploadBudgetBytes", 0);
    public static final IntegerConstant workerThreads = new IntegerConstant("s3.workerThreads", 16);
}
