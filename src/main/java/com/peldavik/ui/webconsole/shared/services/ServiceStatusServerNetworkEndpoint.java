/*
 * Describes the status server of one service: its identity, type, hostname and HTTP port, plus
 * when it was last seen and whether it is available and primary. It is built through the nested
 * Builder, and isPrimary is the only value that can change afterwards, through setPrimary.
 */
package com.peldavik.ui.webconsole.shared.services;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ServiceStatusServerNetworkEndpoint implements Serializable {
    private static final long serialVersionUID = 2L;
    
    /**
     * A separate enum from ServiceDescriptor.ServiceType, with partly different constant names: it
     * has REGISTRY_SERVICE and DATA_SERVICE where that enum has DIRECTORY_SERVICE and
     * STORAGE_SERVICE. Values therefore cannot be matched between the two by name() for every
     * constant.
     */
    public static enum ServiceType {
        REGISTRY_SERVICE,
        METADATA_SERVICE,
        DATA_SERVICE,
        CLIENT,
        S3_PROXY,
        NFS_PROXY,
        API_PROXY,
        WEBCONSOLE
    }
    
    private String serviceUuid;
    private String serviceName;
    private String hostname;
    private int httpPort;
    private ServiceType serviceType;
    private long lastSeenTimestampMs;
    private boolean isAvailable;
    private boolean isPrimary;

    public static class Builder {
        private String serviceUuid;
        private ServiceType serviceType;
        private String serviceName;
        private String hostname;
        private int httpPort;
        private long lastSeenTimestampMs;
        private boolean isAvailable;
        private boolean isPrimary;
        
        public Builder serviceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }
        
        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }
        
        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }
        
        public Builder httpPort(int httpPort) {
            this.httpPort = httpPort;
            return this;
        }
        
        public Builder serviceType(ServiceType serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        public Builder lastSeenTimestampMs(long lastSeenTimestampMs) {
            this.lastSeenTimestampMs = lastSeenTimestampMs;
            return this;
        }
        
        public Builder isAvailable(boolean isAvailable) {
            this.isAvailable = isAvailable;
            return this;
        }
        
        public Builder isPrimary(boolean isPrimary) {
            this.isPrimary = isPrimary;
            return this;
        }

        public ServiceStatusServerNetworkEndpoint build() {
            return new ServiceStatusServerNetworkEndpoint(this);
        }
    }
    
    public ServiceStatusServerNetworkEndpoint() {}
    
    /**
     * Copies every builder value; any field that was never set keeps its default of null, 0 or
     * false.
     */
    private ServiceStatusServerNetworkEndpoint(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.serviceName = builder.serviceName;
        this.hostname = builder.hostname;
        this.httpPort = builder.httpPort;
        this.serviceType = builder.serviceType;
        this.lastSeenTimestampMs = builder.lastSeenTimestampMs;
        this.isAvailable = builder.isAvailable;
        this.isPrimary = builder.isPrimary;
    }
    
    public String getServiceUuid() {
        return this.serviceUuid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHostname() {
        return hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * Joins hostname and HTTP port with a colon, so host "node1" with port 8080 gives
     * "node1:8080". Unlike NetworkEndpoint.getEndpointIpPort, it puts no brackets around a host
     * that contains a colon, and a null hostname produces "null:8080".
     */
    public String getStatusServerEndpointAddress() {
        return this.hostname + ":" + this.httpPort;
    }

    public long getLastSeenTimestampMs() {
        return lastSeenTimestampMs;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    /**
     * The only mutator, so an endpoint built as non-primary can be marked primary later; the
     * change affects this object alone.
     */
    public void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }
    
}
