/*
 * Describes one network endpoint of a service as a protocol, an IP address and a port, built
 * through the nested Builder and serialized as a whole. getEndpointIpPort turns the address and
 * port into one host:port string.
 */
package com.peldavik.ui.webconsole.shared.services;

import com.google.common.base.Strings;

import java.io.Serializable;

@SuppressWarnings("serial")
public class NetworkEndpoint implements Serializable {  
    private static final long serialVersionUID = 1L;
    private Protocol protocol;
    private String ipAddress;
    /**
     * Stays 0 when the builder's port setter is never called.
     */
    private int port;

    public static enum Protocol {
        PLAIN,
        HTTP,
        HTTPS,
        NFS
    }
    
    public static class Builder {
        private Protocol protocol;
        private String ipAddress;
        private int port;
        
        public Builder protocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }
        
        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }
        
        public Builder port(int port) {
            this.port = port;
            return this;
        }
        
        public NetworkEndpoint build() {
            return new NetworkEndpoint(this);
        }
    }
    
    public NetworkEndpoint() {
    }
    
    private NetworkEndpoint(Builder builder) {
        this.protocol = builder.protocol;
        this.ipAddress = builder.ipAddress;
        this.port = builder.port;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }
    
    public String getEndpointIpPort() {
        final String port = String.valueOf(getPort());
        if (Strings.isNullOrEmpty(this.ipAddress) || Strings.isNullOrEmpty(port)) {
            return "";
        }
        if (this.ipAddress.contains(":")) { // IPv6
            return "[" + ipAddress + "]" + ":" + port;
        } else {
            return this.ipAddress + ":" + port;
        }
    }
}
