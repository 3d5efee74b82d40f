/*
 * Builds one removable copy-file filter row made of a filter-type list, an operator list, a bytes
 * or time value box and a delete label. Changing the type runs setFields, which shows the matching
 * value box and refills the operators. validate checks the shown value, and getFilter turns the
 * current choices into a Filter. Type and operator list items store enum names, so both are read
 * back with valueOf. Removal is reported through observers registered on the delete label.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.rules.RuleBytesParameter;
import com.peldavik.ui.webconsole.client.ui.rules.RuleTimeParameter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter.Operator;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter.Type;

import java.util.List;

import javax.annotation.Nullable;

public class CopyFileFilterWidget extends Composite implements RemovableScopeWidget {

  /**
   * Pixels below each row of the outer table and to the right of each cell in the inner row.
   */
  private static final int PADDING = 4;

  private static final double LISTBOX_WIDTH = 210d;
  private static final double OPERATOR_BOX = 70d;
  private static final double PARAMETER_BOX_WIDTH = 89d;

  private DeleteLabel deleteLabel;

  private ListBox filterTypeListBox;
  private ListBox operatorListBox;
  private RuleBytesParameter bytesBox;
  private RuleTimeParameter timeBox;

  /**
   * Null offers every Type in enum order; otherwise only the listed types are offered, in list
   * order.
   */
  private List<Type> restrictToFilterTypes;

  public CopyFileFilterWidget(@Nullable List<Type> restrictToFilterTypes) {
    this.restrictToFilterTypes = restrictToFilterTypes;

    FlexTableExtended mainPanel = new FlexTableExtended(0);
    mainPanel.setCellPaddingBottomPx(PADDING);

    mainPanel.setWidget(0, 0, createValueWidget());

    deleteLabel = new DeleteLabel();
    mainPanel.setWidget(0, 1, deleteLabel);

    initWidget(mainPanel);
  }

  /**
   * Observers are held by the delete label itself, which notifies them when it is clicked.
   */
  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  /**
   * No-op, so this row never shows the scope operator of RemovableScopeWidget.
   */
  @Override
  public void showOperator(boolean show) {
    // do nothing
  }

  /**
   * Also a no-op: a passed operator is dropped, and getFilter uses only the operator list box.
   */
  @Override
  public void setOperatorValue(String operator) {
    // do nothing
  }

  /**
   * Checks only the value box that matches the selected type. A size filter needs a value, and an
   * age filter needs a value other than "0". A failing box takes focus.
   */
  public ValidationResult validate() {
    Type type = Type.valueOf(filterTypeListBox.getSelectedValue());
    switch (type) {
      case CURRENT_FILE_SIZE:
        if (!bytesBox.hasValue()) {
          bytesBox.setFocus(true);
          return ValidationResult
              .createInvalid("Filter: \"" +
                  SharedMessages.MESSAGES.currentFileSize().toLowerCase() + "\" value is undefined");
        }
        break;
      case LAST_ACCESS_AGE_S:
      case LAST_MODIFICATION_AGE_S:
        if (!timeBox.hasValue()) {
          timeBox.setFocus(true);
          return ValidationResult.createInvalid("Filter: time value is undefined");
        }
        // This is a string compare on the box text, so an age entered as 0 returns "invalid time
        // (0)".
        if (timeBox.getValue().equals("0")) {
          timeBox.setFocus(true);
          return ValidationResult.createInvalid("Filter: invalid time (0)");
        }
        break;
    }
    return ValidationResult.createValid();
  }

  /**
   * The value comes from the bytes box for size types and from the time box for age types; a type
   * that is neither leaves the value unset.
   */
  public Filter getFilter() {
    Type type = Type.valueOf(filterTypeListBox.getSelectedValue());
    Operator operator = Operator.valueOf(operatorListBox.getSelectedValue());

    Filter.Builder builder = new Filter.Builder();
    builder.type(type);
    builder.operator(operator);
    if (type.isBytesFilter()) {
      builder.value(bytesBox.getLongValue());
    } else if (type.isTimeFilter()) {
      builder.value(timeBox.getLongValue());
    }
    return builder.build();
  }

  private Widget createValueWidget() {
    FlexTableExtended mainPanel = new FlexTableExtended(0);
    mainPanel.setCellPaddingRightPx(PADDING);

    filterTypeListBox = new ListBox();
    filterTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    filterTypeListBox.getElement().getStyle().setWidth(LISTBOX_WIDTH, Unit.PX);

    if (restrictToFilterTypes != null) {
      for (Type filterType : restrictToFilterTypes) {
        // The item text is the localized label and the item value is the enum name, which
        // validate, getFilter and setFields parse with valueOf.
        filterTypeListBox.addItem(convertFilterTypeToListBoxText(filterType), filterType.name());
      }
    } else {
      for (Type filterType : Type.values()) {
        filterTypeListBox.addItem(convertFilterTypeToListBoxText(filterType), filterType.name());
      }
    }

    filterTypeListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        setFields();
      }
    });

    mainPanel.setWidget(0, 0, filterTypeListBox);

    operatorListBox = new ListBox();
    operatorListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    operatorListBox.getElement().getStyle().setWidth(OPERATOR_BOX, Unit.PX);

    mainPanel.setWidget(0, 1, operatorListBox);

    FlowPanel parameterPanel = new FlowPanel();
    mainPanel.setWidget(0, 2, parameterPanel);

    bytesBox = new RuleBytesParameter();
    bytesBox.getValueBoxElement().getStyle().setWidth(PARAMETER_BOX_WIDTH, Unit.PX);
    // The bytes box starts hidden and the time box shown; setFields below corrects both for the
    // first listed type.
    bytesBox.setVisible(false);
    parameterPanel.add(bytesBox);

    timeBox = new RuleTimeParameter(true, true, true, true, false);
    timeBox.getValueBoxElement().getStyle().setWidth(PARAMETER_BOX_WIDTH, Unit.PX);
    parameterPanel.add(timeBox);

    // Runs last because it reads the type list and touches the operator list and both value boxes,
    // which must exist by now.
    setFields();

    return mainPanel;
  }

  private void setFields() {
    Type filterType =
        Type.valueOf(filterTypeListBox.getValue(filterTypeListBox.getSelectedIndex()));
    // Clearing and refilling means a type change resets the chosen operator to the first one
    // listed.
    operatorListBox.clear();
    bytesBox.setVisible(false);
    timeBox.setVisible(false);

    if (filterType.isBytesFilter()) {
      bytesBox.setVisible(true);
      fillOperatorListBox(operatorListBox, Operator.values());
    } else if (filterType.isTimeFilter()) {
      timeBox.setVisible(true);
      fillOperatorListBox(operatorListBox, Operator.values());
    }
  }

  private void fillOperatorListBox(ListBox listBox, Operator[] values) {
    for (Operator op : values) {
      listBox.addItem(convertOperatorToListBoxText(op), op.name());
    }
  }

  /**
   * Public so other code can show the same localized labels. A Type with no case here throws
   * IllegalStateException, so a new type must be added here before it can be listed.
   */
  public static String convertFilterTypeToListBoxText(Type type) {
    switch (type) {
      case CURRENT_FILE_SIZE:
        return SharedMessages.MESSAGES.currentFileSize();
      case LAST_ACCESS_AGE_S:
        return SharedMessages.MESSAGES.lastAccessAgeToHuman();
      case LAST_MODIFICATION_AGE_S:
        return SharedMessages.MESSAGES.lastModificationAgeToHuman();
      default:
        throw new IllegalStateException("Unknown file filter type: " + type);
    }
  }

  /**
   * Maps each operator to its math symbol, for example LARGER_THAN_OR_EQUAL_TO to ">="; an unknown
   * value throws.
   */
  private static String convertOperatorToListBoxText(Operator operator) {
    switch (operator) {
      case EQUALS:
        return "=";
      case LARGER_THAN:
        return ">";
      case SMALLER_THAN:
        return "<";
      case LARGER_THAN_OR_EQUAL_TO:
        return ">=";
      case SMALLER_THAN_OR_EQUAL_TO:
        return "<=";
      default:
        throw new IllegalStateException("Unknown operator: " + operator);
    }
  }
}
