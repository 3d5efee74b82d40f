/*
 * Presenter for the quota list page that turns view events into places and places into refreshed
 * table data. Filter, sort and group-expansion events build a copy of the current QuotaListState
 * and navigate to it through the PlaceController, which calls onNewApplicationState, which stores
 * the state and calls refresh. refresh fetches quotas (default quotas included) from the quota
 * cache, then filters and sorts them by the state before handing rows and their resource types to
 * the view. Saves and deletes write through the quota cache and then force a refresh. start and
 * onStop bracket a repeating timer that forces a refresh every 30 seconds.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.LicenseDataCache;
import com.peldavik.ui.webconsole.client.data.QuotaDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeDataCache;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaDialogRequest;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaFilter;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaListView;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a singleton, so one instance and its fields live across page visits; this is why
 * onStop clears previousState.
 */
@Singleton
public class QuotaListPresenter extends AbstractListPresenter {
    /**
     * Identifies this presenter to the data caches; hasDataStateChanged is asked with the same id
     * in refresh and needViewReset.
     */
    private static final String CALLER_ID = QuotaListPresenter.class.getSimpleName();
    /**
     * Interval of the auto-refresh timer: 30000 ms, so one forced refresh every 30 seconds while
     * the page is shown.
     */
    private static final int ENTRY_TTL_MS = 30000;
    private final IsWidget quotaListPageWidget;
    private final QuotaListView view;
    private final QuotaDataCache quotaDataModel;
    private final RpcErrorHandler errorHandler;

    private final UserPrivileges userPrivileges;

    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;

    /**
     * State recorded by the last needViewReset call; null means the next successful load resets
     * the view.
     */
    private QuotaListState previousState;
    /**
     * Place most recently passed to onNewApplicationState; refresh and the filter and sort
     * observers read it, so it must be set before they run.
     */
    private QuotaListState currentState;

    /**
     * Set by the view; while true, refresh only updates the filter text and fetches nothing, for
     * manual and timer refreshes alike.
     */
    protected boolean holdRefresh;

    /**
     * Created in start and cancelled in onStop, so onStop relies on start having run first.
     */
    private Timer autoRefreshTimer;

    private LicenseDataCache licenseDataCache;

