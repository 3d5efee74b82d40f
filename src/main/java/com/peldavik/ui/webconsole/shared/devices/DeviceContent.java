/*
 * Describes one piece of content held on a device: its kind, the service it belongs to, whether it
 * is available, two millisecond-style time values and details of where it was last seen. Values
 * are set only through the nested Builder, whose build method is the only caller of the private
 * full constructor. No method changes a field after construction. The public no-arg constructor
 * yields an instance whose fields are all at their defaults.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;

public class DeviceContent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each constant carries a separate label returned by getName, which differs from the enum's
     * own name(). For example, DIR_DEVICE.name() is "DIR_DEVICE" while DIR_DEVICE.getName() is
     * "registry".
     */
    public enum ContentType {
        DATA_DEVICE("data"),
        METADATA_DEVICE("metadata"),
        DIR_DEVICE("registry");
    
        private String name;
    
        private ContentType(String name) {
            this.name = name;
        }
    
        public String getName() {
            return this.name;
        }

    };

    private ContentType contentType;
    private String serviceUuid;
    /**
     * Primitive fields default to false and 0 when the builder never sets them. So a 0 timestamp
     * can mean either unset or an actual zero value.
     */
    private boolean available;
    private long lastSeenTimestamp;
    private long upToDateUntilMs;
    private String lastSeenServiceUuid;
    private String lastSeenServiceName;
    private String lastSeenMountPath;

    public static class Builder {
        private ContentType contentType;
        private String serviceUuid;
        private long lastSeenTimestamp;
        private long upToDateUntilMs;
        private boolean available;
        private String lastSeenServiceUuid;
        private String lastSeenServiceName;
        private String lastSeenMountPath;

        public Builder() {
        }

        public Builder contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Stores the argument in serviceUuid even though the parameter is named peerUuid.
         */
        public Builder serviceUuid(String peerUuid) {
            this.serviceUuid = peerUuid;
            return this;
        }

        public Builder lastSeenTimestamp(long lastSeenTimestamp) {
            this.lastSeenTimestamp = lastSeenTimestamp;
            return this;
        }

        public Builder upToDateUntilMs(long upToDateUntilMs) {
            this.upToDateUntilMs = upToDateUntilMs;
            return this;
        }

        public Builder available(boolean available) {
            this.available = available;
            return this;
        }

        public Builder lastSeenServiceUuid(String lastSeenServiceUuid) {
            this.lastSeenServiceUuid = lastSeenServiceUuid;
            return this;
        }

        public Builder lastSeenServiceName(String lastSeenServiceName) {
            this.lastSeenServiceName = lastSeenServiceName;
            return this;
        }

        public Builder lastSeenMountPath(String lastSeenMountPath) {
            this.lastSeenMountPath = lastSeenMountPath;
            return this;
        }

        public DeviceContent build() {
            return new DeviceContent(this);
        }
    }

    /**
     * Leaves contentType and all strings null, available false and both long fields 0.
     */
    public DeviceContent() {
    }

    /**
     * Private, so outside code can only get a filled-in instance through Builder.build. The
     * builder's values are copied as they are, with no checks.
     */
    private DeviceContent(Builder builder) {
        this.contentType = builder.contentType;
        this.serviceUuid = builder.serviceUuid;
        this.lastSeenTimestamp = builder.lastSeenTimestamp;
        this.upToDateUntilMs = builder.upToDateUntilMs;
        this.available = builder.available;
        this.lastSeenServiceUuid = builder.lastSeenServiceUuid;
        this.lastSeenServiceName = builder.lastSeenServiceName;
        this.lastSeenMountPath = builder.lastSeenMountPath;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public boolean getAvailable() {
        return available;
    }

    public String getLastSeenServiceUuid() {
        return lastSeenServiceUuid;
    }

    public String getLastSeenServiceName() {
        return lastSeenServiceName;
    }

    public String getLastSeenMountPath() {
        return lastSeenMountPath;
    }

    /**
     * Returns the stored upToDateUntilMs unchanged. This class never compares it with
     * lastSeenTimestamp or the current time.
     */
    public long getUpToDateUntilMs() {
        return upToDateUntilMs;
    }

}
