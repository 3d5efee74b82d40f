package com.peldavik.bridge;

/**
 * Stand-in for the settings of the native library's buffer pool (see {@link Bridge}): the
 * default configuration has the native pool disabled.
 */
public class BridgeConfig {

    private final boolean enabled;
    private final String deviceName;
    private final int port;
    private final long maxSize;
    private final long timeout;
    private final long statsInterval;

    public BridgeConfig() {
        this.enabled = false;
        this.deviceName = "";
        this.port = -1;
        this.maxSize = 0;
        this.timeout = 0;
        this.statsInterval = 0;
    }

    /**
     * The native pool's settings as a tool gives them; the last two (a mode name and a flag) steer
     * only the native pool, which this stand-in does not have.
     */
    public BridgeConfig(boolean enabled, String deviceName, int port, long maxSize, String mode,
            boolean flag) {
        this.enabled = enabled;
        this.deviceName = deviceName;
        this.port = port;
        this.maxSize = maxSize;
        this.timeout = 0;
        this.statsInterval = 0;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getPort() {
        return port;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getStatsInterval() {
        return statsInterval;
    }
}
