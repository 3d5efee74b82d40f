package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.client.ui.services.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Interface for retrieving cached service information.
 */
public interface ServiceRepository {

    /**
     * Returns the hostname of a service by UUID.
     */
    @Nullable
    String getHostname(String uuid);

    /**
     * Returns the map of service UUID to service descriptor.
     */
    Map<String, ServiceDescriptor> getCompleteDataMap();

    /**
     * Returns the group summary by the provided groupId.
     */
    @Nullable
    GroupSummary getGroupSummaryById(String groupId);

    /**
     * Returns the hostnames of all cached services.
     */
    Collection<String> getHostnames();
}
