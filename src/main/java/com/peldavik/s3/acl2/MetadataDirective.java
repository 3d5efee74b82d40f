/*
 * Maps the x-amz-metadata-directive header to one of three directives. It defaults to COPY when
 * the header is missing or empty and rejects unknown values with InvalidArgument.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;

import java.util.Map;

import lombok.SneakyThrows;

/** Values of the x-amz-metadata-directive header. */
public enum MetadataDirective {
    COPY("COPY"), REPLACE("REPLACE"), MERGE("MERGE");

    private final String headerValue;

    private MetadataDirective(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public String toString() {
        return headerValue;
    }

    @SneakyThrows
    static MetadataDirective fromHeaders(Map<String, String> headers) {
        String value = headers.get("x-amz-metadata-directive");
        if (Strings.isNullOrEmpty(value)) {
            return COPY;
        } else {
            for (MetadataDirective directive : MetadataDirective.values()) {
                if (directive.headerValue.equalsIgnoreCase(value)) {
                    return directive;
                }
            }
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
    }
}
