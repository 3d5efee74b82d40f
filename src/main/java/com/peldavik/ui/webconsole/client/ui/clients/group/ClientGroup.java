/*
 * Contract for one group in the client list. A group collects clients and a GroupSummary, takes
 * row data and detail updates for single clients, and tracks item selection, panel expansion and
 * the group checkbox state, all under the identifier returned by getGroupId.
 */
package com.peldavik.ui.webconsole.client.ui.clients.group;

import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.shared.clients.Client;

import java.util.Collection;
import java.util.List;

public interface ClientGroup {

  public void addClient(Client client);

  public void setGroupSummary(GroupSummary groupSummary);

  public Collection<Client> getClients();

  public void setData(Client item);

  public void setDetails(Client item, List<String> detailRowIds);

  public void setItemSelected(String itemId, boolean isItemSelected);

  public void setGroupPanelExpanded(Integer index, boolean isExpanded);

  public void setGroupSelected(CheckboxState groupCheckboxState);

  public String getGroupId();
}
