package com.peldavik.statusserver;

import com.google.common.collect.ImmutableList;
import com.peldavik.proto.HEALTHMANAGER;

import java.util.Map;

/**
 * What the health manager shows of itself: its status, configuration, policies, device groups,
 * decisions and metrics.
 */
public interface HealthManagerStatusProvider {
    HEALTHMANAGER.HealthManagerStatus getHealthManagerStatus();

    String getHealthManagerConfigString();

    /** The state of each policy by policy name. */
    Map getPolicyStates();

    /** The description of each device group by its tag set. */
    Map getDeviceGroupStatus();

    /** The entries of the decision log. */
    ImmutableList getDecisionEntries();

    /** The health manager's metrics by name. */
    Map getMetricDescriptions();
}
