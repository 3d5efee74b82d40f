/*
 * Lays out one scope entry as a single table row: an operator label, a value widget supplied by
 * the subclass, and a delete label. The operator text is only stored by setOperatorValue and
 * appears when showOperator(true) is called. Observers registered through addRemoveClickObserver
 * are handed to the delete label. createValueWidget runs inside this constructor, before subclass
 * field initializers, so it must not depend on subclass fields.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/** Base implementation for policy scopes. */
public abstract class PolicyScopeEntryWidget extends Composite implements RemovableScopeWidget {

  /**
   * Pixels used for the bottom padding of the cells and the right padding of the operator and
   * value cells.
   */
  private static final int PADDING = 4;
  /**
   * Operator column width in pixels; concatenated with the unit's type it yields the width string
   * "36.0px".
   */
  private static final double OPERATOR_WIDTH = 36d;

  private FlexTableExtended grid;
  private Label operator;
  private DeleteLabel deleteLabel;
  private String operatorValue;

  public PolicyScopeEntryWidget() {
    grid = new FlexTableExtended(0);
    grid.setCellPaddingBottomPx(PADDING);
    initWidget(grid);

    // operator widget (left from value widget) (empty value at initialization)
    operator = new Label();
    grid.setWidget(0, 0, operator);
    grid.getCellFormatter().setWidth(0, 0, OPERATOR_WIDTH + Style.Unit.PX.getType());
    grid.getCellFormatter()
        .getElement(0, 0)
        .getStyle()
        .setPaddingRight(PADDING, Style.Unit.PX);

    // Value widget
    grid.setWidget(0, 1, createValueWidget());
    grid.getCellFormatter()
        .getElement(0, 1)
        .getStyle()
        .setPaddingRight(PADDING, Style.Unit.PX);

    // add "delete label"
    deleteLabel = new DeleteLabel();
    grid.setWidget(0, 2, deleteLabel);
  }

  /** {@inheritDoc} */
  @Override
  public void showOperator(boolean show) {
    // The label-as-icon style is added when shown and removed when hidden.
    operator.setStyleName(APPStyle.getCss().labelAsIcon(), show);
    if (show) {
      // A null operator value displays as empty text.
      operator.setText(operatorValue == null ? "" : operatorValue);
    } else {
      operator.setText("");
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setOperatorValue(String operatorValue) {
    // Only stored; it becomes visible on the next showOperator(true).
    this.operatorValue = operatorValue;
  }

  /** {@inheritDoc} */
  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  /** Creates the value widget that is shown between the operator and the delete label. */
  protected abstract Widget createValueWidget();
}
