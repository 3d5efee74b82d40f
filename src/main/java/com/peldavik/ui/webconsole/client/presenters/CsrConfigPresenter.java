/*
 * Runs the certificate signing request page. The constructor registers view observers, and each UI
 * action does one of two things. Expanding, filtering, sorting or expanding groups navigates to a
 * new CsrConfigState built from the current place. Deleting, deciding and importing CSRs, and
 * creating or deleting CAs, go to the RPC service. On each new place, onNewApplicationState checks
 * privileges and updateList fetches CSRs through the data cache, sorts and filters them, pushes
 * them to the view, then fetches the CA list. Successful CSR changes reload the whole list, while
 * CA changes refetch only the CAs.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.LocalizableResource;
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
import com.peldavik.ui.webconsole.client.data.CsrConfigDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.CsrConfigState;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CsrConfigView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.certificates.CertificateAuthority;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.CreateCaRequest;
import com.peldavik.ui.webconsole.shared.certificates.DecideCsrRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Presenter for Certificate Signing Request.
 */
@Singleton
public class CsrConfigPresenter extends XssuiActivity {

    /**
     * Status texts for the notification bar after successful RPCs. GWT builds the implementation
     * from the DefaultMessage annotations through the GWT.create call below.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Selected certificate signing requests successfully deleted.")
        @Description("Message for success")
        String deleteSuccess();

        @DefaultMessage("Selected certificate signing requests successfully approved.")
        @Description("Message for success")
        String updateSuccess();

        @DefaultMessage("CSR successfully imported.")
        @Description("Message for success")
        String importSuccess();

        @DefaultMessage("Certificate authority successfully generated.")
        @Description("Message for success")
        String generateCaSuccess();

        @DefaultMessage("Certificate authority successfully imported.")
        @Description("Message for success")
        String importCaSuccess();

        @DefaultMessage("Certificate authorities successfully deleted.")
        @Description("Message for success")
        String deleteCaSuccess();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Identifies this presenter to the data cache on every sendRequest call.
     */
    private static final String CALLER_ID = CsrConfigPresenter.class.getSimpleName();

    private final IsWidget csrCongigWidget;
    private final CsrConfigView view;
    private UserPrivileges userPrivileges;
    /**
     * The place last passed to onNewApplicationState. The updateList callback reads sort, filter
     * and expansion settings from it when the response arrives, not when the request was sent.
     */
    private CsrConfigState state;
    /**
     * Set to state at the end of each successful load, so the expand-group observer can compare
     * against what the view last showed. It is null until the first load succeeds.
     */
    private CsrConfigState previousState;
    private CsrConfigDataCache dataCache;
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;
    private NotificationBar notificationPanel;

