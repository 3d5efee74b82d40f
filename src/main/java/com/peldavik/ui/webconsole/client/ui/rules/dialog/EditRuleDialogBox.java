/*
 * Builds a confirmation dialog for editing one alert rule and publishes the edited rule to
 * registered observers. Construction parses the rule's sensor into text blocks and typed
 * parameters and lays them out in one row. It then adds a row for the alert delay and a row for
 * the time restriction. Confirming reads every input, copies the original descriptor through its
 * builder with the new values, notifies observers and hides the dialog; cancelling only hides it.
 * The order of ruleParameters follows the parsed parameter order, which is also the order in which
 * the values are written back.
 */
package com.peldavik.ui.webconsole.client.ui.rules.dialog;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.rules.AlertRuleSensorUtility;
import com.peldavik.ui.webconsole.client.ui.rules.RestrictTimeConfigWidget;
import com.peldavik.ui.webconsole.client.ui.rules.RuleBytesParameter;
import com.peldavik.ui.webconsole.client.ui.rules.RuleCountParameter;
import com.peldavik.ui.webconsole.client.ui.rules.RuleParameter;
import com.peldavik.ui.webconsole.client.ui.rules.RuleSensorParsed;
import com.peldavik.ui.webconsole.client.ui.rules.RuleStringParameter;
import com.peldavik.ui.webconsole.client.ui.rules.RuleTimeParameter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

import java.util.List;

public class EditRuleDialogBox extends ConfirmationDialogBoxGeneric {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * On save, observers receive a new descriptor built from the original; nothing is sent on
   * cancel.
   */
  private final Observable<RuleDescriptor> updateObservable =
      Observable.createObservable();

  private RuleTimeParameter timeToTrigger;
  private RestrictTimeConfigWidget alertTimeConfigWidget;
  private RuleDescriptor rule;
  // Widgets displaying and editing the parameter values of the selected rule.
  private List<RuleParameter> ruleParameters;

  public EditRuleDialogBox(RuleDescriptor rule) {
    this.rule = rule;
    super.setText(MESSAGES.editTitle());
    super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    // The list must exist before renderDialog runs, because rendering appends one widget per
    // parameter to it.
    ruleParameters = Lists.newArrayList();
    renderDialog(rule);
  }

  /**
   * A caller can remove its observer through the returned registration.
   */
  public HandlerRegistration addUpdateObserver(Observer<RuleDescriptor> observer) {
    return updateObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    saveRuleChanges();
  }

  @Override
  protected void processNoClick() {
    // Cancelling discards all edits; none of the inputs are read.
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }

