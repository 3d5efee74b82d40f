/*
 * Writes the outcome of an asynchronous request to its context. onSuccess runs the response
 * function on the timer and writes the result. An S3Exception from the function or the write goes
 * to onFailure, which writes the error.
 */
package com.peldavik.s3.multipart;

import com.peldavik.metrics.MetricTimer;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.request.RequestContext;
import com.peldavik.s3.request.S3Servlet;

import java.util.function.Function;

class ResponseTask implements ExecutableTask {
    final private RequestContext context;
    final private Function<MetricTimer, HttpResponse> function;
    final private MetricTimer request;
    final private Checks owner;
    
    ResponseTask(final Checks owner,
                 final RequestContext context,
                 final Function<MetricTimer, HttpResponse> function,
                 final MetricTimer request) {
        this.owner = owner;
        this.context = context;
        this.function = function;
        this.request = request;
    }

    @Override
    public void onSuccess() {
        try {
            S3Servlet.writeResponse(context, function.apply(request));
        } catch (S3Exception ex) {
            onFailure(ex);
        }
    }

    @Override
    public void onFailure(S3Exception ex) {
        try {
            S3Servlet.handleError(this.context, ex);
        } finally {
            // Runs in finally so the timer is stopped even when writing the error throws.
            request.stop();
        }
    }
}
