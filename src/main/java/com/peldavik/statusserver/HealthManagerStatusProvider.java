package com.peldavik.statusserver;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.peldavik.proto.HEALTHMANAGER;

import java.util.List;
import java.util.Map;

/**
 * What the health manager shows of itself: its status, configuration, policies, device groups,
 * decisions and metrics.
 */
public interface HealthManagerStatusProvider {
    /**
     * The health manager's current status message.
     */
    HEALTHMANAGER.HealthManagerStatus getHealthManagerStatus();

    /**
     * The health manager's configuration as one printable string.
     */
    String getHealthManagerConfigString();

    /** The state of each policy by policy name. */
    Map getPolicyStates();

    /** The description of each device group by its tag set. */
    Map getDeviceGroupStatus();

    /** The entries of the decision log. */
    ImmutableList getDecisionEntries();

    /** The health manager's metrics by name. */
    Map getMetricDescriptions();

    /**
     * Unmounts the device and marks it defective with the error report of its failed mount.
     *
     * @return false if the device is already defective with the same error report
     */
    boolean disableAutoMounting(String fsUuid, ByteString errorReport);

    /** The device groups the health manager watches. */
    List getDeviceGroupList();
}
