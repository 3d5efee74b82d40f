package com.peldavik.s3.request;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import lombok.SneakyThrows;

/**
 * Serves the S3 browser: GET and HEAD requests on the browser bucket name (the host name
 * browserBucketName.domain) are answered with the browser's files, the class path resources
 * under s3browser/, instead of going to the S3 handlers; index.html for the bucket itself.
 */
public class ServletAccessPolicy {

    private static final String RESOURCE_DIR = "s3browser/";
    private static final String INDEX = "index.html";

    private final String browserBucketName;

    public ServletAccessPolicy(String browserBucketName) {
        this.browserBucketName = browserBucketName;
    }

    boolean isAllowed(HttpServletRequest request, RequestContext context) {
        // Only a host that names a bucket, and only reads; other methods on that bucket name still
        // go to the S3 handlers.
        return context.getBucket().hasBucketName()
                && browserBucketName.equals(context.getBucket().getBucketName())
                && ("GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod()));
    }

    /** Writes the file's answer; returns its HTTP status. */
    @SneakyThrows
    long serve(String objectName, HttpServletRequest request, HttpServletResponse response) {
        // With no object name, meaning the bucket itself, index.html is served.
        String name = Strings.isNullOrEmpty(objectName) ? INDEX : objectName;
        // A name holding ".." is never looked up and gets 404, so only resources under s3browser/
        // are served.
        InputStream content = name.contains("..") ? null
                : ServletAccessPolicy.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + name);
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            // The answer is already sent; the status is returned as well.
            return HttpServletResponse.SC_NOT_FOUND;
        }
        try (InputStream in = content) {
            byte[] body = ByteStreams.toByteArray(in);
            // Guessed from the file extension; an unknown one falls back to
            // application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(name);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(contentType == null ? "application/octet-stream" : contentType);
            // HEAD gets the same status, type and length as GET, only without the body.
            response.setContentLength(body.length);
            if (!"HEAD".equals(request.getMethod())) {
                response.getOutputStream().write(body);
            }
        }
        return HttpServletResponse.SC_OK;
    }
}
