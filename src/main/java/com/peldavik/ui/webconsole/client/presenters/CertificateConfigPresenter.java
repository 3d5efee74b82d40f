/*
 * Drives the certificate configuration screen by reacting to three sources: user actions reported
 * by the view, place changes, and results from the data cache or remote service. View observers
 * registered in the constructor turn each UI action into either a new place sent to the
 * PlaceController, or a remote call to add, delete or update a certificate or fetch signing
 * requests. Each successful mutation ends in a forced refresh. A place change passes through
 * onNewApplicationState into refresh, which sorts, filters and pushes the cached records to the
 * view. The mutable currentState and previousState fields are shared by these steps and decide
 * when the view is reset.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.collect.Lists;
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
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.CertificateConfigDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.CertificateConfigState;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CertificateConfigView;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CertificateFilter;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateRequest;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateResponse;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class that updates the view from either data changing events, user interaction or state change.
 */
@Singleton
public class CertificateConfigPresenter extends AbstractListPresenter {

    /**
     * Localized status texts built through GWT deferred binding; each {0} is replaced by the
     * argument passed to the method.
     */
    public static interface WidgetMessages extends Messages {
        @Description("Message for success")
        @DefaultMessage("Certificate successfully imported: {0}.")
        public String importSuccess(String subject);

        @Description("Message for success")
        @DefaultMessage("Selected certificates successfully deleted.")
        public String deleteSuccess();

        /**
         * In the message format, doubled single quotes print one literal quote, so the serial
         * number appears wrapped in quotes.
         */
        @Description("Message for success")
        @DefaultMessage("Certificate ''{0}'' successfully updated.")
        public String updateSuccess(String serialNumber);
    }
    /**
     * Generated once per class, so every call to the message methods uses the same implementation.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Key that identifies this presenter to the data cache, so hasDataStateChanged answers for
     * this caller and not for other users of the cache.
     */
    private final static String CALLER_ID = CertificateConfigPresenter.class.getSimpleName();
    private final IsWidget certificateCongigWidget;
    private final CertificateConfigView view;
    /** The user privileges of the logged in user */
    private UserPrivileges userPrivileges;
    /** the UI state */
    private CertificateConfigState currentState;
    /**
     * Set only by needViewReset; while null, the next refresh always resets the view.
     */
    private CertificateConfigState previousState;
    /** data access */
    private CertificateConfigDataCache dataCache;
    // utilities/services
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;
    private NotificationBar notificationPanel;

