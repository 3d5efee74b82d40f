/*
 * Edits the cleanup policy in a form table: the enable checkbox, a switch restricting cleanup to
 * the maintenance window, and a time box for the interval between a successful cleanup and the
 * next scheduled one. The interval row's notice embeds the default interval, formatted once when
 * the widget is built. setData stores the loaded policy, which hasChanges and getPolicy use as
 * their baseline; with no policy the shared default is used.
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
import com.peldavik.ui.webconsole.shared.healthmanager.CleanupPolicy;

import java.util.Objects;

public class CleanupPolicyTable extends Composite implements HasPolicyTable<CleanupPolicy> {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final CleanupPolicy DEFAULT_CONFIG = CleanupPolicy.getDefault();

  private PolicyTable policyTable;
  private SwitchEntry restrictToMaintenanceWindow;
  private TimeBox intervalInSecCleanup;
  private CleanupPolicy data;

  public CleanupPolicyTable(int valueBoxWidth, int policyTableWidth) {
    policyTable =
        new PolicyTable(
            MESSAGES.cleanupPolicy(), MESSAGES.cleanupPolicyNote(), policyTableWidth);

    restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
    restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

    intervalInSecCleanup = new TimeBox(false, false, true, true, true);
    intervalInSecCleanup.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
    // The default interval is turned into readable text by Tools.formatSeconds and substituted for
    // {0} in the notice.
    policyTable.addPolicyItem(
        new PolicyTable.PolicyItem(
            MESSAGES.intervalInSecCleanupNote(
                Tools.formatSeconds(DEFAULT_CONFIG.getIntervalInSec(), false)),
            null,
            null,
            intervalInSecCleanup));

    initWidget(policyTable);
  }

  @Override
  public void setDefaults() {
    policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
    intervalInSecCleanup.setValue(DEFAULT_CONFIG.getIntervalInSec());
  }

  @Override
  public void setData(CleanupPolicy data) {
    this.data = data;
    if (data == null) {
      setDefaults();
      return;
    }
    policyTable.setEnableCheckBox(data.isEnable());
    restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
    // Unset fields in the loaded policy are shown as their defaults through the OrDefault
    // accessors, matching what hasChanges compares against.
    intervalInSecCleanup.setValue(data.getIntervalInSecOrDefault());
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    policyTable.setReadOnly(readOnly);
    restrictToMaintenanceWindow.setEnabled(!readOnly);
    intervalInSecCleanup.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    if (data == null) {
      // Objects.equals compares the boxed interval values by value and accepts a null from the
      // time box, which then counts as differing from the default.
      return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
          || restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
          || !Objects.equals(
              intervalInSecCleanup.getLongValue(), DEFAULT_CONFIG.getIntervalInSec());
    }

    boolean hasChanges = false;

    hasChanges |= data.isEnable() != policyTable.getEnabled();
    hasChanges |= data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue();
    // Same check against the loaded interval; for example, a loaded 3600 that the user changes to
    // 7200 makes this term true.
    hasChanges |=
        !Objects.equals(data.getIntervalInSecOrDefault(), intervalInSecCleanup.getLongValue());

    return hasChanges;
  }

  @Override
  public CleanupPolicy getPolicy() {
    // Null only when no policy was loaded and cleanup stays disabled; otherwise the interval goes
    // straight from the time box to the builder, whatever it returns, null included.
    if (data == null && !policyTable.getEnabled()) {
      return null;
    } else {
      return new CleanupPolicy.Builder()
          .enable(policyTable.getEnabled())
          .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
          .intervalInSec(intervalInSecCleanup.getLongValue())
          .build();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Cleanup")
    @Description("Title")
    String cleanupPolicy();

    @DefaultMessage(
        "Regularly run CLEANUP to remove orphaned and deleted files from data"
            + " devices.")
    @Description("Item notice")
    String cleanupPolicyNote();

    @DefaultMessage(
        "Time between a successful CLEANUP and the scheduling of a new task"
            + " (default: {0})")
    @Description("Item notice")
    String intervalInSecCleanupNote(String intervalInSecCleanup);
  }
}
