/*
 * Bundles up to four endpoint descriptions for one side of a copy: a Peldavik volume, an S3
 * bucket, an Azure container or a bare external storage location uuid. The Builder only stores
 * what it is given, and build() copies the four references across. Any field left unset stays
 * null, and no combination is rejected here; Job.determineTypeAndValidate does the checking when
 * getJobType runs.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import java.io.Serializable;

/**
 * A copy endpoint. Several kinds can be set at once, but Job uses only the first in the order
 * Peldavik, S3, Azure, external uuid.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;
    private Peldavik peldavik;
    private S3Bucket s3Bucket;
    private AzureContainer azureContainer;
    /**
     * Counts only when non-empty and the other three are null, and only for a destination; a
     * source never reaches it.
     */
    private String externalStorageLocationUuid;

    public static class Builder {
        private Peldavik peldavik;
        private S3Bucket s3Bucket;
        private AzureContainer azureContainer;
        private String externalStorageLocationUuid;

        public Builder peldavik(Peldavik peldavik) {
            this.peldavik = peldavik;
            return this;
        }

        public Builder s3Bucket(S3Bucket s3Bucket) {
            this.s3Bucket = s3Bucket;
            return this;
        }
        
        public Builder azureContainer(AzureContainer azureContainer) {
            this.azureContainer = azureContainer;
            return this;
        }
        
        public Builder externalStorageLocationUuid(
                String externalStorageLocationUuid) {
            this.externalStorageLocationUuid = externalStorageLocationUuid;
            return this;
        }

        public Location build() {
            return new Location(this);
        }
    }

    /**
     * Leaves all four fields null, which Job rejects for either side as having no endpoint at all.
     */
    @Deprecated
    public Location() {
    }

    public Location(Builder builder) {
        this.peldavik = builder.peldavik;
        this.s3Bucket = builder.s3Bucket;
        this.azureContainer = builder.azureContainer;
        this.externalStorageLocationUuid = builder.externalStorageLocationUuid;
    }

    public Peldavik getPeldavik() {
        return peldavik;
    }

    public S3Bucket getS3Bucket() {
        return s3Bucket;
    }
    
    public AzureContainer getAzureContainer() {
        return azureContainer;
    }

    public String getExternalStorageLocationUuid() {
        return externalStorageLocationUuid;
    }
}
