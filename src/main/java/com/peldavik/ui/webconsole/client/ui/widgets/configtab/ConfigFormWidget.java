/*
 * Form base that stacks entries in a single-column table and creates text or password fields whose
 * key-ups feed one shared debounce timer. When typing pauses for 500 ms, the timer notifies every
 * observer registered through addTypedInFieldObserver, passing null. createField only builds and
 * wires a field; subclasses place it with addRowEntry.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;

/**
 * Base widget for edit forms. Entries are laid out in rows, and observers are
 * notified shortly after the user stops typing in one of the created fields.
 */
public class ConfigFormWidget extends Composite {

    private static final double DEFAULT_FIELD_WIDTH_PX = 530;

    protected Observable<Void> typedInFieldObservable = Observable.createObservable();

    /**
     * Shared by all fields made by createField, so typing in any of them restarts the same
     * countdown.
     */
    protected Timer timer = new Timer() {

        @Override
        public void run() {
            typedInFieldObservable.notifyObservers(null);
        }
    };

    private FlexTableExtended table;

    public ConfigFormWidget() {
        FlowPanel xPanel = new FlowPanel();
        table = new FlexTableExtended(0);
        xPanel.add(table);
        initWidget(xPanel);
    }

    public HandlerRegistration addTypedInFieldObserver(Observer<Void> observer) {
        return typedInFieldObservable.registerObserver(observer);
    }

    public TextBox createField(boolean isPasswordField) {
        Object iconButton = null;
        TextBox editField;
        if (isPasswordField) {
            PasswordTextBoxSecuredWithFocus passwordField = new PasswordTextBoxSecuredWithFocus();
            editField = passwordField;
        } else {
            editField = new TextBox();
        }
        editField.addStyleName(APPStyle.getCss().inputField());
        // Every field gets the same fixed width of 530 px.
        editField.getElement().getStyle().setWidth(DEFAULT_FIELD_WIDTH_PX, Style.Unit.PX);
        editField.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                // Cancelling and then rescheduling makes this a debounce: key-ups at 0, 200 and
                // 400 ms give a single notification at 900 ms.
                timer.cancel();
                timer.schedule(500);
            }
        });
        return editField;
    }

    protected void addRowEntry(Widget toAdd) {
        // Rows are appended at the current row count, and only rows after the first get the top
        // margin, so the first entry sits flush with the top of the table.
        int row = table.getRowCount();
        if (row > 0)
            toAdd.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        table.setWidget(row, 0, toAdd);
    }
}
