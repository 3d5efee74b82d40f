/*
 * Shows one service's details and its raw log on the service page. Each new place goes through a
 * privilege check, then asks the shared service cache for the service list and picks the
 * descriptor whose UUID equals the place's status page address. For that descriptor, the log text
 * is fetched with a plain HTTP GET through the module's proxy path. The view's refresh,
 * back-to-list and filter observers, wired in the constructor, lead back into refresh or into new
 * places. The current and previous states are shared by these paths, and refresh does nothing
 * until a first state has arrived.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.ServiceDataCache;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.state.ServicePageState;
import com.peldavik.ui.webconsole.client.ui.services.ServicePageView;
import com.peldavik.ui.webconsole.shared.ServletConstants;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Presenter for the service page.
 */
@Singleton
public class ServicePagePresenter extends XssuiActivity {
    /**
     * Identifies this presenter to the data cache on every list request; it is the class's simple
     * name.
     */
    private static final String CALLER_ID = ServicePagePresenter.class.getSimpleName();
    private final ServicePageView view;
    private final ServiceDataCache loggingData;
    private final IsWidget widget;
    private final RpcErrorHandler rpcErrorHandler;
    private final UserPrivileges userPrivileges;
    /**
     * Last place received; it is read again inside the asynchronous callbacks, so a newer place
     * can replace it before a response arrives.
     */
    private ServicePageState state;
    /**
     * Set only after a successful list load, whether or not the service was found; it is compared
     * with the next state to decide whether the scroll position resets.
     */
    private ServicePageState previousState;

    @Inject
    public ServicePagePresenter(ServicePageView view, @ServicePageView.ServicePageWidget IsWidget widget,
            ServiceDataCache loggingData, final PlaceController placeController,
            UserPrivileges userPrivileges, RpcErrorHandler rpcErrorHandler) {
        this.view = view;
        this.widget = widget;
        this.loggingData = loggingData;
        this.rpcErrorHandler = rpcErrorHandler;
        this.userPrivileges = userPrivileges;

        // Passes the view's force flag straight through, so the view chooses whether the cache may
        // answer from stored data.
        view.addRefreshLogObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean forceRefresh) {
                refresh(forceRefresh);
            }
        });

        // The flag is ignored; this always navigates to a fresh, default service list place.
        view.addGoToLogListObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean flag) {
                ServiceListState state = new ServiceListState();
                placeController.goTo(state);
            }
        });

        view.addFilterObserver(new Observer<String>() {

            @Override
            public void update(String filter) {
                // Copies the current place so the service address is kept and only the filter
                // changes; the cast assumes the current place is a service page place.
                ServicePageState state = new ServicePageState(
                        (ServicePageState) placeController.getWhere());
                // semicolons are stripped from the filter
                state.setFilter(filter.replace(";", ""));
                placeController.goTo(state);
            }
        });
    }

    @Override
    public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
        containerWidget.setWidget(widget);
        // Scroll is reset every time the activity is started, independent of any filter change.
        view.resetScroll();
    }

    @Override
    public void onNewApplicationState(Place place) {
        state = (ServicePageState) place;
        // Without access the view is emptied and no request is sent, so previousState stays as it
        // was.
        if (!state.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        // Scroll resets only when the filter differs from the last successfully loaded state, so a
        // plain refresh keeps the reader's position.
        if (state.differsOnFilter(previousState)) {
            view.resetScroll();
        }
        requestServiceEndpointListAndRenderView(false);
    }

    public void refresh(boolean forceRefresh) {
        if (state != null) {
            requestServiceEndpointListAndRenderView(forceRefresh);
        }
    }

    /**
     * Shows the loading indicator, clears the view and writes the state's filter back into it
     * before asking the cache for the whole service list. The forceRefresh flag goes to the cache
     * unchanged.
     */
    private void requestServiceEndpointListAndRenderView(boolean forceRefresh) {
        view.showLoadingIndicator(true);
        view.reset();
        view.setFilter(state.getFilter());
        loggingData.sendRequest(forceRefresh, CALLER_ID, new GetServiceRequest.Builder().build(),
                new AbstractDataModel.ResponseCallback<List<ServiceDescriptor>>() {
                    @Override
                    public void onSuccess(List<ServiceDescriptor> serviceDescriptors) {
                        // Becomes true once a descriptor matches; the loading indicator then stays
                        // on until the log response arrives.
                        boolean showLogAgain = false;
                        for (ServiceDescriptor serviceDescriptor : serviceDescriptors) {
                            if (serviceDescriptor.getServiceUuid()
                                    .equals(state.getStatusPageAddress())) {
                                showLogAgain = true;
                                view.setWidgetValues(serviceDescriptor);
                                StringBuilder sb;
                                // Builds the proxy path suffix from the UUID, the LOG and RAW
                                // query values and an optional warning segment. For UUID "abc"
                                // with filter "warning", the suffix is "/abc/" + LOG + "/warning/"
                                // + RAW; any other filter omits "/warning". The filter must not be
                                // null because equals is called on it.
                                sb = new StringBuilder()
                                        .append("/" + serviceDescriptor.getServiceUuid())
                                        .append("/" + ServletConstants.QueryValue.LOG.getValue())
                                        .append((state.getFilter().equals("warning") ?
                                                "/warning" :
                                                ""))
                                        .append("/" + ServletConstants.QueryValue.RAW.getValue());
                                requestLogPage(sb.toString());
                                // Only the first matching descriptor is used.
                                break;
                            }
                        }
                        // No match: the indicator is hidden, the widget values are cleared and a
                        // not-found message is shown instead of a log.
                        if (!showLogAgain) {
                            view.showLoadingIndicator(false);
                            view.setWidgetValues(null);
                            view.setLogPageContent("No service " + state.getStatusPageAddress()
                                    + " found");
                        }
                        previousState = state;
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        // Failures and cancellations hide the indicator and leave previousState
                        // unchanged.
                        view.showLoadingIndicator(false);
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onCancelled() {
                        view.showLoadingIndicator(false);
                    }
                });

    }

    private void requestLogPage(String suffix) {
        // The full URL is the module base URL + "proxy" + suffix, sent as a GET with no body.
        String url = GWT.getModuleBaseURL() + "proxy";
        RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url + suffix);
        try {
            builder.sendRequest(null, new RequestCallback() {
                @Override
                public void onResponseReceived(Request request, Response response) {
                    view.showLoadingIndicator(false);
                    // Only status 200 shows the body text; any other status shows the Response
                    // object's string form instead.
                    if (response.getStatusCode() == 200) {
                        view.setLogPageContent(response.getText());
                    } else {
                        view.setLogPageContent(response.toString());
                    }
                }

                @Override
                public void onError(Request request, Throwable exception) {
                    // Transport errors go to the shared RPC error handler.
                    rpcErrorHandler.handleRpcError(exception);
                }
            });
        } catch (RequestException e) {
            // Ignore
        }
    }
}
