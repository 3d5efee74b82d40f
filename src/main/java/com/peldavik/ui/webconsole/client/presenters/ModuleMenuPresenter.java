/*
 * Keeps the web console's module menu up to date and turns menu clicks into navigation. The menu
 * shows counts, status colours, the cluster name, service links, health and support-dump state.
 * Refreshes are triggered by a repeating timer, by every new place, and by DataChangeEvent and
 * DataOutOfSyncEvent on the event bus. Results come either straight from the RPC service or from
 * shared data caches keyed by CALLER_ID. After system stats arrive, the presenter fires
 * DataChangeEvents tagged with its own CALLER_ID for groups whose cached state changed, and its
 * own handler drops events with that id. Each request first checks a feature in UserPrivileges and
 * does nothing without it.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.base.Strings;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiEventHandler;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.ClientDataCache;
import com.peldavik.ui.webconsole.client.data.HealthManagerDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.ServiceDataCache;
import com.peldavik.ui.webconsole.client.data.SystemStatDataCache;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.state.AlertListState;
import com.peldavik.ui.webconsole.client.state.AuditLogListState;
import com.peldavik.ui.webconsole.client.state.CertificateConfigState;
import com.peldavik.ui.webconsole.client.state.ClientListState;
import com.peldavik.ui.webconsole.client.state.CsrConfigState;
import com.peldavik.ui.webconsole.client.state.DataMoverListState;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.state.DeviceManagerConfigState;
import com.peldavik.ui.webconsole.client.state.DirectoryConfigState;
import com.peldavik.ui.webconsole.client.state.DnsConfigState;
import com.peldavik.ui.webconsole.client.state.EncryptionConfigState;
import com.peldavik.ui.webconsole.client.state.ExternalStorageConfigState;
import com.peldavik.ui.webconsole.client.state.GeneralConfigState;
import com.peldavik.ui.webconsole.client.state.HealthManagerConfigState;
import com.peldavik.ui.webconsole.client.state.LicenseConfigState;
import com.peldavik.ui.webconsole.client.state.MainPageState;
import com.peldavik.ui.webconsole.client.state.MaintenanceTaskListState;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.state.NfsConfigState;
import com.peldavik.ui.webconsole.client.state.NotificationRuleListState;
import com.peldavik.ui.webconsole.client.state.PolicyListState;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.state.RuleListState;
import com.peldavik.ui.webconsole.client.state.S3ConfigState;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.state.ServicePageState;
import com.peldavik.ui.webconsole.client.state.SmtpConfigState;
import com.peldavik.ui.webconsole.client.state.UserConfigState;
import com.peldavik.ui.webconsole.client.state.VolumeListState;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuView;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.CommunicationErrorException;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.login.UserParameter;
import com.peldavik.ui.webconsole.shared.monitoring.SystemStats;
import com.peldavik.ui.webconsole.shared.monitoring.TaskCount;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles changes in the module menu like fetching status numbers.
 */
@Singleton
public class ModuleMenuPresenter {

    private final ModuleMenuView view;
    private final PlaceController placeController;
    private final RpcErrorHandler rpcErrorHandler;
    private final EventBus eventBus;
    private final SystemStatDataCache systemStatDataCache;
    private ServiceDataCache serviceDataCache;
    private final HealthManagerDataCache healthManagerDataCache;
    private final XssuiServiceAsync rpcService;
    /**
     * Read by the timer's login check and by every feature check that gates a request, so each
     * request is decided by the privileges current at that moment.
     */
    private UserPrivileges userPrivileges;
    /**
     * Created and started in the constructor and never cancelled in this class, so it keeps firing
     * for the life of this singleton.
     */
    private Timer autoRefreshTimer;

    /**
     * Tags this presenter's cache requests and the DataChangeEvents it fires. The same text is
     * also matched as a substring inside out-of-sync identifiers.
     */
    private final static String CALLER_ID = ModuleMenuPresenter.class.getSimpleName();

    /**
     * Interval of the auto-refresh timer, 30000 ms, that is 30 seconds between ticks.
     */
    private final static int ENTRY_TTL_MS = 30000;

