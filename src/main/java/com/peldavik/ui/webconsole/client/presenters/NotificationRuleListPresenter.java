/*
 * Shows the notification rule list and saves changes made to it. The constructor connects the
 * view's refresh and save observers. onNewApplicationState stores the incoming place as
 * currentState, checks access and loads the rules through the data cache. A save goes straight to
 * the RPC service and then reloads the list without forcing a scroll reset. currentState is set
 * only in onNewApplicationState and is read by the load callback whenever scroll reset is not
 * forced.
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
import com.peldavik.ui.webconsole.client.data.NotificationRuleListDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.NotificationRuleListState;
import com.peldavik.ui.webconsole.client.ui.notifications.NotificationRuleListView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRuleConfigRequest;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationRuleListPresenter extends XssuiActivity {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Configuration successfully saved.")
    @Description("Message for success")
    String success();

    @DefaultMessage("Selected notification rule(s) successfully deleted.")
    @Description("Message for success")
    String deleteSuccess();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Passed with every cache request and every hasDataStateChanged query, so the cache can track
   * data state separately for this caller.
   */
  private static final String CALLER_ID = NotificationRuleListPresenter.class.getSimpleName();

  private NotificationRuleListView view;
  private UserPrivileges userPrivileges;
  private NotificationRuleListState currentState;
  private NotificationRuleListDataCache dataCache;
  private RpcErrorHandler rpcErrorHandler;
  private XssuiServiceAsync rpcService;
  private NotificationBar notificationPanel;
  /**
   * Widget placed into the display panel on start; all later updates go through view instead.
   */
  private IsWidget notificationRuleListWidget;

  @Inject
  public NotificationRuleListPresenter(@NotificationRuleListView.NotificationRuleListWidget
      IsWidget notificationRuleListWidget, UserPrivileges userPrivileges,
      NotificationRuleListView view, NotificationRuleListDataCache dataCache,
      NotificationBar notificationPanel, RpcErrorHandler rpcErrorHandler,
      XssuiServiceAsync rpcService, PlaceController placeController) {
     this.notificationRuleListWidget = notificationRuleListWidget;
    this.view = view;
    this.userPrivileges = userPrivileges;
    this.dataCache = dataCache;
    this.rpcErrorHandler = rpcErrorHandler;
    this.rpcService = rpcService;
    this.notificationPanel = notificationPanel;

     // A refresh from the view reloads the list and always resets the scroll, so it never needs
     // currentState.
     view.addRefreshObserver(new Observer<Void>() {
      @Override
      public void update(Void object) {
        load(true);
      }
    });

    view.addSaveObserver(new Observer<NotificationRuleConfigRequest>() {
      @Override
      public void update(NotificationRuleConfigRequest object) {
        requestSaveConfiguration(object);
      }
    });
  }

  /**
   * A non-null message asks the user to confirm leaving while the view holds unsaved edits; null
   * lets the activity stop at once.
   */
  @Override
  public String mayStop() {
    if (view.hasChanges()) {
      return SharedMessages.MESSAGES.unsavedChanges();
    }
    return null;
  }

  /**
   * Only shows the widget and resets scroll; the data is loaded by onNewApplicationState.
   */
  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    panel.setWidget(notificationRuleListWidget);
    view.resetScroll();
  }

  @Override
  public void onNewApplicationState(Place place) {
    this.currentState = (NotificationRuleListState) place;
    // Without access the view is emptied and no request is sent.
    if (!currentState.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }
    load(true);
  }

  /**
   * The first argument to sendRequest is always true and the request is an empty string.
   * forceResetScroll decides whether the scroll resets even when the cache reports no change for
   * the current group.
   */
  private void load(final boolean forceResetScroll) {
    dataCache.sendRequest(true, CALLER_ID, "",
        new AbstractDataModel.ResponseCallback<List<NotificationRule>>() {
          // Cancelling leaves the view as it was.
          @Override
          public void onCancelled() {

          }

          @Override
          public void onSuccess(List<NotificationRule> data) {
            // After a save, load(false) resets the scroll only if the cache reports that the data
            // for currentState's group has changed.
            if (forceResetScroll
                || dataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
              view.resetScroll();
            }
            view.reset();
            view.setData(data);
          }

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }
        });
  }

  private void requestSaveConfiguration(NotificationRuleConfigRequest list) {
    // Success and failure both reload with load(false), so the view shows the server's rules
    // either way; on failure the error is reported before the reload.
    rpcService.saveNotificationRules(list, new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        load(false);
      }

      @Override
      public void onSuccess(Void config) {
        notificationPanel.showMessage(MESSAGES.success(), NotificationBar.MessageType.STATUS);
        load(false);
      }
    });

  }
}
