/*
 * Builds one SCRUB_VOLUME task descriptor per volume, restricted to that volume's UUID. It carries
 * the device restrictions and scrub settings of the stored task record plus the given minimum
 * update-log sequence number.
 */
package com.peldavik.mrc.scrub;

import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

import java.util.function.Function;

class ScrubTaskMapper implements Function<AbstractVolume, MAINTENANCEDATAMODEL.TaskDescriptor> {

  final TaskRecord config;
  final DIRTYPES.DatabaseSequenceNumber sequenceNumber;

  ScrubTaskMapper(TaskRecord config, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
    this.config = config;
    this.sequenceNumber = sequenceNumber;
  }

  public MAINTENANCEDATAMODEL.TaskDescriptor toTaskDescriptor(final AbstractVolume volume) {
    // A volume with an erasure request timestamp gets null instead of a descriptor.
    if (volume.hasErasureRequestTimestamp()) {
      return null;
    }

    return MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL.TaskType.SCRUB_VOLUME)
        .addRestrictToVolumes(volume.getUuid())
        .addAllRestrictToDevices(config.getRestrictToDevicesList())
        .setScrubSettings(config.getScrubSettings())
        .setMinimumUpdateLogSequenceNumber(sequenceNumber)
        .build();
  }

  /**
   * Lets the mapper be used wherever a Function is expected, such as Stream.map, where
   * erasure-requested volumes come through as null elements.
   */
  @Override
  public MAINTENANCEDATAMODEL.TaskDescriptor apply(final AbstractVolume volume) {
    return toTaskDescriptor(volume);
  }
}
