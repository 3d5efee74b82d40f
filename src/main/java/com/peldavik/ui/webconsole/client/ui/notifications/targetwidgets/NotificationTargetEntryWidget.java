/*
 * Base for one target row: a single-row table holding the item name label, the subclass's value
 * widget and a delete control. The constructor asks subclasses for the name and the value widget.
 * Observers registered through addRemoveClickObserver receive the delete control's clicks.
 */
package com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.Enableable;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public abstract class NotificationTargetEntryWidget extends Composite implements
        RemovableScopeWidget, NotificationTargetEntry, Enableable {
    /**
     * Fallback label width, used when the caller passes 0.
     */
    private final static int FIRST_COLUMN_WIDTH = 120;

    private Label attributeNameLabel;
    /**
     * Protected so that each subclass's setEnabled can switch the delete control along with its
     * own input.
     */
    protected DeleteLabel deleteLabel;

    public NotificationTargetEntryWidget(int attributeNameLabelWidth, int valueWidgetWidth) {
        final FlexTableExtended flexTable = new FlexTableExtended(0);

        // defineItemName and createValueWidget run here, before any subclass constructor body or
        // field initializer, so overrides must not depend on state the subclass sets up itself.
        attributeNameLabel = new Label(defineItemName());
        attributeNameLabel.addStyleName(APPStyle.getCss().label14_16_R());
        attributeNameLabel.getElement().getStyle().setWidth(
                attributeNameLabelWidth == 0 ?
                        FIRST_COLUMN_WIDTH : attributeNameLabelWidth, Style.Unit.PX);

        flexTable.setWidget(0, 0, attributeNameLabel);

        flexTable.setWidget(0, 1, createValueWidget(valueWidgetWidth));

        deleteLabel = new DeleteLabel();
        flexTable.setWidget(0,2, deleteLabel);

        initWidget(flexTable);
    }

    abstract protected String defineItemName();

    abstract protected Widget createValueWidget(int widthPx);

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setOperatorValue(String operator) {
        // not used
    }

    @Override
    public void showOperator(boolean operatorIsVisible) {
        // not used
    }
}
