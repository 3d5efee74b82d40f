/*
 * A drop-down with one localized entry for each ClientGroupType, starting on grouping by client
 * type. Each item's value is the enum name, so the selection maps back to a group type through
 * valueOf, and any choice other than NONE counts as grouped.
 */
package com.peldavik.ui.webconsole.client.ui.clients.group;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.clients.Client.ClientGroupType;

public class ClientGroupSwitch extends ListBoxExtended {
  private static final ClientGroupSwitch.WidgetMessages MESSAGES = GWT.create(ClientGroupSwitch.WidgetMessages.class);

  private static final ClientGroupType DEFAULT_GROUP = ClientGroupType.CLIENT_TYPE;

  public ClientGroupSwitch() {
    for (ClientGroupType value : ClientGroupType.values()) {
      // The enum name is stored as the item value, and getSelectedGroupType and isGrouped both
      // depend on that.
      addItem(convertToListText(value), value.name());
    }
    // The default is applied after all items exist, so the default value is among them.
    setSelectedValue(DEFAULT_GROUP.name());
  }

  public boolean isGrouped() {
    return !getSelectedValueAsString().equals(ClientGroupType.NONE.name());
  }

  public ClientGroupType getSelectedGroupType() {
    return ClientGroupType.valueOf(getSelectedValueAsString());
  }

  private static String convertToListText(ClientGroupType groupType) {
    switch (groupType) {
      case NONE:
        return MESSAGES.ungroup();
      case CLIENT_TYPE:
        return MESSAGES.groupByClientType();
      default:
        // Each new ClientGroupType constant needs a case here, or the constructor throws while it
        // fills the list.
        throw new IllegalStateException("Unknown client group: " + groupType);
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("ungrouped")
    @Description("List item")
    String ungroup();

    @DefaultMessage("group by client type")
    @Description("List item")
    String groupByClientType();
  }
}
