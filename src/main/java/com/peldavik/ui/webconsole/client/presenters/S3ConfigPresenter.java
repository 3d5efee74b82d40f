/*
 * Loads the S3 gateway configuration over RPC into the view and saves edits made in it. load runs
 * when a place is entered with access granted and when the view asks for a refresh. A successful
 * save fires a DataChangeEvent for S3_CONFIG, shows a status message and reloads. The event bus is
 * captured in start, so saves rely on start having run first.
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
import com.peldavik.ui.webconsole.client.state.S3ConfigState;
import com.peldavik.ui.webconsole.client.ui.config.s3.S3ConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class S3ConfigPresenter extends XssuiActivity {
    /**
     * Source id carried by the DataChangeEvent that is fired after a successful save.
     */
    private static final String CALLER_ID = S3ConfigPresenter.class.getSimpleName();
    private S3ConfigView view;
    private IsWidget widget;
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;
    private NotificationBar messagingPanel;
    private UserPrivileges userPrivileges;
    private EventBus eventBus;

    @Inject
    public S3ConfigPresenter(S3ConfigView display, @S3ConfigView.S3ConfigWidget IsWidget widget,
            RpcErrorHandler rpcErrorHandler, final XssuiServiceAsync rpcService,
            final PlaceController placeController,
            final NotificationBar messagingPanel, GoToTargetObserver goToTargetObserver,
            UserPrivileges userPrivileges) {
        this.view = display;
        this.widget = widget;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.messagingPanel = messagingPanel;
        this.userPrivileges = userPrivileges;

        display.addRefreshObserver(new Observer<Void>() {
            @Override
            public void update(Void nop) {
                load();
            }
        });
        display.addSaveObserver(new Observer<S3ProxyConfig>() {
            @Override
            public void update(S3ProxyConfig update) {
                rpcService.setS3ProxyConfig(update, new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        // Save failures are shown directly in the notification bar with the
                        // exception message, not passed to rpcErrorHandler as load errors are.
                        messagingPanel.showMessage("Failed to save the S3 Gateway configuration: "
                                + caught.getMessage(), NotificationBar.MessageType.FAILURE);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        // Other listeners are told of the change before the reload; eventBus is
                        // null until start has run.
                        eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.S3_CONFIG, CALLER_ID));
                        messagingPanel.showMessage("Configuration was successfully updated",
                                NotificationBar.MessageType.STATUS);
                        load();
                    }
                });
            }
        });
        display.addGoToTargetObserver(goToTargetObserver);
    }

    @Override
    public String mayStop() {
        if (view.hasChanges()) {
            return SharedMessages.MESSAGES.unsavedChanges();
        }
        return null;
    }

    @Override
    public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
        this.eventBus = eventBus;
        containerWidget.setWidget(widget);
        view.resetScroll();
    }

    @Override
    public void onNewApplicationState(Place place) {
        // Without access the view is emptied and nothing is fetched.
        if (!((S3ConfigState) place).isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }

        load();
    }

    /**
     * Fetches the config and replaces the view's data with it; each call sends a new request, with
     * no check for one already pending.
     */
    private void load() {
        rpcService.getS3Config(new AsyncCallback<S3ProxyConfig>() {
            @Override
            public void onSuccess(S3ProxyConfig result) {
                view.setData(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }
}
