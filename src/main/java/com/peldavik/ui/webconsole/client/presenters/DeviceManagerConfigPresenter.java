/*
 * Loads the Device Manager configuration into its view and saves edits back through the RPC
 * service. onNewApplicationState checks the user's privileges and then loads. A refresh from the
 * view also reloads, and so does a successful save. A failed save reports the exception message on
 * the notification bar and does not reload. mayStop guards navigation while the view reports
 * unsaved changes.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.event.shared.EventBus;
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
import com.peldavik.ui.webconsole.client.state.DeviceManagerConfigState;
import com.peldavik.ui.webconsole.client.ui.config.dm.DeviceManagerConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Controller for the DM configuration page.
 */
@Singleton
public class DeviceManagerConfigPresenter extends XssuiActivity {
    private DeviceManagerConfigView view;
    private IsWidget widget;
    private RpcErrorHandler rpcErrorHandler;
    private UserPrivileges userPrivileges;
    private XssuiServiceAsync rpcService;
    private NotificationBar messagingPanel;

    @Inject
    public DeviceManagerConfigPresenter(
        DeviceManagerConfigView view,
        @DeviceManagerConfigView.DeviceManagerConfigWidget IsWidget widget,
        RpcErrorHandler rpcErrorHandler,
        XssuiServiceAsync rpcService,
        PlaceController placeController,
        final NotificationBar messagingPanel,
        GoToTargetObserver gotoTargetObserver,
        final UserPrivileges userPrivileges) {

        this.view = view;
        this.widget = widget;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.messagingPanel = messagingPanel;
        this.userPrivileges = userPrivileges;
        // A refresh refetches the configuration from the server and passes it to the view.
        view.addRefreshObserver(new Observer<Void>() {
            @Override
            public void update(Void trigger) {
                load();
            }
        });

        view.addSaveObserver(new Observer<DeviceManagerConfig>() {
            @Override
            public void update(DeviceManagerConfig dmConfig) {
                // Sends the configuration the view supplies. Save failures are reported directly
                // on the notification bar with the exception text rather than through
                // rpcErrorHandler.
                rpcService.setDeviceManagerConfig(dmConfig, new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        messagingPanel.showMessage("Failed to save Device Manager configuration: "
                                                   + caught.getMessage(),
                                                   NotificationBar.MessageType.FAILURE);
                    }

                    @Override
                    public void onSuccess(Void result) {
                            messagingPanel.showMessage("Device manager configuration was successfully updated",
                                                       NotificationBar.MessageType.STATUS);
                        // After a successful save the view is refilled with what the server
                        // returns.
                        load();
                    }
                });
            }
        });
    }
 
    @Override
    public String mayStop() {
        // A non-null message makes GWT's activity framework ask the user before leaving the page;
        // null lets navigation go ahead.
        if (view.hasChanges()) {
            return SharedMessages.MESSAGES.unsavedChanges();
        } else {
            return null;
        }
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        // Attaches the page and resets its scroll. The data come later, from
        // onNewApplicationState.
        panel.setWidget(widget);
        view.resetScroll();
    }

    @Override
    public void onNewApplicationState(Place newPlace) {
        DeviceManagerConfigState newState = (DeviceManagerConfigState) newPlace;
        // When access is denied, the view is cleared and nothing is fetched.
        if(!newState.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        load();
    }

    private void load() {
        // Fetches the whole configuration and hands it to the view. Failures go to the shared RPC
        // error handler.
        rpcService.getDeviceManagerConfig(new AsyncCallback<DeviceManagerConfig>() {
            @Override
            public void onSuccess(DeviceManagerConfig result) {
                view.setData(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }
}
