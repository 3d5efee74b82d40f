/*
 * Works out which client menu actions to enable by checking the selected UUIDs against a
 * UUID-to-client map and setting two flags, each true if any one client qualifies. The
 * single-client factory wraps its arguments into a one-element set and map and hands them to the
 * set-based factory, so both factories follow the same rules. Callers read the flags only through
 * the two getters.
 */
package com.peldavik.ui.webconsole.client.ui.clients.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.clients.Client;

import java.util.Map;
import java.util.Set;

/**
 * Summarizes which client actions are enabled for the current selection.
 *
 */
public class ClientActionEnabler {
  private boolean                               hasDeletableSelection;
  private boolean                               hasStatusPageSelection;

  public ClientActionEnabler(boolean hasDeletableSelection,
                             boolean hasStatusPageSelection) {
    this.hasDeletableSelection = hasDeletableSelection;
    this.hasStatusPageSelection = hasStatusPageSelection;
  }

  public boolean hasDeletableSelection() {
    return hasDeletableSelection;
  }

  public boolean hasStatusPageSelection() {
    return hasStatusPageSelection;
  }

  /**
   * A null or empty UUID gives an empty selection, so both flags come back false and the client
   * argument is ignored.
   */
  public final static ClientActionEnabler getEnabler(String clientUuid,
                                                     Client client) {
    Set<String> selectedClients = Sets.newHashSet();
    Map<String, Client> clientMap = Maps.newHashMap();
    if (!Strings.isNullOrEmpty(clientUuid)) {
      selectedClients.add(clientUuid);
      clientMap.put(clientUuid, client);
    }
    return getEnabler(selectedClients, clientMap);
  }

  /**
   * UUIDs missing from the map count for nothing, and a null or empty selection returns false for
   * both flags. clientMap must be non-null whenever the selection is non-empty.
   */
  public static ClientActionEnabler getEnabler(Set<String> selectedClients,
                                               Map<String, Client> clientMap) {
    boolean hasDeleteSelection = false;
    boolean hasStatusPageSelection = false;
    if (selectedClients != null && !selectedClients.isEmpty()) {
      for (String uuid : selectedClients) {
        Client client = clientMap.get(uuid);
        if (client == null) {
          // Skip selected clients that are not in the map.
          continue;
        }
        if (client.getService().canBeDeleted()) {
          hasDeleteSelection = true;
        }
        // A status page needs a status server with a non-empty endpoint, so an endpoint of ""
        // leaves the flag false.
        if (client.getService().getStatusServer() != null
            && !Strings.isNullOrEmpty(client.getService().getStatusServer()
                                            .getEndpointIpPort())) {
          hasStatusPageSelection = true;
        }
      }
    }
    return new ClientActionEnabler(hasDeleteSelection, hasStatusPageSelection);
  }
}
