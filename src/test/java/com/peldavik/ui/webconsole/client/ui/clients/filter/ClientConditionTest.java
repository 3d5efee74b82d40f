/*
 * Parses a filter string into a ClientCondition and evaluates it against a Client with one mounted
 * volume uuid. A proxy VolumeResolver maps that uuid to the name "vol1", so = and != on
 * mountedVolume compare against the volume's name.
 */
package com.peldavik.ui.webconsole.client.ui.clients.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.webconsole.parser.filter.Parser;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ClientConditionTest {

  /**
   * A dynamic proxy: getVolumeName("uuid-1") returns "vol1"; any other method, or any other
   * argument, returns null.
   */
  private static final VolumeResolver VOLUMES = (VolumeResolver) Proxy.newProxyInstance(
      VolumeResolver.class.getClassLoader(), new Class<?>[] {VolumeResolver.class},
      (proxy, method, args) -> method.getName().equals("getVolumeName")
          && "uuid-1".equals(args[0]) ? "vol1" : null);

  /**
   * Uses only the condition block of the first token, so each filter string here holds one
   * condition; no ClientRepository is given.
   */
  private static boolean matches(String filter, Client client) throws Exception {
    Parser.ConditionBlock block =
        Parser.tokenize(filter).getTokens().get(0).getConditionBlock();
    return new ClientCondition(block, (ClientRepository) null, VOLUMES).evaluate(client);
  }

  @Test
  void notEqualsMountedVolumeHoldsForUuidAndName() throws Exception {
    Client client = new Client();
    client.setMountedVolumeUuidList(Arrays.asList("uuid-1"));

    assertTrue(matches("mountedVolume = vol1", client));
    assertFalse(matches("mountedVolume != vol1", client));
    // != vol2 holds because the client's only volume resolves to vol1.
    assertTrue(matches("mountedVolume != vol2", client));
  }
}
