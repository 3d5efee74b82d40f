/*
 * Holds the free small-file and large-file slot counts of one copyworker service. It has no
 * locking of its own; CopyworkerSlotPool changes it only inside its synchronized methods.
 */
package com.peldavik.metadata.copy;

class ServiceSlots {
  final String serviceUuid;
  int smallSlots;
  int largeSlots;

  ServiceSlots(String serviceUuid, int smallSlots, int largeSlots) {
    super();

    this.serviceUuid = serviceUuid;
    this.smallSlots = smallSlots;
    this.largeSlots = largeSlots;
  }

  /**
   * Takes a slot by decrementing; at zero nothing changes and false is returned.
   */
  boolean takeSmallSlot() {
    if (this.smallSlots == 0) {
      return false;
    }
    this.smallSlots--;
    return true;
  }

  boolean takeLargeSlot() {
    if (this.largeSlots == 0) {
      return false;
    }
    this.largeSlots--;
    return true;
  }

  void clearSlots() {
    this.smallSlots = 0;
    this.largeSlots = 0;
  }

  boolean isExhausted() {
    return (this.smallSlots == 0 && this.largeSlots == 0);
  }
}
