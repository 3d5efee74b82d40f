/*
 * Carries the parameters of a service lookup, a service UUID and a list of service types, in a
 * serializable object filled through its nested Builder. The getters return exactly what the
 * builder held, and either value stays null when its builder setter was not called.
 */
package com.peldavik.ui.webconsole.shared.services;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class GetServiceRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private String serviceUuid;
    private List<ServiceDescriptor.ServiceType> serviceTypes;

    public static class Builder {
        private String serviceUuid;
        private List<ServiceDescriptor.ServiceType> serviceTypes;
        
        public Builder serviceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }
        
        public Builder serviceTypes(List<ServiceDescriptor.ServiceType> serviceTypes) {
            this.serviceTypes = serviceTypes;
            return this;
        }
        
        public GetServiceRequest build() {
            return new GetServiceRequest(this);
        }        
    }
    
    @SuppressWarnings("unused")
    public GetServiceRequest() {}
    
    /**
     * Stores the builder's references as they are, so the list stays shared with whoever passed it
     * in. The same builder can be used again to build further requests.
     */
    public GetServiceRequest(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.serviceTypes = builder.serviceTypes;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public List<ServiceDescriptor.ServiceType> getServiceTypes() {
        return serviceTypes;
    }
    
}
