package com.peldavik.metadata.copy;

import com.google.common.base.Strings;

import java.util.List;

/**
 * A copy the scheduler hands to the copy worker services as several jobs (the segments of a file or
 * the parts of a multipart upload), and the copy ids those jobs run under.
 *
 * <p>Copy ids: the job id "copyId;source|target" (one field separator, see CopyScheduler) is the
 * upload key; part i runs as "uploadKey;part_i", an S3 part additionally carries its upload id
 * ("uploadKey;part_i;uploadId"), and the S3 upload id itself is kept under "uploadKey;part_uploadId".
 * File segments run as "fileId;segment_i".
 */
public interface CopyTask {

    String PART_PREFIX = "part_";
    String SEGMENT_PREFIX = "segment_";
    String UPLOAD_ID_PART = PART_PREFIX + "uploadId";

    /** Creates the copy worker jobs of the not yet created parts. */
    List<CopyworkerJob> createParts();

    /** Submits the jobs of this copy. */
    void start();

    /** Stops this copy; parts still running are aborted. */
    void cancel();

    static String formatPartName(String uploadKey, int partNumber) {
        // For example, upload key "c;s|t" and part 3 give "c;s|t;part_3".
        return uploadKey + CopyScheduler.fieldSeparator + PART_PREFIX + partNumber;
    }

    static String buildCopyId(String fileId, int segmentIndex) {
        // For example, file id "f" and segment 2 give "f;segment_2".
        return fileId + CopyScheduler.fieldSeparator + SEGMENT_PREFIX + segmentIndex;
    }

    /** Whether the id is the entry holding the upload id of an S3 multipart upload. */
    static boolean isS3UploadId(String copyId) {
        // For example, "c;s|t;part_uploadId" is true; "c;s|t;part_2;U" is false.
        return copyId.endsWith(CopyScheduler.fieldSeparator + UPLOAD_ID_PART);
    }

    /** Whether the id is the copy of one part of an S3 multipart upload. */
    static boolean isS3PartCopy(String copyId) {
        // split reads the separator as a regular expression; "c;s|t;part_2;U" splits into four
        // fields, with the part in field 2.
        String[] fields = copyId.split(CopyScheduler.fieldSeparator);
        return fields.length == 4 && fields[2].startsWith(PART_PREFIX);
    }

    /** The part number of an S3 part copy id. */
    static int getPartNumber(String copyId) {
        assert isS3PartCopy(copyId) : copyId;
        String part = copyId.split(CopyScheduler.fieldSeparator)[2];
        // With assertions off, a malformed id fails here with NumberFormatException.
        return Integer.parseInt(part.substring(PART_PREFIX.length()));
    }

    /** Whether a copy status entry stands for no copy of its own (no id, or an upload id entry). */
    static boolean isEmpty(String copyId) {
        // A null or empty id counts as empty, like the upload id entry.
        return Strings.isNullOrEmpty(copyId) || isS3UploadId(copyId);
    }
}
