/*
 * Declares read access to volume UUIDs, volume and bucket names, and a name lookup by UUID.
 */
package com.peldavik.ui.webconsole.client.data;

import java.util.Collection;
import java.util.Set;

public interface VolumeRepository {

  Set<String> getVolumeUuids();

  Set<String> getVolumeNames();

  Collection<String> getBucketNames();

  String getVolumeNameByUuid(String uuid);
}