    /**
     * Stores the collaborators, starts the timer, then registers observers on the event handler,
     * the event bus and the view. All later behaviour is driven by these callbacks, so the
     * constructor must finish before any refresh can happen.
     */
    @Inject
    public ModuleMenuPresenter(ModuleMenuView view,
                               XssuiEventHandler eventHandler,
                               XssuiServiceAsync rpcService,
                               RpcErrorHandler rpcErrorHandler,
                               EventBus eventBus,
                               SystemStatDataCache systemStatDataCache,
                               ClientDataCache clientDataCache,
                               ServiceDataCache serviceDataCache,
                               HealthManagerDataCache healthManagerDataCache,
                               UserPrivileges userPrivileges,
                               PlaceController placeController) {
        this.view = view;
        this.placeController = placeController;
        this.rpcService = rpcService;
        this.rpcErrorHandler = rpcErrorHandler;
        this.eventBus = eventBus;
        this.userPrivileges = userPrivileges;
        this.systemStatDataCache = systemStatDataCache;
        this.serviceDataCache = serviceDataCache;
        this.healthManagerDataCache = healthManagerDataCache;

        // Inside the timer, userPrivileges is the constructor parameter, the same object that was
        // stored in the field above.
        this.autoRefreshTimer = new Timer() {
            @Override
            public void run() {
                // Skips the tick while no user name is set, so no background RPCs are sent before
                // someone has logged in.
                if (userPrivileges == null || Strings.isNullOrEmpty(userPrivileges.getLoggedInUser())) {
                    return;
                }
                // Passes forceRefresh true to the health and stats caches, unlike the refresh on
                // each place change, which passes false.
                refresh(true);
            }
        };
        // The first run comes 30 seconds after construction and then every 30 seconds; no refresh
        // happens at once from the timer.
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
        // Every place change calls onNewPlace, which both refreshes the data and moves the menu
        // highlight.
        eventHandler.addNewPlaceObserver(new Observer<Place>() {
            @Override
            public void update(Place place) {
                onNewPlace(place);
            }
        });
        eventBus.addHandler(DataChangeEvent.TYPE, new DataChangeEvent.Handler() {
            @Override
            public void onDataChange(DataChangeEvent event) {
                // Without this check, the DataChangeEvents fired from updateSystemStats would come
                // back here and call updateSystemStats(true) again, starting a request loop.
                if (event.getCallerId().equals(CALLER_ID)) {
                    // ignore own update requests
                    return;
                }
                // Maps another component's change to the matching reload, e.g. a VOLUME_STATE
                // event from a list page forces a reload of system stats. Data types not listed
                // here are ignored.
                switch (event.getDataType()) {
                    case ALERT_STATE:
                    case CLIENT_STATE:
                    case VOLUME_STATE:
                    case DEVICE_STATE:
                    case TASK_STATE:
                    case SERVICE_STATE:
                        updateSystemStats(true);
                        break;
                    case CLUSTER_NAME:
                        requestClusterName();
                        break;
                    case HM_CONFIG:
                        requestSystemHealth(true);
                        break;
                    case S3_CONFIG:
                        requestLinksToServices();
                        break;
                }
            }
        });
        eventBus.addHandler(DataOutOfSyncEvent.TYPE, new DataOutOfSyncEvent.Handler() {
            @Override
            public void onOutOfSync(DataOutOfSyncEvent event) {
                // Events without identifiers cannot be matched to this presenter's requests, so
                // they are dropped.
                if (event.getIdentifiers() == null) {
                    return;
                }
                switch (event.getDataType()) {
                    case HEALTH:
                        for (String identifier : event.getIdentifiers()) {
                            // Reloads health only when an identifier contains both CALLER_ID and
                            // the STATUS group name. The request uses forceRefresh false, and the
                            // return ensures one request per event even if several identifiers
                            // match.
                            if (identifier.contains(CALLER_ID) && identifier.contains(HealthManagerStatus.HealthGroupType.STATUS.name())) {
                                requestSystemHealth(false);
                                return;
                            }
                        }
                        break;
                }
            }
        });
        // Wires the view's user actions to the private handlers below. Each observer only forwards
        // its argument.
        view.addEntryClickObserver(new Observer<ModuleMenuView.Module>() {
            @Override
            public void update(ModuleMenuView.Module module) {
                onModuleSelected(module);
            }
        });
        view.addSubMenuEntryClickObserver(new Observer<ModuleMenuView.SubModule>() {
            @Override
            public void update(ModuleMenuView.SubModule module) {
                onSubModuleSelected(module);
            }
        });
        view.addConfigClickObserver(new Observer<ModuleMenuView.Module>() {
            @Override
            public void update(ModuleMenuView.Module module) {
                goToConfig(module);
            }
        });
        view.addLogoutObserver(new Observer<Void>() {
            @Override
            public void update(Void aVoid) {
                requestLogOut();
            }
        });
        view.addChangePasswordObserver(new Observer<UserParameter>() {
            @Override
            public void update(UserParameter userParameter) {
                requestPasswordChange(userParameter);
            }
        });
        // The Integer passed on is the support ticket id given by the user and may be null, as
        // requestSupportDump allows.
        view.addRequestSupportDumpObserver(new Observer<Integer>() {
            @Override
            public void update(Integer supportTicketId) {
                requestSupportDump(supportTicketId);
            }
        });
        view.addCancelSupportDumpObserver(new Observer<Void>() {
            @Override
            public void update(Void aVoid) {
                cancelSupportDump();
            }
        });
    }

