package com.peldavik.systemstate;

/**
 * The live state of the services the registry has sessions with: whether a service is reachable
 * now and when it was last seen.
 */
public interface ServiceDirectory {
    /**
     * Keyed by service uuid; every query below answers for a single service.
     */
    boolean isReachable(String serviceUuid);

    /** Timestamp in milliseconds of the last contact with the service, 0 if none. */
    long getLastSeenMs(String serviceUuid);

    /** Timestamp in milliseconds when the service last started, 0 if unknown. */
    long getStartedAtMs(String serviceUuid);

    /** The release version the service reported, empty if unknown. */
    String getReleaseVersion(String serviceUuid);
}
