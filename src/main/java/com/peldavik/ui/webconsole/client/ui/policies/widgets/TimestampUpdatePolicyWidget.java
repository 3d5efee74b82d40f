/*
 * Builds a two-row form holding the file and directory atime update thresholds as TimeBox fields,
 * and converts between that form and a TimestampUpdatePolicy. createPolicyWidget creates the
 * fields that setDefaults, setData and getPolicy later use, so it must run first. getPolicy parses
 * each field as an integer and falls back to the DefaultPolicies value when a field is empty.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;
import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.SMALL_BOX_WIDTH;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.TimestampUpdatePolicy;

public class TimestampUpdatePolicyWidget extends PolicyWidget
    implements
      PolicyGeneric<TimestampUpdatePolicy> {


  public interface WidgetMessages extends Messages {
    @DefaultMessage("Timestamp update")
    String policyTitle();

    @DefaultMessage("")
    String policyDescription();

    @DefaultMessage("Update file atime after")
    @Description("Label")
    String fileAtimeAfterS();

    @DefaultMessage("Update directory atime after")
    @Description("Label")
    String dirAtimeAfterS();
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private DeleteLabel deleteLabel;
  /**
   * Read back as a string in getPolicy and parsed there as an integer number of seconds.
   */
  private TimeBox fileAtimeAfterS;
  private TimeBox dirAtimeAfterS;

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    // Requires createPolicyWidget to have created both boxes first.
    fileAtimeAfterS.setValue(DefaultPolicies.TIMESTAMP_UPDATE.getUpdateFileAtimeAfterSeconds());
    dirAtimeAfterS.setValue(DefaultPolicies.TIMESTAMP_UPDATE.getUpdateDirectoryAtimeAfterSeconds());
  }

  @Override
  public void setData(TimestampUpdatePolicy policy) {
    // A null policy changes nothing, and a null threshold keeps whatever value its box already
    // shows.
    if (policy == null) {
      return;
    }
    if (policy.getUpdateFileAtimeAfterSeconds() != null) {
      fileAtimeAfterS.setValue(policy.getUpdateFileAtimeAfterSeconds());
    }
    if (policy.getUpdateDirectoryAtimeAfterSeconds() != null) {
      dirAtimeAfterS.setValue(policy.getUpdateDirectoryAtimeAfterSeconds());
    }
  }

  @Override
  public String validate() {
    return null;
  }

  @Override
  public TimestampUpdatePolicy getPolicy() {
    TimestampUpdatePolicy.Builder builder = new TimestampUpdatePolicy.Builder();
    // For example, "3600" becomes 3600. A null or empty value uses the default instead, and
    // non-numeric text makes Integer.parseInt throw a NumberFormatException.
    if (!Strings.isNullOrEmpty(fileAtimeAfterS.getValue())) {
      builder.updateFileAtimeAfterSeconds(Integer.parseInt(fileAtimeAfterS.getValue()));
    } else {
      builder
          .updateFileAtimeAfterSeconds(DefaultPolicies.TIMESTAMP_UPDATE.getUpdateFileAtimeAfterSeconds());
    }

    if (!Strings.isNullOrEmpty(dirAtimeAfterS.getValue())) {
      builder.updateDirectoryAtimeAfterSeconds(Integer.parseInt(dirAtimeAfterS.getValue()));
    } else {
      builder.updateDirectoryAtimeAfterSeconds(
          DefaultPolicies.TIMESTAMP_UPDATE.getUpdateDirectoryAtimeAfterSeconds());
    }

    return builder.build();
  }

  @Override
  public void showOperator(boolean show) {
    // not implemented
  }

  @Override
  public void setOperatorValue(String op) {
    // not implemented
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidget.PolicyWidgetStyle policyWidgetStyle) {
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell cell = new PolicyConfigBlockStyleEntryCell(
        MESSAGES.policyTitle(), MESSAGES.policyDescription(), deleteLabel);
    FlexTableExtended tableExt = new FlexTableExtended(0);
    cell.addWidget(tableExt);

    // Rows are appended via getRowCount, so on a fresh table the file row is 0 and the directory
    // row is 1.
    int row_0 = tableExt.getRowCount();
    fileAtimeAfterS = new TimeBox(true, true, true, true, true);
    // overwrite width
    fileAtimeAfterS.getValueBoxElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
    tableExt.setWidget(row_0, 0,
        new DialogBoxEntry(MESSAGES.fileAtimeAfterS(), fileAtimeAfterS, FIRST_COLUMN_WIDTH));

    int row_1 = tableExt.getRowCount();
    dirAtimeAfterS = new TimeBox(true, true, true, true, true);
    // overwrite width
    dirAtimeAfterS.getValueBoxElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
    tableExt.setWidget(row_1, 1, dirAtimeAfterS);
    tableExt.setWidget(row_1, 0,
        new DialogBoxEntry(MESSAGES.dirAtimeAfterS(), dirAtimeAfterS, FIRST_COLUMN_WIDTH));

    // The entry cell itself is returned as the policy widget.
    return cell;
  }

}