    /**
     * Delegates entirely to the view; the presenter keeps no visibility state of its own.
     */
    public void setModuleMenuVisibility() {
        this.view.setModuleMenuVisibility();
    }

    /**
     * Only SERVICES has its own config target, a NetworkConfigState built without calling
     * setGroup; every other module falls back to the main page.
     */
    protected void goToConfig(ModuleMenuView.Module module) {
        switch (module) {
            case SERVICES:
                placeController.goTo(new NetworkConfigState());
                break;
            default:
                placeController.goTo(new MainPageState());
        }
    }

    /**
     * Maps a top-level menu entry to a new place of the matching type. START_PAGE and any other
     * unlisted module go to the user's landing page if one is set; otherwise nothing happens.
     */
    private void onModuleSelected(ModuleMenuView.Module module) {
        switch (module) {
            case SERVICES:
                placeController.goTo(new ServiceListState());
                break;
            case DEVICES:
                placeController.goTo(new DeviceListState());
                break;
            case VOLUMES:
                placeController.goTo(new VolumeListState());
                break;
            case POLICY_RULES:
                placeController.goTo(new PolicyListState());
                break;
            case QUOTAS:
                placeController.goTo(new QuotaListState());
                break;
            case DATA_MOVER:
                placeController.goTo(new DataMoverListState());
                break;
            case TASKS:
                placeController.goTo(new MaintenanceTaskListState());
                break;
            case CLIENTS:
                placeController.goTo(new ClientListState());
                break;
            case ALERTS:
                placeController.goTo(new AlertListState());
                break;
            case AUDIT_LOG:
                placeController.goTo(new AuditLogListState());
                break;
            case MY_PELDAVIK:
                placeController.goTo(new MyPeldavikPageState());
                break;
            case CONFIGS:
                placeController.goTo(new GeneralConfigState());
                break;
            default:
                // A null landing page leaves the current place unchanged, because goTo is never
                // called.
                if (userPrivileges.getLandingPage() != null) {
                    placeController.goTo(userPrivileges.getLandingPage());
                }
        }
    }

    /**
     * Maps a config sub-menu entry to its place; unlisted entries go to the main page.
     */
    private void onSubModuleSelected(ModuleMenuView.SubModule subModule) {
        switch (subModule) {
            case CERTIFICATE_CONFIG:
                placeController.goTo(new CertificateConfigState());
                break;
            case CERTIFICATE_SIGNING_REQUESTS:
                placeController.goTo(new CsrConfigState());
                break;
            case DIRECTORY_SERVICE:
                placeController.goTo(new DirectoryConfigState());
                break;
            case FILE_ENCRYPTION:
                placeController.goTo(new EncryptionConfigState());
                break;
            case USER_DATABASE:
                placeController.goTo(new UserConfigState());
                break;
            case HEALTH_MANAGER:
                placeController.goTo(new HealthManagerConfigState());
                break;
            case DEVICE_MANAGER:
                placeController.goTo(new DeviceManagerConfigState());
                break;
            case LICENSE:
                placeController.goTo(new LicenseConfigState());
                break;
            case NETWORK_ENCRYPTION:
                // NETWORK_ENCRYPTION and NETWORK share one place type and differ only by group.
                // onNewPlace reads the group back to highlight the right entry.
                placeController.goTo(new NetworkConfigState().setGroup(NetworkConfigState.ENCRYPTED_NETWORK_CONFIG));
                break;
            case NETWORK:
                placeController.goTo(new NetworkConfigState().setGroup(NetworkConfigState.GENERAL_NETWORK_CONFIG));
                break;
            case NFS:
                placeController.goTo(new NfsConfigState());
                break;
            case DNS:
                placeController.goTo(new DnsConfigState());
                break;
            case GENERAL:
                placeController.goTo(new GeneralConfigState());
                break;
            case NOTIFICATIONS:
                placeController.goTo(new NotificationRuleListState());
                break;
            case ALERT_RULES:
                placeController.goTo(new RuleListState());
                break;
            case S3:
                placeController.goTo(new S3ConfigState());
                break;
            case SMTP:
                placeController.goTo(new SmtpConfigState());
                break;
            case EXTERNAL_STORAGE:
                placeController.goTo(new ExternalStorageConfigState());
                break;
            default:
                placeController.goTo(new MainPageState());
        }
    }

