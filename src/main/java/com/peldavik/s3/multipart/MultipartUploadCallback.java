/*
 * Finishes a part upload once the uploader reports back. On success it writes the put response,
 * which takes over the timer. On failure it sends the error and stops the timer. A failure while
 * building or writing the success response is routed to the failure path.
 */
package com.peldavik.s3.multipart;

import com.peldavik.metrics.MetricTimer;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl2.ObjectResponseFactory;
import com.peldavik.s3.acl2.PutObjectRequest;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.request.S3Servlet;

class MultipartUploadCallback
        implements ExecutableTask {
    final PutObjectRequest request;
    final S3Object target;
    final MetricTimer timer;
    final MultipartOperations owner;

    MultipartUploadCallback(MultipartOperations owner, PutObjectRequest request,
                            S3Object target, MetricTimer timer) {
        this.owner = owner;
        this.request = request;
        this.target = target;
        this.timer = timer;
    }

    @Override
    public void onSuccess() {
        try {
            S3Servlet.writeResponse(request.getRequest(),
                    ObjectResponseFactory.createPutResponse(request, target, timer)
            );
        } catch (S3Exception e) {
            // Routing the error through onFailure makes sure the client gets an error reply and
            // the timer is stopped.
            onFailure(e);
        }
    }

    @Override
    public void onFailure(S3Exception e) {
        try {
            // If handleError itself throws, that exception propagates after the timer is stopped.
            S3Servlet.handleError(request.getRequest(), e);
        } finally {
            // The timer is stopped even when sending the error fails.
            timer.stop();
        }
    }
}
