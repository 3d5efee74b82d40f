/*
 * Holds one correction type together with the device usage it targets; the planner returns these
 * as its result and never changes them.
 */
package com.peldavik.registry.placement;

public class Correction {
  private final com.peldavik.common.placement.CorrectionType type;
  private final DeviceUsage device;

  public Correction(com.peldavik.common.placement.CorrectionType type, DeviceUsage device) {
    this.type = type;
    this.device = device;
  }

  public com.peldavik.common.placement.CorrectionType getType() {
    return type;
  }

  public DeviceUsage getDevice() {
    return device;
  }
}
