package com.peldavik.metadata.policy;

import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.Map;

/** The tenant of a volume as policy rules see it: its domain (uuid), name and labels. */
class TenantScope {

    /**
     * Kept as bytes; VolumeContext decodes both as UTF-8.
     */
    final ByteString tenantDomain;
    final ByteString tenantName;
    /**
     * Held as passed, not copied.
     */
    final Collection<Map.Entry<String, String>> labels;

    TenantScope(ByteString tenantDomain, ByteString tenantName, Collection<Map.Entry<String, String>> labels) {
        this.tenantDomain = tenantDomain;
        this.tenantName = tenantName;
        this.labels = labels;
    }
}
