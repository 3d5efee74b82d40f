/*
 * Drives the user configuration list screen: it loads user entries, filters and sorts them, and
 * pushes them into the view, while the view's events are turned into server calls or new places.
 * The constructor wires every view observer. List-shaping events (filter, group, sort, expand,
 * collapse) build a new UserConfigState from the current place and navigate to it, and
 * onNewApplicationState then reloads from the cache. Changing events (create, update, delete,
 * access keys) call the RPC service or the cache and then reload with a forced refresh. start
 * installs the widget and starts a repeating 30-second timer, and onStop cancels it.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel.ResponseCallback;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.UserConfigDataCache;
import com.peldavik.ui.webconsole.client.data.UserDirectoryDataCache;
import com.peldavik.ui.webconsole.client.state.UserConfigState;
import com.peldavik.ui.webconsole.client.ui.config.users.UserConfigView;
import com.peldavik.ui.webconsole.client.ui.config.users.UserConfigView.UserConfigWidget;
import com.peldavik.ui.webconsole.client.ui.config.users.UserFilter;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar.MessageType;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest.Action;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.GetUserConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;
import com.peldavik.ui.webconsole.shared.configs.SetUserParameters;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration.UserGroupType;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryConfigs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so the state, previousState and timer fields outlive one start/onStop cycle and are
 * seen again on the next visit.
 */
@Singleton
public class UserConfigPresenter extends AbstractListPresenter {

  /**
   * GWT.create builds the implementation, and each {0} or {1} placeholder is filled from the
   * method's arguments in order.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("user \"{0}\" successfully deleted.")
    @LocalizableResource.Description("Notification message")
    String deleted(String entryId);

    @DefaultMessage("User configuration \"{0}\" successfully updated.")
    @LocalizableResource.Description("Notification message")
    String updated(String entryId);

    @DefaultMessage("User successfully created.")
    @LocalizableResource.Description("Notification message")
    String createdUser();

    @DefaultMessage("Access key with ID \"{0}\" for user \"{1}\" successfully deleted.")
    @LocalizableResource.Description("Notification message")
    String accessKeyDeleted(String accessKeyId, String userName);

    @DefaultMessage("New access key of type \"{0}\" for user \"{1}\" successfully created.")
    @LocalizableResource.Description("Notification message")
    String accessKeyCreated(String type, String userName);

    @DefaultMessage("Access key life time successfully updated")
    @LocalizableResource.Description("Notification message")
    String accessKeylifetime();
  }

  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Key under which this presenter registers with both data caches; hasDataStateChanged is asked
   * per caller, so the key must stay the same across calls.
   */
  private static final String CALLER_ID = UserConfigPresenter.class.getSimpleName();

  /**
   * Auto-refresh period in milliseconds, so 30000 means a forced reload every 30 seconds.
   */
  private static final int ENTRY_TTL_MS = 30000;

  private IsWidget userWidget;
  private UserConfigView view;

  private UserConfigDataCache dataCache;

  private UserDirectoryDataCache userDirectoryCache;

  /**
   * Set only by onNewApplicationState; refresh reads its group, filter, sort and expansion
   * settings when the data arrives.
   */
  private UserConfigState state;
  private final RpcErrorHandler rpcErrorHandler;

  private UserPrivileges userPrivileges;

  private Timer autoRefreshTimer;

  /**
   * Last state seen by needViewReset, which compares against it to decide whether the list must be
   * rebuilt and scrolled back.
   */
  private UserConfigState previousState;

