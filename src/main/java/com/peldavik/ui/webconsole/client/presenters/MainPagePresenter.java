/*
 * Runs the dashboard page: it fills a MainPageView with health, alert, device, key-store and
 * metric data that it gets from RPC calls and from data caches. start() checks dashboard access,
 * mounts the widget, registers two event-bus handlers and starts a repeating timer. Each timer
 * tick and each new place calls updateSystemState, which sends independent asynchronous requests;
 * each callback writes its own part of the view, in whatever order the answers arrive. Device and
 * alert changes are announced with DataChangeEvent tagged with CALLER_ID, so the presenter can
 * ignore the events it fired itself. onStop cancels the timer and removes the handlers so a later
 * start() can register them again.
 */
package com.peldavik.ui.webconsole.client.presenters;

import static com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages.MESSAGES;
import static com.peldavik.ui.webconsole.client.ui.widgets.plots.MetricUtility.generatePlotData;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.AlertDataCache;
import com.peldavik.ui.webconsole.client.data.DeviceDataCache;
import com.peldavik.ui.webconsole.client.data.HealthManagerDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent.DataType;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.state.MainPageState;
import com.peldavik.ui.webconsole.client.ui.mainpage.MainPageView;
import com.peldavik.ui.webconsole.client.ui.mainpage.MainPageView.MainPageWidget;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.DeviceUsageData;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopConsumerChartEntry;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopConsumerChartEntry.TopMetricType;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData.PlotDataType;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar.MessageType;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.CommunicationErrorException;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;
import com.peldavik.ui.webconsole.shared.devices.GetDeviceRequest;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.DashboardMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.OperationIdentifier;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule.AlertGroupType;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Because the instance is a singleton, its fields outlive each start/stop cycle. The null checks
 * on the handler registrations in start() therefore depend on onStop() setting them back to null.
 */
@Singleton
public class MainPagePresenter extends XssuiActivity  {
    
    /**
     * Period of the repeating timer started in start(): 10000 ms gives one full refresh round
     * every ten seconds, and the first tick comes only after that delay.
     */
    private static final int REFRESH_INTERVAL_MS         = 10000; // ms
    /**
     * Tag passed with every cache request and every fired DataChangeEvent. Out-of-sync identifiers
     * are matched against it by substring, and data-change events by equality, so that events this
     * presenter fired itself are dropped.
     */
    private static final String CALLER_ID = MainPagePresenter.class.getSimpleName();
    
    private final MainPageView   view;
    private final IsWidget mainPageWidget;
    private final XssuiServiceAsync rpcService;
    /**
     * Built once in the constructor, scheduled in start() and cancelled in onStop(); its ticks
     * always pass refreshAllDetails as true.
     */
    private final Timer updateStateTimer;
    private final RpcErrorHandler rpcErrorHandler;
    private final NotificationBar notificationPanel;
    
    /**
     * Caches are queried with CALLER_ID as the caller key, and their hasDataStateChanged answer
     * decides whether a DataChangeEvent is broadcast after a response.
     */
    private DeviceDataCache deviceDataCache;
    private AlertDataCache alertDataCache;
    private HealthManagerDataCache healthManagerDataCache;
    
    private UserPrivileges userPrivileges;
    
    /**
     * Written only by the view's hold-refresh observer. While true, updateSystemState returns
     * before sending anything, but the event-bus handlers call the request methods directly and
     * still fetch.
     */
    private boolean holdRefresh;
    /**
     * Non-null only from the first full start() until onStop(); the null check in start() keeps a
     * second start() from stacking a duplicate handler.
     */
    private HandlerRegistration dataOutOfSyncEventHandler;
    private HandlerRegistration dataChangedEventHandler;
    /**
     * The bus from the most recent start(); the device and alert callbacks fire DataChangeEvent on
     * it. It stays null until start() has run once.
     */
    private EventBus eventBus;
    
