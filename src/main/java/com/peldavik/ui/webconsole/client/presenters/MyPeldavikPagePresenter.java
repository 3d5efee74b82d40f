/*
 * Drives the logged-in user's own page: user configuration with S3 and directory details, quotas
 * and accounting usage for the volumes of each tenant, access keys, and file-analysis queries.
 * onNewApplicationState stores the place as state and either clears the view or calls load, while
 * start installs the widget and starts a repeating timer that calls load under the same access
 * rule. load first refreshes tenants, then starts two independent chains: the user-config chain
 * and the volume-mapping request, which fans out into the quota and accounting RPCs. Both result
 * lists are sorted here by the sort criteria held in state before the view receives them. Sort
 * changes are not applied directly: they navigate to a copy of the current place carrying the new
 * criteria.
 */
package com.peldavik.ui.webconsole.client.presenters;

import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_FILECOUNT;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_LOGICAL;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_LOGICAL_HDD;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_LOGICAL_SSD;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_PHYSICAL;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_PHYSICAL_HDD;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_PHYSICAL_SSD;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_TENANT;
import static com.peldavik.ui.webconsole.client.state.MyPeldavikPageState.SORTBY_VOLUME;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.TenantDataCache;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeMappingDataCache;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.state.StateKey;
import com.peldavik.ui.webconsole.client.ui.myquobyte.MyPeldavikPageView;
import com.peldavik.ui.webconsole.client.ui.myquobyte.MyPeldavikPageView.MyPeldavikPageWidget;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.QueryDialog;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.SortingRequest;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.GetUserConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryInfo;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.volumes.GetTenantResponse;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest.RequestType;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MyPeldavikPagePresenter extends XssuiActivity {

  /**
   * Passed as the caller id in every sendRequest call to the tenant and volume-mapping caches.
   */
  private final static String CALLER_ID = MyPeldavikPagePresenter.class.getSimpleName();
  /**
   * Replaced on each start and cancelled in onStop, so onStop expects start to have run before it.
   */
  private Timer autoRefreshTimer;
  /**
   * Timer period for auto refresh: 30 * 1000 = 30000 ms, so the timer calls load at most once
   * every 30 seconds.
   */
  private final static int ENTRY_TTL_MS = 30 * 1000;
  private MyPeldavikPageView view;
  private IsWidget widget;
  private RpcErrorHandler rpcErrorHandler;
  private XssuiServiceAsync rpcService;
  private VolumeMappingDataCache volumeMappingDataCache;
  private TenantDataCache tenantDataCache;
  private TenantResolver tenantResolver;
  private NotificationBar notificationBar;
  private UserPrivileges userPrivileges;
  /**
   * Current place, set in onNewApplicationState. It stays null until the first call, which the
   * timer checks. The RPC callbacks read their sort criteria from it.
   */
  private MyPeldavikPageState state;
  /**
   * Set only by the view's hold observer. While true, load returns at once, whether called by the
   * timer, by onNewApplicationState or after an access-key action.
   */
  private boolean holdRefresh;

  /**
   * Only stores collaborators and wires view observers to RPC calls. No data is requested here;
   * loading starts in onNewApplicationState or on the timer.
   */
  @Inject
  public MyPeldavikPagePresenter(
      MyPeldavikPageView view,
      @MyPeldavikPageWidget IsWidget widget,
      GoToTargetObserver observer,
      RpcErrorHandler rpcErrorHandler,
      XssuiServiceAsync rpcService,
      PlaceController placeController,
      NotificationBar notificationBar,
      VolumeMappingDataCache volumeMappingDataCache,
      TenantDataCache tenantDataCache,
      TenantResolver tenantResolver,
      UserPrivileges userPrivileges) {
    this.view = view;
    this.widget = widget;
    this.rpcErrorHandler = rpcErrorHandler;
    this.rpcService = rpcService;
    this.volumeMappingDataCache = volumeMappingDataCache;
    this.tenantDataCache = tenantDataCache;
    this.tenantResolver = tenantResolver;
    this.notificationBar = notificationBar;
    this.userPrivileges = userPrivileges;
    
    view.addHoldRefreshListObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean value) {
        holdRefresh = value;
      }
    });

    // Access-key create and delete. A failed CREATE is reported to the view as a null key instead
    // of going to the error handler; any other failure goes to the error handler. After either
    // outcome load runs, so the page picks up the current keys unless refreshing is on hold.
    view.addRequestAccessKeyActionObserver(new Observer<AccessKeyActionRequest>() {
      @Override
      public void update(final AccessKeyActionRequest value) {
        rpcService.requestAccessKeyAction(value, new AsyncCallback<AccessKeyCredentials>() {
          @Override
          public void onFailure(Throwable caught) {
            if (value.getAction() == AccessKeyActionRequest.Action.CREATE) {
              view.setAccessKeyCreated(null);
            } else {
              rpcErrorHandler.handleRpcError(caught);
            }
            load();
          }

          @Override
          public void onSuccess(AccessKeyCredentials result) {
            switch (value.getAction()) {
              case CREATE:
                view.setAccessKeyCreated(result);
                break;
              case DELETE:
                break;
              default:
                // Only CREATE and DELETE are expected here. Any other action reaches this point
                // only after the RPC succeeded, and load is then not called.
                throw new IllegalStateException(
                    "Unknown access key action: " + value.getAction());
            }
            load();
          }
        });
      }
    });

    // Each of the three query observers hands its value to a method that first checks the
    // query-engine feature.
    view.addAnalyzeFileRequest(new Observer<AnalyzeFilesRequest>() {

      @Override
      public void update(@Nullable AnalyzeFilesRequest value) {
        requestAnalyzeFiles(value);

      }
    });
    
    view.addRequestQueryProgress(new Observer<String>() {

      @Override
      public void update(@Nullable String value) {
        requestQueryProgress(value);
      }
    });
    
    view.addCancelQuery(new Observer<String>() {
      @Override
      public void update(@Nullable String value) {
        requestCancelQuery(value);

      }
    });
    
    // Does not sort anything itself. It copies the current place, which must be a
    // MyPeldavikPageState for the cast to hold, and sets the criteria under the request's state
    // key. It then navigates to that copy, leaving the current place object unchanged.
    view.addSortByObserver(new Observer<SortingRequest>() {
      @Override
      public void update(SortingRequest request) {
        MyPeldavikPageState state = new MyPeldavikPageState((MyPeldavikPageState) placeController
            .getWhere());
        state.setSortCriteria(request.getStateKey(), request.getSortingCriteria());
        placeController.goTo(state);
      }
    });
    
    view.addGoToTargetObserver(observer);
  }

  /**
   * Silently does nothing without the query-engine feature. The progress returned by a successful
   * cancel is discarded, and the view is not updated from it.
   */
  protected void requestCancelQuery(String value) {
    if (!userPrivileges.hasAccessToFeature(UiFeature.FEATURE_QUERY_ENGINE)) {
      return;
    }

    
      rpcService.cancelQuery(value, new AsyncCallback<GetQueryProgress>() {
        @Override
        public void onSuccess(GetQueryProgress result) {

        }
        
        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
        }
      });
      
    
  }

  /**
   * Returns without a call when the query-engine feature is missing. The progress is passed to the
   * view with a null query type, so only the query id ties it to a dialog.
   */
  private void requestQueryProgress(final String queryId) {
    if (!userPrivileges.hasAccessToFeature(UiFeature.FEATURE_QUERY_ENGINE)) {
      return;
    }

    rpcService.getQueryProgress(queryId, new AsyncCallback<GetQueryProgress>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(GetQueryProgress result) {
        view.setQueryProgress(null, queryId, result);
      }
      
    });
  }

  /**
   * The returned string is handed to the view as the new query id, typed ANALYZE_FILES and with no
   * progress yet. Follow-up progress for that id comes through requestQueryProgress.
   */
  private void requestAnalyzeFiles(final AnalyzeFilesRequest value) {
    if (!userPrivileges.hasAccessToFeature(UiFeature.FEATURE_QUERY_ENGINE)) {
      return;
    }

    
      this.rpcService.analyzeFiles(value, new AsyncCallback<String>() {

        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
        }

        @Override
        public void onSuccess(String result) {
          // The check runs only once the RPC has succeeded, so a null request has already been
          // sent by this point.
          if (value == null) {
            throw new IllegalStateException("Analyze file query must not be null");
          }
          view.setQueryProgress(QueryDialog.QueryType.ANALYZE_FILES, result, null);
        }
      });

    
  }

  /**
   * Starts the timer but does not load immediately. The first data comes from
   * onNewApplicationState or, at the latest, from the first timer tick 30 seconds later.
   */
  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    panel.setWidget(widget);
    view.resetScroll();
    view.resetSelection();
    autoRefresh();
  }

  @Override 
  public void onStop() {
    autoRefreshTimer.cancel();
  }

  @Override
  public void onNewApplicationState(Place place) {
    this.state = (MyPeldavikPageState) place;
    if (!state.isAccessGranted(userPrivileges) || userPrivileges.isDefaultPeldavikUser()) {
      view.clearAll();
    } else {
      load();
    }
  }

  /**
   * A fresh repeating timer is created on every call, and the field keeps only the latest one for
   * onStop to cancel.
   */
  private void autoRefresh() {
    autoRefreshTimer = new Timer() {

      @Override
      public void run() {
        // Same access rule as in onNewApplicationState: no data is loaded for the emptied page.
        if (state != null && state.isAccessGranted(userPrivileges)
            && !userPrivileges.isDefaultPeldavikUser()) {
          load();
        }
      }

    };
    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  /**
   * Tenants are refreshed first so that tenant names can be resolved when quota and accounting
   * lists are sorted by tenant. Success and failure both continue with the two follow-up chains; a
   * cancelled tenant request continues with neither.
   */
  private void load() {
    // The view can ask to pause refreshing, e.g. while the user works with a list
    if (holdRefresh) {
      return;
    }

    TenantDomainRequest.Builder builder = new TenantDomainRequest.Builder();
    // Without tenant access only the names of the user's own tenants are resolved
    if (userPrivileges.hasAccessToFeature(UiFeature.TENANTS, AccessType.FULL, AccessType.READONLY)) {
      // With full or read-only tenant access, all tenants are fetched. Otherwise only the tenants
      // the user administers or belongs to are resolved by id.
      builder.requestType(RequestType.GET_TENANTS);
    } else {
      builder.requestType(RequestType.RESOLVE_NAMES);
      builder.tenantIds(userPrivileges.getAdminAndMemberOfTenants());
    }

    // The first argument is true here, the same flag requestQuotaUsageAndAccounting receives below
    // as refreshTenants.
    tenantDataCache.sendRequest(true, CALLER_ID, builder.build(),
        new AbstractDataModel.ResponseCallback<GetTenantResponse>() {
          @Override
          public void onSuccess(GetTenantResponse response) {
            requestuserConfigForLoggedInUser();
            requestQuotaUsageAndAccounting(true);
          }

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
            requestuserConfigForLoggedInUser();
            requestQuotaUsageAndAccounting(true);
          }

          @Override
          public void onCancelled() {}
        }
    );
  }

  /**
   * Three RPCs run strictly in sequence: user configs, then S3 config, then user directory infos.
   * A failure at any step goes to the error handler and ends the chain, so setUser is not called
   * on that pass.
   */
  private void requestuserConfigForLoggedInUser() {
    GetUserConfigRequest.Builder builder = new GetUserConfigRequest.Builder();
    builder.addUserId(userPrivileges.getLoggedInUser());
    
      this.rpcService.getUserConfigs(builder.build(), new AsyncCallback<List<UserConfiguration>>() {

        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
        }

        @Override
        public void onSuccess(final List<UserConfiguration> result) {
          rpcService.getS3Config(new AsyncCallback<S3ProxyConfig>() {

            @Override
            public void onFailure(Throwable caught) {
              rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(final S3ProxyConfig s3ProxyConfig) {
              rpcService.getUserDirectoryInfos(new AsyncCallback<List<UserDirectoryInfo>>() {
                
                @Override
                public void onSuccess(List<UserDirectoryInfo> userDirectoryInfos) {
                  // Only a list of exactly one configuration counts as the user. A null list, an
                  // empty list or several configurations all give the view a null user, while the
                  // S3 and directory data are still shown.
                  if(result != null && result.size() == 1) {
                    view.setUser(result.get(0), s3ProxyConfig, userDirectoryInfos);
                  } else {
                    view.setUser(null, s3ProxyConfig, userDirectoryInfos);
                  }
                  
                }
                
                @Override
                public void onFailure(Throwable caught) {
                  rpcErrorHandler.handleRpcError(caught);
                }
              });
              
            }
          });
        }
      });
    
  }

  /**
   * Turns the volume mapping into one quota entity per tenant and one accounting entity per
   * volume, all for the logged-in user. For example, tenant A with volumes v1 and v2 plus tenant B
   * with v3 gives a quota request with two entities (user, A) and (user, B), and an accounting
   * list with three entities (user, A, v1), (user, A, v2) and (user, B, v3).
   */
  private void requestQuotaUsageAndAccounting(final boolean refreshTenants) {
    volumeMappingDataCache.sendRequest(refreshTenants, CALLER_ID,
        VolumeMappingDataCache.VOLUME_MAPPING_REQUEST,
        new AbstractDataModel.ResponseCallback<List<VolumeMappingInfo>>() {
          @Override
          public void onSuccess(List<VolumeMappingInfo> response) {
            List<Entity> entities = new ArrayList<Entity>();
            QuotaRequest.Builder quotaRequest = new QuotaRequest.Builder();
            ListMultimap<String, String> volumesPerTenant =
                volumeMappingDataCache.getTenantToVolumesMap();
            // With no tenant-to-volume mapping, the view gets a null quota list and accounting is
            // requested with a null entity list. The quota RPC is skipped.
            if (volumesPerTenant.isEmpty()) {
              view.setQuotUsage(null, state.getSortCriteria(StateKey.SORT_QUOTA));
              requestAccounting(null);
              return;
            }
            for (Map.Entry<String, Collection<String>> entry : volumesPerTenant.asMap()
                .entrySet()) {
              // Added once per tenant, so a tenant with many volumes still yields one quota
              // entity.
              quotaRequest.addOnlyEntity(new ConsumingEntity.Builder().entityType(ConsumingEntity.Type.USER)
                  .identifier(userPrivileges.getLoggedInUser()).tenantId(entry.getKey()).build());

              for (String volume : entry.getValue()) {
                entities.add(
                    new Entity.Builder().type(Entity.Type.USER)
                        .identifier(userPrivileges.getLoggedInUser()).tenantId(entry.getKey())
                        .volumeId(volume).build());
              }
            }
            // The quota and accounting RPCs run in parallel and update separate parts of the view,
            // so either may arrive first.
            requestQuotaUsageForLoggedInUser(quotaRequest.build());
            requestAccounting(entities);
          }

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onCancelled() {}
        });
  }

  /**
   * The list is sorted in place before the view gets it, using the same criteria object that is
   * passed along with it.
   */
  private void requestQuotaUsageForLoggedInUser(QuotaRequest request) {
    this.rpcService.getQuotas(request, new AsyncCallback<List<Quota>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<Quota> result) {
        sortQuota(result, state.getSortCriteria(StateKey.SORT_QUOTA));
        view.setQuotUsage(result, state.getSortCriteria(StateKey.SORT_QUOTA));
      }
    });
  }

  /**
   * Entities may be null when no tenant has volumes. Whatever the service returns is sorted by the
   * accounting criteria before display.
   */
  private void requestAccounting(List<Entity> entities) {
    rpcService.getAccounting(entities, new AsyncCallback<List<EntityUsage>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<EntityUsage> result) {
        sortAccounting(result, state.getSortCriteria(StateKey.SORT_ACCOUNTING));
        view.setAccounting(result, state.getSortCriteria(StateKey.SORT_ACCOUNTING));
      }
    });
  }
  
  /**
   * The sort key picks one branch: logical space, physical space, file count, volume name or
   * tenant name. Any other key leaves the list in server order. Within a branch the ascending flag
   * only swaps the operands. For example, logical usages 5, 2 and 9 become 2, 5, 9 when ascending
   * and 9, 5, 2 when descending.
   */
  private void sortAccounting(List<EntityUsage> usages, final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey().equals(SORTBY_LOGICAL.getSortKey())) {
      Collections.sort(usages, new Comparator<EntityUsage>() {
        @Override
        public int compare(EntityUsage o1, EntityUsage o2) {
          if (sortingCriteria.isAscending()) {
            // Each usage is boxed to Long for compareTo, so values are compared numerically across
            // the full long range without a subtraction that could overflow.
            return Long.valueOf(o1.getUsage(AccountingResource.Type.LOGICAL_DISK_SPACE))
                .compareTo(Long.valueOf(o2.getUsage(AccountingResource.Type.LOGICAL_DISK_SPACE)));
          } else {
            return Long.valueOf(o2.getUsage(AccountingResource.Type.LOGICAL_DISK_SPACE))
                .compareTo(Long.valueOf(o1.getUsage(AccountingResource.Type.LOGICAL_DISK_SPACE)));
          }
        }
      });
    } else if (sortingCriteria.getSortKey().equals(SORTBY_PHYSICAL.getSortKey())) {
      Collections.sort(usages, new Comparator<EntityUsage>() {
        @Override
        public int compare(EntityUsage o1, EntityUsage o2) {
          if (sortingCriteria.isAscending()) {
            return Long.valueOf(o1.getUsage(AccountingResource.Type.PHYSICAL_DISK_SPACE))
                .compareTo(Long.valueOf(o2.getUsage(AccountingResource.Type.PHYSICAL_DISK_SPACE)));
          } else {
            return Long.valueOf(o2.getUsage(AccountingResource.Type.PHYSICAL_DISK_SPACE))
                .compareTo(Long.valueOf(o1.getUsage(AccountingResource.Type.PHYSICAL_DISK_SPACE)));
          }
        }
      });
    } else if (sortingCriteria.getSortKey().equals(SORTBY_FILECOUNT.getSortKey())) {
      Collections.sort(usages, new Comparator<EntityUsage>() {
        @Override
        public int compare(EntityUsage o1, EntityUsage o2) {
          if (sortingCriteria.isAscending()) {
            return Long.valueOf(o1.getUsage(AccountingResource.Type.FILE_COUNT))
                .compareTo(Long.valueOf(o2.getUsage(AccountingResource.Type.FILE_COUNT)));
          } else {
            return Long.valueOf(o2.getUsage(AccountingResource.Type.FILE_COUNT))
                .compareTo(Long.valueOf(o1.getUsage(AccountingResource.Type.FILE_COUNT)));
          }
        }
      });
    } else if (sortingCriteria.getSortKey().equals(SORTBY_VOLUME.getSortKey())) {
      Collections.sort(usages, new Comparator<EntityUsage>() {
        @Override
        public int compare(EntityUsage o1, EntityUsage o2) {
          // The volume id is mapped to its display name through the cache. An entry without an
          // entity looks up a null id.
          String v1 =
              volumeMappingDataCache.getVolumeName(o1.getEntity() != null ? o1.getEntity()
                  .getVolumeId() : null);
          String v2 =
              volumeMappingDataCache.getVolumeName(o2.getEntity() != null ? o2.getEntity()
                  .getVolumeId() : null);

          // If either name is null or empty, the pair compares as equal instead of being placed
          // first or last.
          if (Strings.isNullOrEmpty(v1) || Strings.isNullOrEmpty(v2)) {
            return 0;
          }
          if (sortingCriteria.isAscending()) {
            return v1.compareTo(v2);
          } else {
            return v2.compareTo(v1);
          }
        }
      });
    } else if (sortingCriteria.getSortKey().equals(SORTBY_TENANT.getSortKey())) {
      Collections.sort(usages, new Comparator<EntityUsage>() {
        @Override
        public int compare(EntityUsage o1, EntityUsage o2) {
          // The tenant name is used when the resolver knows it; otherwise the tenant id itself is
          // compared.
          String t1 =
              VolumeUtils.determineTenantNameOrReturnId(o1.getEntity() != null ? o1.getEntity()
                  .getTenantId() : null, tenantResolver);
          String t2 =
              VolumeUtils.determineTenantNameOrReturnId(o2.getEntity() != null ? o2.getEntity()
                  .getTenantId() : null, tenantResolver);

          // As with volumes, a missing tenant name or id on either side makes the pair compare as
          // equal.
          if (Strings.isNullOrEmpty(t1) || Strings.isNullOrEmpty(t2)) {
            return 0;
          }
          if (sortingCriteria.isAscending()) {
            return t1.compareTo(t2);
          } else {
            return t2.compareTo(t1);
          }
        }
      });
    }
  }

  /**
   * Seven resource keys share one comparator that picks the matching quota resource from each
   * entry; tenant gets its own comparator. Any other key, including SORTBY_VOLUME, which
   * sortAccounting does handle, leaves quotas in server order.
   */
  private void sortQuota(List<Quota> quota, final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey().equals(SORTBY_LOGICAL.getSortKey())
        || sortingCriteria.getSortKey().equals(SORTBY_LOGICAL_SSD.getSortKey())
        || sortingCriteria.getSortKey().equals(SORTBY_LOGICAL_HDD.getSortKey())
        || sortingCriteria.getSortKey().equals(SORTBY_PHYSICAL.getSortKey())
        || sortingCriteria.getSortKey().equals(SORTBY_PHYSICAL_SSD.getSortKey())
        || sortingCriteria.getSortKey().equals(SORTBY_PHYSICAL_HDD.getSortKey())
        || sortingCriteria.getSortKey().equals(SORTBY_FILECOUNT.getSortKey())) {
      Collections.sort(quota, new Comparator<Quota>() {
        @Override
        public int compare(Quota o1, Quota o2) {
          QuotaResource q1 = null;
          QuotaResource q2 = null;

          if (sortingCriteria.getSortKey().equals(SORTBY_LOGICAL.getSortKey())) {
            q1 = o1.getQuota(QuotaResource.Type.LOGICAL_DISK_SPACE);
            q2 = o2.getQuota(QuotaResource.Type.LOGICAL_DISK_SPACE);
          } else if (sortingCriteria.getSortKey().equals(SORTBY_LOGICAL_SSD.getSortKey())) {
            q1 = o1.getQuota(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE);
            q2 = o2.getQuota(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE);
          } else if (sortingCriteria.getSortKey().equals(SORTBY_LOGICAL_HDD.getSortKey())) {
            q1 = o1.getQuota(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE);
            q2 = o2.getQuota(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE);
          } else if (sortingCriteria.getSortKey().equals(SORTBY_PHYSICAL.getSortKey())) {
            q1 = o1.getQuota(QuotaResource.Type.PHYSICAL_DISK_SPACE);
            q2 = o2.getQuota(QuotaResource.Type.PHYSICAL_DISK_SPACE);
          } else if (sortingCriteria.getSortKey().equals(SORTBY_PHYSICAL_SSD.getSortKey())) {
            q1 = o1.getQuota(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE);
            q2 = o2.getQuota(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE);
          } else if (sortingCriteria.getSortKey().equals(SORTBY_PHYSICAL_HDD.getSortKey())) {
            q1 = o1.getQuota(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE);
            q2 = o2.getQuota(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE);
          } else if (sortingCriteria.getSortKey().equals(SORTBY_FILECOUNT.getSortKey())) {
            q1 = o1.getQuota(QuotaResource.Type.FILE_COUNT);
            q2 = o2.getQuota(QuotaResource.Type.FILE_COUNT);
          }
          // This is a reference check. It catches the case where both entries lack the resource,
          // and both nulls compare equal. Two distinct resources with the same value fall through
          // to the value comparison.
          if (q1 == q2) {
            return 0;
          }

          // A missing quota sorts after present ones when ascending and before them when
          // descending. For example, values null, 10 and 5 give 5, 10, null ascending and null,
          // 10, 5 descending.
          if (q1 == null) {
            if (sortingCriteria.isAscending()) {
              return 1;
            } else {
              return -1;
            }
          }
          if (q2 == null) {
            if (sortingCriteria.isAscending()) {
              return -1;
            } else {
              return 1;
            }
          }

          if (sortingCriteria.isAscending()) {
            return Long.valueOf(q1.getValue()).compareTo(Long.valueOf(q2.getValue()));
          } else {
            return Long.valueOf(q2.getValue()).compareTo(Long.valueOf(q1.getValue()));
          }
        }
      });
    } else if (sortingCriteria.getSortKey().equals(SORTBY_TENANT.getSortKey())) {
      // The tenant id comes from the quota's consuming entity and is turned into a name, or left
      // as the id when no name is known. An empty result makes the pair compare as equal.
      Collections.sort(quota, new Comparator<Quota>() {
        @Override
        public int compare(Quota o1, Quota o2) {
          String t1 =
              VolumeUtils.determineTenantNameOrReturnId(QuotaUtils.getTenantIdForConsumingEntity(o1
                  .getEntity()), tenantResolver);
          String t2 =
              VolumeUtils.determineTenantNameOrReturnId(QuotaUtils.getTenantIdForConsumingEntity(o2
                  .getEntity()), tenantResolver);

          if (Strings.isNullOrEmpty(t1) || Strings.isNullOrEmpty(t2)) {
            return 0;
          }
          if (sortingCriteria.isAscending()) {
            return t1.compareTo(t2);
          } else {
            return t2.compareTo(t1);
          }
        }
      });
    }
  }
}
