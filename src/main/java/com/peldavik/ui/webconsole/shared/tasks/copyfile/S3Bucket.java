/*
 * Carries an S3 bucket URL, an access key id and secret, and an optional prefix, built through the
 * Builder and read back through getters. Job requires url, id and secret to be non-empty on either
 * side of a copy but never reads the prefix. getUrlWithPrefix joins url and prefix into one
 * string.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import java.io.Serializable;

public class S3Bucket implements Serializable {
    private static final long serialVersionUID = 1L;
    private String url;
    private String accessKeyId;
    private String accessKeySecret;
    private String prefix;

    public static class Builder {
        private String url;
        private String accessKeyId;
        private String accessKeySecret;
        private String prefix;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder accessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
            return this;
        }

        public Builder accessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
            return this;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public S3Bucket build() {
            return new S3Bucket(this);
        }
    }

    @Deprecated
    public S3Bucket() {
    }

    public S3Bucket(Builder builder) {
        this.url = builder.url;
        this.accessKeyId = builder.accessKeyId;
        this.accessKeySecret = builder.accessKeySecret;
        this.prefix = builder.prefix;
    }
    
    public String getUrl() {
        return url;
    }

    public String getUrlWithPrefix() {
        if (url == null || url.isEmpty()) {
            return url;
        } else if (prefix == null || prefix.isEmpty()) {
            return url;
        }

        return url + "/" + prefix;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }
    
    public String getPrefix() {
        return prefix;
    }
}
