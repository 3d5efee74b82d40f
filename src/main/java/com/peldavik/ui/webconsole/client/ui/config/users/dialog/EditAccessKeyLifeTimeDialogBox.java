/*
 * Lets the user edit the maximum access key lifetime in seconds and publishes it as a
 * SecurityConfig. setSecurityConfig prefills the text box and keeps the config, so processYesClick
 * can carry its other settings over through toBuilder; without a config, a fresh builder is used.
 * Saving notifies the observers with the rebuilt config and closes the dialog, and cancel only
 * closes it.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;

import javax.annotation.Nullable;

public class EditAccessKeyLifeTimeDialogBox extends ConfirmationDialogBoxGeneric {

    public interface WidgetMessages extends Messages {
        /**
         * Title for the dialog box
         */
        @DefaultMessage("Access key life time setting")
        @LocalizableResource.Description("Title for the dialog box to add new user")
        String titlePanelLabel();

        /** Item label */
        @DefaultMessage("Maximal life time for access key (s)")
        @LocalizableResource.Description("Item label")
        String maximalLifetime();

        /** Notice */
        @DefaultMessage("leave empty or use 0 for unlimited life time")
        @LocalizableResource.Description("Notice")
        String dateNotice();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Notified once per save, carrying the whole rebuilt config rather than just the lifetime.
     */
    private final Observable<SecurityConfig> updateLifeTimeObservable =
            Observable.createObservable();
    private TextBox lifetimeField;
    private SecurityConfig securityConfig;

    public EditAccessKeyLifeTimeDialogBox() {
        super.setText(MESSAGES.titlePanelLabel());
        super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

        FlexTableExtended table = new FlexTableExtended(0);
        lifetimeField = new TextBox();
        lifetimeField.addStyleName(APPStyle.getCss().inputField());
        lifetimeField.getElement().getStyle().setWidth(270.0, Style.Unit.PX);
        table.setWidget(0, 0, lifetimeField);

        Label notice = new Label(MESSAGES.dateNotice());
        notice.addStyleName(APPStyle.getCss().label12_16_R_g());
        table.setWidget(1, 0, notice);

        addDialogEntry(MESSAGES.maximalLifetime(), table, 270);
    }

    public HandlerRegistration addUpdateLifeTime(Observer<SecurityConfig> observer) {
        return updateLifeTimeObservable.registerObserver(observer);
    }

    /**
     * A null config leaves the text unchanged and makes processYesClick start from an empty
     * builder.
     */
    public void setSecurityConfig(@Nullable SecurityConfig config) {
        this.securityConfig = config;

        if (securityConfig != null) {
            lifetimeField.setText(String.valueOf(securityConfig.getMaxAccessKeyLifetimeS()));
        }
    }

    @Override
    protected void processYesClick() {
        SecurityConfig.Builder builder = securityConfig == null ?
                new SecurityConfig.Builder() :
                securityConfig.toBuilder();
        // Empty text becomes 0, which the notice describes as unlimited; other text is parsed, for
        // example "86400" gives 86400. Non-numeric text makes Long.valueOf throw
        // NumberFormatException, so observers are not notified and the dialog stays open.
        builder.maxAccessKeyLifetimeS(Strings.isNullOrEmpty(lifetimeField.getText()) ?
                0 :
                Long.valueOf(lifetimeField.getText()));

        updateLifeTimeObservable.notifyObservers(builder.build());
        hide();
    }

    @Override
    protected void processNoClick() {
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        // No widget in this dialog consumes key events, so the base class's key handling always
        // applies.
        return false;
    }
}