    @Inject
    public QuotaListPresenter(@QuotaListView.QuotaListWidget IsWidget quotaListPageWidget, QuotaListView view,
            VolumeResolver volumeResolver, TenantResolver tenantResolver, GoToTargetObserver goToTarget,
            QuotaDataCache quotaDataModel, VolumeDataCache volumeDataCache, LicenseDataCache licenseDataCache,
            RpcErrorHandler errorHandler, PlaceController placeController, XssuiServiceAsync service,
            UserPrivileges userPrivileges) {
        this.quotaListPageWidget = quotaListPageWidget;
        this.view = view;
        this.quotaDataModel = quotaDataModel;
        this.licenseDataCache = licenseDataCache;
        this.errorHandler = errorHandler;
        this.userPrivileges = userPrivileges;
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;

        view.addHoldRefreshListObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean event) {
                holdRefresh = event;
            }
        });

        // The typed filter is parsed from text form and stored in URL form; refresh later converts
        // it back to text for the view, so the box shows the normalised form.
        view.addFilterObserver(new Observer<FilterAction>() {
            @Override
            public void update(FilterAction filterEvent) {
                QuotaListState newState = new QuotaListState(currentState);
                newState.setFilter(QuotaFilter.parseTextFormat(filterEvent.getValue()).toUrlFormat());
                placeController.goTo(newState);
            }
        });

        // The event value is passed through as whether the cache must ask the server rather than
        // answer from stored data.
        view.addRefreshObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean forcedRefresh) {
                refresh(forcedRefresh);
            }
        });

        // Sorting is part of the place, so a new sort reaches refresh only through navigation and
        // onNewApplicationState.
        view.addSortByObserver(new Observer<SortingCriteria>() {
            @Override
            public void update(SortingCriteria sortingEvent) {
                QuotaListState newState = new QuotaListState(currentState);
                newState.setSortCriteria(sortingEvent);
                placeController.goTo(newState);
            }
        });

        // A single edited quota is wrapped in a list for setQuota; only on success is a forced
        // refresh run, so the table shows what the server holds.
        view.addSaveOrUpdateQuotaObserver(new Observer<Quota>() {
            @Override
            public void update(Quota quotaToBeUpdated) {
                quotaDataModel.setQuota(Lists.newArrayList(quotaToBeUpdated), new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        errorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        refresh(true);
                    }
                });
            }
        });

        // The edit dialog needs the volume list first; the request lets the cache answer from
        // stored data, and the dialog opens only in onSuccess.
        view.addEditQuotaObserver(new Observer<QuotaDialogRequest>() {
            @Override
            public void update(final QuotaDialogRequest value) {
                volumeDataCache.sendRequest(false, CALLER_ID, new GetVolumeRequest.Builder().build(),
                        new AbstractDataModel.ResponseCallback<List<VolumeDescriptor>>() {
                            @Override
                            public void onSuccess(List<VolumeDescriptor> result) {
                                // Sorts the volumes by name ignoring case, so the dialog lists
                                // them alphabetically.
                                Collections.sort(result, new Comparator<VolumeDescriptor>() {
                                    @Override
                                    public int compare(VolumeDescriptor o1, VolumeDescriptor o2) {
                                        return o1.getVolumeName().compareToIgnoreCase(o2.getVolumeName());

                                    }
                                });
                                view.openEditQuota(value, result);
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                                errorHandler.handleRpcError(caught);

                            }

                            // A cancelled request opens no dialog and reports nothing.
                            @Override
                            public void onCancelled() {
                            }
                        });
            }
        });

        // Deletion goes through the same setQuota call as saving, with the whole list of chosen
        // quotas, followed by a forced refresh on success.
        view.addDeleteQuotaObserver(new Observer<List<Quota>>() {
            @Override
            public void update(List<Quota> event) {
                quotaDataModel.setQuota(event, new AsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        refresh(true);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        errorHandler.handleRpcError(caught);
                    }
                });
            }
        });

        // Reads the place from the PlaceController rather than currentState, and casts it, so the
        // current place must be a QuotaListState.
        view.addExpandGroupObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> groups) {
                QuotaListState oldState = (QuotaListState) placeController.getWhere();
                QuotaListState newState = new QuotaListState(oldState);
                newState.setExpandedGroups(groups);
                placeController.goTo(newState);
            }
        });
        view.addGoToTargetObserver(goToTarget);
    }

    @Override
    public void start(AcceptsOneWidget container, EventBus eventBus) {
        container.setWidget(quotaListPageWidget);
        view.resetSelection();
        // Starts a new repeating timer on each visit; the data load itself comes from
        // onNewApplicationState.
        autoRefresh();

    }

    @Override
    public void onStop() {
        autoRefreshTimer.cancel();
        // Clearing previousState makes needViewReset return true on the first load of the next
        // visit.
        previousState = null;
    }

    @Override
    public void onNewApplicationState(Place place) {
        currentState = (QuotaListState) place;

        // Without access the view is emptied and no data is requested.
        if (!currentState.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }

        refresh(false);
    }

    @Override
    protected void refresh(final boolean askServerForFreshData) {
        // Done before the holdRefresh check, so the filter box follows the place even while
        // refreshing is held.
        final QuotaFilter filter = QuotaFilter.parseUrlFormat(currentState.getFilter());
        view.setFilter(filter.toTextFormat());

        if (holdRefresh) {
            return;
        }
        view.showLoadingIndicator(true);
        // With askServerForFreshData false the cache may answer from stored data; user edits and
        // the timer pass true.
        quotaDataModel.sendRequest(askServerForFreshData, CALLER_ID,
                new QuotaRequest.Builder().setIncludeDefaultQuotas(true).build(),
                new AbstractDataModel.ResponseCallback<List<Quota>>() {
                    @Override
                    public void onSuccess(List<Quota> quotas) {
                        // When the cached data changed for this caller and group, the state is
                        // cleaned against the current tenant ids before rows are built.
                        if (quotaDataModel.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
                            // The data state has changed, so clean up the stored state.
                            currentState.cleanupStateAndMemory(null, tenantResolver.getTenantIds());
                        }

                        // Filter first, then sort the smaller list; needViewReset must be called
                        // once per successful load because it also records previousState.
                        List<Quota> filteredQuotas = filter(quotas, filter);
                        sort(filteredQuotas, volumeResolver);
                        if (needViewReset()) {
                            view.reset();
                        }

                        // Gathers the resource types that appear in the filtered rows' limits,
                        // skipping null quotas, limit lists and entries; for example, if every
                        // shown quota only limits FILE_COUNT the set is just FILE_COUNT, and the
                        // view receives that set.
                        Set<QuotaResource.Type> quotaResourceTypes = Sets.newHashSet();
                        for (final Quota quota : filteredQuotas) {
                            if (quota == null) {
                              continue;
                            }
                            List<QuotaResource> limits = quota.getLimits();
                            if (limits == null) {
                              continue;
                            }
                            for (QuotaResource qr : limits) {
                              if (qr != null) {
                                quotaResourceTypes.add(qr.getType());
                              }
                            }
                        }
                        view.setData(filteredQuotas, currentState.getExpandedGroupsMap(), quotaResourceTypes);
                        // The indicator is hidden only after the data is set; the failure and
                        // cancel paths hide it as well.
                        view.showLoadingIndicator(false);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        view.showLoadingIndicator(false);
                        errorHandler.handleRpcError(t);
                    }

                    @Override
                    public void onCancelled() {
                        view.showLoadingIndicator(false);
                    }

                });
        // The license request runs only with the LICENSE feature, independently of the quota
        // request, and may be answered from the cache.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LICENSE)) {
            licenseDataCache.sendRequest(false, CALLER_ID, "", new AbstractDataModel.ResponseCallback<License>() {
                @Override
                public void onSuccess(License license) {
                    view.setLicenseQuota(license);
                }

                @Override
                public void onFailure(Throwable caught) {
                    errorHandler.handleRpcError(caught);
                }

                @Override
                public void onCancelled() {
                }
            });

        }
    }

    @Override
    protected boolean needViewReset() {
        // A reset is needed on the first load after start, when filter or sort differ from the
        // last state, or when the cached data changed; a place change that keeps filter and sort
        // with unchanged data updates the view without a reset.
        boolean needsReset = previousState == null || currentState.differsOnFilterOrSort(previousState)
                || quotaDataModel.hasDataStateChanged(CALLER_ID, currentState.getGroup());

        previousState = currentState;
        return needsReset;
    }

    private void autoRefresh() {
        // Each tick forces a server refresh, still subject to holdRefresh.
        autoRefreshTimer = new Timer() {
            @Override
            public void run() {
                refresh(true);
            }
        };

        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
    }

    /**
     * Keeps the quotas for which the filter's test is true, in their original order, in a new
     * list; the input list is not changed.
     */
    private List<Quota> filter(List<Quota> quotas, QuotaFilter filter) {
        List<Quota> filteredQuotas = Lists.newArrayList();
        for (Quota quota : quotas) {
            if (filter.test(quota, volumeResolver, tenantResolver)) {
                filteredQuotas.add(quota);
            }
        }
        return filteredQuotas;
    }

    /**
     * Chooses a comparator from the state's sort key and sorts the rows in place; Collections.sort
     * is stable, so rows that compare equal keep their filtered order.
     */
    private void sort(List<Quota> rows, final VolumeResolver volumeResolver) {
        final SortingCriteria sortingCriteria = currentState.getSortCriteria();
        Comparator<Quota> comparator = null;

        // Orders by the text of the entity type, reversed by swapping the operands when
        // descending.
        if (sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_TYPE.getSortKey())) {
            comparator = new Comparator<Quota>() {
                @Override
                public int compare(Quota quota1, Quota quota2) {
                    if (sortingCriteria.isAscending()) {
                        return quota1.getEntity().getEntityType().toString()
                                .compareTo(quota2.getEntity().getEntityType().toString());
                    }
                    return quota2.getEntity().getEntityType().toString()
                            .compareTo(quota1.getEntity().getEntityType().toString());
                }
            };
        } else if (sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_NAME.getSortKey())) {
            // Volume entities are compared by their resolved volume name, falling back to the raw
            // identifier when the resolver returns null; other entities use the identifier, all
            // ignoring case.
            comparator = new Comparator<Quota>() {
                @Override
                public int compare(Quota quota1, Quota quota2) {
                    String quotaName1 = quota1.getEntity().getIdentifier();
                    if (quota1.getEntity().getEntityType() == ConsumingEntity.Type.VOLUME) {
                        String volumeName = volumeResolver.getVolumeName(quotaName1);
                        if (volumeName != null) {
                            quotaName1 = volumeName;
                        }
                    }
                    String quotaName2 = quota2.getEntity().getIdentifier();
                    if (quota2.getEntity().getEntityType() == ConsumingEntity.Type.VOLUME) {
                        String volumeName = volumeResolver.getVolumeName(quotaName2);
                        if (volumeName != null) {
                            quotaName2 = volumeName;
                        }
                    }
                    if (sortingCriteria.isAscending()) {
                        return quotaName1.compareToIgnoreCase(quotaName2);
                    }
                    return quotaName2.compareToIgnoreCase(quotaName1);
                }
            };
        } else if (sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_LOGICAL_DISK_QUOTA.getSortKey())
                || sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_LOGICAL_SSD_DISK_QUOTA.getSortKey())
                || sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_LOGICAL_HDD_DISK_QUOTA.getSortKey())
                || sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_PHYSICAL_DISK_QUOTA.getSortKey())
                || sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_PHYSICAL_SSD_DISK_QUOTA.getSortKey())
                || sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_PHYSICAL_HDD_DISK_QUOTA.getSortKey())
                || sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_FILE_QUOTA.getSortKey())
                || sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_VOLUME_QUOTA.getSortKey())) {
            // Each comparison maps the sort key to the one resource type whose limit value is
            // compared.
            comparator = new Comparator<Quota>() {
                @Override
                public int compare(Quota quota1, Quota quota2) {
                    QuotaResource.Type resourceType = null;
                    if (sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_LOGICAL_DISK_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.LOGICAL_DISK_SPACE;
                    } else if (sortingCriteria.getSortKey()
                            .equals(QuotaListState.SORTBY_LOGICAL_SSD_DISK_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.SSD_LOGICAL_DISK_SPACE;
                    } else if (sortingCriteria.getSortKey()
                            .equals(QuotaListState.SORTBY_LOGICAL_HDD_DISK_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.HDD_LOGICAL_DISK_SPACE;
                    } else if (sortingCriteria.getSortKey()
                            .equals(QuotaListState.SORTBY_PHYSICAL_DISK_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.PHYSICAL_DISK_SPACE;
                    } else if (sortingCriteria.getSortKey()
                            .equals(QuotaListState.SORTBY_PHYSICAL_SSD_DISK_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE;
                    } else if (sortingCriteria.getSortKey()
                            .equals(QuotaListState.SORTBY_PHYSICAL_HDD_DISK_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE;
                    } else if (sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_FILE_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.FILE_COUNT;
                    } else if (sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_VOLUME_QUOTA.getSortKey())) {
                        resourceType = QuotaResource.Type.VOLUME_COUNT;
                    } else {
                        // The outer condition lists the same eight keys, so this branch is not
                        // reached from sort.
                        throw new UnsupportedOperationException(
                                "Unsupported sort key: " + sortingCriteria.getSortKey());
                    }
                    QuotaResource quotaResource1 = quota1.getQuota(resourceType);
                    QuotaResource quotaResource2 = quota2.getQuota(resourceType);
                    // Identity check that also covers both quotas lacking the resource, which
                    // compare equal.
                    if (quotaResource1 == quotaResource2) {
                        return 0;
                    }

                    // A quota without the resource sorts after one that has it in both directions,
                    // because this check comes before the direction test; for values 5, none, 2
                    // ascending gives 2, 5, none and descending gives 5, 2, none.
                    if (quotaResource1 == null) {
                        return 1;
                    }
                    if (quotaResource2 == null) {
                        return -1;
                    }

                    if (sortingCriteria.isAscending()) {
                        // Compares the limit values as numbers, with the operands swapped for
                        // descending order.
                        return Long.valueOf(quotaResource1.getValue()).compareTo(quotaResource2.getValue());
                    }
                    return Long.valueOf(quotaResource2.getValue()).compareTo(quotaResource1.getValue());
                }
            };
        } else if (sortingCriteria.getSortKey().equals(QuotaListState.SORTBY_TENANT.getSortKey())) {
            // Compares the tenant ids derived from each quota's entity, ignoring case.
            comparator = new Comparator<Quota>() {
                @Override
                public int compare(Quota quota1, Quota quota2) {
                    String tenantId1 = QuotaUtils.getTenantIdForConsumingEntity(quota1.getEntity());
                    String tenantId2 = QuotaUtils.getTenantIdForConsumingEntity(quota2.getEntity());
                    return tenantId1.compareToIgnoreCase(tenantId2);
                }
            };
        }
        Collections.sort(rows, comparator);
    }

}
