/*
 * Presenter for the health manager configuration form. An accessible place or a view refresh loads
 * the configuration over RPC into the view. Save sends the edited configuration; on success it
 * shows a status message, fires a DataChangeEvent of type HM_CONFIG on the event bus captured in
 * start(), and reloads the form. mayStop warns while the form has unsaved changes, and the
 * go-to-target observer passed in is handed directly to the view.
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
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.state.HealthManagerConfigState;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.HealthManagerConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HealthManagerConfigPresenter extends XssuiActivity {
    private static final String CALLER_ID = HealthManagerConfigPresenter.class.getSimpleName();

    private HealthManagerConfigView view;
    private IsWidget widget;
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;
    private NotificationBar messagingPanel;
    private UserPrivileges userPrivileges;
    /**
     * Set in start(); the save success path fires on it, so start() must have run before a save
     * completes.
     */
    private EventBus eventBus;

    @Inject
    public HealthManagerConfigPresenter(HealthManagerConfigView view,
            @HealthManagerConfigView.HealthManagerConfigWidget IsWidget widget, RpcErrorHandler rpcErrorHandler,
            XssuiServiceAsync rpcService, PlaceController controller, NotificationBar messagingPanel,
            GoToTargetObserver observer, UserPrivileges userPrivileges) {
        this.view = view;
        this.widget = widget;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.messagingPanel = messagingPanel;
        this.userPrivileges = userPrivileges;

        view.addRefreshObserver(new Observer<Void>() {
            @Override
            public void update(Void object) {
                load();
            }
        });

        view.addSaveObserver(new Observer<HealthManagerConfig>() {
            @Override
            public void update(HealthManagerConfig config) {
                rpcService.setHealthManagerConfig(config, new AsyncCallback<Void>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        // Save failures go to the notification bar with the exception message,
                        // while load failures go to the shared RPC error handler.
                        messagingPanel.showMessage("Failed to save Health Manager configuration: "
                                + caught.getMessage(),
                                NotificationBar.MessageType.FAILURE);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        messagingPanel.showMessage("Health manager configuration was successfully updated",
                                NotificationBar.MessageType.STATUS);

                        // The event is fired before the reload starts, so other listeners are told
                        // of the change without waiting for the form to refresh.
                        eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.HM_CONFIG, CALLER_ID));
                        load();
                    }
                });
            }
        });

        view.addGoToTargetObserver(observer);
    }

    @Override
    public String mayStop() {
        // Returning the shared unsaved-changes text makes GWT ask before navigating away; null
        // allows the move.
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
        HealthManagerConfigState state = (HealthManagerConfigState) place;

        // Without access the view is cleared and no configuration is fetched.
        if (!state.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }

        load();
    }

    private void load() {
        // Unlike the general configuration presenter, the view is not reset before fetching, so on
        // failure it keeps showing the last loaded values.
        rpcService.getHealthManagerConfig(new AsyncCallback<HealthManagerConfig>() {

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(HealthManagerConfig config) {
                view.setData(config);
            }
        });
    }

}
