/*
 * Bundles a device's numeric id with its settings, snapshot store and snapshot index, all fixed at
 * construction.
 */
package com.peldavik.metadata.volume;

import com.peldavik.metadata.accounting.IndexStore;

class DeviceEntry {
  private long deviceId;
  final DeviceSettings settings;
  final IndexStore snapshotStore;
  final VolumeSnapshotIndex snapshotIndex;

  DeviceEntry(String name, DeviceSettings settings, IndexStore store, VolumeSnapshotIndex index) {
    // The name must be a decimal long, otherwise parseLong throws NumberFormatException.
    this.deviceId = Long.parseLong(name);
    this.settings = settings;
    this.snapshotStore = store;
    this.snapshotIndex = index;
  }

  public long getDeviceId() {
    return deviceId;
  }
}
