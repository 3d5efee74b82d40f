/*
 * Checks Tools helpers: duration text from seconds, hours and milliseconds, parsing of "key?count"
 * entries, splitting snapshot subjects at the colon, IP address, subnet mask and UUID checks,
 * bucket name error messages and object storage prefix cleanup.
 */
package com.peldavik.ui.webconsole.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolsTest {

  private static final String VOLUME_UUID = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";

  @Test
  void formatsSecondsFullyOrByTheLargestUnit() {
    assertEquals("59 s", Tools.formatSeconds(59L, false));
    assertEquals("1 min 30 s", Tools.formatSeconds(90L, false));
    // 90,001 s = 86,400 + 3,600 + 1, so the zero minutes are left out; with true only the largest
    // unit, days, remains.
    assertEquals("1 d 1 h 1 s", Tools.formatSeconds(90_001L, false));
    assertEquals("1 d", Tools.formatSeconds(90_001L, true));
    assertEquals("\u2014", Tools.formatSeconds((Long) null, true));
    assertEquals("1 d 6 h", Tools.formatHours(30));
    // 125,999 ms is 125 s and 999 ms; the leftover milliseconds are dropped.
    assertEquals("2 min 5 s", Tools.formatMillisecondsLongForm(125_999));
  }

  @Test
  void readsExpandedGroupCountsAndSnapshotSubjects() {
    // Each entry splits at its last "?", so "a?b?0" keeps "a?b" as its key, and "broken", with
    // neither "?" nor a count, is left out of the map.
    Map<String, Integer> counts =
        Tools.convertKeyByNumberTextToMap(Arrays.asList("RUNNING?3", "a?b?0", "broken"));
    assertEquals(2, counts.size());
    assertEquals(3, counts.get("RUNNING"));
    assertEquals(0, counts.get("a?b"));

    assertEquals(VOLUME_UUID, Tools.getVolumeUuidFromSnapshotSubject(VOLUME_UUID + ":daily"));
    assertEquals("daily", Tools.getSnapshotNameFromSnapshotSubject(VOLUME_UUID + ":daily"));
    // A subject without a colon has no snapshot name.
    assertNull(Tools.getSnapshotNameFromSnapshotSubject("daily"));
  }

  @Test
  void checksAddressesAndNames() {
    assertTrue(Tools.isValidIPv4Address("192.168.42.1"));
    assertFalse(Tools.isValidIPv4Address("192.168.42.256"));
    assertTrue(Tools.isValidIPv6Address("2001:db8::1"));
    assertTrue(Tools.isValidIPv6Address("::1"));
    // Two "::" in one address, or seven groups without "::", do not make a valid address.
    assertFalse(Tools.isValidIPv6Address("2001::db8::1"));
    assertFalse(Tools.isValidIPv6Address("1:2:3:4:5:6:7"));
    assertTrue(Tools.isValidIPv6SubnetMask("128"));
    assertFalse(Tools.isValidIPv6SubnetMask("129"));
    assertTrue(Tools.hasUuidFormat(VOLUME_UUID));

    assertNull(Tools.checkBucketNameAndReturnErrorMessageOrNull("my-bucket.1"));
    assertTrue(Tools.checkBucketNameAndReturnErrorMessageOrNull("My_Bucket").contains("lowercase"));
    assertTrue(Tools.checkBucketNameAndReturnErrorMessageOrNull("a..b").contains("adjacent"));
    assertTrue(Tools.checkBucketNameAndReturnErrorMessageOrNull("10.0.0.1").contains("IP"));
    // Leading and trailing slashes are removed.
    assertEquals("a/b", Tools.sanitizeObjectStoragePrefix("//a/b/"));
  }
}
