/*
 * Presenter for the general configuration form. When an accessible place arrives, or the view asks
 * for a refresh, it clears the view and loads the configuration over RPC. Save sends the update;
 * on success it reloads the form and fires a DataChangeEvent of type CLUSTER_NAME on the event bus
 * captured in start(), so start() must run before a save can succeed without error. mayStop blocks
 * leaving the page silently while the form has unsaved edits.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.state.GeneralConfigState;
import com.peldavik.ui.webconsole.client.ui.config.general.GeneralConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.configs.GeneralConfig;
import com.peldavik.ui.webconsole.shared.configs.UpdateGeneralConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GeneralConfigPresenter extends XssuiActivity {
    private static final String CALLER_ID = GeneralConfigPresenter.class.getSimpleName();

    private GeneralConfigView view;
    private IsWidget widget;
    private UserPrivileges userPrivileges;
    private XssuiServiceAsync rpcService;
    private RpcErrorHandler rpcErrorHandler;
    /**
     * Captured in start(); the save callback uses it to notify other views.
     */
    private EventBus eventBus;

    @Inject
    public GeneralConfigPresenter(GeneralConfigView view, @GeneralConfigView.GeneralConfigWidget IsWidget widget,
            XssuiServiceAsync rpcservice, RpcErrorHandler rpcErrorHandler, final NotificationBar messagePanel,
            UserPrivileges userPrivileges) {
        this.view = view;
        this.widget = widget;
        this.userPrivileges = userPrivileges;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcservice;

        view.addRefreshObserver(new Observer<Void>() {
            @Override
            public void update(Void object) {
                updateView();
            }
        });

        view.addSaveObserver(new Observer<UpdateGeneralConfiguration>() {
            @Override
            public void update(final UpdateGeneralConfiguration object) {
                // Save failures are shown directly in the notification bar with the exception
                // message, not routed to the shared RPC error handler that load failures use.
                rpcservice.setGeneralConfig(object, new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        messagePanel.showMessage("Failed to update configuration: " + throwable.getMessage(),
                                NotificationBar.MessageType.FAILURE);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        messagePanel.showMessage("Configuration updated.",
                                NotificationBar.MessageType.STATUS);
                        // update view
                        updateView();
                        // inform other views
                        eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.CLUSTER_NAME, CALLER_ID));
                    }
                });
            }
        });
    }

    @Override
    public String mayStop() {
        // A non-null return is the text GWT shows to ask the user to confirm leaving; null lets
        // navigation go ahead.
        if (view.hasChanges()) {
            return SharedMessages.MESSAGES.unsavedChanges();
        }

        return null;
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        this.eventBus = eventBus;
        panel.setWidget(widget);

        view.resetScroll();
    }

    @Override
    public void onNewApplicationState(Place place) {
        GeneralConfigState state = (GeneralConfigState) place;

        // Without access the view is cleared and no RPC is made.
        if (!state.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }

        updateView();
    }

    private void updateView() {
        // Clear view
        view.reset();

        // Because the view was reset first, a failed load leaves the form empty instead of showing
        // stale values.
        rpcService.getGeneralConfig(new AsyncCallback<GeneralConfig>() {
            @Override
            public void onSuccess(GeneralConfig result) {
                view.setData(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }

}