  @Inject
  public UserConfigPresenter(
      final @UserConfigWidget IsWidget userWidget, final UserConfigView view,
      final UserConfigDataCache dataCache,
      final UserDirectoryDataCache userDirectoryCache,
      final UserPrivileges userPrivileges,
      final XssuiServiceAsync rpcService, final NotificationBar notificationBar,
      final RpcErrorHandler rpcErrorHandler, final TenantResolver resolver,
      final GoToTargetObserver observer, final PlaceController placeController) {
    this.userWidget = userWidget;
    this.view = view;
    this.dataCache = dataCache;
    this.userDirectoryCache = userDirectoryCache;
    this.userPrivileges = userPrivileges;
    this.rpcErrorHandler = rpcErrorHandler;

    // Parses the typed filter text into a UserFilter and stores its URL form in the place, so the
    // filter survives in history and the reload happens through navigation.
    view.addFilterObserver(new Observer<FilterAction>() {

      @Override public void update(final FilterAction value) {
        UserConfigState state = new UserConfigState((UserConfigState) placeController.getWhere());
        state.setFilter(UserFilter.parseTextFormat(value.getValue()).toUrlFormat());
        placeController.goTo(state);
      }
    });

    // Rescheduling a GWT timer replaces its old schedule, so after a manual refresh the next
    // automatic one comes a full 30 seconds later. This relies on start having already created
    // autoRefreshTimer.
    view.addRefreshObserver(new Observer<Boolean>() {
      @Override public void update(final Boolean value) {
        refresh(value);
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
      }
    });

    view.addGroupByObserver(new Observer<String>() {
      @Override public void update(final String value) {
        UserConfigState state = new UserConfigState((UserConfigState) placeController.getWhere());
        state.setGroup(value);
        placeController.goTo(state);
      }
    });

    // Toggles one entry's expanded state. For example, with entries {a}, the value a gives {} and
    // the value b gives {a, b}. The set is turned into a list for the setter.
    view.addExpandDetailsObserver(new Observer<String>() {

      @Override public void update(final String value) {
        UserConfigState state = new UserConfigState((UserConfigState) placeController.getWhere());
        Set<String> entries = state.getExpandedEntries();
        if (entries.contains(value)) {
          entries.remove(value);
        } else {
          entries.add(value);
        }
        state.setExpandedEntries(new ArrayList<String>(entries));
        placeController.goTo(state);
      }
    });

    // Deletes the selected ids through the cache. The notice prints the list's toString, for
    // example [alice, bob], and then forces a reload so the removed rows disappear.
    view.addDeleteConfigObserver(new Observer<List<String>>() {
      @Override public void update(final List<String> value) {
        dataCache.deleteConfiguration(value, new AsyncCallback<Void>() {

          @Override public void onFailure(final Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override public void onSuccess(final Void result) {
            notificationBar.showMessage(MESSAGES.deleted(value.toString()), MessageType.STATUS);
            refresh(true);
          }
        });
      }
    });

    // After a successful create, the list is force-reloaded before the notice is shown; on failure
    // only the error handler runs.
    view.addCreateUserObserver(new Observer<SetUserParameters>() {
      @Override public void update(final SetUserParameters value) {
        rpcService.createUser(value, new AsyncCallback<Void>() {

          @Override public void onFailure(final Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override public void onSuccess(final Void result) {
            refresh(true);
            notificationBar.showMessage(MESSAGES.createdUser(), MessageType.STATUS);
          }
        });
      }
    });


    // Both outcomes force a reload, so after a failed update the view falls back to what the
    // server holds rather than the edited values.
    view.addUpdateConfigObserver(new Observer<SetUserParameters>() {
      @Override public void update(final SetUserParameters value) {
        rpcService.updateUser(value, new AsyncCallback<Void>() {

          @Override public void onFailure(final Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
            refresh(true);
          }

          @Override public void onSuccess(final Void voidResult) {
            notificationBar.showMessage(MESSAGES.updated(value.getUserName()), MessageType.STATUS);
            refresh(true);
          }
        });
      }
    });

    view.addSortByObserver(new Observer<SortingCriteria>() {

      @Override public void update(final SortingCriteria value) {
        UserConfigState state = new UserConfigState((UserConfigState) placeController.getWhere());
        state.setSortCriteria(value);
        placeController.goTo(state);
      }
    });

    // Replaces the expanded group list with the one the view sends; entry expansion is left as it
    // is.
    view.addExpandGroupObserver(new Observer<List<String>>() {

      @Override public void update(final List<String> value) {
        UserConfigState state = new UserConfigState((UserConfigState) placeController.getWhere());
        state.setExpandedGroups(value);
        placeController.goTo(state);
      }
    });

    // Clears every expanded entry; group expansion is replaced only when the view passes a
    // non-null list.
    view.addCollapseAllObserver(new Observer<List<String>>() {

      @Override public void update(final List<String> value) {
        UserConfigState state = new UserConfigState((UserConfigState) placeController.getWhere());
        state.setExpandedEntries(new ArrayList<String>());
        if (value != null) {
          state.setExpandedGroups(value);
        }
        placeController.goTo(state);
      }
    });

    // Runs create or delete on an access key. A failed CREATE is reported to the view as null
    // credentials instead of going through the error handler, while other failures use
    // rpcErrorHandler. Success hands new credentials to the view for CREATE and shows a notice for
    // DELETE. Both paths force a reload.
    view.addRequestAccessKeyActionObserver(new Observer<AccessKeyActionRequest>() {

      @Override public void update(final AccessKeyActionRequest value) {
        rpcService.requestAccessKeyAction(
            value,
            new AsyncCallback<AccessKeyCredentials>() {

              @Override public void onFailure(final Throwable caught) {
                if (value.getAction() == Action.CREATE) {
                  view.setAccessKeyCreated(null);
                } else {
                  rpcErrorHandler.handleRpcError(caught);
                }
                refresh(true);
              }

              @Override public void onSuccess(final AccessKeyCredentials result) {
                switch (value.getAction()) {
                  case CREATE:
                    view.setAccessKeyCreated(result);
                    break;
                  case DELETE:
                    notificationBar.showMessage(
                        MESSAGES.accessKeyDeleted(value.getAccessKeyId(), value.getUserId()),
                        MessageType.STATUS);
                    break;
                  default:
                    // Any action other than CREATE or DELETE stops here, so the reload on the next
                    // line is skipped.
                    throw new IllegalStateException("Unknown access key action: " + value.getAction());
                }
                refresh(true);
              }
            });

      }
    });

    // Fetches the security config on request and passes it to the view; nothing is reloaded.
    view.addRefreshSecurityConfigObserver(new Observer<Void>() {

      @Override public void update(final Void value) {
        rpcService.getSecurityConfig(new AsyncCallback<SecurityConfig>() {

          @Override public void onFailure(final Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override public void onSuccess(final SecurityConfig result) {
            view.setSecurityConfig(result);
          }
        });
      }
    });

    // Saves the access key lifetime. A failure is shown directly in the notification bar with the
    // exception text instead of going through rpcErrorHandler, and neither outcome reloads the
    // list.
    view.addUpdateLifeTime(new Observer<SecurityConfig>() {

      @Override public void update(final SecurityConfig value) {

        rpcService.setSecurityConfig(value, new AsyncCallback<Void>() {

          @Override public void onFailure(final Throwable caught) {
            notificationBar.showMessage(
                "Failed to update access key lifetime: " + caught.getMessage(),
                MessageType.FAILURE);
          }

          @Override public void onSuccess(final Void result) {
            notificationBar.showMessage(MESSAGES.accessKeylifetime(), MessageType.STATUS);
          }
        });
      }
    });

    view.addGoToTargetObserver(observer);
  }

  @Override
  public void start(final AcceptsOneWidget container, final EventBus eventBus) {
    // Clears selection and scroll before the timer starts, so a returning visit does not show
    // stale selection.
    container.setWidget(userWidget);
    view.resetSelection();
    view.resetScroll();
    // Creates a new timer on every start; onStop cancels the one stored last.
    autoRefresh();
  }

  @Override
  public void onStop() {
    autoRefreshTimer.cancel();
  }

  @Override
  public void onNewApplicationState(Place place) {
    // Stores the place before the access check, so later timer ticks see it and skip reloading
    // when access is denied.
    this.state = (UserConfigState) place;
    if (!state.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }
    // A non-forced reload lets the cache answer from what it already holds when navigation only
    // changed filter, sort or expansion.
    refresh(false);
  }

  @Override
  protected void refresh(final boolean forcefullyReload) {
    view.showLoadingIndicator(true);
    GetUserConfigRequest.Builder request = new GetUserConfigRequest.Builder();
    // Without the USER_CONFIG feature the request is narrowed to the logged-in user's id, so such
    // users see only their own entry.
    if (!userPrivileges.hasAccessToFeature(UiFeature.USER_CONFIG)) {
      request.addUserId(userPrivileges.getLoggedInUser());
    }
    dataCache.sendRequest(forcefullyReload, CALLER_ID, request.build(),
        new ResponseCallback<List<UserConfiguration>>() {

      @Override
      public void onSuccess(final List<UserConfiguration> userConfigs) {
        // The directory cache is always force-reloaded with an empty key, and the list is rendered
        // only inside its success callback.
        userDirectoryCache.sendRequest(
            true /* force refresh */, CALLER_ID, "",
            new ResponseCallback<UserDirectoryConfigs>() {

              @Override public void onSuccess(final UserDirectoryConfigs nullResult) {
                view.showLoadingIndicator(false);
                // When this caller's data changed, the state's expansion memory is cleaned against
                // the full set of ids keyed under the NONE grouping.
                if (dataCache.hasDataStateChanged(CALLER_ID, state.getGroup())) {
                  state.cleanupStateAndMemory(dataCache.getCompleteDataMap(
                      UserGroupType.NONE).keySet(), null);

                }
                // The filter comes from the place and is written back to the view in text form, so
                // the input box matches the URL after navigation.
                UserFilter filter = UserFilter.parseUrlFormat(state.getFilter());
                view.setFilter(filter.toTextFormat());
                List<UserConfiguration> filteredList = filterList(userConfigs, filter);
                MultiComparator.Builder<UserConfiguration> builder =
                    new MultiComparator.Builder<UserConfiguration>();
                // When grouped by user type, the user type comparator is added ahead of the user's
                // chosen criteria, which keeps each group's rows together.
                if (state.getGroup().equals(UserGroupType.USER_TYPE.name())) {
                  builder.add(getComparator(UserConfigState.SORTBY_USER_TYPE));
                }
                builder.add(getComparator(state.getSortCriteria()));
                Collections.sort(filteredList, builder.build());
                // needViewReset also updates previousState, so it must run exactly once per
                // rendered result.
                if (needViewReset()) {
                  view.reset();
                  view.resetScroll();
                }
                view.setData(filteredList, state.getGroup(), state.getExpandedGroupsMap());
                view.setDetails(state.getExpandedEntries());
              }

              @Override public void onFailure(final Throwable caught) {
                view.showLoadingIndicator(false);
              }

              @Override public void onCancelled() {
                view.showLoadingIndicator(false);
              }
              });
      }
      @Override
      public void onFailure(final Throwable caught) {
        // Only this outer failure is sent to rpcErrorHandler; a failed directory reload just hides
        // the indicator.
        view.showLoadingIndicator(false);
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override public void onCancelled() {
        view.showLoadingIndicator(false);
      }
    });
  }

  @Override
  protected boolean needViewReset() {
    boolean resetNeeded =
        previousState == null || (state.differsOnFilterOrSort(previousState))
            || dataCache.hasDataStateChanged(CALLER_ID, state.getGroup());
    // Recorded after the comparison so the next call compares against this render.
    previousState = state;
    return resetNeeded;
  }

  private void autoRefresh() {
    // Each tick forces a reload unless a state is known whose access check fails.
    autoRefreshTimer = new Timer() {
      @Override
      public void run() {
        if (state == null || state.isAccessGranted(userPrivileges)) {
          refresh(true);
        }
      }
    };
    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  /**
   * Builds a new list of the entries the filter accepts, in their original order, and leaves the
   * input untouched; an empty input gives an empty list.
   */
  private List<UserConfiguration> filterList(final List<UserConfiguration> completeList,
      UserFilter filter) {
    List<UserConfiguration> selectList = new ArrayList<UserConfiguration>();
    for (UserConfiguration userConfig : completeList) {
      if (filter.test(userConfig)) {
        selectList.add(userConfig);
      }
    }
    return selectList;
  }

  /**
   * Chooses a comparator by matching the sort key against the four known keys, and direction comes
   * from isAscending. Any other key throws.
   */
  private Comparator<UserConfiguration> getComparator(final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey().equals(UserConfigState.SORTBY_USER_TYPE.getSortKey())) {
      return new Comparator<UserConfiguration>() {

        @Override public int compare(final UserConfiguration o1, final UserConfiguration o2) {
          // The multiplier flips the ordinal comparison. For example, ordinals 0 and 2 compare to
          // -1 ascending and to 1 descending.
          return (sortingCriteria.isAscending() ? 1 : -1)
              * Integer.compare(o1.getUserType().ordinal(), o2.getUserType().ordinal());
        }
      };
    } else if (sortingCriteria.getSortKey()
        .equals(UserConfigState.SORTBY_NAME.getSortKey())) {
      return new Comparator<UserConfiguration>() {

        @Override public int compare(final UserConfiguration o1, final UserConfiguration o2) {
          if (sortingCriteria.isAscending()) {
            // Compares ids as plain strings, so the order is case sensitive and by character code.
            return o1.getId().compareTo(o2.getId());
          }
          return o2.getId().compareTo(o1.getId());
        }
      };
    } else if (sortingCriteria.getSortKey().equals(UserConfigState.SORTBY_MAIL.getSortKey())) {
      return new Comparator<UserConfiguration>() {

        @Override public int compare(final UserConfiguration o1, final UserConfiguration o2) {
          if (sortingCriteria.isAscending()) {
            return o1.getEmail().compareTo(o2.getEmail());
          }
          return o2.getEmail().compareTo(o1.getEmail());
        }

      };
    } else if (sortingCriteria.getSortKey().equals(UserConfigState.SORTBY_FIRST_ROLE.getSortKey())) {
      return new Comparator<UserConfiguration>() {

        @Override public int compare(final UserConfiguration o1, final UserConfiguration o2) {
          // A missing role counts as the empty string, so in ascending order users without a role
          // come before all named roles.
          String o1Role = o1.getRole() != null ? o1.getRole().name() : "";
          String o2Role = o2.getRole() != null ? o2.getRole().name() : "";
          if (sortingCriteria.isAscending()) {
            return o1Role.compareTo(o2Role);
          }
          return o2Role.compareTo(o1Role);
        }
      };
    } else {
      // Reached for a sort key none of the branches match, including one restored from a place the
      // presenter does not know.
      throw new IllegalStateException("Unknown sort key");
    }
  }
}
