/*
 * Edits an automatic release rollout policy as a form table holding the policy's enable checkbox
 * and one switch that restricts rollout to the maintenance window. A caller loads a policy with
 * setData and may lock the inputs with setReadOnly. It then asks hasChanges whether anything
 * differs from what was loaded, and reads the edited result back through getPolicy. The last
 * policy passed to setData is kept in data and is the baseline for both hasChanges and getPolicy;
 * when it is null the shared default policy is the baseline instead.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.shared.healthmanager.AutomaticReleaseRolloutPolicy;

public class AutomaticReleaseRolloutPolicyTable extends Composite
    implements HasPolicyTable<AutomaticReleaseRolloutPolicy> {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Default policy read once at class load; shown when no policy is loaded and used as the
   * comparison baseline in that case.
   */
  private static final AutomaticReleaseRolloutPolicy DEFAULT_CONFIG =
      AutomaticReleaseRolloutPolicy.getDefault();

  private PolicyTable policyTable;
  private SwitchEntry restrictToMaintenanceWindow;
  private AutomaticReleaseRolloutPolicy data;

  public AutomaticReleaseRolloutPolicyTable(int valueBoxWidth, int policyTableWidth) {
    policyTable =
        new PolicyTable(
            MESSAGES.automaticReleaseRolloutPolicyTable(),
            MESSAGES.automaticReleaseRolloutPolicyNote(),
            policyTableWidth);

    restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
    restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

    initWidget(policyTable);
  }

  @Override
  public void setDefaults() {
    policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
  }

  @Override
  public void setData(AutomaticReleaseRolloutPolicy data) {
    // Stored before the null check so that a later hasChanges or getPolicy sees the null and falls
    // back to comparing with the default.
    this.data = data;
    if (data == null) {
      setDefaults();
      return;
    }
    policyTable.setEnableCheckBox(data.isEnable());
    // The OrDefault accessor fills in the default for an unset flag; hasChanges uses the same
    // accessor, so an unset flag shown as its default is not reported as a change.
    restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    policyTable.setReadOnly(readOnly);
    restrictToMaintenanceWindow.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    if (data == null) {
      return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
          || restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow();
    }

    boolean hasChanges = false;

    hasChanges |= data.isEnable() != policyTable.getEnabled();
    hasChanges |= data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue();

    return hasChanges;
  }

  @Override
  public AutomaticReleaseRolloutPolicy getPolicy() {
    // With no loaded policy and the checkbox off, null is returned, so an absent policy stays
    // absent; turning the checkbox on, or having loaded any policy (even a disabled one), builds a
    // fresh policy from the current widget values.
    if (data == null && !policyTable.getEnabled()) {
      return null;
    } else {
      return new AutomaticReleaseRolloutPolicy.Builder()
          .enable(policyTable.getEnabled())
          .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
          .build();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Automatic Release Rollout")
    String automaticReleaseRolloutPolicyTable();

    @DefaultMessage(
"When a new release is available and the cluster is healthy, the new release will be"
+ "<br>rolled out one host at a time. After each host, the policy waits until catch-ups"
+ "<br>have successfully run and the system is healthy again for a while."
+ "<br>Please note that the policy only updates services (no clients), and NFS and S3"
+ "<br>are currently only updated if an updatedable service (such as an API) is running on"
+ "<br>the same machine.")
    String automaticReleaseRolloutPolicyNote();
  }
}
