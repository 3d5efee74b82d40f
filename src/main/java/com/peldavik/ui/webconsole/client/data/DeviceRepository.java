/*
 * Declares read access to cached devices keyed by DeviceGroupType: the full device map, group IDs
 * and group counts, per-group summaries and device IDs, a count of actionable devices, and the
 * tags, models and serial numbers seen. The two lookups marked @Nullable may return null.
 */
package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.client.ui.devices.GroupSummary;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Read access to cached devices and their groupings.
 */
public interface DeviceRepository {

  Map<String, DeviceDescriptor> getCompleteDataMap(DeviceGroupType groupType);

  Set<String> getGroupIds(DeviceGroupType groupType);

  int getGroupMapSize(DeviceGroupType groupType);

  @Nullable
  GroupSummary getGroupSummaryById(DeviceGroupType groupType, String groupId);

  @Nullable
  List<String> getDeviceIdsForGroup(DeviceGroupType groupType, String groupId);

  int getActionableDeviceCount();

  Set<String> getPredefinedTagSet();

  Set<String> getDeviceModels();

  Collection<String> getDeviceSerialNumbers();
}
