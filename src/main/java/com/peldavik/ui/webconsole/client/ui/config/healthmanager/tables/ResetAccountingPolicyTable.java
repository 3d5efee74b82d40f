/*
 * Edits the reset-accounting health policy, which has only an enable checkbox and a schedule
 * switch, inside a PolicyTable. setData stores a policy, or applies the ResetAccountingPolicy
 * defaults when given null. hasChanges compares both controls with the stored policy or with those
 * defaults. getPolicy builds a new policy from the controls, but returns null when nothing was
 * stored and the checkbox is off.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.shared.healthmanager.ResetAccountingPolicy;

public class ResetAccountingPolicyTable extends Composite
        implements HasPolicyTable<ResetAccountingPolicy> {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final ResetAccountingPolicy DEFAULT_CONFIG = ResetAccountingPolicy.getDefault();

  private PolicyTable policyTable;

  private SwitchEntry restrictToMaintenanceWindow;

  /**
   * Acts as the baseline for hasChanges and getPolicy, and stays null until setData receives a
   * policy.
   */
  private ResetAccountingPolicy data;

  public ResetAccountingPolicyTable(int numberBoxWidth, int configurationFormWidth) {
    this.policyTable = new PolicyTable(MESSAGES.resetAccountingPolicy(),
            MESSAGES.resetAccountingPolicyNote(),
            660);

    restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
    restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

    initWidget(policyTable);
  }

  @Override
  public void setDefaults() {
    // Does not clear data, so a loaded policy remains the comparison baseline.
    policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
  }

  @Override
  public void setData(ResetAccountingPolicy data) {
    this.data = data;
    if (this.data == null) {
      setDefaults();
    } else {
      policyTable.setEnableCheckBox(data.isEnable());
      // Uses the same OrDefault getter that hasChanges compares with, so a freshly loaded policy
      // reports no change for the switch.
      restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    policyTable.setReadOnly(readOnly);
    restrictToMaintenanceWindow.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    if (this.data == null) {
      // With no policy loaded, the table has changes when either control differs from
      // DEFAULT_CONFIG.
      return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable() ||
              restrictToMaintenanceWindow.getValue() !=
                      DEFAULT_CONFIG.isRestrictToMaintenanceWindow();
    }
    boolean hasChanges = false;
    hasChanges |= data.isEnable() != policyTable.getEnabled();
    hasChanges |= data.isRestrictToMaintenanceWindowOrDefault() !=
            restrictToMaintenanceWindow.getValue();
    return hasChanges;
  }

  @Override
  public ResetAccountingPolicy getPolicy() {
    // Returning null here keeps an untouched, disabled policy from being created. Once a policy
    // was loaded, a result is always built.
    if (this.data == null && !policyTable.getEnabled()) {
      return null;
    }
    return new ResetAccountingPolicy.Builder()
            .enable(policyTable.getEnabled())
            .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
            .build();
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Reset Accounting")
    String resetAccountingPolicy();

    @DefaultMessage("Automatically reset and recalculate accounting information when necessary, " +
                    "e.g. after certain service updates.")
    String resetAccountingPolicyNote();
  }
}
