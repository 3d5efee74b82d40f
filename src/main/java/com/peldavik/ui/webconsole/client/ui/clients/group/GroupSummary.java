/*
 * Keeps a running tally of the clients in one group. Each non-null client adds one to the count
 * and appends its UUID in arrival order. Nothing is deduplicated, so adding the same client twice
 * counts it twice.
 */
package com.peldavik.ui.webconsole.client.ui.clients.group;

import com.peldavik.ui.webconsole.shared.clients.Client;

import java.util.ArrayList;
import java.util.List;

public class GroupSummary {

  private List<String> clientUuids = new ArrayList<>();
  private int totalCount;

  public void updateSummary(Client client) {
    // A null client leaves both the count and the list unchanged.
    if (client == null) {
      return;
    }

    totalCount = totalCount + 1;
    clientUuids.add(client.getClientUuid());
  }

  public int getTotalCount() {
    return totalCount;
  }

  public List<String> getClientUuids() {
    // Returns the internal list itself, so later updateSummary calls show up in it.
    return clientUuids;
  }
}
