package com.peldavik.foundation;

public class VersionManagement {
    /**
     * Release label reported by the service, for example in crash reports.
     */
    public static final String RELEASE_VERSION = "4.6 (b5586d07fc)";

    // The date of this release.
    public static final String RELEASE_DATE = "20251127";
}
