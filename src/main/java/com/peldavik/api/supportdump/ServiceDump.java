package com.peldavik.api.supportdump;

import java.io.File;

/** The dump of one service: its archive (null when none was written) and the upload's HTTP status. */
public class ServiceDump {
    private final File dumpFile;
    /**
     * The upload's HTTP status, or 502 when the transfer itself failed.
     */
    private final int s3UploadResponseCode;

    ServiceDump(File dumpFile, int s3UploadResponseCode) {
        this.dumpFile = dumpFile;
        this.s3UploadResponseCode = s3UploadResponseCode;
    }

    public File getDumpFile() {
        return dumpFile;
    }

    /** 0 when the dump was not uploaded. */
    public int getS3UploadResponseCode() {
        return s3UploadResponseCode;
    }
}
