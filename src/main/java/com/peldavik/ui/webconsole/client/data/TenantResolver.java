/*
 * Read-only tenant lookups over cached data: names by ID, the known IDs and names, and access
 * entries per volume.
 */
package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface TenantResolver {

  @Nullable
  String getTenantName(String tenantId);

  Set<String> getTenantIds();

  Set<String> getTenantNames();

  List<TenantConfig.VolumeAccess> getVolumeAccessByUuid(String uuidToName);
}
