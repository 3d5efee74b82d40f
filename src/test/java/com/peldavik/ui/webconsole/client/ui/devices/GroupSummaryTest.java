/*
 * Feeds three online devices of 100 bytes each, with 20, 0 and 50 bytes used, into one
 * GroupSummary and checks the minimum usage and balance level it derives.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

import org.junit.jupiter.api.Test;

class GroupSummaryTest {

  @Test
  void emptyDeviceBetweenOthersKeepsTheMinimumUsage() {
    GroupSummary summary = new GroupSummary();
    for (long used : new long[] {20, 0, 50}) {
      summary.updateSummary(new DeviceDescriptor.Builder().deviceId("d" + used)
          .status(DeviceDescriptor.DeviceStatus.ONLINE).totalSpaceInBytes(100)
          .usedSpaceInBytes(used).build(), true);
    }

    // The empty device does not pull the minimum down to 0, and the expected 0.7 equals 1 − (0.5 −
    // 0.2), the spread of the two devices in use.
    assertEquals(0.2f, summary.getMinUsage(), 1e-6);
    assertEquals(0.7f, summary.getBalanceLevel(), 1e-6);
  }
}