    /**
     * Refreshes first, so every navigation also updates the counters, then highlights the module
     * and sub-module for the new place. The instanceof chain stops at the first match. A place
     * type not listed makes no setActiveModule call, so the previous highlight stays.
     */
    private void onNewPlace(Place place) {
        refresh(false);
        if (place instanceof MainPageState) {
            view.setActiveModule(ModuleMenuView.Module.START_PAGE, null);
        } else if (place instanceof MyPeldavikPageState) {
            view.setActiveModule(ModuleMenuView.Module.MY_PELDAVIK, null);
        } else if (place instanceof DeviceListState) {
            view.setActiveModule(ModuleMenuView.Module.DEVICES, null);
        } else if (place instanceof VolumeListState) {
            view.setActiveModule(ModuleMenuView.Module.VOLUMES, null);
        } else if (place instanceof PolicyListState) {
            view.setActiveModule(ModuleMenuView.Module.POLICY_RULES, null);
        } else if(place instanceof DataMoverListState) {
            view.setActiveModule(ModuleMenuView.Module.DATA_MOVER, null);
        } else if (place instanceof MaintenanceTaskListState) {
            view.setActiveModule(ModuleMenuView.Module.TASKS, null);
        } else if (place instanceof ClientListState) {
            view.setActiveModule(ModuleMenuView.Module.CLIENTS, null);
        } else if (place instanceof ServiceListState) {
            view.setActiveModule(ModuleMenuView.Module.SERVICES, null);
        } else if (place instanceof ServicePageState) {
            // A single service page is highlighted under the SERVICES entry, the same as the
            // service list.
            view.setActiveModule(ModuleMenuView.Module.SERVICES, null);
        } else if (place instanceof QuotaListState) {
            view.setActiveModule(ModuleMenuView.Module.QUOTAS, null);
        } else if (place instanceof AlertListState) {
            view.setActiveModule(ModuleMenuView.Module.ALERTS, null);
        } else if (place instanceof AuditLogListState) {
            view.setActiveModule(ModuleMenuView.Module.AUDIT_LOG, null);
        } else if (place instanceof GeneralConfigState) {
            // Config places set CONFIGS as the module plus the sub-module that matches the place
            // type.
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.GENERAL);
        } else if (place instanceof HealthManagerConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.HEALTH_MANAGER);
        } else if (place instanceof DeviceManagerConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.DEVICE_MANAGER);
        } else if (place instanceof ExternalStorageConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.EXTERNAL_STORAGE);
        } else if (place instanceof SmtpConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.SMTP);
        } else if (place instanceof NotificationRuleListState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.NOTIFICATIONS);
        } else if (place instanceof RuleListState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.ALERT_RULES);
        } else if (place instanceof S3ConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.S3);
        } else if (place instanceof LicenseConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.LICENSE);
        } else if (place instanceof NetworkConfigState) {
            // The group chooses the entry: ENCRYPTED_NETWORK_CONFIG highlights NETWORK_ENCRYPTION,
            // and any other group, such as GENERAL_NETWORK_CONFIG, highlights NETWORK.
            if (((NetworkConfigState) place).getGroup().equals(NetworkConfigState.ENCRYPTED_NETWORK_CONFIG)) {
                view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.NETWORK_ENCRYPTION);
            } else {
                view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.NETWORK);
            }
        } else if (place instanceof NfsConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.NFS);
        } else if (place instanceof DnsConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.DNS);
        } else if (place instanceof EncryptionConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.FILE_ENCRYPTION);
        } else if (place instanceof DirectoryConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.DIRECTORY_SERVICE);
        } else if (place instanceof UserConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.USER_DATABASE);
        } else if (place instanceof CertificateConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.CERTIFICATE_CONFIG);
        } else if (place instanceof CsrConfigState) {
            view.setActiveModule(ModuleMenuView.Module.CONFIGS, ModuleMenuView.SubModule.CERTIFICATE_SIGNING_REQUESTS);
        }
    }

    /**
     * Starts five independent asynchronous requests, each gated by its own privilege check.
     * Responses may reach the view in any order. forceRefresh only affects the health and stats
     * requests, which go through caches.
     */
    private void refresh(boolean forceRefresh) {
        checkSupportDump();
        requestClusterName();
        requestLinksToServices();
        requestSystemHealth(forceRefresh);
        updateSystemStats(forceRefresh);
    }

    /**
     * Cluster name and service links share the CLI_AND_API_LINKS feature. A failure is passed to
     * the error handler and the last name shown stays.
     */
    private void requestClusterName() {
        if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLI_AND_API_LINKS)) {
            return;
        }
        rpcService.getClusterName(new AsyncCallback<String>() {
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(String result) {
                view.setClusterName(result);
            }
        });
    }

    private void requestSystemHealth(boolean forceRefresh) {
        // Health is loaded for users with either FULL or READONLY access to DASHBOARD; any other
        // access type returns at once.
        if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.DASHBOARD, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            return;
        }
        healthManagerDataCache.sendRequest(forceRefresh, CALLER_ID, "", new AbstractDataModel.ResponseCallback<HealthManagerStatus>() {
            @Override
            public void onSuccess(HealthManagerStatus status) {
                // The false flag marks the status as a normal result rather than an error state.
                view.setHealthStatus(status, false);
            }

            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
                // Only HTTP status and communication errors clear the health display into its
                // error state (null status, flag true). Other failures are only reported, and the
                // last status stays shown.
                if (caught instanceof StatusCodeException || caught instanceof CommunicationErrorException) {
                    view.setHealthStatus(null, true);
                }
            }

            // A cancelled request leaves the view as it was.
            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * Gated by MENU_DATA. For each stat group in turn, the view is updated and then the cache is
     * asked whether that group's state changed for this caller. Only then is the matching
     * DataChangeEvent fired, so list pages reload only when their data actually moved.
     */
    private void updateSystemStats(boolean forceRefresh) {
        if (!isMenuFeatureAvailable()) {
            return;
        }
        systemStatDataCache.sendRequest(forceRefresh, CALLER_ID, "", new AbstractDataModel.ResponseCallback<SystemStats>() {
            @Override
            public void onSuccess(SystemStats result) {
                // A null result leaves every counter and indicator as it was.
                if (result == null) {
                    return;
                }
                view.setCount(ModuleMenuView.Module.VOLUMES, String.valueOf(result.getVolumeCount()));
                if (systemStatDataCache.hasDataStateChanged(CALLER_ID, SystemStats.StatGroupType.VOLUME_STATS.name())) {
                    eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.VOLUME_STATE, CALLER_ID));
                }

                // Active tasks are the sum over RUNNING, SCHEDULED and QUEUED entries. The error
                // flag is set if any RUNNING, FINISHED or FAILED entry has errors. For example,
                // RUNNING 2 with errors, QUEUED 3 and FAILED 1 without errors give count 5 and
                // flag 1, so YELLOW.
                int activeTaskCount = 0;
                int errorFlag = 0;
                if (result.getTaskCounts() != null) {
                    for (TaskCount taskCount : result.getTaskCounts()) {
                        if (taskCount.getTaskState() == TaskInfo.TaskState.RUNNING
                            || taskCount.getTaskState() == TaskInfo.TaskState.SCHEDULED
                            || taskCount.getTaskState() == TaskInfo.TaskState.QUEUED) {
                            activeTaskCount += taskCount.getTaskCount();
                        }
                        // RUNNING appears in both conditions, so one running entry can add to the
                        // count and set the flag at the same time.
                        if ((taskCount.getTaskState() == TaskInfo.TaskState.RUNNING
                            || taskCount.getTaskState() == TaskInfo.TaskState.FINISHED
                            || taskCount.getTaskState() == TaskInfo.TaskState.FAILED)
                            && taskCount.hasErrors()) {
                            errorFlag = 1;
                        }
                    }
                }

                view.setCount(ModuleMenuView.Module.TASKS, String.valueOf(activeTaskCount));
                view.setStatusIndicator(ModuleMenuView.Module.TASKS, errorFlag != 0 ? ModuleMenuView.Status.YELLOW : ModuleMenuView.Status.GREEN);
                if (systemStatDataCache.hasDataStateChanged(CALLER_ID, SystemStats.StatGroupType.TASK_STATS.name())) {
                    eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.TASK_STATE, CALLER_ID));
                }

                // Reset so the data mover totals do not carry over from the maintenance tasks; the
                // same counting and error rules apply.
                activeTaskCount = 0;
                errorFlag = 0;
                if (result.getDataMoverTaskCounts() != null) {
                    for (TaskCount taskCount : result.getDataMoverTaskCounts()) {
                        if (taskCount.getTaskState() == TaskInfo.TaskState.RUNNING
                                || taskCount.getTaskState() == TaskInfo.TaskState.SCHEDULED
                                || taskCount.getTaskState() == TaskInfo.TaskState.QUEUED) {
                            activeTaskCount += taskCount.getTaskCount();
                        }
                        if ((taskCount.getTaskState() == TaskInfo.TaskState.RUNNING
                                || taskCount.getTaskState() == TaskInfo.TaskState.FINISHED
                                || taskCount.getTaskState() == TaskInfo.TaskState.FAILED)
                                && taskCount.hasErrors()) {
                            errorFlag = 1;
                        }                    }
                }

                view.setCount(ModuleMenuView.Module.DATA_MOVER, String.valueOf(activeTaskCount));
                view.setStatusIndicator(ModuleMenuView.Module.DATA_MOVER, errorFlag != 0 ? ModuleMenuView.Status.YELLOW : ModuleMenuView.Status.GREEN);
                if (systemStatDataCache.hasDataStateChanged(CALLER_ID, SystemStats.StatGroupType.DATA_MOVER_STATS.name())) {
                    // A data mover change is announced as TASK_STATE, the same type used for the
                    // task group.
                    eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.TASK_STATE, CALLER_ID));
                }

                // The device count is unassociated plus registered devices; the actionable sum
                // below is a separate figure.
                view.setCount(ModuleMenuView.Module.DEVICES, String.valueOf(result.getUnassociatedDeviceCount() + result.getRegisteredDeviceCount()));
                // Six problem categories are added together; any non-zero total turns the
                // indicator yellow. For example, 1 defective plus 2 unformatted devices gives 3,
                // YELLOW, and 3 passed to setActionableDevices.
                int actionableDeviceCount = result.getDefectiveDeviceCount() + result.getNotOnlineEmptyUndefectiveDeviceCount() + result.getUnmountedAvailableDeviceCount() +
                                            result.getOfflineUndefectiveDeviceCount() + result.getOnlineUnavailableUndefectiveDeviceCount() + result.getUnformattedDeviceCount();
                view.setStatusIndicator(ModuleMenuView.Module.DEVICES, (actionableDeviceCount > 0) ? ModuleMenuView.Status.YELLOW : ModuleMenuView.Status.GREEN);
                view.setActionableDevices(actionableDeviceCount);
                if (systemStatDataCache.hasDataStateChanged(CALLER_ID, SystemStats.StatGroupType.DEVICE_STATS.name())) {
                    eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.DEVICE_STATE, CALLER_ID));
                }

                // Arguments are passed in the order info, warn, error, silenced, acknowledged.
                AlertsCounter counter = new AlertsCounter(
                    result.getActiveInfoAlertCount(),
                    result.getActiveWarnAlertCount(),
                    result.getActiveErrorAlertCount(),
                    result.getSilencedAlertCount(),
                    result.getAcknowledgedAlertCount());
                view.setCount(ModuleMenuView.Module.ALERTS, String.valueOf(counter.getAllActiveAlertsCount()));
                // The three checks run in order, so the last match wins. warn 0 and error 0 gives
                // GREEN; warn 2 and error 0 gives GREEN then YELLOW; warn 2 and error 1 skips
                // GREEN, sets YELLOW and ends on RED.
                if (counter.getWarnAlerts() == 0 || counter.getErrorAlerts() == 0) {
                    view.setStatusIndicator(ModuleMenuView.Module.ALERTS, ModuleMenuView.Status.GREEN);
                }
                if (counter.getWarnAlerts() > 0) {
                    view.setStatusIndicator(ModuleMenuView.Module.ALERTS, ModuleMenuView.Status.YELLOW);
                }
                if (counter.getErrorAlerts() > 0) {
                    view.setStatusIndicator(ModuleMenuView.Module.ALERTS, ModuleMenuView.Status.RED);
                }
                view.setAlerts(counter);
                if (systemStatDataCache.hasDataStateChanged(CALLER_ID, SystemStats.StatGroupType.ALERT_STATS.name())) {
                    eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.ALERT_STATE, CALLER_ID));
                }

                view.setCount(ModuleMenuView.Module.CLIENTS, String.valueOf(result.getClientCount()));
                if (systemStatDataCache.hasDataStateChanged(CALLER_ID, SystemStats.StatGroupType.CLIENT_STATS.name())) {
                    eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.CLIENT_STATE, CALLER_ID));
                }

                // The count covers available and unavailable services; a single unavailable one
                // turns the indicator yellow.
                view.setCount(ModuleMenuView.Module.SERVICES, String.valueOf(result.getAvailableServiceCount() + result.getUnavailableServiceCount()));
                view.setStatusIndicator(ModuleMenuView.Module.SERVICES, (result.getUnavailableServiceCount() > 0) ? ModuleMenuView.Status.YELLOW : ModuleMenuView.Status.GREEN);
                if (systemStatDataCache.hasDataStateChanged(CALLER_ID, SystemStats.StatGroupType.SERVICE_STATS.name())) {
                    eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.SERVICE_STATE, CALLER_ID));
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                // Failures are only reported; every counter keeps its previous value until a later
                // refresh succeeds.
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * A failure is ignored without a call to the error handler, so the links from the last success
     * stay shown.
     */
    private void requestLinksToServices() {
        if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLI_AND_API_LINKS)) {
            return;
        }
        rpcService.getLinksToServices(new AsyncCallback<LinksToServices>() {
            @Override
            public void onSuccess(LinksToServices linksToServices) {
                view.setLinksToServices(linksToServices);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // fail silently.
            }
        });
    }

    /**
     * Calls Tools.reload(true) whether the logout succeeds or fails; on failure the error is
     * reported first.
     */
    private void requestLogOut() {
        rpcService.userLogout(new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Tools.reload(true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                rpcErrorHandler.handleRpcError(throwable);
                Tools.reload(true);
            }
        });
    }

    /**
     * Success needs no menu update, so that callback is empty; only failures reach the error
     * handler.
     */
    private void requestPasswordChange(UserParameter userParameter) {
        rpcService.updateUserOwnParameters(userParameter, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onFailure(Throwable throwable) {
                rpcErrorHandler.handleRpcError(throwable);
            }
        });
    }

    /**
     * supportTicketId may be null. On success the view shows GENERATING with that ticket id, but
     * no dump id or upload status code yet.
     */
    private void requestSupportDump(@Nullable Integer supportTicketId) {
        if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SUPPORT_DUMP)) {
            return;
        }
        rpcService.generateAsyncSupportDump(supportTicketId, new AsyncCallback<Void>() {
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
            @Override
            public void onSuccess(Void result) {
                view.setSupportDumpStatus(GetSupportDumpStatusResponse.Status.GENERATING, null, supportTicketId, null);
            }
        });
    }

    /**
     * After a successful cancel the view is set to NOT_FOUND with all other details null; without
     * the privilege nothing is sent.
     */
    private void cancelSupportDump() {
        if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SUPPORT_DUMP)) {
            return;
        }
        rpcService.cancelSupportDump(new AsyncCallback<Void>() {
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
            @Override
            public void onSuccess(Void result) {
                view.setSupportDumpStatus(GetSupportDumpStatusResponse.Status.NOT_FOUND, null, null, null);
            }
        });
    }

    /**
     * Runs on every refresh, so the support-dump display follows the server's status at each timer
     * tick and navigation. All four fields are copied from the response as given.
     */
    private void checkSupportDump() {
        if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SUPPORT_DUMP)) {
            return;
        }
        rpcService.getSupportDumpStatus(new AsyncCallback<GetSupportDumpStatusResponse>() {
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }
            @Override
            public void onSuccess(GetSupportDumpStatusResponse result) {
                view.setSupportDumpStatus(result.getStatus(), result.getSupportDumpId(), result.getSupportTicketId(), result.getS3UploadStatusCode());
            }
        });
    }

    /**
     * Used only by updateSystemStats; without MENU_DATA, counts and indicators keep their previous
     * values.
     */
    private boolean isMenuFeatureAvailable() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.MENU_DATA);
    }
}
