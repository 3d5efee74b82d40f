/*
 * Header row for the group of clients of one ClientType. It shows the localized type name, a
 * client count, and an options box with an expand button and a selection checkbox. The expand
 * button is enabled for FULL or READONLY access to the CLIENTS feature, and selection for FULL
 * only. User actions are forwarded through the base class observables expandGroupPanelObservable
 * and groupSelectedObservable. A click on the group panel fires the expand button, so panel clicks
 * and button clicks reach the same observer.
 */
package com.peldavik.ui.webconsole.client.ui.clients.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.AbstractGroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.Client.ClientType;

public class ClientListGroupByClientType extends AbstractGroupingContainer<Client> {
  private static final ClientListGroupByClientType.WidgetMessages MESSAGES = GWT.create(ClientListGroupByClientType.WidgetMessages.class);

  private Label groupLabel;
  private Label totalLabel;
  private OptionsBox optionsBox;

  public ClientListGroupByClientType(String clientType, ClientType groupItem, boolean isGroupExpanded,
      VolumeResolver volumeResolver, ClientRepository clientRepository, UserPrivileges userPrivileges) {
    // groupLabel and optionsBox are assigned only in createGroupRow and createOptionsBox, so those
    // methods must have run by the time the super constructor returns. The lines below depend on
    // that.
    super(clientType, isGroupExpanded, userPrivileges);
    groupLabel.setText(convertToText(groupItem));
    optionsBox.enableExpandButton(hasExpandAccess());
    // groupExpanded is the base-class field set from the constructor argument.
    optionsBox.setExpandButtonValue(groupExpanded);
  }

  public void setSummary(GroupSummary groupSummary) {
    // A missing summary shows a count of zero instead of leaving the old text.
    if (groupSummary == null) {
      totalLabel.setText(MESSAGES.total(0));
      return;
    }
    totalLabel.setText(MESSAGES.total(groupSummary.getTotalCount()));
  }

  @Override
  public void setGroupExpanded(Boolean groupExpanded) {
    // The base class stores the new state first, and the button then shows that stored field
    // rather than the argument.
    super.setGroupPanelExpanded(groupExpanded);
    optionsBox.enableExpandButton(hasExpandAccess());
    optionsBox.setExpandButtonValue(this.groupExpanded);
  }

  @Override
  public void setGroupSelected(CheckboxState groupCheckboxState) {
    // Access is checked again on every call, and the value is set whether or not the box is
    // enabled.
    optionsBox.enableSelectionBox(hasSelectionAccess());
    optionsBox.setSelectionBoxValue(groupCheckboxState);
  }

  @Override
  protected Widget createOptionsBox() {
    optionsBox = new OptionsBox();

    // The observer is attached only with access, so without it the button's value changes are not
    // forwarded to expandGroupPanelObservable.
    if (hasExpandAccess()) {
      optionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean groupExpanded) {
          expandGroupPanelObservable.notifyObservers(groupExpanded);
        }
      });
    }

    if (hasSelectionAccess()) {
      optionsBox.addSelectBoxObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean groupSelected) {
          // Forwards checkbox changes only when the user has FULL access, since only then is this
          // observer attached.
          groupSelectedObservable.notifyObservers(groupSelected);
        }
      });
    }
    return optionsBox;
  }

  @Override
  protected Widget createGroupRow() {
    GroupRow.Builder groupRowBuilder = new GroupRow.Builder();
    this.addGroupPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void notUsed) {
        // Routing a panel click through the expand button means it follows the same
        // privilege-guarded observer path as a direct click on the button.
        optionsBox.fireClickExpandButton();
      }
    });

    groupLabel = new Label();
    groupRowBuilder.addHeaderLabel(groupLabel, 416, 0, 18);

    totalLabel = new Label();
    groupRowBuilder.addDataContextLabel(totalLabel, null, 0, 18);

    return groupRowBuilder.build();
  }

  @Override
  protected Widget createDetailsWidget() {
    // This group type has no details widget.
    return null;
  }

  private boolean hasExpandAccess() {
    // Passes both FULL and READONLY, whereas hasSelectionAccess passes FULL only.
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS, UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY);
  }

  private boolean hasSelectionAccess() {
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS, UserPrivileges.AccessType.FULL);
  }

  private static String convertToText(ClientType groupItem) {
    // Each ClientType constant needs a case here, or constructing a group of that type throws.
    switch (groupItem) {
      case S3:
        return MESSAGES.s3Clients();
      case NFS:
        return MESSAGES.nfsClients();
      case NATIVE:
        return MESSAGES.nativeLinux();
      case NATIVE_WINDOWS:
        return MESSAGES.nativeWindows();
      case NATIVE_MACOS:
        return MESSAGES.nativeMacOS();
      case UNKNOWN:
        return MESSAGES.unknown();
      default:
        throw new IllegalStateException("Unknown client type: " + groupItem);
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("S3 Gateway services")
    public String s3Clients();

    @DefaultMessage("NFS Gateway services")
    public String nfsClients();

    @DefaultMessage("Native Linux clients")
    public String nativeLinux();

    @DefaultMessage("Native Windows clients")
    public String nativeWindows();

    @DefaultMessage("Native MacOS clients")
    public String nativeMacOS();

    @DefaultMessage("Unrecognized client type")
    public String unknown();

    /**
     * The count is substituted for {0}, so a value of 3 shows as "Clients: 3".
     */
    @DefaultMessage("Clients: {0}")
    @Description("Title for metric")
    public String total(int clients);
  }

}
