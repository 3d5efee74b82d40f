package com.peldavik.s3.multipart;

import com.peldavik.s3.acl2.S3Exception;

import java.io.IOException;

/**
 * What runs once an asynchronous step of a request (reading an upload's body, storing the object)
 * has finished: onSuccess when it succeeded, onFailure with the S3 error otherwise.
 */
interface ExecutableTask {

    void onSuccess();

    /**
     * onFailure may itself throw IOException, which the caller must handle.
     */
    void onFailure(S3Exception e) throws IOException;
}