    @Inject
    public CsrConfigPresenter(
        @CsrConfigView.CsrConfigWidget IsWidget csrCongigWidget,
        UserPrivileges userPrivileges,
        CsrConfigDataCache dataCache,
        CsrConfigView view,
        NotificationBar notificationPanel,
        RpcErrorHandler rpcErrorHandler,
        XssuiServiceAsync rpcService,
        final PlaceController placeController) {

        this.csrCongigWidget = csrCongigWidget;
        this.view = view;
        this.userPrivileges = userPrivileges;
        this.dataCache = dataCache;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.notificationPanel = notificationPanel;

        // A refresh reloads with the current state and does not navigate.
        view.addRefreshObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean refresh) {
                updateList();
            }
        });

        view.addExpandCsrObserver(new Observer<String>() {
            @Override
            public void update(String csrId) {
                // Builds a new state from the current place, which must be a CsrConfigState for
                // the cast to succeed, and changes only the expanded CSRs before navigating.
                CsrConfigState targetPlace = new CsrConfigState((CsrConfigState) placeController.getWhere());

                // Add or remove from list of expanded certificates.
                Set<String> expandedCsrs = Sets.newHashSet(targetPlace.getExpandedCsrs());
                // The CSR id is toggled. With [7] expanded, a click on 7 gives [] and a click on 9
                // gives 7 and 9. Going through a HashSet drops duplicates and does not keep the
                // list order.
                if (expandedCsrs.contains(csrId)) {
                    // If already there, then remove.
                    expandedCsrs.remove(csrId);
                } else {
                    // If not there, then add.
                    expandedCsrs.add(csrId);
                }
                targetPlace.setExpandedCsrs(Lists.newArrayList(expandedCsrs));

                placeController.goTo(targetPlace);
            }
        });

        view.addFilterObserver(new Observer<FilterAction>() {
            @Override
            public void update(FilterAction filterAction) {
                CsrConfigState targetPlace = new CsrConfigState((CsrConfigState) placeController.getWhere());
                // Getting rid of ";" in the filter value.
                targetPlace.setFilter(filterAction.getValue().replace(";", ""));
                placeController.goTo(targetPlace);
            }
        });

        view.addSortByObserver(new Observer<SortingCriteria>() {
            @Override
            public void update(SortingCriteria sortCriteria) {
                CsrConfigState targetPlace = new CsrConfigState((CsrConfigState) placeController.getWhere());
                // Only the criteria are stored here; the list is reordered by sortResults on the
                // next load.
                targetPlace.setSortCriteria(sortCriteria);
                placeController.goTo(targetPlace);
            }
        });

        view.addDeleteCsrObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> csrIds) {
                // Deletion and CSR decisions go straight to the RPC helpers without navigating.
                requestCsrDelete(csrIds);
            }
        });

        view.addDecideCsrObserver(new Observer<List<DecideCsrRequest>>() {
            @Override
            public void update(List<DecideCsrRequest> decideCsrRequest) {
                requestCsrDecide(decideCsrRequest);
            }
        });

        view.addImportCsrObserver(new Observer<CertificateSigningRequest>() {
            @Override
            public void update(CertificateSigningRequest address) {
                requestCsrImport(address);
            }
        });

        view.addExpandGroupObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> groups) {
                CsrConfigState targetPlace = new CsrConfigState((CsrConfigState) placeController.getWhere());
                targetPlace.setExpandedGroup(groups);
                // Only trigger to render the page, if expanded group has changed.
                if (!targetPlace.getExpandedGroup().toString().equals(previousState.getExpandedGroup().toString())) {
                    placeController.goTo(targetPlace);
                }
            }
        });

        view.addCreateCaObserver(new Observer<CreateCaRequest>() {
            @Override
            public void update(CreateCaRequest createCaRequest) {
                requestCreateCa(createCaRequest);
            }
        });

        view.addDeleteCaObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> caIds) {
                requestCaDelete(caIds);
            }
        });
    }

    @Override
    public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
        // Attaches the page widget. Data arrive later through onNewApplicationState.
        containerWidget.setWidget(csrCongigWidget);

        // Selection and scroll are cleared each time the activity starts.
        view.resetSelection();
        view.resetScroll();
    }

    @Override
    public void onNewApplicationState(Place newState) {
        state = (CsrConfigState) newState;
        // When access is denied, the view is cleared and no request is made, but state has already
        // been replaced.
        if (!state.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        updateList();
    }

    private void updateList() {
        // Always asks the cache for a backend refresh, with an empty cause string.
        dataCache.sendRequest(/* needsBackendRefresh= */ true, CALLER_ID, /* cause= */ "",
            new AbstractDataModel.ResponseCallback<List<CertificateSigningRequest>>() {
                @Override
                public void onSuccess(List<CertificateSigningRequest> csrs) {
                    // Sort and filter data.
                    sortResults(state.getSortCriteria(), csrs);
                    List<CertificateSigningRequest> filteredCsrList = filterCertificateList(csrs,
                            state.getFilter());

                    // Manually set previousState to be equal of current state.
                    previousState = state;

                    // First reset everything.
                    view.reset();
                    view.resetScroll();

                    // Second set data.
                    view.setData(filteredCsrList,
                            /* expandedGroups= */createGroupAndNumberPairMap(state.getExpandedGroup()));

                    // Third set details.
                    view.setDetails(filteredCsrList, Lists.newArrayList(state.getExpandedCsrs()));

                    // Fourth trigger request of CA list.
                    requestAndSetCas();
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(Throwable e) {
                    rpcErrorHandler.handleRpcError(e);
                }
            });
    }

    private void requestAndSetCas() {
        // The fetched CA list replaces the one in the view. Failures go to the shared RPC error
        // handler.
        rpcService.getCAs(new AsyncCallback<List<CertificateAuthority>>() {
            @Override
            public void onSuccess(List<CertificateAuthority> caList) {
                view.setCas(caList);
            }

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
            }
        });
    }

    private void requestCsrDecide(List<DecideCsrRequest> decideCsrRequest) {
        // The list is reloaded on both success and failure, so the view reflects what the server
        // holds either way.
        rpcService.decideCsr(decideCsrRequest, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notificationPanel.showMessage(MESSAGES.updateSuccess(), NotificationBar.MessageType.STATUS);
                updateList();
            }

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
                updateList();
            }
        });
    }

    private void requestCsrImport(CertificateSigningRequest address) {
        // As with decisions, both outcomes reload the CSR list.
        rpcService.addCsr(address, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notificationPanel.showMessage(MESSAGES.importSuccess(), NotificationBar.MessageType.STATUS);
                updateList();
            }

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
                updateList();
            }
        });
    }

    private void requestCsrDelete(List<String> deleteCsrIds) {
        // A null list is ignored. An empty list is still sent to the server.
        if (deleteCsrIds == null) {
            return;
        }

        List<Long> deleteCsrLongIds = Lists.newArrayList();
        for (String csrIdString : deleteCsrIds) {
            // Ids arrive as strings. A non-numeric id throws NumberFormatException here, before
            // any RPC is made.
            deleteCsrLongIds.add(Long.valueOf(csrIdString));
        }

        rpcService.deleteCsrs(deleteCsrLongIds, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notificationPanel.showMessage(MESSAGES.deleteSuccess(), NotificationBar.MessageType.STATUS);
                updateList();
            }

            @Override
            public void onFailure(Throwable e) {
                // Unlike decide and import, a failed delete does not reload the list.
                rpcErrorHandler.handleRpcError(e);
            }
        });
    }

    private void requestCreateCa(final CreateCaRequest request) {
        rpcService.addCa(request, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void caId) {
                // An empty or null certificate in the request shows the "generated" message;
                // otherwise the "imported" message is shown.
                notificationPanel.showMessage(Strings.isNullOrEmpty(request.getCertificate()) ? MESSAGES
                        .generateCaSuccess() : MESSAGES.importCaSuccess(), NotificationBar.MessageType.STATUS);
                // Only the CA list is refetched; the CSR list is left as it is.
                requestAndSetCas();
            }

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
            }
        });
    }

    private void requestCaDelete(List<String> deleteCaIds) {
        // CA ids are passed to the server as strings, unconverted.
        rpcService.deleteCa(deleteCaIds, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notificationPanel.showMessage(MESSAGES.deleteCaSuccess(), NotificationBar.MessageType.STATUS);
                requestAndSetCas();
            }

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
            }
        });
    }

    private void sortResults(final SortingCriteria sortingCriteria,
            List<CertificateSigningRequest> certificateSigningRequests) {
        // Picks a comparator by matching the sort key against the predefined criteria in
        // CsrConfigState. The direction is read inside each comparator. Any other key throws
        // IllegalStateException, which ends the load callback before the view is updated.
        if (sortingCriteria.getSortKey().equals(CsrConfigState.SORTBY_ID.getSortKey())) {
            Collections.sort(certificateSigningRequests, new Comparator<CertificateSigningRequest>() {
                @Override
                public int compare(CertificateSigningRequest left, CertificateSigningRequest right) {
                    if (sortingCriteria.isAscending()) {
                        // Ids compare numerically, so ascending order puts 9 before 10.
                        return Long.valueOf(left.getCsrId()).compareTo(Long.valueOf(right.getCsrId()));
                    } else {
                        return Long.valueOf(right.getCsrId()).compareTo(Long.valueOf(left.getCsrId()));
                    }
                }
            });
        } else if (sortingCriteria.getSortKey().equals(CsrConfigState.SORTBY_SUBJECT.getSortKey())) {
            Collections.sort(certificateSigningRequests, new Comparator<CertificateSigningRequest>() {
                @Override
                public int compare(CertificateSigningRequest left, CertificateSigningRequest right) {
                    if (sortingCriteria.isAscending()) {
                        // Subjects compare without regard to case. Descending order just swaps the
                        // operands.
                        return left.getSubject().compareToIgnoreCase(right.getSubject());
                    } else {
                        return right.getSubject().compareToIgnoreCase(left.getSubject());
                    }
                }
            });
        } else if (sortingCriteria.getSortKey().equals(CsrConfigState.SORTBY_FPRINT.getSortKey())) {
            Collections.sort(certificateSigningRequests, new Comparator<CertificateSigningRequest>() {
                @Override
                public int compare(CertificateSigningRequest left, CertificateSigningRequest right) {
                    if (sortingCriteria.isAscending()) {
                        return left.getCertificateFingerprint().compareToIgnoreCase(
                                right.getCertificateFingerprint());
                    } else {
                        return right.getCertificateFingerprint().compareToIgnoreCase(
                                left.getCertificateFingerprint());
                    }
                }
            });
        } else if (sortingCriteria.getSortKey().equals(CsrConfigState.SORTBY_STATE.getSortKey())) {
            Collections.sort(certificateSigningRequests, new Comparator<CertificateSigningRequest>() {
                @Override
                public int compare(CertificateSigningRequest left, CertificateSigningRequest right) {
                    if (sortingCriteria.isAscending()) {
                        // States order alphabetically by enum name, case-insensitively, not by
                        // declaration order.
                        return left.getState().name().compareToIgnoreCase(right.getState().name());
                    } else {
                        return right.getState().name().compareToIgnoreCase(left.getState().name());
                    }
                }
            });
        } else {
            throw new IllegalStateException("Unknown sort key");
        }
    }

    private List<CertificateSigningRequest> filterCertificateList(
            List<CertificateSigningRequest> fetchedAddresses, String filter) {
        List<CertificateSigningRequest> filteredCertificatesList;

        // Set up filter.
        view.setFilter(filter);

        // A null or empty filter keeps every CSR, in sorted order.
        if (Strings.isNullOrEmpty(filter)) {
            filteredCertificatesList = fetchedAddresses;
        } else {
            filteredCertificatesList = Lists.newArrayList();
            for (CertificateSigningRequest nextFetchedRequest : fetchedAddresses) {
                // A CSR is kept if the lower-cased filter is a substring of any of four fields:
                // the decimal id, or the lower-cased subject, fingerprint or state name. For
                // example, filter "12" matches id 312, and "AB" matches subject "Lab".
                if (String.valueOf(nextFetchedRequest.getCsrId()).contains(filter.toLowerCase())
                    || nextFetchedRequest.getSubject().toLowerCase().contains(filter.toLowerCase())
                    || nextFetchedRequest.getCertificateFingerprint().toLowerCase()
                        .contains(filter.toLowerCase())
                    || nextFetchedRequest.getState().name().toLowerCase().contains(filter.toLowerCase())) {
                    filteredCertificatesList.add(nextFetchedRequest);
                }
            }
        }

        return filteredCertificatesList;
    }

    /**
     * Turns entries of the form "name?count" into a map. For example, ["east?3", "west"] gives
     * {east=3}. Entries without "?" are skipped, a non-integer count throws NumberFormatException,
     * and a null or empty list gives an empty map.
     */
    private static Map<String, Integer> createGroupAndNumberPairMap(List<String> groups) {
        Map<String, Integer> groupAndNumberPairMap = Maps.newHashMap();
        if (groups == null || groups.isEmpty()) {
            return groupAndNumberPairMap;
        }

        String[] groupAndNumberPairs;
        for (String nextGroupAndNumberPair : groups) {
            // TODO do this check before and use pair-obj.
            if (nextGroupAndNumberPair.contains("?")) {
                // The "?" has to be escaped because split takes a regular expression. Only the
                // first two parts are used.
                groupAndNumberPairs = nextGroupAndNumberPair.split("\\?");
                groupAndNumberPairMap.put(groupAndNumberPairs[0], Integer.valueOf(groupAndNumberPairs[1]));
            }
        }

        return groupAndNumberPairMap;
    }
}
