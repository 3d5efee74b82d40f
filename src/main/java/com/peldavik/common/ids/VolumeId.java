/*
 * Wraps a volume uuid, builds its "volume:" address and parses VOLUME target addresses back;
 * equality and hashing use the uuid string.
 */
package com.peldavik.common.ids;

import com.google.common.base.Strings;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

/**
 * VolumeId represents a identification key for a volume. This volume key has the following format:
 * volume:UUID
 *
 */
public class VolumeId {

  private final String volumeUuid;

  public VolumeId(String volumeUuid) {
    assert ! Strings.isNullOrEmpty(volumeUuid);
    this.volumeUuid = volumeUuid;
  }

  public static String toPrefixedString(String volumeUuid) {
    // For example, "abc" gives "volume:abc".
    return "volume:" + volumeUuid;
  }

  public String getPrefixedName() {
    return toPrefixedString(volumeUuid);
  }

  public String toString() {
    return volumeUuid;
  }

  @Override
  public boolean equals(Object o) {
    // Null and other types compare unequal because instanceof is false for them.
    return o instanceof VolumeId && volumeUuid.equals(((VolumeId) o).volumeUuid);
  }

  @Override
  public int hashCode() {
    return volumeUuid.hashCode();
  }

  public static VolumeId parse(String address) {
    // Returns null for addresses that are not VOLUME targets.
    if (RpcTargets.hasTargetType(address, TargetType.VOLUME)) {
      return new VolumeId(RpcTargets.stripTargetPrefix(address));
    } else {
      return null;
    }
  }
}
