/*
 * Runs the license settings page: it shows the current license from a cache, then fetches
 * system-wide disk-space quotas and regroups them into SSD, HDD and external usage entries for the
 * view. The constructor registers four view observers: refresh, save key, verify key and sort.
 * Sorting does not touch the table directly; it navigates to a copied place with new criteria.
 * onNewApplicationState stores that state and either clears the view or loads, and a successful
 * load chains into the quota request, whose result is ordered by the stored state's criteria.
 * Saving a key fires a change event on the bus stored by start, so start must have run before a
 * save completes.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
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
import com.peldavik.ui.webconsole.client.data.LicenseDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.state.LicenseConfigState;
import com.peldavik.ui.webconsole.client.ui.config.license.LicenseConfigView;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource.Type;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class LicenseConfigPresenter extends XssuiActivity {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final String CALLER_ID = LicenseConfigPresenter.class.getSimpleName();

    /**
     * The quota request asks only for these seven types, and onSuccess checks each returned quota
     * against every one of them in this order.
     */
    private static final ImmutableList<Type> ONLY_RESOURCE_TYPES = ImmutableList
            .copyOf(Lists.newArrayList(Type.HDD_LOGICAL_DISK_SPACE, Type.SSD_LOGICAL_DISK_SPACE,
                    Type.LOGICAL_DISK_SPACE, Type.PHYSICAL_DISK_SPACE,
                    Type.HDD_PHYSICAL_DISK_SPACE, Type.SSD_PHYSICAL_DISK_SPACE,
                    Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE));

    private LicenseConfigView view;
    private IsWidget widget;
    private XssuiServiceAsync rpcService;
    private RpcErrorHandler rpcErrorHandler;
    private NotificationBar messagingPanel;
    private LicenseDataCache licenseDataCache;
    private UserPrivileges userPrivileges;
    private EventBus eventBus;
    /**
     * Assigned in onNewApplicationState; the quota callback reads its sort criteria when ordering
     * the usage entries.
     */
    private LicenseConfigState state;

    /**
     * Creates the presenter and registers the observers of the view.
     *
     * @param licenseDataCache the data cache to access current information of license
     */
    @Inject
    public LicenseConfigPresenter(LicenseConfigView view,
            @LicenseConfigView.LicenseConfigWidget IsWidget widget,
            RpcErrorHandler rpcErrorHandler, LicenseDataCache licenseDataCache,
            XssuiServiceAsync rpcService, PlaceController placeController,
            NotificationBar messagingPanel,  UserPrivileges userPrivileges) {
        this.view = view;
        this.widget = widget;
        this.rpcErrorHandler = rpcErrorHandler;
        this.licenseDataCache = licenseDataCache;
        this.rpcService = rpcService;
        this.messagingPanel = messagingPanel;
        this.userPrivileges = userPrivileges;
        // Refresh passes reloadData=true, whereas navigation in onNewApplicationState passes
        // false.
        view.addRefreshBackObserver(new Observer<Void>(){
            @Override
            public void update(Void parameters) {
                load(true);
            }});
        view.addSaveLicenseKeyObserver(new Observer<String>(){
            @Override
            public void update(String license) {
                requestSetLicenseKey(license);
            }});
        view.addVerifyLicenseObserver(new Observer<String>(){
            @Override
            public void update(final String key) {
                // The first flag tells the view whether any key was entered, so an empty or null
                // key is reported as not entered; on RPC failure the result passed is null rather
                // than an error.
                rpcService.verifyLicense(key, new AsyncCallback<LicenseVerificationResult>() {
                    @Override
                    public void onSuccess(LicenseVerificationResult result) {
                        view.setLicenseVerified(!Strings.isNullOrEmpty(key),
                        /*isPendingVerification=*/false, result);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        view.setLicenseVerified(!Strings.isNullOrEmpty(key),
                        /*isPendingVerification=*/false, null);
                    }
                });
            }});
        view.addSortByObserver(new Observer<SortingCriteria>(){
            @Override
            public void update(SortingCriteria sortCriteria) {
                // Copies the current place instead of changing it, so the previous place stays as
                // it was; the cast requires the current place to be a LicenseConfigState.
                LicenseConfigState state = new LicenseConfigState(
                        (LicenseConfigState) placeController.getWhere());
                state.setSortCriteria(sortCriteria);
                placeController.goTo(state);
            }});
    }

    @Override
    public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
        // Kept for requestSetLicenseKey, which fires a DataChangeEvent on this bus after a
        // successful save.
        this.eventBus = eventBus;
        containerWidget.setWidget(widget);
        view.resetScroll();
    }

    @Override
    public void onNewApplicationState(Place newState) {
        state = (LicenseConfigState) newState;
        // Without access the view is cleared and no license or quota request is sent.
        if (!state.isAccessGranted(userPrivileges)) {
            view.clearAll();
        } else {
            load(false);
        }
    }

    private void load(boolean reloadData) {
        // CALLER_ID identifies this presenter to the cache; a null license is still handed to the
        // view, but quotas are requested only for a non-null one.
        licenseDataCache.sendRequest(reloadData, CALLER_ID, "", new AbstractDataModel.ResponseCallback<License>() {
            @Override
            public void onSuccess(License data) {
                view.setData(data);
                if (data != null) {
                    requestLicenseUsage();
                }
            }

            @Override
            public void onFailure(Throwable it) {
                rpcErrorHandler.handleRpcError(it);
            }

            // Cancellation is ignored: the view keeps whatever it showed before.
            @Override
            public void onCancelled() {
            }
        });
    }

    private void requestLicenseUsage() {
        // Request the system-wide quotas for the license-relevant resource types
        QuotaRequest request = new QuotaRequest.Builder()
                .addOnlyEntity(new ConsumingEntity.Builder().entityType(ConsumingEntity.Type.SYSTEM).build())
                .addAllOnlyResourceTypes(ONLY_RESOURCE_TYPES).build();

        // Failures go to the shared RPC error handler and leave the usage table unchanged.
        rpcService.getQuotas(request, new AsyncCallback<List<Quota>>() {
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            // Groups the device class specific quotas into combined SSD, HDD and external
            // entries; the plain logical and physical quotas are used only if no such group exists
            @Override
            public void onSuccess(List<Quota> quotas) {
                // others collects whole quotas for the fallback list, while groups maps "SSD",
                // "HDD" or "external" to a builder for one combined entry.
                Set<Quota> others = Sets.newHashSet();
                Map<String, Quota.Builder> groups = Maps.newHashMap();
                for (Quota q : quotas) {
                    // Null entries in the response are skipped rather than failing the loop.
                    if (q == null) {
                        continue;
                    }

                    for (Type t : ONLY_RESOURCE_TYPES) {
                        String key = "";
                        if (t == Type.SSD_LOGICAL_DISK_SPACE || t == Type.SSD_PHYSICAL_DISK_SPACE) {
                            key = "SSD";
                        } else if (t == Type.HDD_LOGICAL_DISK_SPACE
                                || t == Type.HDD_PHYSICAL_DISK_SPACE) {
                            key = "HDD";
                        } else if (t == Type.LOGICAL_DISK_SPACE || t == Type.PHYSICAL_DISK_SPACE) {
                            key = "";
                            others.add(q);
                            continue;
                        } else if (t == Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE) {
                            key = "external";
                        } else {
                            continue;
                        }

                        // A quota without this type adds nothing, so a group builder exists only
                        // when at least one quota carries one of its types.
                        QuotaResource r = q.getQuota(t);
                        if (r == null) {
                            continue;
                        }

                        // Builders are created on first use, one per key, with the key as the
                        // entity identifier and entity type SYSTEM.
                        Quota.Builder b = groups.get(key);
                        if (b == null) {
                            b =
                                    new Quota.Builder().entity(new ConsumingEntity.Builder()
                                            .identifier(key).entityType(ConsumingEntity.Type.SYSTEM).build());
                            groups.put(key, b);
                        }

                        // Device-specific types are renamed to the plain ones so every group uses
                        // the same columns: an SSD_LOGICAL_DISK_SPACE limit becomes
                        // LOGICAL_DISK_SPACE in the "SSD" entry; the external type keeps its own
                        // type.
                        Type combinedType = r.getType();
                        if (r.getType() == Type.HDD_LOGICAL_DISK_SPACE
                                || r.getType() == Type.SSD_LOGICAL_DISK_SPACE) {
                            combinedType = Type.LOGICAL_DISK_SPACE;
                        } else if (r.getType() == Type.HDD_PHYSICAL_DISK_SPACE
                                || r.getType() == Type.SSD_PHYSICAL_DISK_SPACE) {
                            combinedType = Type.PHYSICAL_DISK_SPACE;
                        }

                        // The limit is added before the usage check, so a group can have a limit
                        // with no current usage.
                        QuotaResource limit = r.toBuilder().type(combinedType).build();
                        b.addLimit(limit);
                        QuotaResource current = q.getCurrentUsage(t);
                        if (current == null) {
                            continue;
                        }
                        current = current.toBuilder().type(combinedType).build();
                        b.addCurrentUsage(current);
                    }
                }

                List<Quota> verifiedQuotas = Lists.newArrayList();
                for (Quota.Builder b : groups.values()) {
                    verifiedQuotas.add(b.build());
                }

                // Sorting happens before display; for keys other than logical or physical, the
                // order comes from iterating the hash map and is not defined.
                sortQuota(verifiedQuotas, state.getSortCriteria());

                // Grouped entries win; the plain quotas are shown only when no quota carried any
                // SSD, HDD or external type.
                if (!verifiedQuotas.isEmpty()) {
                    view.setLicenseUsage(verifiedQuotas);
                } else {
                    view.setLicenseUsage(Lists.newArrayList(others));
                }
            }
        });
    }

    private void requestSetLicenseKey(String licenseKey) {
        // Only success shows the saved message and reloads; failure goes to the error handler and
        // the view keeps its data.
        rpcService.setLicenseKey(licenseKey, new AsyncCallback<LicenseVerificationResult>() {
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(LicenseVerificationResult result) {
                messagingPanel.showMessage(MESSAGES.licenseKeySaved(),
                        NotificationBar.MessageType.STATUS);
                // The event names this presenter as its source; then load(true) reloads the
                // license and its usage.
                eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.LICENSE, CALLER_ID));
                load(true);
            }
        });
    }

    /**
     * Sorts the list in place, and only for the logical or physical sort keys, by each entry's
     * current usage of that plain type; any other key leaves the list untouched.
     */
    private static void sortQuota(List<Quota> quotas, final SortingCriteria sortingCriteria) {
        // sort data for appropriate display
        if (sortingCriteria.getSortKey().equals(LicenseConfigState.SORTBY_LOGICAL.getSortKey())
                || sortingCriteria.getSortKey().equals(LicenseConfigState.SORTBY_PHYSICAL
                        .getSortKey())) {
            Collections.sort(quotas, new Comparator<Quota>() {

                @Override
                public int compare(Quota first, Quota second) {
                    // Despite their names, these hold the usage of the first and second entries,
                    // both of the same type chosen by the sort key.
                    QuotaResource logicalUsage = null;
                    QuotaResource physicalUsage = null;

                    if (sortingCriteria.getSortKey().equals(
                            LicenseConfigState.SORTBY_LOGICAL.getSortKey())) {
                        logicalUsage = first.getCurrentUsage(Type.LOGICAL_DISK_SPACE);
                        physicalUsage = second.getCurrentUsage(Type.LOGICAL_DISK_SPACE);
                    }
                    else if (sortingCriteria.getSortKey().equals(
                            LicenseConfigState.SORTBY_PHYSICAL.getSortKey())) {
                        logicalUsage = first.getCurrentUsage(Type.PHYSICAL_DISK_SPACE);
                        physicalUsage = second.getCurrentUsage(Type.PHYSICAL_DISK_SPACE);
                    }

                    // Reference equality: two missing usages compare as equal.
                    if (logicalUsage == physicalUsage) {
                        return 0;
                    }
                    // A missing usage sorts after present ones when ascending and before them when
                    // descending.
                    if (logicalUsage == null) {
                        return sortingCriteria.isAscending() ? 1 : -1;
                    }
                    if (physicalUsage == null) {
                        return sortingCriteria.isAscending() ? -1 : 1;
                    }
                    // Values are cast to Long; ascending with usages 5 and 3 compares 5 to 3,
                    // gives a positive result, and puts the 3 first.
                    if (sortingCriteria.isAscending()) {
                        return ((Long) logicalUsage.getValue())
                                .compareTo((Long) physicalUsage.getValue());
                    }
                    else {
                        return ((Long) physicalUsage.getValue())
                                .compareTo((Long) logicalUsage.getValue());
                    }
                }
            });
        }
    }

    /**
     * GWT generates the implementation through GWT.create; the default text is used when no
     * localized text is supplied.
     */
    public interface WidgetMessages extends Messages {
        @Description("Message for succsessfully updated license key.")
        @DefaultMessage("License key saved")
        String licenseKeySaved();
    }
}