  private void renderDialog(RuleDescriptor rule) {
    // All description labels and parameter widgets share row 0 of this table.
    FlexTableExtended sensor = new FlexTableExtended(0);
    sensor.setCellPaddingRightPx(4.0);
    super.addDialogEntry(sensor);

    RuleSensorParsed parsedSensor = AlertRuleSensorUtility.getParsedSensor(rule);
    if (!parsedSensor.getDescriptionBlocks().isEmpty()) {
      List<RuleSensorParsed.RuleSensorParameter> parameters = parsedSensor.getParameters();
      int parameterIndex = 0;
      // Block i becomes a label, and parameter i, when present, follows it. Example: blocks "More
      // than " and " errors" with one COUNT parameter give label, count box, label from left to
      // right. The last block gets no widget because index 1 is not below the parameter count of
      // 1.
      for (int i = 0; i < parsedSensor.getDescriptionBlocks().size(); i++) {
        // The column is read from the table before each placement, so each cell is appended after
        // the previous one.
        int column = sensor.getCellCountOrZero(0);
        Label label = new Label(parsedSensor.getDescriptionBlocks().get(i));
        label.addStyleName(APPStyle.getCss().label14_16_R());
        // Prevents a text block from wrapping inside its cell.
        label.getElement().getStyle().setProperty("whiteSpace", "nowrap");
        sensor.setWidget(0, column, label);

        // A text block is followed by the widget of its parameter, if there is one.
        if (i < parameters.size()) {
          // Draw widget for parameter.
          int parameterColumn = sensor.getCellCountOrZero(0);
          switch (parameters.get(i).getType()) {
            case TIME:
              // Milliseconds are not offered as a unit.
              RuleTimeParameter time = new RuleTimeParameter(true, true, true, true, false);
              time.setValue(parameters.get(i).getValue());
              sensor.setWidget(0, parameterColumn, time);
              ruleParameters.add(time);
              break;
            case BYTE:
              RuleBytesParameter bytes = new RuleBytesParameter();
              bytes.setValue(parameters.get(i).getValue());
              sensor.setWidget(0, parameterColumn, bytes);
              ruleParameters.add(bytes);
              break;
            case TEXT:
              RuleStringParameter string = new RuleStringParameter();
              string.setValue(parameters.get(i).getValue());
              sensor.setWidget(0, parameterColumn, string);
              ruleParameters.add(string);
              break;
            case COUNT:
              RuleCountParameter count = new RuleCountParameter();
              count.setValue(parameters.get(i).getValue());
              sensor.setWidget(0, parameterColumn, count);
              ruleParameters.add(count);
              break;
            // All four types have cases, so this is reached only for a type constant without a
            // case here; the dialog then fails to construct.
            default:
              throw new IllegalStateException(
                  "Unknown alert sensor parameter type: " + parameters.get(i).getType());
          }
        }
      }
    }

    // Alert delay row.
    FlexTableExtended temporalRestrictionDialogLabels = new FlexTableExtended(0);
    temporalRestrictionDialogLabels.setCellPaddingRightPx(4.0);
    super.addDialogEntry("", temporalRestrictionDialogLabels, 0);

    // Uses the same unit choice as the TIME parameters: days to seconds, with no milliseconds.
    timeToTrigger = new RuleTimeParameter(true, true, true, true, false);
    temporalRestrictionDialogLabels.setWidget(0, 0, new Label(MESSAGES.labelAlertingAfter()));
    temporalRestrictionDialogLabels.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_16_R());
    temporalRestrictionDialogLabels.setWidget(0, 1, timeToTrigger);
    // The delay is stored in seconds and shown as its decimal text; the same box is parsed back as
    // an integer on save.
    timeToTrigger.setValue(Long.toString(rule.getAlertAfterSeconds()));

    FlexTableExtended temporalRestrictionDialog = new FlexTableExtended(0);
    temporalRestrictionDialog.setCellPaddingRightPx(20.0);
    super.addDialogEntry("", temporalRestrictionDialog, 0);

    temporalRestrictionDialog.setWidget(0, 0, new Label(MESSAGES.alertTimeItemLabel()));
    temporalRestrictionDialog.getCellFormatter().setStyleName(0, 0, APPStyle.getCss().label14_16_R());
    alertTimeConfigWidget = new RestrictTimeConfigWidget(false);
    temporalRestrictionDialog.setWidget(0, 1, alertTimeConfigWidget);
    // Loads the rule's existing restriction, then explicitly enables the widget for editing.
    alertTimeConfigWidget.setData(rule.getRestrictTime());
    alertTimeConfigWidget.setEnabled(true);
  }

  private void saveRuleChanges() {
    // Parsing happens before notifyObservers. A delay that is not integer text therefore throws
    // NumberFormatException, no observer is notified and the dialog stays open.
    updateObservable.notifyObservers(rule.toBuilder()
        .alertAfterSeconds(Integer.parseInt(timeToTrigger.getValue()))
        .restrictTime(alertTimeConfigWidget.getData())
        .sensorParameters(getParameters())
        .build());
    hide();
  }

  private List<String> getParameters() {
    if (ruleParameters == null)
      return Lists.newArrayList();
    else {
      List<String> parameter = Lists.newArrayList();

      // Add all currently set values for this rule.
      for (RuleParameter p : ruleParameters) {
        parameter.add(p.getValue());
      }

      return parameter;
    }
  }

  public static interface WidgetMessages extends Messages {
    /** @return Dialog title */
    @DefaultMessage("Edit")
    @Description("Dialog title")
    String editTitle();

    /** @return Label for an input with a time */
    @DefaultMessage("Alert after sensor has been firing for")
    @Description("Label for an input with a time before the rule should create an alert")
    String labelAlertingAfter();

    /** @return Title label for alert time configuration */
    @DefaultMessage("Alert only on ")
    @Description("Title label for alert time configuration")
    String alertTimeItemLabel();
  }
}
