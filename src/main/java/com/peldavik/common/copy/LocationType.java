package com.peldavik.common.copy;

/** Where a copy location lies: a volume, an S3 bucket, an Azure container or an external location. */
public enum LocationType {
    /**
     * Reordering the constants changes their ordinal() values and compareTo order.
     */
    PELDAVIK,
    S3,
    AZURE,
    EXTERNAL_LOCATION
}
