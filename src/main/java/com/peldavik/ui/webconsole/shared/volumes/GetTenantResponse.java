/*
 * Answers a tenant lookup in one of two shapes named by ResponeType: a list of tenant descriptors
 * or a list of tenant info mappings. The Builder grows each list lazily through its own add
 * method, so a list that was never added to stays null. Nothing here checks that the declared type
 * matches the list that was filled.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class GetTenantResponse implements Serializable {
    public static enum ResponeType {
        RESOLVED_NAMES, TENANT_LIST
    }

    private static final long serialVersionUID = 1L;

    private ResponeType responseType;
    private List<TenantDescriptor> tenants;
    private List<TenantInfoMapping> tenantInfoMappings;

    public static class Builder {
        private ResponeType responseType;
        private List<TenantDescriptor> tenants;
        private List<TenantInfoMapping> tenantInfoMappings;

        /**
         * The response type stays null if this is never called.
         */
        public Builder responseType(ResponeType responeType) {
            this.responseType = responeType;
            return this;
        }

        /**
         * Each call appends one descriptor, and repeated descriptors are kept in order.
         */
        public Builder addTenant(TenantDescriptor descriptor) {
            if (tenants == null) {
                tenants = Lists.newArrayList();
            }
            tenants.add(descriptor);
            return this;
        }

        public Builder addTenantInfoMapping(TenantInfoMapping mapping) {
            if (tenantInfoMappings == null) {
                tenantInfoMappings = Lists.newArrayList();
            }
            tenantInfoMappings.add(mapping);
            return this;
        }

        public GetTenantResponse build() {
            return new GetTenantResponse(this);
        }
    }

    @Deprecated
    public GetTenantResponse() {}

    /**
     * Hands over the builder's lists by reference, so later add calls on that builder also change
     * this response.
     */
    public GetTenantResponse(Builder builder) {
        this.responseType = builder.responseType;
        this.tenants = builder.tenants;
        this.tenantInfoMappings = builder.tenantInfoMappings;
    }

    public ResponeType getResponseType() {
        return responseType;
    }

    public List<TenantDescriptor> getTenants() {
        return tenants;
    }

    public List<TenantInfoMapping> getTenantInfoMappings() {
        return tenantInfoMappings;
    }
}
