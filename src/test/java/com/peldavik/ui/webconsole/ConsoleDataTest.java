/*
 * Tests data helpers that the web console uses. They turn activity qualifiers into a TopInfo,
 * round-trip tag group names through their ids, and build or copy configuration and certificate
 * objects with fields left unset.
 */
package com.peldavik.ui.webconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.ui.webconsole.client.utils.TopInfoUtil;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.configs.KeystoneConfig;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Data the console's pages read: top consumers, tag group names, the Keystone settings, users and
 * certificate subjects.
 */
class ConsoleDataTest {

  /** An activity entry's qualifiers, with an empty directory and file. */
  @Test
  void topInfoSkipsEmptyQualifiers() {
    TopInfo info = TopInfoUtil.extractTopInfo(new QualifiersValue.Builder().value(3)
        .qualifiers(List.of("volume-uuid=v-1", "user=alice", "directory=", "file=")).build());
    // Qualifiers are key=value pairs, and volume-uuid and user come back through their getters.
    assertEquals("v-1", info.getVolumeUuid());
    assertEquals("alice", info.getUser());
    // A file= entry with an empty value gives null, not an empty string.
    assertNull(info.getFile());
  }

  @Test
  void tagGroupIdGivesBackItsName() {
    // A tab, a comma, a tilde and non-ASCII letters each test that the name-to-id encoding can be
    // reversed.
    String name = "rack\t1, ~Größe, 東京";
    assertEquals(name, DeviceGroup.convertTagGroupIdToName(DeviceGroup.convertTagGroupNameToId(name)));
  }

  @Test
  void keystoneConfigWithoutPortReadsTheDefault() {
    // No port was set, and the test expects 0 back.
    assertEquals(0, new KeystoneConfig.Builder().hostname("keystone").build().getPortOrDefault());
  }

  @Test
  void userWithoutGroupsCanBeCopied() {
    UserConfiguration user = new UserConfiguration.Builder().id("alice").build();
    // The copy keeps the id even though groups were never set.
    assertEquals("alice", user.toBuilder().email("alice@example.com").build().getId());
  }

  @Test
  void subjectWithOnlyServiceTypesIsNotEmpty() {
    // Setting only the service types is enough to make the subject non-empty.
    assertFalse(new CertificateSubject.Builder()
        .serviceTypes(List.of(CertificateSubject.ServiceType.CLIENT)).build().isEmpty());
  }
}
