/*
 * Lets a user view, edit and test the SMTP server settings. A new place passes a privilege check
 * and then loads the current configuration over RPC into the view. The view's refresh, save and
 * send-email observers call back into load, save and a test mail send. A successful save shows a
 * status message and reloads, so the view shows what the server stored, and mayStop warns while
 * the view holds unsaved edits.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.SmtpConfigState;
import com.peldavik.ui.webconsole.client.ui.config.smtp.SmtpConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.EmailDescriptor;
import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SmtpConfigPresenter extends XssuiActivity {

    /**
     * Created once through GWT deferred binding and shared by all instances; it supplies the
     * localized texts declared in WidgetMessages below.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private SmtpConfigView view;
    private IsWidget widget;
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;
    private NotificationBar messagingPanel;
    private final UserPrivileges userPrivileges;

    @Inject
    public SmtpConfigPresenter(SmtpConfigView view, @SmtpConfigView.SmtpConfigWidget IsWidget widget,
            RpcErrorHandler rpcErrorHandler, XssuiServiceAsync rpcService,
            PlaceController placeController, NotificationBar messagingPanel,
            UserPrivileges userPrivileges) {
        this.view = view;
        this.widget = widget;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.messagingPanel = messagingPanel;
        this.userPrivileges = userPrivileges;
        view.addRefreshObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                load();
            }
        });

        view.addSaveObserver(new Observer<SmtpServerConfig>() {
            @Override
            public void update(SmtpServerConfig value) {
                requestSetSmtpServerConfig(value);
            }
        });

        view.addSendEmailObserver(new Observer<EmailDescriptor>() {
            @Override
            public void update(final EmailDescriptor value) {
                rpcService.sendEmail(value, new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        // The recipient addresses are rendered with their toString and inserted as
                        // argument {0} of emailSent.
                        messagingPanel
                                .showMessage(MESSAGES.emailSent(value.getRecipientAddresses().toString()),
                                        NotificationBar.MessageType.STATUS);
                    }
                });
            }
        });
    }


    @Override
    public String mayStop() {
        // Returning a message asks the place framework to warn the user before leaving; null lets
        // navigation proceed.
        if (view.hasChanges()) {
            return SharedMessages.MESSAGES.unsavedChanges();
        }
        return null;
    }

    @Override
    public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
        containerWidget.setWidget(widget);
        view.resetScroll();
    }

    @Override
    public void onNewApplicationState(Place place) {
        SmtpConfigState state = (SmtpConfigState) place;
        // Without access the view is emptied and no configuration is requested.
        if (!state.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        load();
    }

    /**
     * Replaces the view's data with the server's current configuration; failures go to the shared
     * RPC error handler.
     */
    private void load() {
        rpcService.getSmtpServerConfig(new AsyncCallback<SmtpServerConfig>() {
            @Override
            public void onSuccess(SmtpServerConfig result) {
                view.setData(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }

    private void requestSetSmtpServerConfig(SmtpServerConfig value) {
        rpcService.setSmtpServerConfig(value,
                new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        // Save failures bypass the shared error handler and show the exception's
                        // own message in the notification bar.
                        messagingPanel.showMessage(
                                "Failed to save SMTP server configuration: " + caught.getMessage(),
                                NotificationBar.MessageType.FAILURE);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        messagingPanel.showMessage(MESSAGES.smtpUpdated(), NotificationBar.MessageType.STATUS);
                        // Reloading after a successful save refills the view from the server.
                        load();
                    }
                });

    }

    /**
     * Texts for this presenter; each DefaultMessage is used when no translation is present, with
     * {0} replaced by the method's first argument.
     */
    public interface WidgetMessages extends Messages {
        @LocalizableResource.Description("Message for successfully sent e-mail")
        @Messages.DefaultMessage("Email has been sent to {0}")
        String emailSent(String recipientAddresses);

        @LocalizableResource.Description("Message for successfully updated smtp server configuration.")
        @Messages.DefaultMessage("SMTP configuration updated")
        String smtpUpdated();

    }

}
