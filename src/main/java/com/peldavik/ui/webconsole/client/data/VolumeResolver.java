package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Lookups over volume mapping infos. The getters may start a background refresh and answer from
 * whatever data is loaded when they are called.
 */
public interface VolumeResolver {

  /**
   * @param volumeUuid the volume uuid to query
   * @return The volume name for @param volumeUuid
   */
  @Nullable
  String getVolumeName(String volumeUuid);

  /**
   * @param volumeUuid the volume uuid to query
   * @return A {@link VolumeMappingInfo} object containing information about the volume
   */
  @Nullable
  VolumeMappingInfo getVolumeMappingInfo(String volumeUuid);

  /**
   * @return A set of available volume UUIDs.
   */
  Set<String> getVolumeUuidSet();

  /**
   * @param tenantId the tenant domain id to query
   * @return the list of volume uuids that belong to the tenantId
   */
  List<String> getVolumeUuidsForTenantId(String tenantId);

  /**
   * @return the set of all tenant domain ids
   */
  Set<String> getTenantDomainSet();

  /**
   * @param configurationName the configuration name to query
   * @return the list of volume uuids that belong to the configuration name
   */
  List<String> getVolumeUuidsForConfigName(String configurationName);

  /**
   * @param volumeUuid the volume uuid to query
   * @return the tenant id of the volume uuid
   */
  @Nullable
  String getTenantIdByVolumeUuid(String volumeUuid);

  /**
   * @return A collection of all volume mapping infos.
   */
  Collection<VolumeMappingInfo> getVolumeMappingInfos();

  /**
   * @return A collection of available volume names.
   */
  Collection<String> getVolumeNames();
}
