/*
 * Runs the NFS configuration page as an activity: on navigation it checks access and loads the
 * configuration from the cache into the view. Saves bypass the cache and go straight to the RPC
 * service. A successful save shows a localized confirmation and reloads the page while keeping its
 * scroll position. Navigation and the refresh action reload and scroll back to the top. Load and
 * save failures both go to the shared RPC error handler.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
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
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.NfsConfigDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.NfsConfigState;
import com.peldavik.ui.webconsole.client.ui.config.nfs.NfsConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.configs.NfsConfig;
import com.peldavik.ui.webconsole.shared.configs.SetNfsConfigRequest;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per injector, so the stored state and the view persist across visits to the page.
 */
@Singleton
public class NfsConfigPresenter extends XssuiActivity {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final String CALLER_ID = NfsConfigPresenter.class.getSimpleName();

  private IsWidget nfsConfigWidget;
  private NfsConfigView view;
  private UserPrivileges userPrivileges;
  private NfsConfigState currentState;
  private NfsConfigDataCache dataCache;
  private RpcErrorHandler rpcErrorHandler;
  private NotificationBar notificationPanel;
  private XssuiServiceAsync rpcService;


  @Inject
  public NfsConfigPresenter(
      @NfsConfigView.NfsConfigWidget IsWidget nfsConfigWidget,
      UserPrivileges userPrivileges,
      NfsConfigView view,
      NfsConfigDataCache dataCache,
      final NotificationBar notificationPanel,
      RpcErrorHandler rpcErrorHandler,
      XssuiServiceAsync rpcService,
      PlaceController placeController) {
    this.nfsConfigWidget = nfsConfigWidget;
    this.view = view;
    this.userPrivileges = userPrivileges;
    this.dataCache = dataCache;
    this.rpcErrorHandler = rpcErrorHandler;
    this.rpcService = rpcService;
    this.notificationPanel = notificationPanel;
    view.addRefreshObserver(new Observer<Void>() {
      @Override
      public void update(@Nullable Void value) {
        load(true /* reset scroll */);
      }
    });

    view.addSaveObserver(new Observer<SetNfsConfigRequest>() {
      @Override
      public void update(@Nullable SetNfsConfigRequest request) {
        // A null request is passed through here and dropped in requestSaveConfiguration.
        requestSaveConfiguration(request);
      }
    });

  }

  /**
   * A non-null message makes the activity framework warn about unsaved changes before leaving the
   * page; null means no warning.
   */
  public String mayStop() {
    if (view.hasChanges()) {
      return SharedMessages.MESSAGES.unsavedChanges();
    }
    return null; // no message
  }

  @Override
  public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
    containerWidget.setWidget(nfsConfigWidget);
    view.resetScroll();
  }

  @Override
  public void onNewApplicationState(Place newPlace) {
    // Assumes the place is an NfsConfigState. If access is denied, the view is cleared and nothing
    // is loaded.
    currentState = (NfsConfigState) newPlace;

    if (!currentState.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }
    load(true /* reset scroll*/);
  }

  /**
   * forceResetScroll is true for navigation and refresh and false after a save, so after saving
   * the user stays at the same spot on the page.
   */
  private void load(final boolean forceResetScroll) {
    dataCache.sendRequest(true, CALLER_ID, "",
        new AbstractDataModel.ResponseCallback<NfsConfig>() {

      @Override
      public void onSuccess(NfsConfig config) {
        // The view is reset and filled only when data arrives, so on failure the previous contents
        // stay on screen.
        if (forceResetScroll) {
          view.resetScroll();
        }
        view.reset();
        view.setData(config);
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

  private void requestSaveConfiguration(SetNfsConfigRequest request) {
    // Nothing is sent for a null request.
    if (request == null) {
      return;
    }

    // Saves go to the service directly rather than through dataCache; reading the result back is
    // left to the load that follows a successful save.
    rpcService.setNfsConfig(request, new AsyncCallback<Void>() {
      @Override
      public void onSuccess(Void v) {
        notificationPanel.showMessage(MESSAGES.success(),
            NotificationBar.MessageType.STATUS);
        load(false /* keep scroll offset */);
      }

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }
    });
  }

  /**
   * Holds the save confirmation text, with the annotation text as the default.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Configuration successfully saved.")
    @Description("Message for success")
    String success();
  }
}
