/*
 * Builds the answer for a finished upload that started through readObjectAsync. apply receives the
 * upload's timer, asks the bucket client's CORS policy for headers from the request method, the
 * request headers and whether the bucket and object names are set, then passes them with the
 * request and object to createPostObjectResponse.
 */
package com.peldavik.s3.multipart;

import com.peldavik.client.bucket.BucketClient;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.s3.acl2.BatchDeleteRequest;
import com.peldavik.s3.acl2.ObjectResponseFactory;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl.S3Object;

import java.util.function.Function;

class ObjectResponseFunction implements Function<MetricTimer, HttpResponse> {
  final BucketClient client;
  final BatchDeleteRequest request;
  final S3Object object;
  final Checks owner;

  ObjectResponseFunction(
      Checks owner,
      BucketClient client,
      BatchDeleteRequest request,
      S3Object object) {
    this.owner = owner;
    this.client = client;
    this.request = request;
    this.object = object;
  }

  /**
   * Everything the response needs comes from the fields set at construction.
   */
  @Override
  public HttpResponse apply(MetricTimer timer) {
    return ObjectResponseFactory.createPostObjectResponse(
        client
            .getCorsPolicy()
            .corsHeaders(
                request.getRequest().getMethod(),
                request.getRequest().getHeaders(),
                request.getBucket().hasBucketName(),
                request.getBucket().hasObjectName()),
        request,
        object,
        timer);
  }
}