    /**
     * Registers one observer per view action, so all user input reaches this class through the
     * callbacks wired here.
     */
    @Inject
    public CertificateConfigPresenter(@CertificateConfigView.CertificateConfigWidget IsWidget certificateCongigWidget,
            UserPrivileges userPrivileges,
            CertificateConfigDataCache dataCache, CertificateConfigView view,
            NotificationBar notificationPanel, RpcErrorHandler rpcErrorHandler,
            XssuiServiceAsync rpcService, GoToTargetObserver goToObserver,
            final PlaceController placeController) {
        this.certificateCongigWidget = certificateCongigWidget;
        this.view = view;
        this.userPrivileges = userPrivileges;
        this.dataCache = dataCache;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.notificationPanel = notificationPanel;

        // Explicit refresh bypasses the cache by forcing a new request.
        view.addRefreshObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean p) {
                refresh(true);
            }
        });
        // Expanding or collapsing a row is stored in the place rather than applied to the view
        // here, so the state can be navigated back to.
        view.addExpandCertificateObserver(new Observer<String>() {
            @Override
            public void update(String fingerprint) {
                CertificateConfigState currentState =
                        new CertificateConfigState(
                                (CertificateConfigState) placeController.getWhere());
                // Toggles membership: with expanded entries {A}, clicking A gives {} and clicking
                // B gives {A, B}.
                Set<String> expandedEntries = currentState.getExpandedEntries();
                if (expandedEntries.contains(fingerprint)) {
                    expandedEntries.remove(fingerprint);
                } else {
                    expandedEntries.add(fingerprint);
                }
                // The set is handed back as a list because the state setter takes a list.
                currentState.setExpandedEntries(new ArrayList<>(expandedEntries));
                placeController.goTo(currentState);
            }
        });
        // Clears every expanded row; a null argument leaves the expanded groups unchanged instead
        // of overwriting them.
        view.addCollapseAllObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> expandedFingerprints) {
                CertificateConfigState currentState =
                        new CertificateConfigState(
                                (CertificateConfigState) placeController.getWhere());
                currentState.setExpandedEntries(new ArrayList<>());
                if (expandedFingerprints != null)
                    currentState.setExpandedGroups(expandedFingerprints);
                placeController.goTo(currentState);
            }
        });
        // The filter typed by the user is kept in the place in its URL form, and refresh turns it
        // back into text for the view.
        view.addFilterObserver(new Observer<FilterAction>() {

            @Override
            public void update(FilterAction value) {
                CertificateConfigState currentState =
                        new CertificateConfigState(
                                (CertificateConfigState) placeController.getWhere());
                // Round trip from text format to URL format makes the stored value consistent,
                // whatever spelling the user typed.
                String filter = CertificateFilter.parseTextFormat(value.getValue()).toUrlFormat();
                currentState.setFilter(filter);
                placeController.goTo(currentState);
            }
        });
        // A new sort choice only changes the place; the sorting itself happens in sortResults
        // during the next refresh.
        view.addSortByObserver(new Observer<SortingCriteria>() {
            @Override
            public void update(SortingCriteria value) {
                CertificateConfigState currentState =
                        new CertificateConfigState(
                                (CertificateConfigState) placeController.getWhere());
                currentState.setSortCriteria(value);
                placeController.goTo(currentState);
            }
        });
        // Create, delete and subject-update requests go to the private helpers below, which all
        // follow the same pattern: call the service, report, then refresh.
        view.addCreateCertificateObserver(new Observer<AddCertificateRequest>() {

            @Override
            public void update(AddCertificateRequest proto) {
                requestCreateCertificate(proto);
            }
        });
        view.addDeleteCertificateObserver(new Observer<List<String>>() {

            @Override
            public void update(List<String> fingerprints) {
                requestCertificateDelete(fingerprints);
            }
        });
        view.addUpdateSubjectObserver(new Observer<SetCertificateSubjectRequest>() {

            @Override
            public void update(SetCertificateSubjectRequest proto) {
                requestUpdateCertificateSubject(proto);
            }
        });
        // Signing requests are fetched straight from the service on every request and bypass the
        // data cache, so they are never stale or shared.
        view.addRequestCsrsObserver(new Observer<Void>() {

            @Override
            public void update(Void p) {
                // On failure the view's signing request data is left unchanged and the error
                // handler reports it.
                rpcService.getCsrList(new AsyncCallback<List<CertificateSigningRequest>>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onSuccess(List<CertificateSigningRequest> result) {
                        view.setCsrData(result);
                    }
                });
            }
        });
        // Navigation to other targets is handled entirely by the injected observer.
        view.addGoToTargetObserver(goToObserver);
    }

    /**
     * Only shows the widget and clears selection and scroll; loading data waits until a place
     * arrives through onNewApplicationState.
     */
    @Override
    public void start(AcceptsOneWidget container, EventBus event_bus) {
        container.setWidget(certificateCongigWidget);
        view.resetSelection();
        view.resetScroll();
    }

    /**
     * The cast assumes the place is a CertificateConfigState; any other place type throws
     * ClassCastException.
     */
    @Override
    public void onNewApplicationState(Place place) {
        currentState = (CertificateConfigState) place;
        // Without access, the view is emptied and no request is made; previousState is not
        // touched, so the next granted refresh compares against the last shown state.
        if (!currentState.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        // A non-forced refresh lets the cache answer from stored data when it can.
        refresh(false);
    }

    /**
     * Pass true to make the cache fetch again; the callback reads currentState at response time,
     * so a place change during the request is honored.
     */
    @Override
    protected void refresh(boolean force) {
        view.showLoadingIndicator(true);
        // Each branch of the callback hides the loading indicator, so a success, a failure or a
        // cancellation never leaves it showing.
        dataCache.sendRequest(force, CALLER_ID, "",
                new AbstractDataModel.ResponseCallback<List<CertificateRecord>>() {

                    @Override
                    public void onSuccess(List<CertificateRecord> result) {
                        view.showLoadingIndicator(false);
                        // When the data changed for this caller, state entries whose keys are gone
                        // from the cache are pruned before the view is drawn.
                        if (dataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
                            currentState.cleanupStateAndMemory(dataCache.getCompleteDataMap()
                                    .keySet(), null);
                        }
                        // Sorting happens before filtering, so filtering keeps the sorted order
                        // and needs no second sort.
                        sortResults(currentState.getSortCriteria(), result);

                        // The stored URL form is decoded here and written back to the view as
                        // text, so the filter box shows the same filter as the place.
                        CertificateFilter filter = CertificateFilter.parseUrlFormat(currentState
                                .getFilter());
                        view.setFilter(filter.toTextFormat());
                        final List<CertificateRecord> filteredResult = filterCertificateList(result,
                                filter);
                        // needViewReset also updates previousState, so it must run once per
                        // refresh and after currentState is final.
                        if (needViewReset()) {
                            view.reset();
                            view.resetScroll();
                        }
                        // Details use the same filtered list, so only visible rows can show as
                        // expanded.
                        view.setData(filteredResult);
                        view.setDetails(filteredResult, currentState.getExpandedEntries());
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                        view.showLoadingIndicator(false);
                    }

                    @Override
                    public void onCancelled() {
                        view.showLoadingIndicator(false);
                    }
                });
    }

    /**
     * Reset is needed on the first refresh, when state parameters differ from the last shown
     * state, or when the cached data changed for this caller.
     */
    @Override
    protected boolean needViewReset() {
        boolean resetView =
                previousState == null
                        || currentState.differsOnStateParameters(previousState)
                        || dataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup());
        // Recording the state here makes a second call with the same state and unchanged data
        // return false.
        previousState = currentState;
        return resetView;
    }

    /**
     * On success the subject returned by the service is shown and the list is reloaded so the new
     * certificate appears; on failure nothing is reloaded.
     */
    private void requestCreateCertificate(AddCertificateRequest proto) {
        rpcService.addCertificate(proto, new AsyncCallback<AddCertificateResponse>() {

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(AddCertificateResponse result) {
                notificationPanel.showMessage(MESSAGES.importSuccess(result.getSubjectString()),
                        NotificationBar.MessageType.STATUS);
                refresh(true);
            }
        });
    }

    /**
     * All given fingerprints go in one call, so the single success message covers the whole
     * selection.
     */
    private void requestCertificateDelete(List<String> fingerprints) {
        rpcService.deleteCertificate(fingerprints, new AsyncCallback<Void>() {

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(Void result) {
                notificationPanel.showMessage(MESSAGES.deleteSuccess(),
                        NotificationBar.MessageType.STATUS);
                refresh(true);
            }
        });
    }

    /**
     * The request is final because the success callback reads its serial number for the message
     * after the call returns.
     */
    private void requestUpdateCertificateSubject(final SetCertificateSubjectRequest proto) {
        rpcService.setCertificateSubject(proto, new AsyncCallback<Void>() {

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(Void result) {
                // A forced refresh after the status message makes the list show the updated
                // subject.
                notificationPanel.showMessage(MESSAGES.updateSuccess(proto.getSerialNumber()),
                        NotificationBar.MessageType.STATUS);
                refresh(true);
            }
        });

    }

    /**
     * Sorts the given list in place; Collections.sort is stable, so equal keys keep their previous
     * relative order.
     */
    private void sortResults(final SortingCriteria sortingCriteria, List<CertificateRecord> resultList) {
        // Keys are matched against the sort keys of the state's predefined criteria; any other key
        // falls through to the exception at the end.
        if (sortingCriteria.getSortKey().equals(
                CertificateConfigState.SORTBY_FINGERPRINT.getSortKey())) {
            Collections.sort(resultList, new Comparator<CertificateRecord>() {
                @Override
                public int compare(CertificateRecord a, CertificateRecord b) {
                    // The ascending check runs inside each comparison, but its value is fixed for
                    // one sort.
                    if (sortingCriteria.isAscending()) {
                        return a.getFingerprint().compareToIgnoreCase(
                                b.getFingerprint());
                    } else {
                        return b.getFingerprint().compareToIgnoreCase(
                                a.getFingerprint());
                    }
                }
            });

        } else if (sortingCriteria.getSortKey().equals(
                CertificateConfigState.SORTBY_SUBJECT.getSortKey())) {
            Collections.sort(resultList, new Comparator<CertificateRecord>() {
                @Override
                public int compare(CertificateRecord a, CertificateRecord b) {
                    if (sortingCriteria.isAscending()) {
                        return a.getSubjectString().compareToIgnoreCase(
                                b.getSubjectString());
                    } else {
                        return b.getSubjectString().compareToIgnoreCase(
                                a.getSubjectString());
                    }
                }
            });
        } else if (sortingCriteria.getSortKey().equals(
                CertificateConfigState.SORTBY_LASTSEEN_HOST.getSortKey())) {
            Collections.sort(resultList, new Comparator<CertificateRecord>() {
                @Override
                public int compare(CertificateRecord a, CertificateRecord b) {
                    if (sortingCriteria.isAscending()) {
                        // Alphanumeric comparison is used for host names, unlike the plain
                        // case-insensitive comparison used for fingerprint and subject.
                        return StringUtil.compareAlphanumeric(
                                a.getLastSeenFromHost(),
                                b.getLastSeenFromHost());
                    } else {
                        return StringUtil.compareAlphanumeric(
                                b.getLastSeenFromHost(),
                                a.getLastSeenFromHost());
                    }
                }
            });
        } else if (sortingCriteria.getSortKey().equals(
                CertificateConfigState.SORTBY_LASTSEEN_TIME.getSortKey())) {
            // Long.compare avoids the overflow that subtracting two large timestamps could cause.
            Collections.sort(resultList, new Comparator<CertificateRecord>() {
                @Override
                public int compare(CertificateRecord a, CertificateRecord b) {
                    if (sortingCriteria.isAscending()) {
                        return Long.compare(b.getLastSeenTimestampSeconds(),
                                a.getLastSeenTimestampSeconds());
                    } else {
                        return Long.compare(a.getLastSeenTimestampSeconds(),
                                b.getLastSeenTimestampSeconds());
                    }
                }
            });
        } else {
            // An unrecognized key stops refresh here before the view is updated, leaving the
            // loading indicator hidden but no data set.
            throw new IllegalStateException("Unknown sort key");
        }
    }

    /**
     * Returns a new list of the records the filter accepts, in input order; the input list is not
     * changed, and empty input gives an empty list.
     */
    private List<CertificateRecord> filterCertificateList(List<CertificateRecord> resultList,
            CertificateFilter filter) {
        List<CertificateRecord> filteredListResult = Lists.newArrayList();
        // Each record is tested once; a filter that accepts everything returns a copy with the
        // same order.
        for (CertificateRecord cert : resultList) {
            if (filter.test(cert)) {
                filteredListResult.add(cert);
            }
        }
        return filteredListResult;
    }
}
