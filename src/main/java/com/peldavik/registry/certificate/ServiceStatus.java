/*
 * Holds an immutable snapshot of a service: when it was last seen in milliseconds, whether it is
 * available, and its release version. UNKNOWN stands for a service with no data.
 */
package com.peldavik.registry.certificate;

public class ServiceStatus {
    public static final ServiceStatus UNKNOWN = new ServiceStatus(0, false, "unknown");

    private final long lastSeenMs;
    private final boolean available;
    private final String releaseVersion;

    public ServiceStatus(final long lastSeenMs, final boolean available,
                         final String releaseVersion) {
        // With assertions enabled, an available status must have a positive lastSeenMs; new
        // ServiceStatus(0, true, v) fails, while UNKNOWN's (0, false) passes.
        assert !available || lastSeenMs > 0 : "available but last seen ms " + lastSeenMs;

        this.lastSeenMs = lastSeenMs;
        this.available = available;
        this.releaseVersion = releaseVersion;
    }

    public boolean getIsAvailable() {
        return available;
    }

    public long getLastSeenMs() {
        return lastSeenMs;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }
}
