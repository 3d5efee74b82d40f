/*
 * Edits the catch-up policy in a form table: the policy's enable checkbox, a danger-level warning
 * in the title area, a switch for running catch-up tasks on demand, and a notice row explaining
 * that option. A value-change handler on the switch shows or hides the notice row, so it follows
 * the switch as the user toggles it. setData keeps the loaded policy in data, and hasChanges and
 * getPolicy compare against it, or against the shared default policy when none was loaded.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.healthmanager.CatchupPolicy;

public class CatchupPolicyTable extends Composite implements HasPolicyTable<CatchupPolicy> {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final CatchupPolicy DEFAULT_CONFIG = CatchupPolicy.getDefault();
  private PolicyTable policyTable;
  private SwitchEntry enableOnDemandCatchUpSwitch;
  private CatchupPolicy data;

  public CatchupPolicyTable() {
    SeverityMessage titleMessage =
        new SeverityMessage(
            MESSAGES.disabledCatchupWarning(), SeverityMessage.Level.DANGER);
    // Bottom padding uses the shared row spacing so the warning sits apart from the rows below it.
    titleMessage.getElement()
        .getStyle()
        .setPaddingBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    this.policyTable =
        new PolicyTable(
            MESSAGES.titleCatchup(),
            MESSAGES.catchupPolicyNote(),
            null,
            titleMessage,
            true);

    this.enableOnDemandCatchUpSwitch = new SwitchEntry(MESSAGES.onDemand());
    enableOnDemandCatchUpSwitch.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
    policyTable.addPolicyItem(new PolicyTable.PolicyItem("", null, "", enableOnDemandCatchUpSwitch));

    // addPolicyItem returns the row it created; keeping that row lets the handler below hide or
    // show just this notice.
    final FlexTableExtended enableOnDemandComment =
        policyTable.addPolicyItem(
            new PolicyTable.PolicyItem(MESSAGES.enableOnDemandNotice(), null, "", null));
    enableOnDemandCatchUpSwitch
        .getSwitchWidget()
        .addValueChangeHandler(
            new Observer<Boolean>() {
              @Override
              public void update(Boolean enabled) {
                // A false value hides the notice and a true value shows it again; the handler is
                // attached once, in the constructor, for the widget's lifetime.
                enableOnDemandComment.setVisible(enabled);
              }
            });

    initWidget(this.policyTable);
  }

  @Override
  public void setDefaults() {
    policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
    enableOnDemandCatchUpSwitch.setSwitchOn(DEFAULT_CONFIG.isOnDemand(), true);
  }

  @Override
  public void setData(CatchupPolicy data) {
    this.data = data;
    if (data == null) {
      setDefaults();
      return;
    }
    policyTable.setEnableCheckBox(data.isEnable());
    // Uses the OrDefault accessor, the same one hasChanges compares with, so an unset on-demand
    // flag displayed as its default does not count as an edit.
    enableOnDemandCatchUpSwitch.setSwitchOn(data.isOnDemandOrDefault(), true);
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    policyTable.setReadOnly(readOnly);
    enableOnDemandCatchUpSwitch.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    // With nothing loaded, the form is dirty as soon as either input differs from the default
    // policy; for example, if the default has catch-up disabled, checking the box makes this
    // return true.
    if (data == null) {
      return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
          || enableOnDemandCatchUpSwitch.getValue() != DEFAULT_CONFIG.isOnDemand();
    }

    boolean hasChanges = false;

    hasChanges |= data.isEnable() != policyTable.getEnabled();
    hasChanges |= data.isOnDemandOrDefault() != enableOnDemandCatchUpSwitch.getValue();

    return hasChanges;
  }

  @Override
  public CatchupPolicy getPolicy() {
    // Returns null only when no policy was loaded and the checkbox is off; a loaded policy is
    // always rebuilt, even when disabled, so its on-demand setting is kept.
    if (data == null && !policyTable.getEnabled()) {
      return null;
    } else {
      return new CatchupPolicy.Builder()
          .enable(policyTable.getEnabled())
          .onDemand(enableOnDemandCatchUpSwitch.getValue())
          .build();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Catch-Up")
    @Description("Title")
    String titleCatchup();

    @DefaultMessage(
        "When devices were unavailable or OFFLINE for some time, trigger"
            + " tasks for the devices to CATCH-UP to the latest device state.")
    @Description("Item notice")
    String catchupPolicyNote();

    @DefaultMessage("Run CATCH_UP tasks on demand")
    String onDemand();

    @DefaultMessage(
        "Run CATCH_UP tasks when file placement updates are incomplete and replicas are known not"
            + " to be in sync")
    String enableOnDemandNotice();

    @DefaultMessage(
        "To ensure that all data on machines that were temporarily unavailable is updated, the"
            + " \"Catch-Up\" policy must be enabled.")
    @Description("Item notice")
    String disabledCatchupWarning();
  }
}
