/*
 * Edits the regenerate-unavailable-service health policy inside a PolicyTable. The table holds an
 * enable checkbox, a schedule switch, a grace-period time box and a max-task box. setData loads a
 * policy, or the defaults from RegenerateUnavailableServicePolicy.getDefault() when given null.
 * hasChanges compares the controls with the loaded policy, or with the defaults when none is
 * loaded. getPolicy builds a new policy from the current control values. The policy stored in data
 * is the baseline that both hasChanges and getPolicy read, so setData is expected before either.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.IntegerBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.healthmanager.RegenerateUnavailableServicePolicy;

import java.util.Objects;

public class RegenerateUnavailableServicePolicyTable
        extends Composite implements HasPolicyTable<RegenerateUnavailableServicePolicy> {
  /**
   * GWT creates this message bundle through deferred binding, and the interface at the end of this
   * class supplies its default English texts.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * This shared default policy is the baseline for setDefaults and for hasChanges when no policy
   * is loaded, and it supplies the default values quoted in the item hints.
   */
  private static final RegenerateUnavailableServicePolicy DEFAULT_CONFIG =
          RegenerateUnavailableServicePolicy.getDefault();

  private PolicyTable policyTable;

  private TimeBox unavailableGracePeriodInSec;

  private SwitchEntry restrictToMaintenanceWindow;

  private IntegerBox limitMaxTasksBox;

  /**
   * Holds the policy last passed to setData. While it is null, hasChanges compares with the
   * defaults and getPolicy may return null.
   */
  private RegenerateUnavailableServicePolicy data;

  public RegenerateUnavailableServicePolicyTable(int numberBoxWidth, int configurationFormWidth) {
    policyTable = new PolicyTable(MESSAGES.regenerateUnavailableServicePolicy(),
            MESSAGES.regenerateUnavailableServicePolicyNote(),
            configurationFormWidth);

    unavailableGracePeriodInSec = new TimeBox(false, false, true, true, true);
    // The caller's numberBoxWidth is applied, in pixels, to the time box's value element.
    unavailableGracePeriodInSec.getValueBoxElement().getStyle().setWidth(numberBoxWidth,
            Style.Unit.PX);

    restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
    restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

    // The hint embeds the default grace period, formatted by Tools.formatSeconds, so the user sees
    // the default next to the field.
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(MESSAGES.unavailableGracePeriodNote(
            Tools.formatSeconds(DEFAULT_CONFIG.getUnavailableGracePeriodInSec(), false)),
            null, null, unavailableGracePeriodInSec));

    limitMaxTasksBox = new IntegerBox();
    policyTable.addPolicyItem(new PolicyTable.PolicyItem(MESSAGES.limitMaxRegenerateTasks(
            DEFAULT_CONFIG.getLimitMaxTasks()), null, null, limitMaxTasksBox));

    initWidget(policyTable);
  }

  @Override
  public void setDefaults() {
    // Resets every control from DEFAULT_CONFIG but leaves data untouched, so a previously loaded
    // policy stays the hasChanges baseline.
    policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    unavailableGracePeriodInSec.setValue(DEFAULT_CONFIG.getUnavailableGracePeriodInSec());
    limitMaxTasksBox.setValue(DEFAULT_CONFIG.getLimitMaxTasks());
    restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
  }

  @Override
  public void setData(RegenerateUnavailableServicePolicy data) {
    this.data = data;
    if (this.data == null) {
      setDefaults();
    } else {
      policyTable.setEnableCheckBox(data.isEnable());
      // Loads through the OrDefault getters, the same ones hasChanges compares against, so a
      // freshly loaded policy reports no change.
      unavailableGracePeriodInSec.setValue(data.getUnavailableGracePeriodInSecOrDefault());
      restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
      limitMaxTasksBox.setValue(data.getLimitMaxTasksOrDefault());
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    policyTable.setReadOnly(readOnly);
    unavailableGracePeriodInSec.setEnabled(!readOnly);
    limitMaxTasksBox.setEnabled(!readOnly);
    restrictToMaintenanceWindow.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    if (this.data == null) {
      // Without a loaded policy, any difference from DEFAULT_CONFIG counts as a change. For
      // example, if only the task box is changed to a number other than the default limit, the
      // result is true.
      return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable() ||
              restrictToMaintenanceWindow.getValue() !=
                      DEFAULT_CONFIG.isRestrictToMaintenanceWindow() ||
              !Objects.equals(limitMaxTasksBox.getValue(), DEFAULT_CONFIG.getLimitMaxTasks()) ||
              !Objects.equals(unavailableGracePeriodInSec.getLongValue(),
                      DEFAULT_CONFIG.getUnavailableGracePeriodInSec());
    }
    // With a loaded policy, each field's comparison is or-ed into one flag, and all four
    // comparisons run even after one finds a difference.
    boolean hasChanges = false;
    hasChanges |= data.isEnable() != policyTable.getEnabled();
    hasChanges |= data.isRestrictToMaintenanceWindowOrDefault() !=
            restrictToMaintenanceWindow.getValue();
    hasChanges |= !Objects.equals(data.getLimitMaxTasksOrDefault(), limitMaxTasksBox.getValue());
    hasChanges |= !Objects.equals(data.getUnavailableGracePeriodInSecOrDefault(),
            unavailableGracePeriodInSec.getLongValue());
    return hasChanges;
  }

  @Override
  public RegenerateUnavailableServicePolicy getPolicy() {
    // With no stored policy and the checkbox off, the method returns null, so an untouched
    // disabled policy is not created. Once data is set, a policy is always built, even when it is
    // disabled.
    if (this.data == null && !policyTable.getEnabled()) {
      return null;
    }
    // Builds a fresh policy from the widget values alone; no field is copied from data.
    return new RegenerateUnavailableServicePolicy.Builder()
            .enable(policyTable.getEnabled())
            .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
            .unavailableGracePeriodInSec(unavailableGracePeriodInSec.getLongValue())
            .limitMaxTasks(limitMaxTasksBox.getValue()).build();
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Regenerate Unavailable Services")
    @Description("Title")
    String regenerateUnavailableServicePolicy();

    @DefaultMessage("If a service has been unavailable for some time (for example because its " +
            "host or network is down), start a task to automatically REGENERATE its devices. " +
            "This is only recommended for clusters where services only have a low number of fast " +
            "devices.")
    @Description("Item notice")
    String regenerateUnavailableServicePolicyNote();

    @DefaultMessage("Time a service is unavailable until a REGENERATE task is started (default: {0})")
    @Description("Item notice")
    String unavailableGracePeriodNote(String regenerateGracePeriodInSec);

    @DefaultMessage("Limit total number of parallel REGENERATE tasks (default: {0})")
    @Description("Item label")
    String limitMaxRegenerateTasks(int maxRegenerateTasks);
  }
}
