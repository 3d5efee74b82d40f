/*
 * Streams every metric pool of MetricSystem through a PrometheusExporter, in a format chosen from
 * the request's Accept header. The default is the Prometheus text format, sent as "text/plain;
 * version=0.0.4". A header naming the protobuf MIME type together with the MetricFamily proto
 * parameter switches to delimited protobuf or protobuf text, depending on its encoding parameter.
 * The page is unprotected and marked plain text.
 */
package com.peldavik.statusserver;

import com.peldavik.common.ExpositionFormat;
import com.peldavik.common.PrometheusExporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.MetricSystem;
import com.peldavik.metrics.MetricsSource;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrometheusPage extends StatusPage {
    private final PrometheusExporter exporter;

    public PrometheusPage(MetricsSource metricsSource) {
        // The exporter is built once from the source's config and reused on every request.
        this.exporter = new PrometheusExporter(metricsSource.getConfig());
    }

    private static final String PROTOBUF_MIME = "application/vnd.google.protobuf";
    private static final String PROTO_PARAM = "proto=io.prometheus.client.MetricFamily";
    private static final String DELIMITED_PARAM = "encoding=delimited";
    private static final String TEXT_PARAM = "encoding=text";

    @Override
    @SneakyThrows
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        try {
            ExpositionFormat format = ExpositionFormat.PROMETHEUS_TEXT;
            String contentType = "text/plain; version=0.0.4";
            final String header = request.getHeader("Accept");
            // These are plain substring tests, so the order of the parts and any quality values in
            // the header play no part. Both the MIME type and the proto parameter must appear.
            final boolean containsProtobufMIME = header != null && (header.contains(PROTOBUF_MIME) && header.contains(PROTO_PARAM));
            // Delimited is tested first, so a header naming both encodings gets binary protobuf.
            // Example: Accept "application/vnd.google.protobuf;
            // proto=io.prometheus.client.MetricFamily; encoding=delimited" selects PROTOBUF, with
            // those three parts joined by "; " as the content type.
            if (containsProtobufMIME && header.contains(DELIMITED_PARAM)) {
                format = ExpositionFormat.PROTOBUF;
                List<String> parts = new ArrayList<>();
                parts.add(PROTOBUF_MIME);
                parts.add(PROTO_PARAM);
                parts.add(DELIMITED_PARAM);
                contentType = String.join("; ", parts);
            } else if (containsProtobufMIME && header.contains(TEXT_PARAM)) {
                format = ExpositionFormat.PROTOBUF_TEXT;
                List<String> parts = new ArrayList<>();
                parts.add(PROTOBUF_MIME);
                parts.add(PROTO_PARAM);
                parts.add(TEXT_PARAM);
                contentType = String.join("; ", parts);
            }

            // The content type and status are set before the output stream is fetched and written,
            // since the servlet container commits headers once the body starts.
            response.addHeader("Content-Type", contentType);
            response.setStatus(HttpServletResponse.SC_OK);
            OutputStream output = response.getOutputStream();
            this.exporter.export(format, MetricSystem.getInstance().getPools(), output);
            output.flush();
            output.close();
        } catch (ErrorResponseException e) {
            // The checked IOException escapes render, which declares no exceptions, only because
            // @SneakyThrows lets it through.
            throw new IOException(e);
        }
    }

    @Override
    public String getTitle() {
        return "Monitoring metrics (Prometheus format)";
    }

    @Override
    public String getPath() {
        return "/prometheus";
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public boolean isPlainText() {
        return true;
    }
}
