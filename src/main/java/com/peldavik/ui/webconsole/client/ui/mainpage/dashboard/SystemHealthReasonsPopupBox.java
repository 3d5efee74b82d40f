/*
 * Shows a modal dialog that lists system health reasons, one row per reason string. Each string is
 * first offered to ReasonWithDeviceGroup.parse. When parse returns a widget, that widget's
 * navigation targets are passed on through goToTargetObservable and the dialog then closes;
 * otherwise the reason appears as a plain label. The single button only closes the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;

import java.util.List;

import javax.annotation.Nullable;

public class SystemHealthReasonsPopupBox extends OneButtonDialogBoxGeneric {

    public static interface WidgetMessages extends Messages {

        @Description("Title for the popup box")
        @DefaultMessage("Reasons for degraded fault-tolerance")
        String title();

    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    @SuppressWarnings("ripple")
    public static interface Resources extends ClientBundle {

        @Source("css/SystemHealthReasonsPopupBox.css")
        Css css();

        public static interface Css extends CssResource {
            String entry();
        }
    }

    private static final Resources RES = GWT.create(Resources.class);

    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    /**
     * Used both as the dialog's maximum width and as the fixed width of every row, so rows fill
     * the dialog exactly.
     */
    private static final int MAX_WIDTH_PX = 800;

    public SystemHealthReasonsPopupBox(List<String> reasons) {
        super.setModal(true);
        super.setText(MESSAGES.title());
        super.getButton().setText(SharedMessages.MESSAGES.close());
        super.setDialogBoxMaxWidthInPx(MAX_WIDTH_PX);

        FlowPanel entryPanel = new FlowPanel();
        for (String reason : reasons) {
            // A non-null result is cast to ReasonWithDeviceGroup, so parse must return that type
            // whenever it returns anything; null marks a reason with no device group.
            Widget w = ReasonWithDeviceGroup.parse(reason);
            if (w != null) {
                ReasonWithDeviceGroup reasonWithDeviceGroup = (ReasonWithDeviceGroup) w;
                reasonWithDeviceGroup.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {

                    @Override
                    public void update(@Nullable GoToTargetObserver.Target arg) {
                        goToTargetObservable.notifyObservers(arg);
                        // Observers are notified before the dialog hides, so the navigation target
                        // reaches the board while the popup is still open.
                        hide();
                    }
                });
            } else {
                w = new Label(reason);
            }
            w.addStyleName(APPStyle.getCss().label14_16_R());
            w.getElement().getStyle().setWidth(MAX_WIDTH_PX, Style.Unit.PX);
            // The top margin spaces the rows apart, including the first one.
            w.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
            entryPanel.add(w);
        }

        // The whole list is added as a single dialog entry, after every reason has been turned
        // into a row.
        super.addDialogEntry(entryPanel);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return this.goToTargetObservable.registerObserver(observer);
    }

    @Override
    protected void processOnClick() {
        // The button's only action is to close the dialog; it sends no event.
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keycode) {
        // Returns false for every keycode, so the dialog claims no key for its own handling.
        return false;
    }

}