    /**
     * Stores the collaborators and registers the view observers once for the singleton's lifetime.
     * No request is sent until start() runs.
     */
    @Inject
    public MainPagePresenter(MainPageView view,
            @MainPageWidget IsWidget mainPageWidget,
            DeviceDataCache deviceDataCache,
            AlertDataCache alertDataCache,
            HealthManagerDataCache healthManagerDataCache,
            XssuiServiceAsync rpcService,
            UserPrivileges userPrivileges,
            PlaceController placeController,
            NotificationBar notificationPanel,
            GoToTargetObserver goToObserver,
            RpcErrorHandler rpcErrorHandler) {
        
        this.view = view;
        this.mainPageWidget = mainPageWidget;
        this.deviceDataCache = deviceDataCache;
        this.alertDataCache = alertDataCache;
        this.healthManagerDataCache = healthManagerDataCache;
        this.rpcService = rpcService;
        this.userPrivileges = userPrivileges;
        this.rpcErrorHandler = rpcErrorHandler;
        this.notificationPanel = notificationPanel;
        
        // Timer ticks pass true, so alerts and devices are forced past the cache. The first load
        // in start() and place changes pass false.
        updateStateTimer = new Timer() {
            @Override
            public void run() {
                updateSystemState(true /* refreshAllDetails */);
            }
        };
        
        // The view sets the flag and the next updateSystemState call reads it. The timer keeps
        // ticking while the hold is on; the ticks just do nothing.
        view.addHoldRefreshListObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean newValue) {
                holdRefresh = newValue;
            }
        });
        // The whole list from the view goes out in one RPC. On success the alerts are fetched
        // again with forceRefresh, so silenced alerts show at once instead of at the next tick.
        view.addSilenceAlertObserver(new Observer<List<SilenceAlertRequest>>() {
            @Override
            public void update(List<SilenceAlertRequest> newValue) {
                rpcService.silenceAlerts(newValue, new AsyncCallback<Void>() {
                    
                    @Override
                    public void onSuccess(Void result) {
                        requestAlerts(true /* forceRefresh */);
                    }
                    
                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }
                });
            }
        });
        // Sends one key-store action per view event. On success it shows a status message and
        // reads the encryption status again so the view matches the server; a failure only goes to
        // the shared error handler.
        view.addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {
            @Override
            public void update(KeyStoreActionRequest newValue) {
                rpcService.requestKeyStoreAction(newValue, new AsyncCallback<Void>() {
                    
                    @Override
                    public void onSuccess(Void result) {
                        notificationPanel.showMessage("Key Store successfully unlocked", MessageType.STATUS);
                        requestEncryptionStatus();
                    }
                    
                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }
                });
            }
        });
        
        // Navigation requests from the view go straight to the injected observer; the presenter
        // does not handle them.
        view.addGoToTargetObserver(goToObserver);
    }

    /*
     * Activity overrides
     */

    @Override
    public void start(AcceptsOneWidget panel, final EventBus eventBus) {
        
        // Stored before the access check, so eventBus is set even when start() returns early.
        this.eventBus = eventBus;
        
        // Cleared before the privilege check. A user without FULL or READONLY dashboard access is
        // left with an empty view, no mounted widget, no handlers and no running timer.
        view.clearContents();
        
        if (!userPrivileges.hasAccessToFeature(UiFeature.DASHBOARD, AccessType.FULL, AccessType.READONLY)) {
            return;
        }
        
        panel.setWidget(mainPageWidget);
        // super.start() runs only after access is granted and the widget is in the panel.
        super.start();
        
        // Registered only when no handler is present, so calling start() again without onStop()
        // does not add a second handler.
        if (dataOutOfSyncEventHandler == null) {
            dataOutOfSyncEventHandler = eventBus.addHandler(DataOutOfSyncEvent.TYPE, new DataOutOfSyncEvent.Handler() {
                
                @Override
                public void onOutOfSync(DataOutOfSyncEvent event) {
                    // An event without identifiers cannot match CALLER_ID and is ignored.
                    if (event.getIdentifiers() == null) {
                        return;
                    }
                    // Each branch refetches only if some identifier contains both CALLER_ID and
                    // the STATUS group name, in any order within the string. The refetch uses
                    // forceRefresh false, unlike the data-change handler below.
                    switch (event.getDataType()) {
                        case DEVICE:
                            for (String identifier : event.getIdentifiers()) {
                                if (identifier.contains(CALLER_ID) && 
                                        identifier.contains(DeviceDescriptor.DeviceGroupType.STATUS.name())) {
                                    requestDevices(false /* forceRefresh */);
                                    // This break ends the identifier loop after the first match,
                                    // so one event causes at most one request; the break after the
                                    // loop leaves the switch.
                                    break;
                                }
                            }
                            break;
                        case HEALTH:
                            for (String identifier : event.getIdentifiers()) {
                                if (identifier.contains(CALLER_ID) && 
                                        identifier.contains(HealthManagerStatus.HealthGroupType.STATUS.name())) {
                                    requestSystemHealth(false /* forceRefresh */);
                                    break;
                                }
                            }
                            break;
                        case ALERT:
                            for (String identifier : event.getIdentifiers()) {
                                if (identifier.contains(CALLER_ID) &&
                                        identifier.contains(AlertGroupType.STATUS.name())) {
                                    requestAlerts(false /* forceRefresh */);
                                    break;
                                }
                            }
                            break;
                        default:
                    }
                }
            });
        }
        if (dataChangedEventHandler == null) {
            dataChangedEventHandler = eventBus.addHandler(DataChangeEvent.TYPE, new DataChangeEvent.Handler() {
                @Override
                public void onDataChange(DataChangeEvent event) {
                    // Skips events that carry this presenter's own tag. Without it, a device or
                    // alert callback that fires DataChangeEvent would trigger its own forced
                    // re-request, and that could repeat each time the state changes.
                    if (event.getCallerId().equals(CALLER_ID)) {
                        return;
                    }
                    switch (event.getDataType()) {
                    // A change reported by another caller forces a refetch past the cache, so this
                    // page shows the other screen's edit at once.
                    case DEVICE_STATE:
                        requestDevices(true /* forceRefresh */);
                        break;
                    case ALERT_STATE:
                        requestAlerts(true /* forceRefresh */);
                        break;
                    default:
                    }
                }
            });
        }
        
        view.resetScroll();
        // The timer only fires after REFRESH_INTERVAL_MS, so the direct call below fills the page
        // now without forcing alerts and devices.
        updateStateTimer.scheduleRepeating(REFRESH_INTERVAL_MS);
        updateSystemState(false /* refreshAllDetails */);
    }
    
    @Override
    public void onStop(){
        // Cancelled first so no tick starts new requests once the activity is stopping.
        updateStateTimer.cancel();
        // Handlers are not registered when start() returned early without dashboard access
        if (dataOutOfSyncEventHandler != null) {
            dataOutOfSyncEventHandler.removeHandler();
            // Reset to null so the next start() registers a fresh handler; the same applies to the
            // data-change handler below.
            dataOutOfSyncEventHandler = null;
        }
        if (dataChangedEventHandler != null) {
            dataChangedEventHandler.removeHandler();
            dataChangedEventHandler = null;
        }
        super.stop();
    }
    
    @Override
    public void onNewApplicationState(Place newState){
        // The cast requires the place routed here to be a MainPageState; any other Place type
        // throws ClassCastException.
        MainPageState state = (MainPageState) newState;
        // Check if the logged in user is not authorized
        if(!state.isAccessGranted(userPrivileges)){
            view.clearContents();
        }else{
            // Access granted: a non-forced refresh, the same as the initial load in start().
            updateSystemState(false /* refreshAllDetails */);
        }
    }
    
    /**
     * Sends ten independent requests: four privilege-gated ones (health, alerts, devices,
     * encryption) and six metric queries, one of which chains a seventh for I/O utilization.
     * Nothing waits for anything else, so parts of the view update in whatever order the responses
     * arrive.
     */
    private void updateSystemState(boolean refreshAllDetails) {
        // When the activity is inactive or the view holds refresh, nothing is sent and the
        // progress bar is not shown.
        if(!isActive()){
            return;
        }
        
        if(holdRefresh){
            return;
        }

        // Shown before any request is sent; the false argument selects the non-spinning form, as
        // its inline note says.
        view.showLoadingProgressBar(false /* NO_SPIN */);
        
        // Health is never forced. Alerts and devices follow refreshAllDetails, which is true on
        // timer ticks and false on start and on place changes.
        requestSystemHealth(false /* forceRefresh */);
        requestAlerts(refreshAllDetails /* forceRefresh */);
        requestDevices(refreshAllDetails /* forceRefresh */);
        requestEncryptionStatus();
        
        requestDeviceUsageMetric();
        requestSystemStatisticsMetrics();
        requestMetadataDatabaseMetrics();
        requestMetadataPerformanceMetrics();
        requestTopThroughputAndIopsMetrics();
        requestTopCreatesDeletesStatMetrics();
    }
    
    /**
     * Requires DEVICES access. Running tasks are requested only when the user can also see TASKS,
     * so a device-only user gets devices without task data.
     */
    private void requestDevices(boolean forceRefresh) {
        if(!userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL, AccessType.READONLY)){
            return;
        }
        deviceDataCache.sendRequest(forceRefresh, CALLER_ID, new GetDeviceRequest.Builder()
                .includeRunningTasks(userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL, AccessType.READONLY)).build(),
                new AbstractDataModel.ResponseCallback<List<DeviceDescriptor>>() {
                    @Override
                    public void onSuccess(List<DeviceDescriptor> devicesStatusMap) {
                        // The change event is fired before the isActive check, so other listeners
                        // learn of the change even after this page has stopped.
                        if (deviceDataCache.hasDataStateChanged(CALLER_ID, DeviceGroupType.STATUS.name())) {
                            eventBus.fireEvent(new DataChangeEvent(
                                    DataType.DEVICE_STATE, CALLER_ID));
                        }
                        if (!isActive()) {
                            return;
                        }
                        // The count comes from the cache, not from the list passed to this
                        // callback.
                        view.setActionableDevices(deviceDataCache.getActionableDeviceCount());
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }
                    
                    // A cancelled request changes nothing: no error is reported and the view is
                    // not touched. The alert callback below does the same.
                    @Override
                    public void onCancelled() {
                    }
                });
            
    }
    
    /**
     * Gated by DASHBOARD access, the same feature that start() checks.
     */
    private void requestSystemHealth(boolean forceRefresh) {
        if(!userPrivileges.hasAccessToFeature(UiFeature.DASHBOARD, AccessType.FULL, AccessType.READONLY)){
            return;
        }
        healthManagerDataCache.sendRequest(forceRefresh, CALLER_ID, "", 
                new AbstractDataModel.ResponseCallback<HealthManagerStatus>() {
                    @Override
                    public void onSuccess(HealthManagerStatus healthManagerStatus) {
                        // A successful answer clears both error displays by passing false for each
                        // flag.
                        view.setHealthStatus(healthManagerStatus, false /* showFailedToContactXmlRpcServiceError */, false /* showNoResponseError */);
                    }
    
                    @Override
                    public void onFailure(Throwable caught) {
                        // The error always goes to the shared handler first. The view then shows
                        // the no-response state for StatusCodeException or the contact-failure
                        // state for CommunicationErrorException; any other throwable leaves the
                        // health display as it was.
                        rpcErrorHandler.handleRpcError(caught);
                        if (caught instanceof StatusCodeException) {
                            view.setHealthStatus(null, false /* showFailedToContactXmlRpcServiceError */, true /* showNoResponseError */);
                        } else if (caught instanceof CommunicationErrorException) {
                            view.setHealthStatus(null, true /* showFailedToContactXmlRpcServiceError */, false /* showNoResponseError */);
                        }
                    }
                    
                    @Override
                    public void onCancelled() {
                    }
                });
    }
    
    /**
     * Skipped without FEATURE_ENCRYPTION access; it is also called again after a successful
     * key-store action.
     */
    private void requestEncryptionStatus() {
        if(!userPrivileges.hasAccessToFeature(UiFeature.FEATURE_ENCRYPTION, AccessType.FULL, AccessType.READONLY)){
            return;
        }
        rpcService.getEncryptStatus(new AsyncCallback<KeyStoreStatus>() {
            
            @Override
            public void onSuccess(KeyStoreStatus keyStoreStatus) {
                view.setEncryptionStatus(keyStoreStatus);
            }
            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }
    
    /**
     * Asks for six top-N metrics in one RPC and turns the answer into six chart entries in a fixed
     * order.
     */
    private void requestTopCreatesDeletesStatMetrics(){
        List<SystemMetricRequest> request = new ArrayList<>();
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_OPENS.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_CREATES.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_DELETES.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_STATS.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_READDIRS.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_QUERIES.getValue()).build());
        
        rpcService.requestSystemMetrics(request, new AsyncCallback<List<SystemMetricResponse>>() {
            
            @Override
            public void onSuccess(List<SystemMetricResponse> result) {
                if (!isActive()) {
                    return;
                }
                
                // Each entry starts with an empty list, so a metric that is missing, null or
                // unrecognised still fills its chart slot with an empty chart instead of leaving a
                // gap.
                TopConsumerChartEntry openEntry = new TopConsumerChartEntry(TopMetricType.OPENS, new ArrayList<>());
                TopConsumerChartEntry createEntry = new TopConsumerChartEntry(TopMetricType.CREATES, new ArrayList<>());
                TopConsumerChartEntry deleteEntry = new TopConsumerChartEntry(TopMetricType.DELETES, new ArrayList<>());
                TopConsumerChartEntry statEntry = new TopConsumerChartEntry(TopMetricType.STATS, new ArrayList<>());
                TopConsumerChartEntry readdirEntry = new TopConsumerChartEntry(TopMetricType.READDIRS, new ArrayList<>());
                TopConsumerChartEntry queryEntry = new TopConsumerChartEntry(TopMetricType.QUERIES, new ArrayList<>());
                for(SystemMetricResponse response : result){
                    SystemMetric metric = response.getMetric();
                    if(metric == null){
                        continue;
                    }
                    // A name that fromString maps to null is skipped, as in every metric callback
                    // here.
                    DashboardMetric metricName = DashboardMetric.fromString(metric.getMetricName());
                    if(metricName == null){
                        continue;
                    }
                    // If the response holds the same metric twice, the later one replaces the
                    // earlier entry.
                    switch(metricName){
                    case TOP_OPENS:
                        openEntry = new TopConsumerChartEntry(TopMetricType.OPENS, metric.getQualifiersValues());
                        break;
                    case TOP_CREATES:
                        createEntry = new TopConsumerChartEntry(TopMetricType.CREATES, metric.getQualifiersValues());
                        break;
                    case TOP_DELETES:
                        deleteEntry = new TopConsumerChartEntry(TopMetricType.DELETES, metric.getQualifiersValues());
                        break;
                    case TOP_STATS:
                        statEntry = new TopConsumerChartEntry(TopMetricType.STATS, metric.getQualifiersValues());
                        break;
                    case TOP_READDIRS:
                        readdirEntry = new TopConsumerChartEntry(TopMetricType.READDIRS, metric.getQualifiersValues());
                        break;
                    case TOP_QUERIES:
                        queryEntry = new TopConsumerChartEntry(TopMetricType.QUERIES, metric.getQualifiersValues());
                        break;
                    default:
                    }
                }
                // The order is fixed as opens, creates, deletes, stats, readdirs, queries,
                // whatever order the responses come in. If the server returns only TOP_STATS, the
                // list holds five empty entries and the stats entry in fourth place.
                List<TopConsumerChartEntry> topConsumerEntries = new ArrayList<TopConsumerChartEntry>();
                topConsumerEntries.add(openEntry);
                topConsumerEntries.add(createEntry);
                topConsumerEntries.add(deleteEntry);
                topConsumerEntries.add(statEntry);
                topConsumerEntries.add(readdirEntry);
                topConsumerEntries.add(queryEntry);
                view.setTopConsumersCreatesDeletesStat(topConsumerEntries);
            }
            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }
    
    /**
     * Same pattern as the creates/deletes charts, for throughput, IOPS and copy-worker throughput;
     * the view receives three entries in that fixed order.
     */
    private void requestTopThroughputAndIopsMetrics(){
        List<SystemMetricRequest> request = new ArrayList<>();
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_THROUGHPUTS.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_IOPS.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOP_COPYWORKER.getValue()).build());
        
        rpcService.requestSystemMetrics(request, new AsyncCallback<List<SystemMetricResponse>>() {
            
            @Override
            public void onSuccess(List<SystemMetricResponse> result) {
                if (!isActive()) {
                    return;
                }
                
                // Empty defaults keep all three slots filled when a metric is absent from the
                // response.
                TopConsumerChartEntry throughputEntry = new TopConsumerChartEntry(TopMetricType.THROUGHPUT, new ArrayList<>());
                TopConsumerChartEntry iopsEntry = new TopConsumerChartEntry(TopMetricType.IOPS, new ArrayList<>());
                TopConsumerChartEntry copyworkerEntry = new TopConsumerChartEntry(TopMetricType.COPYWORKER_THROUGHPUT, new ArrayList<>());
                for (SystemMetricResponse response : result) {
                    SystemMetric metric = response.getMetric();
                    if(metric == null){
                        continue;
                    }
                    DashboardMetric metricName = DashboardMetric.fromString(metric.getMetricName());
                    if(metricName == null){
                        continue;
                    }
                    if(metricName == DashboardMetric.TOP_THROUGHPUTS){
                        throughputEntry = new TopConsumerChartEntry(TopMetricType.THROUGHPUT, metric.getQualifiersValues());
                    }else if (metricName == DashboardMetric.TOP_IOPS){
                        iopsEntry = new TopConsumerChartEntry(TopMetricType.IOPS, metric.getQualifiersValues());
                    }else if (metricName == DashboardMetric.TOP_COPYWORKER) {
                        copyworkerEntry = new TopConsumerChartEntry(TopMetricType.COPYWORKER_THROUGHPUT, metric.getQualifiersValues());
                    }
                }
                List<TopConsumerChartEntry> topConsumerEntries = new ArrayList<TopConsumerChartEntry>();
                topConsumerEntries.add(throughputEntry);
                topConsumerEntries.add(iopsEntry);
                topConsumerEntries.add(copyworkerEntry);
                view.setTopConsumersThroughputAndIops(topConsumerEntries);
            }
            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }

    
    /**
     * Five time series: disk read and write throughput, read and write IOPS, and overall system
     * throughput.
     */
    private void requestSystemStatisticsMetrics(){
        List<SystemMetricRequest> request = new ArrayList<>();
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DISK_THROUGHPUT_READ.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DISK_THROUGHPUT_WRITE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.IOPS_READ.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.IOPS_WRITE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.SYSTEM_THROUGHPUT.getValue()).build());
        
        
        rpcService.requestSystemMetrics(request, new AsyncCallback<List<SystemMetricResponse>>() {
            
            @Override
            public void onSuccess(List<SystemMetricResponse> results) {
                if (!isActive()) {
                    return;
                }
                // A metric missing from the response is plotted from the default built here, so
                // all five series are always added.
                SystemMetric diskThroughputRead = SystemMetric.createDefault(DashboardMetric.DISK_THROUGHPUT_READ.getValue());
                SystemMetric diskThroughputWrite = SystemMetric.createDefault(DashboardMetric.DISK_THROUGHPUT_WRITE.getValue());
                SystemMetric iopsRead = SystemMetric.createDefault(DashboardMetric.IOPS_READ.getValue());
                SystemMetric iopsWrite = SystemMetric.createDefault(DashboardMetric.IOPS_WRITE.getValue());
                SystemMetric systemThroughput = SystemMetric.createDefault(DashboardMetric.SYSTEM_THROUGHPUT.getValue());
                
                for(SystemMetricResponse result : results){
                    SystemMetric metric = result.getMetric();
                    if (metric == null) {
                        continue;
                    }
                    DashboardMetric metricName = DashboardMetric.fromString(metric.getMetricName());
                    if(metricName == null){
                        continue;
                    }
                    if(metricName == DashboardMetric.DISK_THROUGHPUT_READ){
                        diskThroughputRead = metric;
                    }else if (metricName == DashboardMetric.DISK_THROUGHPUT_WRITE){
                        diskThroughputWrite = metric;
                    }else if (metricName == DashboardMetric.IOPS_READ) {
                        iopsRead = metric;
                    }else if(metricName == DashboardMetric.IOPS_WRITE){
                        iopsWrite = metric;
                    }else if(metricName == DashboardMetric.SYSTEM_THROUGHPUT){
                        systemThroughput = metric;
                    }
                }
                // The keys stay distinct: the throughput series use readThroughput/writeThroughput
                // as keys, while the IOPS series use read/write, which are also the throughput
                // series' display names.
                PlotDataSet datasets = new PlotDataSet();
                datasets.addPlotData(MESSAGES.readThroughput(), generatePlotData(diskThroughputRead, 
                        PlotDataType.TIMESERIES, MESSAGES.read()));
                datasets.addPlotData(MESSAGES.writeThroughput(), generatePlotData(diskThroughputWrite,
                        PlotDataType.TIMESERIES, MESSAGES.write()));
                datasets.addPlotData(MESSAGES.read(), generatePlotData(iopsRead,
                        PlotDataType.TIMESERIES, MESSAGES.read()));
                datasets.addPlotData(MESSAGES.write(), generatePlotData(iopsWrite,
                        PlotDataType.TIMESERIES, MESSAGES.write()));
                datasets.addPlotData(MESSAGES.system(), generatePlotData(systemThroughput,
                        PlotDataType.TIMESERIES, MESSAGES.system()));
                // Aligned only after all five series are added, so they share one time window.
                datasets.alignDataWithinSameTimeWindow();

                // An exception thrown by the view while rendering goes to the error handler like a
                // failed call, so it does not escape the callback.
                try{
                    view.setSystemStatisticsMetricData(datasets);
                }catch(Exception e){
                    rpcErrorHandler.handleRpcError(e);
                }
            }
            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }
    
    /**
     * Eight database and checkpoint metrics. A metric is plotted only when
     * convertDashboardMetricNameToPlotKey gives it a label, and that label is both the dataset key
     * and the series name.
     */
    private void requestMetadataDatabaseMetrics(){
        List<SystemMetricRequest> request = new ArrayList<>();
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DB_LOOKUPS.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DB_TRANSACTION_COMMIT.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DB_TRANSACTION_RETRIES.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.CHECKPOINT_THROUGHPUT.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.CHECKPOINT_FETCHING_THROUGHPUT.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.LOG_FETCHING_THROUGHPUT.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.TOTAL_LATEST_CHECKPOINT_SIZE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.PAGE_FAULT_THROUGHPUT.getValue()).build());
        
        
        rpcService.requestSystemMetrics(request, new AsyncCallback<List<SystemMetricResponse>>() {
            
            @Override
            public void onSuccess(List<SystemMetricResponse> results) {
                // A null result list skips the update and leaves the previous chart in place.
                if (results == null) {
                    return;
                }
                
                PlotDataSet plotDataSet = new PlotDataSet();
                for(SystemMetricResponse result : results){
                    SystemMetric metric = result.getMetric();
                    if(metric == null){
                        continue;
                    }
                    String key = convertDashboardMetricNameToPlotKey(metric.getMetricName());
                    String name = key;
                    if (key != null) {
                        plotDataSet.addPlotData(key, generatePlotData(metric,
                                PlotDataType.TIMESERIES, name));
                    }
                }
                plotDataSet.alignDataWithinSameTimeWindow();
                view.setMetadataDatabaseMetricData(plotDataSet);
            }
            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }
    
    /**
     * One request with qualifier key "op=" and eight operation values. The answer can hold several
     * responses, and each response's qualifier value is read as the operation name.
     */
    private void requestMetadataPerformanceMetrics(){
        List<SystemMetricRequest> request = new ArrayList<>();
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.METADATA_OPERATIONS.getValue())
                .qualifierKey("op=")
                .addQualifierValue(OperationIdentifier.CREATE_OPEN.getValue())
                .addQualifierValue(OperationIdentifier.CREATEDIR.getValue())
                .addQualifierValue(OperationIdentifier.RENAME.getValue())
                .addQualifierValue(OperationIdentifier.DELETE.getValue())
                .addQualifierValue(OperationIdentifier.STAT.getValue())
                .addQualifierValue(OperationIdentifier.CHMOD_SETTIME.getValue())
                .addQualifierValue(OperationIdentifier.READDIR.getValue())
                .addQualifierValue(OperationIdentifier.RESOLVE_NAME.getValue()).build());
        
        rpcService.requestSystemMetrics(request, new AsyncCallback<List<SystemMetricResponse>>() {
            
            @Override
            public void onSuccess(List<SystemMetricResponse> results) {
                if (results == null) {
                    return;
                }
                
                PlotDataSet plotDataSet = new PlotDataSet();
                for(SystemMetricResponse result : results){
                    SystemMetric metric = result.getMetric();
                    String operationName = result.getQualifierValue();
                    // A response without a metric or an operation name cannot be labelled and is
                    // skipped.
                    if(metric == null || operationName == null){
                        continue;
                    }
                    // The operation name is turned into a display label; an unrecognised name
                    // gives null and adds no series.
                    String key = convertMetadataOperationToPlotKey(operationName);
                    String name = key;
                    if (key != null) {
                        plotDataSet.addPlotData(key, generatePlotData(metric,
                                PlotDataType.TIMESERIES, name));
                    }
                }
                plotDataSet.alignDataWithinSameTimeWindow();
                view.setMetadataPerformanceMetricData(plotDataSet);
            }
            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
        });
    }
    
    /**
     * Reads capacity, usage and change rate for HDD, SSD and metadata devices, then chains the
     * busy-time request using the two data-device capacities. Both the success and the failure
     * path make that chained call.
     */
    private void requestDeviceUsageMetric() {
        List<SystemMetricRequest> request = new ArrayList<>();
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DATA_DEVICE_HDD_CAPACITY.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DATA_DEVICE_HDD_USAGE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DATA_DEVICE_HDD_USAGE_CHANGE_RATE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DATA_DEVICE_SSD_CAPACITY.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DATA_DEVICE_SSD_USAGE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.DATA_DEVICE_SSD_USAGE_CHANGE_RATE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.METADATA_DEVICE_CAPACITY.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.METADATA_DEVICE_USAGE.getValue()).build());
        request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.METADATA_DEVICE_USAGE_CHANGE_RATE.getValue()).build());
        
        rpcService.requestSystemMetrics(request, new AsyncCallback<List<SystemMetricResponse>>() {
            
            @Override
            public void onSuccess(List<SystemMetricResponse> results) {
                if (!isActive()) {
                    return;
                }
                
                // All nine values start at 0, so a metric that is missing or has no values shows
                // as zero.
                double totalCapacityDataHdd = 0, totalCapacityUsedHdd = 0, changeRateDataHdd = 0;
                double totalCapacityDataFlash = 0, totalCapacityUsedFlash = 0, changeRateDataFlash = 0;
                double metadataCapacity = 0, metadataUsed = 0, changeRateMetadata = 0;
                
                for(SystemMetricResponse result : results){
                    if (result.getMetric() == null) {
                        continue;
                    }
                    DashboardMetric metricName = DashboardMetric.fromString(result.getMetric().getMetricName());
                    // An unknown name, or a null or empty value list, is skipped before get(0)
                    // could fail, and the value keeps its 0.
                    if(metricName == null || result.getMetric().getValuesList() == null || 
                            result.getMetric().getValuesList().isEmpty()){
                        continue;
                    }
                    switch(metricName){
                    case DATA_DEVICE_HDD_CAPACITY:
                        // Only the first value of the list is used.
                        totalCapacityDataHdd = result.getMetric().getValuesList().get(0);
                        break;
                    case DATA_DEVICE_HDD_USAGE:
                        totalCapacityUsedHdd = result.getMetric().getValuesList().get(0);
                        break;
                    case DATA_DEVICE_HDD_USAGE_CHANGE_RATE:
                        changeRateDataHdd = result.getMetric().getValuesList().get(0);
                        break;
                    case DATA_DEVICE_SSD_CAPACITY:
                        totalCapacityDataFlash = result.getMetric().getValuesList().get(0);
                        break;
                    case DATA_DEVICE_SSD_USAGE:
                        totalCapacityUsedFlash = result.getMetric().getValuesList().get(0);
                        break;
                    case DATA_DEVICE_SSD_USAGE_CHANGE_RATE:
                        changeRateDataFlash = result.getMetric().getValuesList().get(0);
                        break;
                    case METADATA_DEVICE_CAPACITY:
                        metadataCapacity = result.getMetric().getValuesList().get(0);
                        break;
                    case METADATA_DEVICE_USAGE:
                        metadataUsed = result.getMetric().getValuesList().get(0);
                        break;
                    case METADATA_DEVICE_USAGE_CHANGE_RATE:
                        changeRateMetadata = result.getMetric().getValuesList().get(0);
                        break;
                    default:
                    }
                }
                
                // The HDD and flash data-device figures go to the view as a pair; the metadata
                // figures are set separately.
                view.setDataDeviceUsageData(new DeviceUsageData(totalCapacityDataHdd, totalCapacityUsedHdd, changeRateDataHdd),
                                            new DeviceUsageData(totalCapacityDataFlash, totalCapacityUsedFlash, changeRateDataFlash));
                view.setMetadataDeviceUsageData(new DeviceUsageData(metadataCapacity, metadataUsed, changeRateMetadata));
                // The capacities decide which busy-time series are fetched. With HDD capacity 500
                // and SSD capacity 0, only BUSY_TIME_HDD is requested and plotted.
                requestIoUtilization(totalCapacityDataHdd, totalCapacityDataFlash);
            }
            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
                // After a failure both capacities count as zero, so the follow-up request holds no
                // metrics.
                requestIoUtilization(0, 0);
            }
        });
    }
    
    /**
     * Fetches busy time only for the device kinds with a non-zero capacity. When both are zero the
     * empty request is still sent, and on success the view gets an empty dataset.
     */
    private void requestIoUtilization(final double totalCapacityDataHdd, 
            final double totalCapacityDataFlash) {
        final List<SystemMetricRequest> request = new ArrayList<>();
        if(totalCapacityDataHdd != 0){
            request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.BUSY_TIME_HDD.getValue()).build());
        }
        if(totalCapacityDataFlash != 0){
            request.add(new SystemMetricRequest.Builder().metricName(DashboardMetric.BUSY_TIME_SSD.getValue()).build());
        }
        
        rpcService.requestSystemMetrics(request, new AsyncCallback<List<SystemMetricResponse>>() {
            @Override
            public void onSuccess(List<SystemMetricResponse> results) {
                if (!isActive()) {
                    return;
                }
                SystemMetric hddBusyTime = SystemMetric.createDefault(DashboardMetric.BUSY_TIME_HDD.getValue());
                SystemMetric ssdBusyTime = SystemMetric.createDefault(DashboardMetric.BUSY_TIME_SSD.getValue());
                // A null result list is allowed here; both series then keep their defaults.
                if (results != null) {
                    for (SystemMetricResponse result : results) {
                        SystemMetric metric = result.getMetric();
                        if(metric == null){
                            continue;
                        }
                        DashboardMetric metricName = DashboardMetric.fromString(metric.getMetricName());
                        if(metricName == null){
                            continue;
                        }
                        if(metricName == DashboardMetric.BUSY_TIME_HDD){
                            hddBusyTime = metric;
                        }else if(metricName == DashboardMetric.BUSY_TIME_SSD){
                            ssdBusyTime = metric;
                        }
                    }
                }
                PlotDataSet plotDataSet = new PlotDataSet();
                // Uses the same capacity tests as the request, so each requested series is
                // plotted. If the server leaves one out, it is drawn from the default built above.
                if (totalCapacityDataHdd != 0) {
                    plotDataSet.addPlotData(MESSAGES.busyTimeHdd(), generatePlotData(hddBusyTime,
                            PlotDataType.TIMESERIES, MESSAGES.busyTimeHdd()));
                }
                if (totalCapacityDataFlash != 0) {
                    plotDataSet.addPlotData(MESSAGES.busyTimeFlash(), generatePlotData(ssdBusyTime,
                            PlotDataType.TIMESERIES, MESSAGES.busyTimeFlash()));
                }
                plotDataSet.alignDataWithinSameTimeWindow();
                view.setSpindleMetricData(plotDataSet);
            }

            
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught); 
            }
        });
    }
    
    /**
     * Requires ALERT_RULES access. As with devices, the change event is fired before the isActive
     * check.
     */
    private void requestAlerts(boolean forceRefresh) {
        if(!userPrivileges.hasAccessToFeature(UiFeature.ALERT_RULES, AccessType.FULL, AccessType.READONLY)){
            return;
        }
        alertDataCache.sendRequest(forceRefresh, CALLER_ID, "", new AbstractDataModel.ResponseCallback<List<FiringRule>>() {
            @Override
            public void onSuccess(List<FiringRule> firingRules) {
                if (alertDataCache.hasDataStateChanged(CALLER_ID, AlertGroupType.STATUS.name())) {
                    eventBus.fireEvent(new DataChangeEvent(
                            DataType.ALERT_STATE, CALLER_ID));
                }
                if (!isActive()) {
                    return;
                }
                // The view gets every value in the cache's data map, not the firingRules argument.
                view.setAlerts(alertDataCache.getDataMap().values());
            }

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
            
            @Override
            public void onCancelled() {
            }
        });

    }
    
    /**
     * Only the eight database metrics get a label; every other known metric returns null, so
     * requestMetadataDatabaseMetrics plots only those eight. A name that fromString does not
     * recognise also returns null. The exception is reached only for an enum constant that no case
     * lists.
     */
    @Nullable
    private static String convertDashboardMetricNameToPlotKey(String dashboardMetricName) {
        DashboardMetric metricName = DashboardMetric.fromString(dashboardMetricName);
        if(metricName == null){
            return null;
        }
        switch (metricName) {
        case TOP_OPENS:
        case TOP_CREATES:
        case TOP_DELETES:
        case TOP_STATS:
        case TOP_READDIRS:
        case TOP_QUERIES:
            return null;
        case DATA_DEVICE_HDD_CAPACITY:
        case DATA_DEVICE_HDD_USAGE:
        case DATA_DEVICE_HDD_USAGE_CHANGE_RATE:
        case DATA_DEVICE_SSD_CAPACITY:
        case DATA_DEVICE_SSD_USAGE:
        case DATA_DEVICE_SSD_USAGE_CHANGE_RATE:
        case METADATA_DEVICE_CAPACITY:
        case METADATA_DEVICE_USAGE:
        case METADATA_DEVICE_USAGE_CHANGE_RATE:
            return null;
        case BUSY_TIME_HDD:
        case BUSY_TIME_SSD:
            return null;
        case DISK_THROUGHPUT_READ:                    
        case DISK_THROUGHPUT_WRITE:
        case IOPS_READ:
        case IOPS_WRITE:
        case SYSTEM_THROUGHPUT:
            return null;
        case TOP_IOPS:
        case TOP_THROUGHPUTS:
        case TOP_COPYWORKER:
            return null;
        case DB_LOOKUPS:
            return MESSAGES.dashboardDbLookup();
        case DB_TRANSACTION_COMMIT:
            return MESSAGES.dashboardDbTransactionCommit();
        case DB_TRANSACTION_RETRIES: 
            return MESSAGES.dashboardDbTransactionRetries();
        case CHECKPOINT_THROUGHPUT:
            return MESSAGES.dashboardDbCheckpointThroughput();
        case CHECKPOINT_FETCHING_THROUGHPUT:
            return MESSAGES.dashboardDbCheckpointFetchingThroughput();
        case LOG_FETCHING_THROUGHPUT:
            return MESSAGES.dashboardDbLogFetchingThroughput();
        case TOTAL_LATEST_CHECKPOINT_SIZE: 
            return MESSAGES.dashboardDbTotalLatestCheckpoint();
        case PAGE_FAULT_THROUGHPUT:
            return MESSAGES.dashboardDbPageFaultThroughput();
        default:
            throw new IllegalStateException("Unknown dashboard metric: " + metricName);
        }
    }
    
    /**
     * Maps each of the nine listed operation identifiers to a display label. A name that
     * fromString does not recognise returns null and its series is dropped; the exception is
     * reached only for a constant that no case lists.
     */
    private static String convertMetadataOperationToPlotKey(String metadataOperationName){
        OperationIdentifier operationName = OperationIdentifier.fromString(metadataOperationName);
        if(operationName == null){
            return null;
        }
        switch (operationName) {
        case CHMOD_SETTIME:
            return MESSAGES.dashboardMetaChmodSettimeOps();
        case CREATEDIR:
            return MESSAGES.dashboardMetaCreateDirectoryOps();
        case CREATE_OPEN:
            return MESSAGES.dashboardMetaCreateOrOpenFileOps();
        case DELETE: 
            return MESSAGES.dashboardMetaDeleteOps();
        case READDIR:
            return MESSAGES.dashboardMetaReaddirOps();
        case RENAME:
            return MESSAGES.dashboardMetaRenameOps();
        case RESOLVE_NAME:
            return MESSAGES.dashboardMetaResolveNameOps();
        case STAT:
            return MESSAGES.dashboardMetaStatOps();
        case OTHER:
            return MESSAGES.dashboardMetaOtherOps();
        default:
            throw new IllegalStateException("Unknown operation identifier: " + operationName);
        }
    }
}
