package com.peldavik.ui.webconsole.client.data;

/**
 * A volume's UUID with its name, as picked in a volume suggestion box.
 */
public class VolumeUuidNamePair {

  /**
   * Both values are fixed at construction; nothing checks them for null.
   */
  private final String volumeUuid;
  private final String volumeName;

  public VolumeUuidNamePair(String volumeUuid, String volumeName) {
    this.volumeUuid = volumeUuid;
    this.volumeName = volumeName;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getVolumeName() {
    return volumeName;
  }
}
