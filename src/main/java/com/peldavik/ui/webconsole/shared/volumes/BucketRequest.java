/*
 * Names one bucket inside one volume for a request. Because the Builder-taking constructor is
 * private, build() is the only way to fill the fields. Both values stay null unless set, and
 * nothing checks them against each other.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

public class BucketRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String volumeUuid;
    private String bucketName;

    public static class Builder {
        private String volumeUuid;
        private String bucketName;

        public Builder volumeUuid(String volumeUuid) {
            this.volumeUuid = volumeUuid;
            return this;
        }

        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public BucketRequest build() {
            return new BucketRequest(this);
        }
    }

    public BucketRequest() {}

    /**
     * Private, so callers go through Builder.build(). The public no-argument constructor instead
     * gives an instance whose getters both return null.
     */
    private BucketRequest(Builder builder) {
        this.volumeUuid = builder.volumeUuid;
        this.bucketName = builder.bucketName;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public String getBucketName() {
        return bucketName;
    }
}
