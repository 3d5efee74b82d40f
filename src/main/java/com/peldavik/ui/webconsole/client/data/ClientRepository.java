/*
 * Read-only view of the cached client list, offering lookup by UUID, group ids and summaries per
 * group type, and the sets of hostnames and mount points.
 */
package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.client.ui.clients.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.Client.ClientGroupType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Provides access to a cache of the unfiltered client summary list
 */
public interface ClientRepository {
  @Nullable String getHostname(String clientUuid);
  Map<String, Client> getCompleteDataMap();
  /**
   * With NONE the result is empty, because that type has no groups.
   */
  Set<String> getGroupIds(ClientGroupType groupType);
  @Nullable GroupSummary getGroupSummaryById(ClientGroupType groupType, String groupId);
  /**
   * Null when the type has no groups or the group id is unknown.
   */
  @Nullable List<String> getClientUuidsForGroup(ClientGroupType group, String clientTypeGroupId);
  Collection<String> getHostnames();
  Collection<String> getMountPoints();
}
