/*
 * Edits the ejectable devices policy in a form table. It holds the enable checkbox, a list box
 * choosing which chassis LED action to take when a device is ready to eject, and a switch for
 * unmounting such devices. The list box shows a readable label for each LED type but stores the
 * enum constant name as the item value, and that name is what the methods use to select, compare
 * and parse the choice. setData keeps the loaded policy as the baseline for hasChanges and
 * getPolicy, falling back to the shared default when none is loaded.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.healthmanager.EjectableDevicesPolicy;

public class EjectableDevicePolicyTable extends Composite
    implements HasPolicyTable<EjectableDevicesPolicy> {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final EjectableDevicesPolicy DEFAULT_CONFIG =
      EjectableDevicesPolicy.getDefault();

  private PolicyTable policyTable;
  private ListBoxExtended ledOnReadyToEjectListBox;
  private SwitchEntry unmountOnReadyToEject;
  private EjectableDevicesPolicy data;

  public EjectableDevicePolicyTable(int selectBoxWidth, int policyTableWidth) {
    policyTable =
        new PolicyTable(
            MESSAGES.ejectableDevicePolicy(),
            MESSAGES.ejectableDevicePolicyNote(),
            policyTableWidth);

    ledOnReadyToEjectListBox = new ListBoxExtended();
    // One item per LedType constant, in declaration order; adding a constant needs a matching case
    // in convertLed, or construction throws.
    for (EjectableDevicesPolicy.LedType type : EjectableDevicesPolicy.LedType.values()) {
      ledOnReadyToEjectListBox.addItem(convertLed(type), type.name());
    }
    // The notice names the default LED action using the same label as the list item.
    policyTable.addPolicyItem(
        new PolicyTable.PolicyItem(
            MESSAGES.ledModeForEjectableDeviceNotice(convertLed(DEFAULT_CONFIG.getLedOnReadyToEject())),
            null,
            null,
            ledOnReadyToEjectListBox));

    unmountOnReadyToEject = new SwitchEntry(MESSAGES.unmountDevice());
    policyTable.addPolicyItem(
        new PolicyTable.PolicyItem(
            MESSAGES.noticeUnmountOnEjectableNotice(), null, null, unmountOnReadyToEject));

    initWidget(policyTable);
  }

  @Override
  public void setDefaults() {
    policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    // Selection is by enum name, the value stored for each item in the constructor.
    ledOnReadyToEjectListBox.setSelectedValue(DEFAULT_CONFIG.getLedOnReadyToEject().name());
    unmountOnReadyToEject.setSwitchOn(DEFAULT_CONFIG.getUnmountOnReadyToEject());
  }

  @Override
  public void setData(EjectableDevicesPolicy data) {
    this.data = data;
    if (data == null) {
      setDefaults();
      return;
    }
    policyTable.setEnableCheckBox(data.isEnable());
    ledOnReadyToEjectListBox.setSelectedValue(data.getLedOnReadyToEjectOrDefault().name());
    unmountOnReadyToEject.setSwitchOn(data.getUnmountOnReadyToEjectOrDefault());
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    policyTable.setReadOnly(readOnly);
    ledOnReadyToEjectListBox.setEnabled(!readOnly);
    unmountOnReadyToEject.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    // The LED choice is compared as a string, the selected item value against the default
    // constant's name; any other selection marks the form as changed.
    if (data == null) {
      return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
          || !ledOnReadyToEjectListBox.getSelectedValue().equals(DEFAULT_CONFIG.getLedOnReadyToEject().name())
          || unmountOnReadyToEject.getValue() != DEFAULT_CONFIG.getUnmountOnReadyToEject();
    }

    boolean hasChanges = false;

    hasChanges |= data.isEnable() != policyTable.getEnabled();
    hasChanges |= data.getUnmountOnReadyToEjectOrDefault() != unmountOnReadyToEject.getValue();
    hasChanges |= !data.getLedOnReadyToEjectOrDefault().name().equals(ledOnReadyToEjectListBox.getSelectedValue());

    return hasChanges;
  }

  @Override
  public EjectableDevicesPolicy getPolicy() {
    if (data == null && !policyTable.getEnabled()) {
      return null;
    } else {
      // valueOf reverses the name() stored as each item's value at construction; a string that is
      // not a constant name makes it throw IllegalArgumentException.
      return new EjectableDevicesPolicy.Builder()
          .enable(policyTable.getEnabled())
          .ledOnReadyToEject(
              EjectableDevicesPolicy.LedType.valueOf(
                  ledOnReadyToEjectListBox.getSelectedValueAsString()))
          .unmountOnReadyToEject(unmountOnReadyToEject.getValue())
          .build();
    }
  }

  /**
   * Fixed English label for each LED type, used both for the list items and for the default shown
   * in the notice.
   */
  private static String convertLed(EjectableDevicesPolicy.LedType type) {
    switch (type) {
      case FAILURE:
        return "Switch on Failure LED";
      case LOCATE:
        return "Switch on Locate LED";
      case NONE:
        return "Switch off LED";
    }
    // Reached only for a constant with no case above, since each listed case returns.
    throw new IllegalStateException("Unknown LED type: " + type);
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Ejectable Device")
    String ejectableDevicePolicy();

    @DefaultMessage(
        "Automatically performs actions on ejectable devices (empty defective"
            + " devices in OFFLINE or DECOMMISIONED modes).")
    String ejectableDevicePolicyNote();

    @DefaultMessage("Action on chassis LED for ejectable devices (default: {0})")
    String ledModeForEjectableDeviceNotice(String ledType);

    @DefaultMessage(
        "Unmount device before setting the LED status if the auto-unmounting is"
            + " enabled.")
    String noticeUnmountOnEjectableNotice();

    @DefaultMessage("Unmount devices")
    String unmountDevice();
  }
}
