/*
 * Runs the network configuration page as an activity. On navigation it checks access, selects the
 * view section named by the state's group and loads the configuration from the cache into the
 * view. Saves from the view go through the cache, report status or failure on the notification
 * bar, and reload on success; the refresh action reloads too. The last state received is
 * remembered, and reloads do nothing until the first state has arrived.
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
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.NetworkConfigDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Controller for {@link NetworkConfigView}.
 */
@Singleton
public class NetworkConfigPresenter extends XssuiActivity {
  /**
   * Identifies this presenter's requests to the cache.
   */
  private static final String CALLER_ID = NetworkConfigPresenter.class.getSimpleName();
  private final NetworkConfigView networkView;
  private final IsWidget networkWidget;
  private final NetworkConfigDataCache networkConfigDataCache;
  private final UserPrivileges userPrivileges;
  private RpcErrorHandler rpcErrorHandler;
  private NetworkConfigState currentState;
  
  @Inject
  public NetworkConfigPresenter(
      NetworkConfigView networkView,
      @NetworkConfigView.NetworkConfigWidget IsWidget networkWidget,
      final NetworkConfigDataCache networkConfigDataCache,
      RpcErrorHandler rpcErrorHandler,
      UserPrivileges userPrivileges,
      final NotificationBar messagePanel) {
    this.networkView = networkView;
    this.networkWidget = networkWidget;
    this.networkConfigDataCache = networkConfigDataCache;
    this.rpcErrorHandler = rpcErrorHandler;
    this.userPrivileges = userPrivileges;

    // On failure the message is built here from the exception text, instead of being passed to the
    // RPC error handler that load failures use.
    networkView.addSaveObserver(new Observer<NetworkConfig>() {
      @Override
      public void update(NetworkConfig newConfig) {
        networkConfigDataCache.setConfiguration(newConfig, new AsyncCallback<Void>() {

          @Override
          public void onSuccess(Void result) {
            messagePanel.showMessage("Network configuration updated.",
                                     NotificationBar.MessageType.STATUS);
            // Reloads after a save so the view shows the configuration as stored, not only as
            // edited.
            updateView();
          }

          @Override
          public void onFailure(Throwable caught) {
            messagePanel.showMessage("Failed to save network configuration: "
                                     + caught.getMessage(),
                                     NotificationBar.MessageType.FAILURE);
          }
        });
      }
    });

    networkView.addRefreshObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        updateView();
      }
    });
  }

  @Override
  public String mayStop() {
    // Returning a message makes the activity framework warn before leaving the page with unsaved
    // edits; null lets navigation continue silently.
    if (networkView.hasChanges()) {
      return SharedMessages.MESSAGES.unsavedChanges();
    }
    return null;  // no message
  }

  @Override
  public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
    containerWidget.setWidget(networkWidget);
    networkView.resetScroll();
  }

  @Override
  public void onNewApplicationState(Place newPlace) {
    // The cast requires this activity to receive only NetworkConfigState places. The state is
    // stored before the access check runs.
    this.currentState = (NetworkConfigState) newPlace;

    if (!currentState.isAccessGranted(userPrivileges)) {
      networkView.clearAll();
      return;
    }
    // valueOf needs the group string to match a NetworkConfigGroup constant name exactly;
    // otherwise it throws IllegalArgumentException.
    networkView.setViewByTheGroup(
        NetworkConfigState.NetworkConfigGroup.valueOf(currentState.getGroup()));

    updateView();
  }

  private void updateView() {
    // Guards save and refresh callbacks that arrive before any state has been set.
    if (this.currentState == null) {
      return;
    }
    // The view is reset before the request is sent, so it stays cleared until the data arrives,
    // and stays empty if the load fails.
    networkView.reset();
    networkConfigDataCache.sendRequest(true, CALLER_ID, "",
        new AbstractDataModel.ResponseCallback<NetworkConfig>() {

      @Override
      public void onSuccess(NetworkConfig config) {
        networkView.setData(config);
      }

      @Override
      public void onFailure(Throwable error) {
        rpcErrorHandler.handleRpcError(error);
      }

      @Override
      public void onCancelled() {
      }
    });
  }
}
