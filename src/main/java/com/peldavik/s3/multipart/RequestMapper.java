/*
 * Builds the HTTP response for a put request once a MetricTimer is supplied. The factory first
 * creates the put response from the request, destination object and timer. The dispatcher then
 * applies the request's headers to that response using the bucket client.
 */
package com.peldavik.s3.multipart;

import com.peldavik.client.bucket.BucketClient;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl2.ObjectResponseFactory;
import com.peldavik.s3.acl2.PutObjectRequest;
import com.peldavik.s3.handler.RequestDispatcher;

import java.util.function.Function;

class RequestMapper implements Function<MetricTimer, HttpResponse> {
    final private PutObjectRequest request;
    final private S3Object destination;
    final private BucketClient client;
    final private Checks owner;
    
    RequestMapper(final Checks owner,
                  final PutObjectRequest request,
                  final S3Object destination,
                  final BucketClient client) {
        this.owner = owner;
        this.request = request;
        this.destination = destination;
        this.client = client;
    }

    /**
     * The parameter named request is the MetricTimer; this.request is the PutObjectRequest, so the
     * qualifier decides which one each call receives.
     */
    @Override
    public HttpResponse apply(final MetricTimer request) {
        return RequestDispatcher.applyHeaderRequest(this.request, 
                                                    ObjectResponseFactory.createPutResponse(this.request,
                                                                         destination, 
                                                                         request), 
                                                    client);
    }
}
