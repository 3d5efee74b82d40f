/*
 * Builds one editable label row: a "name" caption, a name suggestion box, a "value" caption, a
 * value text box and a delete control, laid out in columns 0 to 4 of a table. setData fills the
 * fields from an existing Label and keeps it, so getLabel can rebuild that label from its builder
 * with the edited name and value. Without a kept label, getLabel builds a new SYSTEM-namespace
 * label for the entity type and id given to the constructor. An empty value is stored as "-", and
 * a blank name means "no label": getLabel then returns null.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.LabelSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.labels.Label;

import java.util.Collection;

import javax.annotation.Nullable;

public class LabelScopeEntryWidget extends Composite implements RemovableScopeWidget {

  /**
   * Width in pixels used for both input fields when the constructor gets a fieldWidth of 0.
   */
  private static final int FIRST_COLUMN_WIDTH = 116;

  /**
   * "-" stands for an empty label value: an empty value field is stored as "-", and a stored "-"
   * is shown as an empty value field.
   */
  private static final String EMPTY_VALUE_PLACEHOLDER = "-";
  private Label.EntityType entityType;
  private String entityId;
  /**
   * Label last passed to setData, or null. When it is set, getLabel starts from its builder, so
   * everything except name and value carries over unchanged.
   */
  private Label label;
  private LabelSuggestionBox labelNameField;
  private TextBox labelValueField;

  private DeleteLabel deleteLabel;

  /**
   * fieldWidth sizes both input boxes; 0 selects the default, so 0 gives 116 px and 200 gives 200
   * px for each box.
   */
  public LabelScopeEntryWidget(Label.EntityType entityType, String entityId, int fieldWidth) {
    this.entityType = entityType;
    this.entityId = entityId;
    FlexTableExtended table = new FlexTableExtended(0);
    initWidget(table);

    com.google.gwt.user.client.ui.Label lableName = new com.google.gwt.user.client.ui.Label("name");
    lableName.addStyleName(APPStyle.getCss().label14_16_M());
    lableName.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    table.setWidget(0, 0, lableName);

    labelNameField = new LabelSuggestionBox();
    labelNameField.addStyleName(APPStyle.getCss().inputField());
    labelNameField.getValueBox().getElement().getStyle()
        .setWidth(fieldWidth != 0 ? fieldWidth : FIRST_COLUMN_WIDTH, Style.Unit.PX);
    labelNameField.getValueBox().getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    table.setWidget(0, 1, labelNameField);

    com.google.gwt.user.client.ui.Label lableNameValue = new com.google.gwt.user.client.ui.Label(
        "value");
    lableNameValue.addStyleName(APPStyle.getCss().label14_16_M());
    lableNameValue.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    table.setWidget(0, 2, lableNameValue);

    labelValueField = new TextBox();
    labelValueField.addStyleName(APPStyle.getCss().inputField());
    labelValueField.getElement().getStyle().setWidth(fieldWidth != 0 ? fieldWidth : FIRST_COLUMN_WIDTH, Style.Unit.PX);
    labelValueField.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    table.setWidget(0, 3, labelValueField);

    deleteLabel = new DeleteLabel();
    table.setWidget(0, 4, deleteLabel);
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    // Observers are notified through the delete control; removing the row is left to whoever
    // registers here.
    return deleteLabel.registerObserver(observer);
  }

  @Override
  public void showOperator(boolean show) {
    // Not supported for label scopes
  }

  @Override
  public void setOperatorValue(String operator) {
    // Not supported for label scopes
  }

  /**
   * A null label clears the kept label but leaves both fields' text as it was, and a null value
   * leaves the value field untouched. A stored "-" appears as an empty value box, and "prod"
   * appears as "prod".
   */
  public void setData(Label label) {
    this.label = label;
    if (label != null) {
      labelNameField.setText(label.getName());
      if (label.getValue() != null) {
        labelValueField.setText(label.getValue().equals(EMPTY_VALUE_PLACEHOLDER) ? "" : label.getValue());
      }
    }
  }

  public void setOracle(@Nullable Collection<String> collection) {
    labelNameField.setOracle(collection);
  }

  /**
   * Only a value without a name is rejected, with focus moved to the name box. Both fields empty
   * is valid, and getLabel then returns null.
   */
  public ValidationResult validateAndGetMessage() {
    if (labelNameField.getText().isEmpty() && !labelValueField.getText().isEmpty()) {
      labelNameField.setFocus(true);
      return ValidationResult.createInvalid("Label name is missing");
    }

    return ValidationResult.createValid();
  }

  /**
   * Returns null whenever the name box is empty, even if a value was typed. Example: name "env"
   * with an empty value box gives a label with name "env" and value "-".
   */
  @Nullable
  public Label getLabel() {
    if (labelNameField.getText().isEmpty()) {
      return null;
    } else {
      Label.Builder labelBuilder =
          label != null ? label.toBuilder()
              : new Label.Builder().namespace(Label.Namespace.SYSTEM).entityType(entityType).entityId(entityId);
      return labelBuilder.name(labelNameField.getText())
          .value(labelValueField.getText().isEmpty() ? EMPTY_VALUE_PLACEHOLDER : labelValueField.getText()).build();
    }
  }

  /**
   * Reports whether the name suggestion box handles this key code itself.
   */
  public boolean isKeyEventConsumer(int keyCode) {
    return labelNameField.isKeyEventConsumer(keyCode);
  }
}
