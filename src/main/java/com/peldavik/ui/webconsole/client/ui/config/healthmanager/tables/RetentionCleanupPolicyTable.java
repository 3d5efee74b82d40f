/*
 * Builds a GWT form for editing a retention cleanup policy: an enable checkbox held by the
 * PolicyTable, a switch that limits runs to the maintenance window, and a time box for the
 * interval. setData fills the widgets from a policy, or from the shared defaults when it gets
 * null. hasChanges compares the widgets against that stored policy, or against the defaults when
 * none is stored. getPolicy builds a new policy from the current widget values.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.healthmanager.RetentionCleanupPolicy;

import java.util.Objects;

/**
 * Form for the retention cleanup policy. A null policy shows the defaults and stays null unless
 * enabled.
 */
public class RetentionCleanupPolicyTable extends Composite
        implements HasPolicyTable<RetentionCleanupPolicy> {
  /**
   * Created by GWT deferred binding; its texts come from the default messages in WidgetMessages
   * below.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * One default policy serves setDefaults, the interval hint and the null branch of hasChanges, so
   * all three agree.
   */
  private static final RetentionCleanupPolicy DEFAULT_CONFIG = RetentionCleanupPolicy.getDefault();

  private PolicyTable policyTable;

  private SwitchEntry restrictToMaintenanceWindow;
  private TimeBox intervalInSecRetentionCleanup;

  /**
   * Policy last given to setData; null means none was stored, which changes how hasChanges and
   * getPolicy behave.
   */
  private RetentionCleanupPolicy data;

  public RetentionCleanupPolicyTable(int numberBoxWidth, int configurationFormWidth) {
    this.policyTable = new PolicyTable(MESSAGES.retentionCleanupPolicy(),
            MESSAGES.retentionCleanupPolicyNote(),
            configurationFormWidth);

    restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
    restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

    // The second flag differs from the grace period box in the regenerate form. The flags are
    // otherwise the same.
    intervalInSecRetentionCleanup = new TimeBox(false, true, true, true, true);
    intervalInSecRetentionCleanup.getValueBoxElement().getStyle().setWidth(numberBoxWidth, Style.Unit.PX);
    // The hint shows the default interval, so it stays in sync with setDefaults.
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(MESSAGES.intervalInSecRetentionCleanupNote(
            Tools.formatSeconds(DEFAULT_CONFIG.getIntervalInSec(), false)),
            null, null, intervalInSecRetentionCleanup));

    // initWidget must run once with the root widget before this composite is attached or used.
    initWidget(policyTable);
  }

  @Override
  public void setDefaults() {
    policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
    intervalInSecRetentionCleanup.setValue(DEFAULT_CONFIG.getIntervalInSec());
  }

  @Override
  public void setData(RetentionCleanupPolicy data) {
    // Stored before the branch, so passing null also clears any policy stored earlier.
    this.data = data;
    if (this.data == null) {
      setDefaults();
    } else {
      policyTable.setEnableCheckBox(data.isEnable());
      // The OrDefault getters show defaults for fields the stored policy leaves unset; hasChanges
      // uses the same getters, so an untouched form reports no change.
      restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
      intervalInSecRetentionCleanup.setValue(data.getIntervalInSecOrDefault());
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    policyTable.setReadOnly(readOnly);
    restrictToMaintenanceWindow.setEnabled(!readOnly);
    intervalInSecRetentionCleanup.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    // With no stored policy, the defaults are the baseline, so a form just reset by setData(null)
    // reports no change until edited.
    if (this.data == null) {
      return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable() ||
              restrictToMaintenanceWindow.getValue() !=
                      DEFAULT_CONFIG.isRestrictToMaintenanceWindow() ||
              !Objects.equals(intervalInSecRetentionCleanup.getLongValue(),
                      DEFAULT_CONFIG.getIntervalInSec());
    }
    // The non-short-circuit or checks all three fields, but only the combined result is returned.
    boolean hasChanges = false;
    hasChanges |= data.isEnable() != policyTable.getEnabled();
    hasChanges |= data.isRestrictToMaintenanceWindowOrDefault() !=
            restrictToMaintenanceWindow.getValue();
    hasChanges |= !Objects.equals(data.getIntervalInSecOrDefault(),
            intervalInSecRetentionCleanup.getLongValue());
    return hasChanges;
  }

  @Override
  public RetentionCleanupPolicy getPolicy() {
    // With no stored policy and the checkbox off, nothing is returned. Once enable is checked, a
    // full policy is built from the current widgets.
    if (this.data == null && !policyTable.getEnabled()) {
      return null;
    }
    // The builder receives the raw widget values, so default values shown in the form are written
    // out explicitly.
    return new RetentionCleanupPolicy.Builder()
            .enable(policyTable.getEnabled())
            .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
            .intervalInSec(intervalInSecRetentionCleanup.getLongValue()).build();
  }

  /**
   * Localizable texts; {0} in the interval note receives the formatted default interval.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Retention Cleanup")
    @Description("Title")
    String retentionCleanupPolicy();

    @DefaultMessage("Regularly run RETENTION_CLEANUP tasks to delete files with delete_after " +
            "retention property.")
    @Description("Item notice")
    String retentionCleanupPolicyNote();

    @DefaultMessage("Time between a successful RETENTION_CLEANUP and the scheduling of a new task " +
            "(default: {0})")
    @Description("Item notice")
    String intervalInSecRetentionCleanupNote(String defaultIntervalInSecRetentionCleanup);
  }
}
