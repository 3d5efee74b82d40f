/*
 * Wraps a RestrictTimeListConfigWidget in a titled maintenance-window section with an explanatory
 * note and a warning line below it. Every change in the list widget is forwarded to observers
 * registered through addValueChangeObserver and then triggers validate, which shows or hides the
 * warning. Loading, defaults, read-only state and change detection are delegated to the list
 * widget, and getMaintenanceWindow returns its extracted list of RestrictTime entries.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RestrictTime;

import java.util.List;
import java.util.function.Function;

public class MaintenanceWindowWidget extends Composite implements HasConfigurationForm<List<RestrictTime>> {

    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Lays the message out in a one-row table, with the warning icon in the left cell and the text
     * in the right, both aligned to the top.
     */
    private final static Function<String, SafeHtml> INFO_MESSAGE = new Function<String, SafeHtml>() {
        @Override
        public SafeHtml apply(String message) {
            return new SafeHtmlBuilder().appendHtmlConstant("<table>")
                    .appendHtmlConstant("<tr>")
                    .appendHtmlConstant("<td valign='top'>")
                    .append(SharedIcons.WARNING_SQUARE_ICON)
                    .appendHtmlConstant("</td>")
                    .appendHtmlConstant("<td valign='top'>" + message + "</td>")
                    .appendHtmlConstant("</tr>")
                    .appendHtmlConstant("</table>")
                    .toSafeHtml();
        }
    };

    /**
     * Carries no payload; observers only learn that something changed and must read the state
     * themselves through getMaintenanceWindow or hasChanges.
     */
    private final Observable<Void> changeObservable = Observable.<Void>createObservable();

    private HTML infoMessage;
    private RestrictTimeListConfigWidget restrictTimeListConfigWidget;

    public MaintenanceWindowWidget(int width) {

        FlowPanel container = new FlowPanel();

        Label title = new Label(MESSAGES.maintenanceWidows());
        title.addStyleName(APPStyle.getCss().tableBoxHeader());
        container.add(title);

        // Starts out showing the "time must be defined" warning; the first validate call from
        // setData or setDefaults decides whether it stays visible.
        infoMessage = new HTML(INFO_MESSAGE.apply(MESSAGES.defineTime()));
        infoMessage.addStyleName(APPStyle.getCss().label12_16_M());
        infoMessage.getElement().getStyle().setPaddingBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

        // Row 0 holds the note and row 1 the list widget; the warning is appended to the container
        // after this table, so it renders below the list.
        FlexTableExtended tableExtended = new FlexTableExtended(0);
        tableExtended.setCellPaddingBottomPx(20);
        container.add(tableExtended);

        HTML note_html = new HTML(MESSAGES.maintenanceWindowNote());
        note_html.addStyleName(APPStyle.getCss().label12_18_M_g());
        note_html.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
        // Fixing the note to the constructor's width makes long text wrap inside the section.
        note_html.getElement().getStyle().setWidth(width, Style.Unit.PX);
        tableExtended.setWidget(0, 0, note_html);

        restrictTimeListConfigWidget = new RestrictTimeListConfigWidget();
        // Observers are notified before validation runs, so while they handle the change the
        // warning still reflects the previous check.
        restrictTimeListConfigWidget.addChangeObserver(new Observer<Void>() {
            @Override
            public void update(Void aVoid) {
                changeObservable.notifyObservers(null);
                validate();
            }
        });

        // The negative top margin pulls the list up toward the note, taking back part of the 20px
        // bottom padding set on the rows.
        restrictTimeListConfigWidget.getElement().getStyle().setMarginTop(-8, Style.Unit.PX);
        tableExtended.setWidget(1, 0, restrictTimeListConfigWidget);

        container.add(infoMessage);
        initWidget(container);
    }

    public HandlerRegistration addValueChangeObserver(Observer<Void> observer) {
        return changeObservable.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        restrictTimeListConfigWidget.setDefaults();
        validate();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Only the list widget becomes read-only; the warning line keeps reflecting validation.
        restrictTimeListConfigWidget.setReadOnly(readOnly);
    }

    @Override
    public void setData(List<RestrictTime> restrictTimes) {
        restrictTimeListConfigWidget.setData(restrictTimes);
        validate();
    }

    @Override
    public boolean hasChanges() {
        return restrictTimeListConfigWidget.hasChanges();
    }

    /**
     * Returns whatever the list widget extracts; validate is not run here.
     */
    public List<RestrictTime> getMaintenanceWindow() {
        return restrictTimeListConfigWidget.extractData();
    }

    /**
     * Runs two checks in order and stops at the first failure: the list widget's own validation,
     * then a check that every entry restricts to at least one hour range. For example, two entries
     * where the second has an empty hour list pass the first check but fail the second with the
     * defineTime message. On failure the warning shows the failing message and that result is
     * returned; on success the warning is hidden.
     */
    public ValidationResult validate() {

        ValidationResult validationResult = restrictTimeListConfigWidget.validate(true);
        if (!validationResult.isValid()) {
            infoMessage.setVisible(true);
            infoMessage.setHTML(INFO_MESSAGE.apply(validationResult.getInvalidMessage()));
            return validationResult;
        }

        for (RestrictTime restrictTime : restrictTimeListConfigWidget.extractData()) {
            if (restrictTime.getRestrictToHours().isEmpty()) {
                infoMessage.setVisible(true);
                infoMessage.setHTML(INFO_MESSAGE.apply(MESSAGES.defineTime()));
                return ValidationResult.createInvalid(MESSAGES.defineTime());
            }
        }

        infoMessage.setVisible(false);
        return ValidationResult.createValid();

    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Maintenance Windows")
        @LocalizableResource.Description("Item label")
        String maintenanceWidows();

        /**
         * Used both as the initial warning text and as the failure message for an entry without
         * hours.
         */
        @DefaultMessage("Maintenance window time must be defined")
        String defineTime();

        /**
         * The <br> renders as a line break because the note is placed in an HTML widget.
         */
        @DefaultMessage("Some policies can be restricted to run during a maintenance window. Define this window here. " +
                "If tasks are restricted to maintenance windows, they will pause and resume according to this schedule. " +
                "If no windows are defined, all policies will be executed independent of their restrictions." +
                "<br>" +
                "Note: If no day is chosen, the window is set active on every day. " +
                "Maintenance windows refer to the time zone configured on the registry server.")
        @LocalizableResource.Description("Item notice")
        String maintenanceWindowNote();

    }
}
