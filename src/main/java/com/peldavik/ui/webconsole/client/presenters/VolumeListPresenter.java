/*
 * Builds and keeps current the volume list page, where volumes are grouped by tenant and can be
 * filtered, sorted and expanded. The constructor connects each view event either to a navigation
 * step, which copies the current VolumeListState, changes it and goes to it, or to an RPC call
 * that shows a message and calls refresh(true) on success. Each refresh runs a chain of cache
 * requests in the order quota, label, tenant, volume, with a SequentialCall carrying the step and
 * the tenant list between callbacks. The volume step builds the entries, filters and sorts them,
 * and hands them to the view. It then sends the follow-up requests for details, metrics,
 * accounting and snapshots of the expanded entries. start must run before onStop, because start
 * creates the auto-refresh timer and the event handler that onStop tears down, and currentState
 * must be set by onNewApplicationState before a refresh loads anything.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.DirectoryServiceDataCache;
import com.peldavik.ui.webconsole.client.data.ExternalStorageLocationDataCache;
import com.peldavik.ui.webconsole.client.data.LabelDataCache;
import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.QuotaDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.TenantDataCache;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeDataCache;
import com.peldavik.ui.webconsole.client.data.VolumeMappingDataCache;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.tasks.MaintenanceTaskDataCache;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.state.VolumeListState;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.MaxQuotaUsage;
import com.peldavik.ui.webconsole.client.ui.volumes.UiVolume;
import com.peldavik.ui.webconsole.client.ui.volumes.VolumeFilter;
import com.peldavik.ui.webconsole.client.ui.volumes.VolumeListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.SubjectList;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.GetLatestEventRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerResponse;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.policies.CreatePolicyRuleRequest;
import com.peldavik.ui.webconsole.shared.policies.FilterPolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicyScope;
import com.peldavik.ui.webconsole.shared.policies.VolumeEncryptionPolicy;
import com.peldavik.ui.webconsole.shared.policies.VolumeScope;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.BucketRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateMirroredVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.GetTenantResponse;
import com.peldavik.ui.webconsole.shared.volumes.GetVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

// Presenter for the volume list. It interacts with the view and updates the
// model using the RPC service.
public class VolumeListPresenter extends AbstractListPresenter {

  /**
   * GWT generates the implementation of this interface through GWT.create in MESSAGES. Each
   * numbered placeholder is filled from the method argument at that position, so {0} is the first
   * argument and {1} is the second, whatever order they appear in within the text.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Volume \"{0}\" successfully updated.")
    @LocalizableResource.Description("Notification message")
    String updatedVolume(String volume);

    @DefaultMessage("Tenant domain configuration \"{0}\" successfully created.")
    @LocalizableResource.Description("Notification message")
    String createdTenant(String tenant);

    @DefaultMessage("Tenant domain configuration \"{0}\" successfully updated.")
    @LocalizableResource.Description("Notification message")
    String updatedTenant(String tenant);

    @DefaultMessage("Tenant domain \"{0}\" already exists. Choose another name.")
    @LocalizableResource.Description("Notification message")
    String domainNameExists(String tenant);

    @DefaultMessage("Tenant domain configuration \"{0}\" successfully deleted.")
    @LocalizableResource.Description("Notification message")
    String deleted(String tenant);

    @DefaultMessage("Volume \"{0}\" successfully unpublished")
    @LocalizableResource.Description("Notification message")
    String unpublished(String volume);

    @DefaultMessage("Volume successfully created.")
    @LocalizableResource.Description("Notification message")
    String createVolume();

    @DefaultMessage("Remote volume successfully mirrored.")
    @LocalizableResource.Description("Notification message")
    String createMirroredVolume();

    @DefaultMessage("Mirrored volume {0} successfully disconnected.")
    @LocalizableResource.Description("Notification message")
    String disconnectSuccess(String volume);

    @DefaultMessage("Volume(s) successfully scheduled for deletion and data erasure.")
    @LocalizableResource.Description("Notification message")
    String eraseSuccess();

    /**
     * The suffix is placed directly after "Labels" with no space between them, so the caller
     * supplies the leading space. For example, the suffix " for volume \"data\"" gives: Labels for
     * volume "data" successfully updated. An empty suffix gives: Labels successfully updated.
     */
    @DefaultMessage("Labels{0} successfully updated.")
    @LocalizableResource.Description("Notification message")
    String labelsUpdated(String suffix);

    @DefaultMessage("Scheduled erasure of volume(s) successfully cancelled")
    @LocalizableResource.Description("Notification message")
    String cancelEraseSuccess();

    /**
     * createVolume fills this with the volume name and a tag built from the chosen policies, then
     * passes the result through PolicyUtils.convertToValidPolicyName. For example, a volume "data"
     * with only encryption set gives Volume-data-encryption.
     */
    @DefaultMessage("Volume-{0}-{1}")
    @LocalizableResource.Description("Policy name")
    String name(String volumeName, String policyPrefix);

    @DefaultMessage("This policy rule was created via the volume creation dialog.")
    @LocalizableResource.Description("Policy description")
    String policyDescription();

    @DefaultMessage("Key Store successfully initialized and unlocked")
    @LocalizableResource.Description("Message")
    String initAndUnlockKeyStore();

    @DefaultMessage("Key Store successfully initialized")
    @LocalizableResource.Description("Message")
    String initKeyStore();

    @DefaultMessage("Key Store successfully unlocked")
    @LocalizableResource.Description("Message")
    String unlockKeyStore();

    /**
     * The placeholders run in reverse order of the arguments. snapshotCreated("data", "snap1")
     * reads: Snapshot "snap1" for volume "data" successfully created.
     */
    @DefaultMessage("Snapshot \"{1}\" for volume \"{0}\" successfully created.")
    @LocalizableResource.Description("Notification message")
    String snapshotCreated(String name, String originalName);

    /**
     * This is shown after the erase task is accepted, not after the erasure itself finishes. The
     * snapshot name, which is the second argument, appears without quotes.
     */
    @DefaultMessage("Erase snapshot {1} for volume \"{0}\" task successfully submitted.")
    @LocalizableResource.Description("Notification message")
    String snapshotDeleted(String name, String originalName);

    @DefaultMessage("Snapshot {1} for volume \"{0}\" successfully updated.")
    @LocalizableResource.Description("Notification message")
    String snapshotUpdated(String name, String originalName);

    /**
     * The second argument is the mirror volume uuid that unregisterVolumeMirrors passes, and the
     * first is the source volume name, or its uuid when the name cannot be resolved.
     */
    @DefaultMessage("Mirror {1} for volume \"{0}\" successfully disconnected.")
    @LocalizableResource.Description("Notification message")
    String volumeMirrorDisconnected(String name, String mirrorName);
  }

  /**
   * Holds the state of one refresh chain. refresh creates a new instance for each run, and each
   * callData step sets the call type of the next step on it before calling callData again with the
   * same object. Two refreshes that overlap therefore run separate chains and never share step
   * state.
   */
  public static class SequentialCall {
    /**
     * The order in which the constants are declared is not the order in which the steps run. The
     * switch in callData and the setCallType calls in its callbacks set the sequence.
     */
    public static enum CallType {
      QUOTA, TENANT, VOLUME, LABEL
    }

    /**
     * This stays null until the TENANT step stores the tenant list from its response. The VOLUME
     * step reads it to build the tenant map.
     */
    private List<TenantDescriptor> tenants;

    private CallType callType;

    public List<TenantDescriptor> getTenants() {
      return tenants;
    }

    public CallType getCallType() {
      return callType;
    }

    public void setTenants(List<TenantDescriptor> tenants) {
      this.tenants = tenants;
    }

    public void setCallType(CallType callType) {
      this.callType = callType;
    }
  }

  /**
   * This is static, so all presenter instances share the same generated message set.
   */
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * The caches use this id to track, per caller, whether the data has changed since this presenter
   * last looked. The same id tags the DataChangeEvents this presenter fires, so its own handler
   * can recognise them and skip them.
   */
  private static final String CALLER_ID = VolumeListPresenter.class.getSimpleName();

  public static final String NO_VOLUME_LIST = "no volume list available";

  /**
   * This is the auto-refresh period, and also the delay the refresh button restarts the timer
   * with.
   */
  private static final int ENTRY_TTL_MS = 30000;

  /**
   * This is applied only to directoryServiceDataCache, in the constructor. 30000 ms is 30 seconds,
   * the same as the auto-refresh period.
   */
  private static final int CACHE_TTL_MS = 30000;

  /**
   * Every top-consumer request caps its result at this many consumers, for tenants and for volumes
   * alike.
   */
  private static final int TOP_CONSUMER_LIMIT = 10;

  /**
   * The static blocks fill these lists once when the class loads. The request builders then copy
   * them in through addAll. Tenant scopes ask for users, groups and failure domains.
   */
  private static final List<Entity.Type> ONLY_CONSUMER_TYPES_TENANT = new ArrayList<>();
  static {
    ONLY_CONSUMER_TYPES_TENANT.add(Entity.Type.USER);
    ONLY_CONSUMER_TYPES_TENANT.add(Entity.Type.GROUP);
    ONLY_CONSUMER_TYPES_TENANT.add(Entity.Type.FAILURE_DOMAIN);
  }

  /**
   * Volume scopes ask for the same consumer types as tenant scopes, plus external storage.
   */
  private static final List<Entity.Type> ONLY_CONSUMER_TYPES_VOLUME = new ArrayList<>();
  static {
    ONLY_CONSUMER_TYPES_VOLUME.add(Entity.Type.USER);
    ONLY_CONSUMER_TYPES_VOLUME.add(Entity.Type.GROUP);
    ONLY_CONSUMER_TYPES_VOLUME.add(Entity.Type.FAILURE_DOMAIN);
    ONLY_CONSUMER_TYPES_VOLUME.add(Entity.Type.EXTERNAL_STORAGE);
  }

  /**
   * Both tenant and volume consumption requests are limited to logical disk space, physical disk
   * space and file count.
   */
  private static final List<AccountingResource.Type> ONLY_RESOURCE_TYPES = new ArrayList<>();
  static {
    ONLY_RESOURCE_TYPES.add(AccountingResource.Type.LOGICAL_DISK_SPACE);
    ONLY_RESOURCE_TYPES.add(AccountingResource.Type.PHYSICAL_DISK_SPACE);
    ONLY_RESOURCE_TYPES.add(AccountingResource.Type.FILE_COUNT);
  }

  private final PlaceController placeController;

  private final VolumeListView view;

  private final IsWidget mainPageWidget;

  private final VolumeDataCache volumeDataCache;

  private final MaintenanceTaskDataCache taskDataCache;

  private final DirectoryServiceDataCache directoryServiceDataCache;

  private final TenantDataCache tenantDataCache;

  private final QuotaDataCache quotaDataCache;

  private final XssuiServiceAsync rpcService;

  private final RpcErrorHandler rpcErrorHandler;

  private final UserPrivileges userPrivileges;

  private final NotificationBar notificationPanel;

  /**
   * onNewApplicationState sets this from the place. It stays null until the first place arrives,
   * and refresh does nothing while it is null. Callbacks read it when their response arrives, so
   * if the place changes during a refresh, the newer state is the one used.
   */
  private VolumeListState currentState;

  /**
   * Only needViewReset writes this field. A null value means the list has not been shown yet,
   * which forces a view reset.
   */
  private VolumeListState previousState;

  /**
   * autoRefresh creates the timer during start. The refresh observer and onStop call methods on it
   * without checking for null, so both depend on start having run first.
   */
  private Timer autoRefreshTimer;

  private TenantResolver tenantResolver;

  private VolumeResolver volumeResolver;

  private VolumeMappingDataCache volumeMappingDataCache;

  private ExternalStorageLocationDataCache externalStorageLocationDataCache;

  private LabelDataCache labelDataCache;

  private LabelResolver labelResolver;

  /**
   * A null value means no handler is registered. start uses this to avoid adding the handler
   * twice, and onStop sets the field back to null.
   */
  private HandlerRegistration dataChangedEventHandler;

  /**
   * start sets this field. The VOLUME step and processCreateTaskRequest use it to fire
   * DataChangeEvents.
   */
  private EventBus eventBus;

  private boolean holdRefresh;

  /**
   * Stores the injected collaborators, sets the lifetime of the directory service cache, and
   * registers one observer for each view event. The observers only route the event: navigation
   * events go through placeController, and actions go to the RPC service or a cache.
   */
  @Inject
  public VolumeListPresenter(
          VolumeListView view,
          @VolumeListView.VolumeListWidget IsWidget mainPageWidget,
          GoToTargetObserver observer,
          VolumeDataCache volumeDataCache,
          MaintenanceTaskDataCache taskDataCache,
          QuotaDataCache quotaDataCache,
          VolumeMappingDataCache volumeMappingDataCache,
          DirectoryServiceDataCache directoryServiceDataCache,
          ExternalStorageLocationDataCache externalStorageLocationDataCache,
          LabelDataCache labelDataCache, LabelResolver labelResolver,
          TenantResolver tenantResolver, VolumeResolver volumeResolver,
          XssuiServiceAsync rpcService, TenantDataCache tenantDataCache,
          PlaceController placeController, UserPrivileges userPrivileges,
          NotificationBar notificationPanel,
          RpcErrorHandler rpcErrorHandler) {
    this.view = view;
    this.mainPageWidget = mainPageWidget;
    this.volumeDataCache = volumeDataCache;
    this.volumeMappingDataCache = volumeMappingDataCache;
    this.taskDataCache = taskDataCache;
    this.quotaDataCache = quotaDataCache;
    this.tenantDataCache = tenantDataCache;
    this.tenantResolver = tenantResolver;
    this.volumeResolver = volumeResolver;
    this.directoryServiceDataCache = directoryServiceDataCache;
    this.externalStorageLocationDataCache = externalStorageLocationDataCache;
    this.labelDataCache = labelDataCache;
    this.notificationPanel = notificationPanel;
    this.rpcService = rpcService;
    this.rpcErrorHandler = rpcErrorHandler;
    this.placeController = placeController;
    this.userPrivileges = userPrivileges;

    // The 30 second lifetime is set here, before any request, so the first directory service
    // lookup already uses it.
    this.directoryServiceDataCache.setCacheLifeTimeInMs(CACHE_TTL_MS);
    this.labelResolver = labelResolver;

    // The view toggles this flag, for example while the user works in the list. A refresh request
    // that comes in while the flag is set is dropped, not queued.
    view.addHoldRefreshListObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean value) {
        // While this is true, refresh() returns without doing anything, whether triggered by the
        // timer, an event or the user.
        holdRefresh = value;
      }
    });

    view.addExpandVolumeDetailsObserver(new Observer<String>() {
      @Override
      public void update(String volumeUuid) {
        // The state is copied from the current place and changed, and then navigated to. Expansion
        // goes through place history instead of changing the view directly. Clicking a second time
        // on the same uuid collapses it.
        VolumeListState targetState =
                new VolumeListState((VolumeListState) placeController.getWhere());
        // The set returned by the copied state is changed in place and then written back as a
        // list, because setExpandedEntries takes a List.
        Set<String> result = targetState.getExpandedEntries();
        if (result.contains(volumeUuid)) {
          result.remove(volumeUuid);
        } else {
          result.add(volumeUuid);
        }
        targetState.setExpandedEntries(new ArrayList<>(result));

        placeController.goTo(targetState);
      }
    });

    // Fetches a single tenant by id and hands it to the view's dialog. The shared tenant cache is
    // not involved.
    view.addRequestTenantObserver(new Observer<String>() {
      @Override
      public void update(String tenantId) {
        requestTenantForId(tenantId);
      }
    });

    // Only the sort criteria change in the copied state. No sorting happens here; the VOLUME step
    // reads the criteria from currentState on the next refresh.
    view.addSortByObserver(new Observer<SortingCriteria>() {
      @Override
      public void update(SortingCriteria sort) {
        VolumeListState targetState =
                new VolumeListState((VolumeListState) placeController.getWhere());
        targetState.setSortCriteria(sort);
        placeController.goTo(targetState);
      }
    });

    // The text the user typed is parsed with the tenant and label resolvers and stored in URL form
    // in the place. The VOLUME step parses it back with parseUrlFormat and writes the text form
    // into the view again.
    view.addFilterObserver(new Observer<FilterAction>() {
      @Override
      public void update(FilterAction filter) {
        VolumeListState newState =
                new VolumeListState((VolumeListState) placeController.getWhere());
        newState.setFilter(VolumeFilter.parseTextFormat(filter.getValue(), tenantResolver, labelResolver)
                .toUrlFormat());
        placeController.goTo(newState);
      }
    });

    // The flag from the view is passed straight through. True bypasses the cached data, and false
    // lets the caches answer from memory.
    view.addRefreshObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean forceCacheRefresh) {
        refresh(forceCacheRefresh);
        // A manual refresh restarts the auto-refresh period, so the next automatic refresh comes a
        // full ENTRY_TTL_MS later.
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
      }
    });

    view.addEraseVolumeObserver(new Observer<EraseVolumeRequest>() {
      @Override
      public void update(EraseVolumeRequest req) {
        eraseVolumeAssistant(req);
      }
    });

    view.addCreateVolumeObserver(new Observer<CreateVolumeRequest>() {
      @Override
      public void update(CreateVolumeRequest req) {
        createVolume(req);
      }
    });

    view.addCreateMirroredVolumeObserver(new Observer<CreateMirroredVolumeRequest>() {
      @Override
      public void update(CreateMirroredVolumeRequest req) {
        createMirroredVolume(req);
      }
    });

    // disconnectMirroredVolumes runs the volumes one request at a time over this iterator, so the
    // list the view passes in is emptied as the requests complete.
    view.addDisconnectMirroredVolumeObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> volumes) {
        // The progress total is the number of volumes chosen. The iterator removes from this list
        // as each request finishes.
        disconnectMirroredVolumes(volumes.iterator(), new NotificationBar.ActionProgress(
                "Disconnect of mirrored volume", volumes.size()));
      }
    });

    // Each request names a source volume and a mirror volume uuid. They run one at a time, with a
    // shared progress counter set to the number of requests.
    view.addUnregisterVolumeMirrorsObserver(new Observer<List<UnregisterVolumeMirrorRequest>>() {
      @Override
      public void update(@Nullable List<UnregisterVolumeMirrorRequest> requests) {
        unregisterVolumeMirrors(requests.iterator(), new NotificationBar.ActionProgress(
                "Disconnect volume mirror", requests.size()));
      }
    });

    view.addUpdateVolumeObserver(new Observer<UpdateVolumeRequest>() {
      @Override
      public void update(UpdateVolumeRequest req) {
        updateVolume(req);
      }
    });

    view.addCreateTaskObserver(new Observer<CreateTaskRequest>() {
      @Override
      public void update(CreateTaskRequest req) {
        processCreateTaskRequest(req);
      }
    });

    // The given list replaces the expanded groups rather than toggling one group, so the view
    // sends the complete set it wants open.
    view.addExpandGroupObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> groups) {
        VolumeListState targetState =
                new VolumeListState((VolumeListState) placeController.getWhere());
        targetState.setExpandedGroups(groups);
        placeController.goTo(targetState);
      }
    });

    // Every expanded volume entry is collapsed. The expanded groups are replaced only when a list
    // is given, so a null argument keeps the current groups open.
    view.addCollapseAllObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> groups) {
        VolumeListState targetState =
                new VolumeListState((VolumeListState) placeController.getWhere());
        targetState.setExpandedEntries(new ArrayList<String>());
        if (groups != null) {
          targetState.setExpandedGroups(groups);
        }
        placeController.goTo(targetState);
      }
    });

    view.addCreateTenantObserver(new Observer<CreateTenantRequest>() {
      @Override
      public void update(CreateTenantRequest req) {
        requestCreateTenant(req);
      }
    });

    view.addUpdateTenantObserver(new Observer<TenantConfig>() {
      @Override
      public void update(TenantConfig req) {
        requestTenantUpdate(req);
      }
    });

    // All delete requests are sent at once without waiting for each other. A failure is reported
    // for its own tenant and does not stop the others.
    view.addDeleteTenantObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> tenants) {
        for (final String tenant : tenants) {
          // Each tenant is deleted in its own request. Every success refreshes the list on its
          // own, so a multi-delete refreshes once per tenant.
          tenantDataCache.deleteTenant(tenant, new AsyncCallback<Void>() {
            @Override
            public void onFailure(Throwable cause) {
              rpcErrorHandler.handleRpcError(cause);
            }

            @Override
            public void onSuccess(Void result) {
              notificationPanel.showMessage(MESSAGES.deleted(tenant), NotificationBar.MessageType.STATUS);
              refresh(true);
            }
          });
        }
      }
    });

    // The volume name is looked up through volumeResolver only after the unpublish succeeds, so
    // the message uses whatever name the resolver knows at that moment.
    view.addUnpublishVolumeObserver(new Observer<BucketRequest>() {
      @Override
      public void update(final BucketRequest request) {
        rpcService.unpublishVolume(request, new AsyncCallback<Void>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(Void result) {
            notificationPanel.showMessage(
                    MESSAGES.unpublished(volumeResolver.getVolumeName(request
                            .getVolumeUuid())), NotificationBar.MessageType.STATUS);
            refresh(true);
          }
        });
      }
    });

    // Works like the expand observer, but the ids are first copied into a new HashSet, so the list
    // held by the copied state is not changed before the new list is set.
    view.addShowGroupDetailsObserver(new Observer<String>() {
      @Override
      public void update(String tenantId) {
        VolumeListState targetState =
                new VolumeListState((VolumeListState) placeController.getWhere());

        // The toggle removes an id that is already open and adds one that is not. For example,
        // with {t1} open, clicking t1 leaves {} and clicking t2 gives {t1, t2}.
        Set<String> result = Sets.newHashSet(targetState.getTenantsWithOpenDetails());
        if (result.contains(tenantId)) {
          result.remove(tenantId);
        } else {
          result.add(tenantId);
        }
        targetState.setTenantsWithOpenDetails(Lists.newArrayList(result));

        placeController.goTo(targetState);
      }
    });

    // The server returns the name of the new snapshot, which goes into the message. The volume
    // uuid stands in when the resolver has no name or an empty one for the volume.
    view.addCreateSnapshotObserver(new Observer<CreateSnapshotRequest>() {
      @Override
      public void update(final CreateSnapshotRequest value) {
        rpcService.createSnapshot(value.getVolumeUuid(), value.getName(), value.getComment(),
                value.isPinned(), new AsyncCallback<String>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(String snapshotName) {
            String volumeName = volumeResolver.getVolumeName(value.getVolumeUuid());
            notificationPanel.showMessage(
                    MESSAGES.snapshotCreated(Strings.isNullOrEmpty(volumeName) ? value.getVolumeUuid() : volumeName, snapshotName),
                    NotificationBar.MessageType.STATUS);
            refresh(true);
          }
        });
      }
    });

    // Loads snapshots for a dialog. On failure the view gets a null list with the third argument
    // true, while on success it gets the sorted list with false.
    view.addRequestSnapshotListObserver(new Observer<String>() {
      @Override
      public void update(final String volumeUuid) {
        rpcService.getSnapshotList(volumeUuid, new AsyncCallback<List<VolumeSnapshot>>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
            view.setSnapshotsForDialog(volumeUuid, null, true);
          }

          @Override
          public void onSuccess(List<VolumeSnapshot> snapshots) {
            // The snapshot list is sorted in place, newest first, before it goes to the dialog.
            Collections.<VolumeSnapshot>sort(snapshots, SORT_BY_NEWEST_SNAPSHOT);
            view.setSnapshotsForDialog(volumeUuid, snapshots, false);
          }
        });
      }
    });

    // Erases run one at a time through eraseSnapshots, which shows progress and refreshes once
    // after the last one.
    view.addEraseSnapshotObserver(new Observer<List<EraseSnapshotRequest>>() {
      @Override
      public void update(List<EraseSnapshotRequest> requests) {
        eraseSnapshots(requests.iterator(), new NotificationBar.ActionProgress(
                "Erase snapshot", requests.size()));
      }
    });

    view.addUpdateSnapshotObserver(new Observer<List<UpdateSnapshotRequest>>() {
      @Override
      public void update(@Nullable List<UpdateSnapshotRequest> requests) {
        updateSnapshots(requests.iterator(), new NotificationBar.ActionProgress(
                "Update snapshot", requests.size()));
      }
    });

    // A failure is not reported through rpcErrorHandler. The view just gets a null result together
    // with the uuids it asked for.
    view.addRequestRemoteVolumeNamesObserver(new Observer<List<String>>() {
      @Override
      public void update(final List<String> volumeUuids) {
        rpcService.listRemoteVolumeNames(volumeUuids, new AsyncCallback<List<VolumeMappingInfo>>() {
          @Override
          public void onFailure(Throwable caught) {
            view.setDialogsRemoteVolumes(null, volumeUuids);
          }

          @Override
          public void onSuccess(List<VolumeMappingInfo> result) {
            view.setDialogsRemoteVolumes(result, volumeUuids);
          }
        });
      }
    });

    // As with remote volume names, a failure only hands null to the label dialog for the requested
    // entity type, with no error shown.
    view.addRequestLabelsObserver(new Observer<GetLabelsRequest>() {
      @Override
      public void update(final GetLabelsRequest value) {
        rpcService.getLabels(value, new AsyncCallback<List<Label>>() {

          @Override
          public void onFailure(Throwable caught) {
            view.setLabelsDialogBox(value.getEntityType(), null);

          }

          @Override
          public void onSuccess(List<Label> result) {
            view.setLabelsDialogBox(value.getEntityType(), result);

          }
        });
      }
    });

    // Gathers the label names used in the scopes of every policy rule for one entity type, so the
    // view can offer them. The names are collected into a set, so a label used by several rules
    // appears once.
    view.addRequestLabelsFromPoliciesObserver(new Observer<Label.EntityType>() {
      @Override
      public void update(final Label.EntityType entityType) {
        // Without read access to policy rules, this returns silently and the view gets no policy
        // labels.
        if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
          return;
        }

        rpcService.getPolicyRules(new FilterPolicyRulesRequest.Builder().build(),
                new AsyncCallback<List<PolicyRule>>() {

          @Override
          public void onFailure(Throwable caught) {
            Tools.log("Failed to fetch the policy rules: " + caught.getMessage());
          }

          @Override
          public void onSuccess(List<PolicyRule> result) {
            Set<String> labelNames = new HashSet<>();
            // A rule with no scope is skipped. For an entity type other than tenant or volume,
            // nothing is collected and the view gets an empty set.
            for (PolicyRule pr : result) {
              PolicyScope scope = pr.getScope();
              if (scope == null) {
                continue;
              }
              if (entityType == Label.EntityType.TENANT) {
                List<String> tenantLabelNames = scope.extractTenantLabelNames();
                if (tenantLabelNames != null && !tenantLabelNames.isEmpty()) {
                  labelNames.addAll(tenantLabelNames);
                }
              } else if (entityType == Label.EntityType.VOLUME) {
                List<String> volumeLabelNames = scope.extractVolumeLabelNames();
                if (volumeLabelNames != null && !volumeLabelNames.isEmpty()) {
                  labelNames.addAll(volumeLabelNames);
                }
              }
            }
            // The view receives the entity type together with the names, so it can tell which
            // dialog the answer belongs to.
            view.setLabelsFromPolicies(new EnumKeyAndValue<>(entityType, labelNames));
          }
        });
      }
    });

    // After a successful save, the whole label cache for tenants and volumes is reloaded and the
    // view is told to redraw labels. A status message is also shown. There is no full list refresh
    // here.
    view.addSetLabelObserver(new Observer<SetLabelsRequest>() {
      @Override
      public void update(final SetLabelsRequest value) {
        rpcService.setLabels(value, new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(Void result) {
            // always refresh all labels
            labelDataCache.sendRequest(true, CALLER_ID,
                    new GetLabelsRequest.Builder().scope(GetLabelsRequest.RequestScope.TENANT_AND_VOLUME).build(),
                    new AbstractDataModel.ResponseCallback<List<Label>>() {

                      @Override
                      public void onSuccess(List<Label> data) {
                        // Refresh everything that uses labels
                        view.refreshLabels();
                      }

                      @Override
                      public void onFailure(Throwable cause) {
                        rpcErrorHandler.handleRpcError(cause);
                      }

                      @Override
                      public void onCancelled() {}
                    });

            // The message names the entity of the first label only. If no labels were sent, no
            // message is shown at all.
            String suffix = "";
            // The label list is read only when the request is not null and has at least one label.
            // The entity of its first label names the target in the message.
            if (value != null && !value.getLabels().isEmpty()) {
              Label label = value.getLabels().get(0);
              if (label.getEntityType() == Label.EntityType.VOLUME) {
                String volumeName = volumeResolver.getVolumeName(label.getEntityId());
                suffix =
                        " for volume \"" + (volumeName == null ? label.getEntityId() : volumeName)
                                + "\"";
              } else if (label.getEntityType() == Label.EntityType.TENANT) {
                String tenantName = tenantResolver.getTenantName(label.getEntityId());
                suffix =
                        " for tenant \"" + (tenantName == null ? label.getEntityId() : tenantName)
                                + "\"";
              }

              notificationPanel.showMessage(MESSAGES.labelsUpdated(Strings.isNullOrEmpty(suffix) ? "" : suffix),
                      NotificationBar.MessageType.STATUS);
            }
          }
        });
      }
    });

    // All selected volumes go out in one request, so a single success or failure covers the whole
    // batch.
    view.addCancelErasureObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> value) {
        rpcService.cancelVolumeErasure(value, new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(Void result) {
            notificationPanel.showMessage(MESSAGES.cancelEraseSuccess(),
                    NotificationBar.MessageType.STATUS);
            refresh(true);
          }
        });
      }
    });

    // The single quota is wrapped in a list for the batch RPC. A success shows no message and only
    // refreshes, which reloads the quota cache.
    view.addSaveOrUpdateQuotaObserver(new Observer<Quota>() {
      @Override
      public void update(Quota quota) {
        rpcService.setQuota(Lists.newArrayList(quota), new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(Void result) {
            refresh(true);
          }
        });
      }
    });

    // Only the three listed actions show a message on success. Any other action succeeds silently,
    // and no refresh follows.
    view.addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {
      @Override
      public void update(final KeyStoreActionRequest value) {
        rpcService.requestKeyStoreAction(value, new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(Void result) {
            // Only show notifications on success
            if (value.getAction() == KeyStoreActionRequest.KeystoreAction.INIT_AND_UNLOCK) {
              notificationPanel.showMessage(MESSAGES.initAndUnlockKeyStore(),
                      NotificationBar.MessageType.STATUS);
            } else if (value.getAction() == KeyStoreActionRequest.KeystoreAction.CREATE_MASTER_KEY) {
              notificationPanel.showMessage(MESSAGES.initKeyStore(), NotificationBar.MessageType.STATUS);
            } else if (value.getAction() == KeyStoreActionRequest.KeystoreAction.UNLOCK) {
              notificationPanel.showMessage(MESSAGES.unlockKeyStore(), NotificationBar.MessageType.STATUS);
            }
          }
        });
      }
    });

    // This is the start of the analyze flow. requestAnalyzeVolume returns at once without feature
    // access, and so do the progress and cancel observers below.
    view.addRequestAnalyzeQuery(new Observer<AnalyzeVolumeRequest>() {
      @Override
      public void update(@Nullable AnalyzeVolumeRequest request) {
        requestAnalyzeVolume(request);
      }
    });

    view.addRequestQueryProgress(new Observer<String>() {
      @Override
      public void update(@Nullable String queryId) {
        requestQueryProgress(queryId);
      }
    });

    view.addCancelQuery(new Observer<String>() {
      @Override
      public void update(@Nullable String queryId) {
        requestCancelQuery(queryId);
      }
    });

    // Passing true makes the cache request bypass stored data and lets the answer reach the view,
    // unlike the false call made during a refresh.
    view.addRequestExternalStorageLocations(new Observer<Void>() {
      @Override
      public void update(@Nullable Void value) {
        requestExternalStorageLocations(true);
      }
    });

    // The navigation observer is handed to the view unchanged, with no wrapping by this presenter.
    view.addGoToTargetObserver(observer);
  }

  /**
   * Must follow start, which creates the timer and the handler that are torn down here. The
   * handler field is set back to null so that the next start registers a fresh handler.
   */
  public void onStop() {
    autoRefreshTimer.cancel();
    dataChangedEventHandler.removeHandler();
    dataChangedEventHandler = null;
    view.reset();
    super.stop();
  }

  /**
   * The order matters. The event bus is stored before anything can fire an event. super.start runs
   * before refresh(false), which returns early unless isActive() is true. The timer is created
   * before the first refresh.
   */
  public void start(AcceptsOneWidget widget, EventBus eventBus) {
    this.eventBus = eventBus;
    widget.setWidget(mainPageWidget);
    super.start();
    // The handler is registered only once per start. onStop removes it and sets it to null so the
    // next start adds it again.
    if (dataChangedEventHandler == null) {
      dataChangedEventHandler =
              eventBus.addHandler(DataChangeEvent.TYPE, new DataChangeEvent.Handler() {

                @Override
                public void onDataChange(DataChangeEvent event) {
                  // This presenter's own events are ignored to avoid a refresh loop with the event
                  // it fires after volume changes.
                  if (event.getCallerId().equals(CALLER_ID)) {
                    return;
                  }
                  if (event.getDataType() == DataChangeEvent.DataType.VOLUME_STATE) {
                    refresh(true);
                  }
                }
              });
    }
    // Scroll and selection are cleared on each start. Expanded entries and groups come from the
    // place state, so those survive.
    view.resetScroll();
    view.resetSelection();
    // Each start creates a new repeating timer. The timer from the previous start was cancelled in
    // onStop.
    autoRefresh();
    // This first load uses cached data where the caches have it. Later timer ticks force a reload.
    refresh(false);

  }

  /**
   * Called with each new place. Any Place that is not a VolumeListState would fail the cast.
   */
  @Override
  public void onNewApplicationState(Place newState) {
    currentState = (VolumeListState) newState;
    // Without access, the view is emptied and no data is loaded.
    if (!currentState.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }

    // A place change reloads from the caches without forcing a new fetch, since only the filter,
    // sort or expansion state has changed.
    refresh(false);
  }

  /**
   * The timer forces a cache refresh every 30000 ms. Its ticks still pass through refresh, so they
   * are skipped while the presenter is inactive or on hold.
   */
  private void autoRefresh() {
    autoRefreshTimer = new Timer() {
      @Override
      public void run() {
        refresh(true);
      }
    };
    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  @Override
  protected void refresh(boolean forceCacheRefresh) {
    // Nothing is fetched while the presenter is stopped, on hold, or before any place has been
    // set.
    if (!isActive()) {
      return;
    }

    if (holdRefresh) {
      return;
    }

    // The loading indicator is switched on here and switched off at the end of the chain, or when
    // the tenant or volume step fails, or when a stopped presenter ends the chain early.
    if (currentState != null) {
      view.showLoadingIndicator(true);

      // The encryption status request runs alongside the data chain and does not wait for it.
      requestEncryptionStatus();
      // A new SequentialCall with no call type set makes callData begin at the QUOTA step.
      callData(new SequentialCall(), forceCacheRefresh);
    }
  }

  @Override
  protected boolean needViewReset() {
    // The view resets on the first display, on a filter or sort change, or when the volume or
    // tenant data for the group changed since this caller last looked.
    boolean result =
            previousState == null || currentState.differsOnFilterOrSort(previousState)
                    || volumeDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())
                    || tenantDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup());
    // Recording the state here means a second call in the same refresh would compare the state
    // with itself and report no filter or sort change.
    previousState = currentState;
    return result;
  }

  private void callData(final SequentialCall call, final boolean forceCacheRefresh) {
    // A fresh SequentialCall has no call type, so every refresh starts with QUOTA. Each step then
    // sets the next type and calls back in, giving the order QUOTA, LABEL, TENANT, VOLUME. Each
    // step depends on the caches filled before it.
    SequentialCall.CallType callType = call.getCallType() == null ? SequentialCall.CallType.QUOTA : call.getCallType();
    // The four steps run one after another, not at once. Each step's callback calls callData again
    // with the next type, so at most one request of the chain is open at a time.
    switch (callType) {
      case QUOTA:
        // The quota request is built with no options set. The comparators later read the cached
        // quotas through getQuotaForVolume and getQuotaForTenant.
        quotaDataCache.sendRequest(forceCacheRefresh, CALLER_ID, new QuotaRequest.Builder().build(),
                new AbstractDataModel.ResponseCallback<List<Quota>>() {

                  @Override
                  public void onSuccess(List<Quota> data) {
                    if (!isActive()) {
                      view.showLoadingIndicator(false);
                      return;
                    }
                    // If the presenter stopped while the request was in flight, the chain ends
                    // here and only the loading indicator is cleared.
                    call.setCallType(SequentialCall.CallType.LABEL);
                    callData(call, forceCacheRefresh);
                  }

                  @Override
                  public void onFailure(Throwable cause) {
                    rpcErrorHandler.handleRpcError(cause);
                    // A quota failure does not stop the chain. The list is still built, and
                    // quota-based sorting then treats missing quotas as 0 usage.
                    call.setCallType(SequentialCall.CallType.LABEL);
                    callData(call, forceCacheRefresh);
                  }

                  @Override
                  public void onCancelled() {}
                });
        break;
      case LABEL:
        // Labels for both tenants and volumes are loaded in one request, so that the filter's
        // label resolver and the view can resolve labels before the volume list is built.
        labelDataCache.sendRequest(forceCacheRefresh, CALLER_ID,
                new GetLabelsRequest.Builder().scope(GetLabelsRequest.RequestScope.TENANT_AND_VOLUME).build(),
                new AbstractDataModel.ResponseCallback<List<Label>>() {

                  @Override
                  public void onSuccess(List<Label> data) {
                    if (!isActive()) {
                      view.showLoadingIndicator(false);
                      return;
                    }
                    call.setCallType(SequentialCall.CallType.TENANT);
                    callData(call, forceCacheRefresh);
                  }

                  @Override
                  public void onFailure(Throwable cause) {
                    rpcErrorHandler.handleRpcError(cause);
                    // A label failure also lets the chain go on, so the volume list still shows
                    // without label data.
                    call.setCallType(SequentialCall.CallType.TENANT);
                    callData(call, forceCacheRefresh);
                  }

                  @Override
                  public void onCancelled() {}
                });
        break;
      case TENANT:
        // The request asks only for the GET_TENANTS type, with no tenant ids, in contrast to
        // requestTenantForId, which names one id.
        tenantDataCache.sendRequest(
                forceCacheRefresh,
                CALLER_ID,
                new TenantDomainRequest.Builder()
                        .requestType(TenantDomainRequest.RequestType.GET_TENANTS).build(),
                new AbstractDataModel.ResponseCallback<GetTenantResponse>() {

                  @Override
                  public void onSuccess(GetTenantResponse data) {
                    if (!isActive()) {
                      view.showLoadingIndicator(false);
                      return;
                    }
                    call.setCallType(SequentialCall.CallType.VOLUME);
                    // A null tenant response leaves the tenants unset. The VOLUME step then builds
                    // an empty tenant map, and every volume is dropped as belonging to an unknown
                    // tenant.
                    call.setTenants(data != null ? data.getTenants() : null);
                    callData(call, forceCacheRefresh);
                  }

                  @Override
                  public void onFailure(Throwable cause) {
                    // A tenant failure ends the chain, because the volume step groups by tenant
                    // and needs the tenant list. The loading indicator must be cleared here or it
                    // stays on.
                    rpcErrorHandler.handleRpcError(cause);
                    view.showLoadingIndicator(false);
                  }

                  @Override
                  public void onCancelled() {}

                });
        break;
      case VOLUME:
        // The volume request is built with no options. Its callback does all the list building and
        // starts every follow-up request.
        volumeDataCache.sendRequest(forceCacheRefresh, CALLER_ID,
                new GetVolumeRequest.Builder().build(), new AbstractDataModel.ResponseCallback<List<VolumeDescriptor>>() {

                  @Override
                  public void onSuccess(List<VolumeDescriptor> data) {
                    // The mapping cache refresh is started here with the same force flag. Its
                    // result is not awaited by the code below.
                    volumeMappingDataCache.updateCache(forceCacheRefresh);
                    // Volume data arrives last in the QUOTA, LABEL, TENANT, VOLUME chain, so the
                    // quota, label and tenant caches are already filled when the list is built
                    // here. When the volume or tenant set has changed, the state drops expanded
                    // entries and open details that point at uuids or tenant ids that no longer
                    // exist.
                    if (volumeDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())
                            || tenantDataCache
                            .hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
                      currentState.cleanupStateAndMemory(volumeDataCache.getVolumeUuids(),
                              tenantDataCache.getTenantIds());
                    }
                    // The map is keyed by tenant id. If two descriptors share an id, the later one
                    // in the list overwrites the earlier one.
                    Map<String, TenantDescriptor> tenantMap = new HashMap<>();
                    // tenants could have been un-set
                    if (call.getTenants() != null) {
                      for (TenantDescriptor td : call.getTenants()) {
                        tenantMap.put(td.getTenant().getTenantId(), td);
                      }
                    }
                    // Only the tenant ids are passed, so volumes whose tenant is not in the map
                    // are dropped and every tenant without volumes becomes a placeholder.
                    List<UiVolume> uiVolumes = convertToUiVolumes(tenantMap.keySet(), data);

                    VolumeFilter volumeFilter =
                            VolumeFilter.parseUrlFormat(currentState.getFilter(), tenantResolver,
                                    labelResolver);

                    // The parsed filter is written back as text, so the text box and the filter in
                    // the URL always agree after a refresh.
                    view.setFilter(volumeFilter.toTextFormat());

                    // Filtering happens after the placeholders are added, so a filter can also
                    // remove tenant placeholders.
                    List<UiVolume> entries = filter(uiVolumes, volumeFilter);
                    MultiComparator.Builder<UiVolume> comparatorBuilder =
                            new MultiComparator.Builder<>();
                    // For name, usage and used sorts, volumes are first ordered by the matching
                    // tenant-level key in the same direction, so they stay grouped by tenant. The
                    // volume-level comparator then only decides ties within a tenant.
                    if (currentState.getSortCriteria().getSortKey()
                            .equals(VolumeListState.SORTBY_NAME.getSortKey())) {
                      comparatorBuilder.add(getComparator(new SortingCriteria(
                              VolumeListState.SORTBY_TENANT_NAME.getSortKey(), currentState
                              .getSortCriteria().isAscending()), quotaDataCache,
                              tenantMap));
                    } else if (currentState.getSortCriteria().getSortKey()
                            .equals(VolumeListState.SORTBY_USAGE.getSortKey())) {
                      comparatorBuilder.add(getComparator(new SortingCriteria(
                              VolumeListState.SORTBY_TENANT_USAGE.getSortKey(), currentState
                              .getSortCriteria().isAscending()), quotaDataCache,
                              tenantMap));
                    } else if (currentState.getSortCriteria().getSortKey()
                            .equals(VolumeListState.SORTBY_USED.getSortKey())) {
                      comparatorBuilder.add(getComparator(new SortingCriteria(
                              VolumeListState.SORTBY_TENANT_USED.getSortKey(), currentState
                              .getSortCriteria().isAscending()), quotaDataCache,
                              tenantMap));
                    }
                    // This is the final key. For the tenant-only keys it repeats the tenant
                    // comparison, which adds no extra ordering.
                    comparatorBuilder.add(getComparator(currentState.getSortCriteria(),
                            quotaDataCache, tenantMap));
                    // Collections.sort is stable, so entries that compare equal keep the order
                    // they came in from convertToUiVolumes. For example, with a name sort on
                    // tenants "a" and "b", volumes x and y in "a" and volume w in "b", the result
                    // is a/x, a/y, b/w.
                    Collections.sort(entries, comparatorBuilder.build());

                    // Other presenters are told about a changed volume state. The event carries
                    // CALLER_ID, so this presenter's own handler ignores it and does not refresh
                    // again.
                    if (volumeDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
                      eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.VOLUME_STATE,
                              CALLER_ID));
                    }
                    view.showLoadingIndicator(false);
                    // needViewReset also records the current state as the previous one, so it must
                    // run exactly once per completed refresh.
                    if (needViewReset()) {
                      view.reset();
                      view.resetScroll();
                    }
                    // The view gets the filtered, sorted entries, together with the full tenant
                    // map and the expanded-groups map from the state.
                    view.setData(entries, tenantMap, currentState.getExpandedGroupsMap());
                    // Passing false only warms the external storage location cache. The view is
                    // not updated from this call.
                    requestExternalStorageLocations(false);

                    List<String> tenantsWithOpenDetails =
                            currentState.getTenantsWithOpenDetails();
                    // Tenant details are pushed from the tenant map that was just loaded, for the
                    // tenants whose details are open in the current state.
                    setTenantDetails(tenantMap, tenantsWithOpenDetails);
                    requestAndSetTenantConsumption(tenantsWithOpenDetails);

                    Set<String> expandedEntries = currentState.getExpandedEntries();
                    // The RPC calls get a list copy of the expanded uuids instead of the state's
                    // set.
                    List<String> expandedEntriesList = new ArrayList<>(expandedEntries);
                    requestAndSetVolumeDetails(expandedEntriesList);
                    requestAndSetClientsByVolume(expandedEntriesList);
                    requestAndSetTaskInfo(forceCacheRefresh);
                    requestAndSetVolumeConsumption(false, expandedEntries);
                    requestVolumeAccounting(expandedEntries);
                    requestAndSetDirectoryServiceAddress(false, expandedEntries);
                    // A separate copy is needed here because requestAndSetSnapshots removes each
                    // uuid through its iterator. Iterating the state's set directly would empty
                    // the expanded entries.
                    requestAndSetSnapshots(new ArrayList<>(expandedEntries).iterator());
                    requestAndSetLatestLogs();
                    List<String> volumeUuids = new ArrayList<>();
                    List<String> tenantIds = new ArrayList<>();
                    // Placeholder entries have no volume, so only real volumes are asked for
                    // volume metrics. Every entry, placeholders included, adds its tenant id.
                    // Tenant ids can therefore repeat, once per volume.
                    for (UiVolume uiVolume : entries) {
                      if (!uiVolume.isPlaceholder()) {
                        volumeUuids.add(uiVolume.getVolume().getUuid());
                      }
                      tenantIds.add(uiVolume.getTenantId());
                    }
                    // Metrics are requested only for volumes that survived filtering, so a narrow
                    // filter reduces the metric load.
                    requestAndSetVolumeMetrics(volumeUuids);
                    requestAndSetTenantMetrics(tenantIds);
                  }

                  @Override
                  public void onFailure(Throwable cause) {
                    rpcErrorHandler.handleRpcError(cause);
                    view.showLoadingIndicator(false);
                  }

                  @Override
                  public void onCancelled() {}
                });
        break;
      // All four call types are handled above, so this branch does nothing.
      default:
        break;
    }
  }

  /*
   * Return the ui volume list grouped by tenant. Tenants without any volume
   * get a placeholder entry.
   */
  private static List<UiVolume> convertToUiVolumes(Set<String> tenants,
          List<VolumeDescriptor> volumeDescriptors) {
    // Group all volumes per tenant
    Map<String, List<UiVolume>> groupedUiVolumes = new HashMap<>();
    // Add all tenants to ensure that empty tenants are also shown.
    for (String tenant : tenants) {
      // null marks a tenant that has not yet been seen with a volume. It is replaced by a list
      // when its first volume arrives, and if it stays null at the end it becomes a placeholder.
      groupedUiVolumes.put(tenant, null);
    }

    // The map starts with every known tenant id as a key with a null value, so containsKey decides
    // whether a volume belongs to a known tenant.
    for (VolumeDescriptor v : volumeDescriptors) {
      // Ignore volumes of unknown tenants
      if (!groupedUiVolumes.containsKey(v.getTenantId())) {
        continue;
      }
      List<UiVolume> uiVolumes = groupedUiVolumes.get(v.getTenantId());
      if (uiVolumes == null) {
        uiVolumes = new ArrayList<>();
        groupedUiVolumes.put(v.getTenantId(), uiVolumes);
      }
      uiVolumes.add(new UiVolume(false, v.getTenantId(), v));
    }

    // Tenants without any volume get a placeholder entry
    List<UiVolume> uiVolumes = new ArrayList<>();
    // Example: tenants {t1, t2} and volumes [v1 in t1, v2 in t3]. v2 is dropped, t1 yields [v1],
    // and t2 yields one placeholder. The output order follows HashMap iteration, not the input
    // order.
    for (Map.Entry<String, List<UiVolume>> tenantVolules : groupedUiVolumes.entrySet()) {
      if (tenantVolules.getValue() == null) {
        uiVolumes.add(new UiVolume(true, tenantVolules.getKey(), null));
      } else {
        uiVolumes.addAll(tenantVolules.getValue());
      }
    }
    return uiVolumes;
  }

  /**
   * Pushes tenant details to the view for each tenant in the map. Tenants missing from the map get
   * no call, even when their id is in the open list.
   */
  private void setTenantDetails(Map<String, TenantDescriptor> mappedTenants,
          List<String> tenantsWithOpenDetails) {
    // With no tenant details open, a single call with (null, null) clears them all. Otherwise each
    // known tenant is set to its descriptor if open, or null if closed.
    if (tenantsWithOpenDetails.isEmpty()) {
      view.setTenantDetails(null, null);
    } else {
      for (TenantDescriptor tenantDescriptor : mappedTenants.values()) {
        view.setTenantDetails(tenantDescriptor.getTenant().getTenantId(),
                tenantsWithOpenDetails.contains(tenantDescriptor.getTenant().getTenantId()) ? tenantDescriptor
                        : null);
      }
    }
  }

  /**
   * Only feature access is checked here, with no access type listed. The success result is
   * ignored, so the view learns of the cancel through later progress requests.
   */
  private void requestCancelQuery(final String queryId) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_QUERY_ENGINE)) {
      return;
    }
    rpcService.cancelQuery(queryId, new AsyncCallback<GetQueryProgress>() {

      @Override
      public void onSuccess(GetQueryProgress result) {}

      @Override
      public void onFailure(Throwable cause) {
        rpcErrorHandler.handleRpcError(cause);
      }
    });
  }

  /**
   * The query id is passed back with the result, so the view can match the progress to the right
   * analysis.
   */
  private void requestQueryProgress(final String queryId) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_QUERY_ENGINE)) {
      return;
    }
    rpcService.getQueryProgress(queryId, new AsyncCallback<GetQueryProgress>() {

      @Override
      public void onSuccess(GetQueryProgress result) {
        view.setQueryProgress(queryId, result);
      }

      @Override
      public void onFailure(Throwable cause) {
        rpcErrorHandler.handleRpcError(cause);
      }
    });
  }

  /**
   * The server returns the id of the new query. The view is given that id with null progress, so
   * it can track the query and later ask for progress with it.
   */
  private void requestAnalyzeVolume(AnalyzeVolumeRequest request) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_QUERY_ENGINE)) {
      return;
    }
    rpcService.analyzeVolume(request, new AsyncCallback<String>() {

      @Override
      public void onSuccess(String queryId) {
        view.setQueryProgress(queryId, null);
      }

      @Override
      public void onFailure(Throwable cause) {
        rpcErrorHandler.handleRpcError(cause);
      }
    });
  }

  /**
   * This request is sent on every refresh, even when no entry is expanded and the list is empty.
   */
  private void requestAndSetVolumeDetails(final List<String> volumeUuids) {
    rpcService.getVolumeDetailsList(volumeUuids, new AsyncCallback<List<VolumeDescriptorDetails>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<VolumeDescriptorDetails> result) {
        view.setDetailsList(result);
      }
    });
  }

  /**
   * The result is a map from volume uuid to the clients that use that volume.
   */
  private void requestAndSetClientsByVolume(final List<String> volumeUuids) {
    rpcService.getClientsByVolume(volumeUuids, new AsyncCallback<Map<String, List<Client>>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(Map<String, List<Client>> result) {
        // The request's uuid list is walked rather than the result keys. Volumes missing from the
        // result get null, which clears their mount points.
        for (String volumeUuid : volumeUuids) {
          view.setVolumeMountPoints(result.get(volumeUuid), volumeUuid);
        }
      }
    });
  }

  /**
   * Only root tasks are fetched. Each task is passed to the view once for every volume uuid in its
   * VOLUME subject lists, in list order, so a volume named by several tasks is updated once per
   * task.
   */
  private void requestAndSetTaskInfo(boolean forceCacheRefresh) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL,
            UserPrivileges.AccessType.READONLY)) {
      return;
    }

    taskDataCache.sendRequest(forceCacheRefresh, CALLER_ID,
            new GetTaskListRequest.Builder().onlyRoots(true).build(),
            new AbstractDataModel.ResponseCallback<List<TaskInfo>>() {

              @Override
              public void onSuccess(List<TaskInfo> data) {
                for (TaskInfo taskInfo : data) {
                  for (SubjectList subjectList : taskInfo.getScope()) {
                    if (subjectList.getType() != SubjectList.Type.VOLUME) {
                      continue;
                    }
                    for (String uuid : subjectList.getSubjectIds()) {
                      view.setTaskMonitor(uuid, taskInfo);
                    }
                  }
                }
              }

              @Override
              public void onFailure(Throwable cause) {
                rpcErrorHandler.handleRpcError(cause);
              }

              @Override
              public void onCancelled() {}
            });
  }

  /**
   * The cache is asked with an empty key. The single address it returns is applied to every
   * expanded entry.
   */
  private void requestAndSetDirectoryServiceAddress(boolean needRefresh, final Set<String> entries) {
    directoryServiceDataCache.sendRequest(needRefresh, CALLER_ID, "", new AbstractDataModel.ResponseCallback<String>() {

      @Override
      public void onSuccess(String data) {
        // entries holds volume uuids, even though the variable is named tenant. Empty strings are
        // skipped.
        for (String tenant : entries) {
          if (!tenant.isEmpty()) {
            view.setDirectoryServiceAddress(data, tenant);
          }
        }
      }

      @Override
      public void onFailure(Throwable cause) {
        rpcErrorHandler.handleRpcError(cause);
      }

      @Override
      public void onCancelled() {}
    });
  }

  /**
   * Builds one top-consumer request per open tenant and sends them all in a single RPC. The
   * response list and the entries go to the view together, for it to pair up.
   */
  private void requestAndSetTenantConsumption(final Iterable<String> entries) {
    // No details are open, so no request is sent.
    if (Iterables.isEmpty(entries)) {
      return;
    }
    List<GetTopConsumerRequest> requests = new ArrayList<>();
    for (String entry : entries) {
      // The localized display name of the default tenant domain is sent as an empty scope
      // identifier. Every other entry is sent as given.
      requests.add(new GetTopConsumerRequest.Builder().scope(GetTopConsumerRequest.Scope.TENANT)
              .scopeIdentifier(
                      entry.equals(SharedMessages.MESSAGES.defaultTenantDomain()) ? "" : entry)
              .topConsumerLimit(TOP_CONSUMER_LIMIT).addAllOnlyConsumerTypes(ONLY_CONSUMER_TYPES_TENANT)
              .addAllOnlyResourceTypes(ONLY_RESOURCE_TYPES).build());
    }
    rpcService.getTopConsumers(requests, new AsyncCallback<List<GetTopConsumerResponse>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<GetTopConsumerResponse> result) {
        view.setTenantConsumption(result, entries);
      }
    });
  }

  /**
   * The same approach as for tenant consumption, with one request per expanded volume uuid and the
   * volume consumer types, which also include external storage.
   */
  private void requestAndSetVolumeConsumption(boolean needRefresh, final Set<String> entries) {
    if (Iterables.isEmpty(entries)) {
      return;
    }
    List<GetTopConsumerRequest> requests = new ArrayList<>();
    for (String entry : entries) {
      requests.add(new GetTopConsumerRequest.Builder().scope(GetTopConsumerRequest.Scope.VOLUME)
              .scopeIdentifier(entry).topConsumerLimit(TOP_CONSUMER_LIMIT)
              .addAllOnlyConsumerTypes(ONLY_CONSUMER_TYPES_VOLUME).addAllOnlyResourceTypes(ONLY_RESOURCE_TYPES)
              .build());
    }
    rpcService.getTopConsumers(requests, new AsyncCallback<List<GetTopConsumerResponse>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<GetTopConsumerResponse> result) {
        view.setVolumeConsumption(result, entries);
      }
    });
  }

  /**
   * Builds one request per metric name, each carrying all the uuids. For example, 3 metric names
   * and 5 volumes give 3 requests, each with 5 qualifier values.
   */
  private void requestAndSetVolumeMetrics(List<String> volumeUuids) {
    if (volumeUuids == null || volumeUuids.isEmpty()) {
      return;
    }
    List<SystemMetricRequest> requests = new ArrayList<>();

    for (String metricName : MetricContants.VolumeMetric.METRICS_MAP.keySet()) {
      requests.add(new SystemMetricRequest.Builder().metricName(metricName).qualifierKey("volume-uuid=")
              .addAllQualifierValue(volumeUuids).build());
    }

    rpcService.requestSystemMetrics(requests, new AsyncCallback<List<SystemMetricResponse>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<SystemMetricResponse> response) {
        view.setVolumeMetrics(response);
      }
    });
  }

  /**
   * Works like the volume metrics, but uses the tenant metric names and the "tenant-uuid="
   * qualifier key, so each request carries the tenant ids of all listed entries.
   */
  private void requestAndSetTenantMetrics(List<String> tenantIds) {
    if (tenantIds == null || tenantIds.isEmpty()) {
      return;
    }
    List<SystemMetricRequest> requests = new ArrayList<>();

    for (String metricName : MetricContants.TenantMetric.METRICS_MAP.keySet()) {
      requests.add(new SystemMetricRequest.Builder().metricName(metricName).qualifierKey("tenant-uuid=")
              .addAllQualifierValue(tenantIds).build());
    }

    rpcService.requestSystemMetrics(requests, new AsyncCallback<List<SystemMetricResponse>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<SystemMetricResponse> response) {
        view.setTenantMetrics(response);
      }
    });
  }

  private void requestVolumeAccounting(Set<String> entries) {
    if (entries == null || entries.isEmpty()) {
      return;
    }

    // For example, 2 expanded volumes give 6 entities. The external storage entity carries only
    // the volume id and no identifier.
    List<Entity> requests = new ArrayList<>();
    for (String entry : entries) {
      // Three accounting entities are requested per volume: the volume, its snapshots and its
      // external storage. The results are then regrouped by volume id, so each volume gets one
      // view update with all its usages.
      requests.add(new Entity.Builder().type(Entity.Type.VOLUME).identifier(entry).volumeId(entry)
              .build());
      requests.add(new Entity.Builder().type(Entity.Type.VOLUME_SNAPSHOT).identifier(entry)
              .volumeId(entry).build());
      requests.add(new Entity.Builder().type(Entity.Type.EXTERNAL_STORAGE).volumeId(entry).build());
    }
    rpcService.getAccounting(requests, new AsyncCallback<List<EntityUsage>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<EntityUsage> result) {
        // The usages are grouped by the volume id on their entity. A volume with no returned usage
        // gets no view call, so its previous accounting is left in place.
        Multimap<String, EntityUsage> multiMap = ArrayListMultimap.create();
        for (EntityUsage entityUsage : result) {
          multiMap.put(entityUsage.getEntity().getVolumeId(), entityUsage);
        }
        for (Map.Entry<String, Collection<EntityUsage>> entry : multiMap.asMap().entrySet()) {
          view.setVolumeAccounting(entry.getKey(), entry.getValue());
        }
      }
    });
  }

  /**
   * Snapshots are fetched one volume at a time. The next request is sent only after the previous
   * one answers, success or failure. The iterator must support remove(), because each handled uuid
   * is removed from the backing collection.
   */
  private void requestAndSetSnapshots(final Iterator<String> requestIterator) {
    if (!requestIterator.hasNext()) {
      return;
    }
    final String volumeUuid = requestIterator.next();
    rpcService.getSnapshotList(volumeUuid, new AsyncCallback<List<VolumeSnapshot>>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        // A failure moves on to the next volume, so one bad volume does not block the rest.
        requestIterator.remove();
        if (requestIterator.hasNext()) {
          requestAndSetSnapshots(requestIterator);
        }
      }

      @Override
      public void onSuccess(List<VolumeSnapshot> snapshots) {
        // A null list is not sorted and is passed to the view as null.
        if (snapshots != null) {
          Collections.<VolumeSnapshot>sort(snapshots, SORT_BY_NEWEST_SNAPSHOT);
        }
        view.setSnapshotsForVolume(snapshots, volumeUuid);
        requestIterator.remove();
        if (requestIterator.hasNext()) {
          requestAndSetSnapshots(requestIterator);
        }
      }
    });
  }

  /**
   * Fetches mirrors one volume at a time, in the same iterator-driven way as the snapshots, and
   * removes each handled uuid. The mirror lists are passed to the view unsorted.
   */
  private void requestAndSetVolumeMirrors(final Iterator<String> requestIterator) {
    if (!requestIterator.hasNext()) {
      return;
    }
    final String volumeUuid = requestIterator.next();
    rpcService.getVolumeMirrorsListList(volumeUuid, new AsyncCallback<List<VolumeMirror>>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        requestIterator.remove();
        if (requestIterator.hasNext()) {
          requestAndSetVolumeMirrors(requestIterator);
        }
      }

      @Override
      public void onSuccess(List<VolumeMirror> mirrors) {
        view.setMirrorsForVolume(mirrors, volumeUuid);
        requestIterator.remove();
        if (requestIterator.hasNext()) {
          requestAndSetVolumeMirrors(requestIterator);
        }
      }
    });
  }

  /**
   * Sorts by creation time, newest first. For example, timestamps 2000 and 1000 sort as 2000 then
   * 1000.
   */
  private static final Comparator<VolumeSnapshot> SORT_BY_NEWEST_SNAPSHOT =
          new Comparator<VolumeSnapshot>() {
            @Override
            public int compare(VolumeSnapshot o1, VolumeSnapshot o2) {
              // Newest snapshot first
              return Long.valueOf(o2.getCreatedAtTimestampMillis()).compareTo(
                      o1.getCreatedAtTimestampMillis());
            }
          };

  /**
   * Erases run one at a time, each after the previous one answers. The shared progress counts
   * successes and failures. Only after the last request is the final progress shown and the list
   * refreshed.
   */
  private void eraseSnapshots(final Iterator<EraseSnapshotRequest> requestIterator,
          final NotificationBar.ActionProgress currentProgress) {
    if (!requestIterator.hasNext()) {
      return;
    }
    // The progress is shown before every request, so the bar is refreshed on each step, not only
    // at the end.
    notificationPanel.setProgress(currentProgress);
    final EraseSnapshotRequest request = requestIterator.next();
    rpcService.eraseSnapshot(request, new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        requestIterator.remove();
        // A null name is recorded when the request or its name is missing.
        currentProgress.addFailedTarget(request != null && request.getName() != null ? request
                .getName() : null);
        if (requestIterator.hasNext()) {
          eraseSnapshots(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          refresh(true);
        }
      }

      @Override
      public void onSuccess(Void v) {
        // Every success also shows a message for that snapshot, with the volume uuid in place of a
        // name the resolver cannot find.
        String volumeName = volumeResolver.getVolumeName(request.getVolumeUuid());
        notificationPanel.showMessage(
                MESSAGES.snapshotDeleted(Strings.isNullOrEmpty(volumeName) ? request.getVolumeUuid()
                        : volumeName, request.getName()), NotificationBar.MessageType.STATUS);
        requestIterator.remove();
        currentProgress.addSuccessTarget(request != null && request.getName() != null ? request
                .getName() : null);
        if (requestIterator.hasNext()) {
          eraseSnapshots(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          refresh(true);
        }
      }
    });
  }

  /**
   * Updates run in sequence the same way as erases. Each success shows a snapshot-updated
   * message.
   */
  private void updateSnapshots(final Iterator<UpdateSnapshotRequest> requestIterator,
          final NotificationBar.ActionProgress currentProgress) {
    if (!requestIterator.hasNext()) {
      return;
    }
    // The same progress object is passed through every recursive call, so success and failure
    // counts add up across the whole batch.
    notificationPanel.setProgress(currentProgress);
    final UpdateSnapshotRequest request = requestIterator.next();
    rpcService.updateSnapshot(request, new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        requestIterator.remove();
        currentProgress.addFailedTarget(request != null && request.getName() != null ? request
                .getName() : null);
        if (requestIterator.hasNext()) {
          updateSnapshots(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          refresh(true);
        }
      }

      @Override
      public void onSuccess(Void v) {
        String volumeName = volumeResolver.getVolumeName(request.getVolumeUuid());
        notificationPanel.showMessage(
                MESSAGES.snapshotUpdated(Strings.isNullOrEmpty(volumeName) ? request.getVolumeUuid()
                        : volumeName, request.getName()), NotificationBar.MessageType.STATUS);
        requestIterator.remove();
        currentProgress.addSuccessTarget(request != null && request.getName() != null ? request
                .getName() : null);
        if (requestIterator.hasNext()) {
          updateSnapshots(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          refresh(true);
        }
      }
    });
  }

  /**
   * Mirror unregistrations run in sequence. Progress targets are keyed by the mirror volume uuid.
   */
  private void unregisterVolumeMirrors(final Iterator<UnregisterVolumeMirrorRequest> requestIterator,
          final NotificationBar.ActionProgress currentProgress) {
    if (!requestIterator.hasNext()) {
      return;
    }
    notificationPanel.setProgress(currentProgress);
    // Each step takes one request from the iterator. The remove calls below delete it from the
    // list the view supplied.
    final UnregisterVolumeMirrorRequest request = requestIterator.next();
    rpcService.unregisterVolumeMirror(request, new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        requestIterator.remove();
        currentProgress.addFailedTarget(request != null && request.getMirrorVolumeUuid() != null ? request
                .getMirrorVolumeUuid() : null);
        if (requestIterator.hasNext()) {
          unregisterVolumeMirrors(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          refresh(true);
        }
      }

      @Override
      public void onSuccess(Void v) {
        // The message uses the source volume's name when the resolver has one, and the mirror
        // volume uuid as the second argument.
        String volumeName = volumeResolver.getVolumeName(request.getSourceVolumeUuid());
        notificationPanel.showMessage(
                MESSAGES.volumeMirrorDisconnected(
                        Strings.isNullOrEmpty(volumeName) ? request.getSourceVolumeUuid() : volumeName,
                        request.getMirrorVolumeUuid()), NotificationBar.MessageType.STATUS);
        requestIterator.remove();
        currentProgress.addSuccessTarget(request != null && request.getMirrorVolumeUuid() != null ? request
                .getMirrorVolumeUuid() : null);
        if (requestIterator.hasNext()) {
          unregisterVolumeMirrors(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          refresh(true);
        }
      }
    });
  }

  /**
   * Full or read-only access to encryption is needed. The key store status is passed to the view
   * without changes.
   */
  private void requestEncryptionStatus() {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ENCRYPTION,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
      return;
    }
    rpcService.getEncryptStatus(new AsyncCallback<KeyStoreStatus>() {

      @Override
      public void onSuccess(KeyStoreStatus result) {
        view.setKeyStoreStatus(result);
      }

      @Override
      public void onFailure(Throwable cause) {
        rpcErrorHandler.handleRpcError(cause);
      }
    });
  }

  /**
   * The flag does two jobs. It is the force-refresh flag of the cache request, and it decides
   * whether the answer reaches the view at all.
   */
  private void requestExternalStorageLocations(final boolean needActionProcessor) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.EXTERNAL_STORAGE_LOCATION,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY,
            UserPrivileges.AccessType.LIMITED_ACTIONS)) {
      return;
    }
    externalStorageLocationDataCache.sendRequest(needActionProcessor, CALLER_ID, "",
            new AbstractDataModel.ResponseCallback<List<ExternalStorageLocation>>() {

              @Override
              public void onSuccess(List<ExternalStorageLocation> data) {
                // When called from a refresh (false), the request only warms the cache and the
                // view is not updated.
                if (!needActionProcessor) {
                  return;
                }

                if (data != null) {
                  MultiComparator.Builder<ExternalStorageLocation> multiComparator = new MultiComparator.Builder<>();
                  multiComparator.add(new Comparator<ExternalStorageLocation>() {
                    @Override
                    public int compare(ExternalStorageLocation o1, ExternalStorageLocation o2) {
                      return StringUtil.compareAlphanumeric(o1.getName(), o2.getName());
                    }
                  });
                  multiComparator.add(new Comparator<ExternalStorageLocation>() {
                    @Override
                    public int compare(ExternalStorageLocation o1, ExternalStorageLocation o2) {
                      // Used as a tie-breaker after name. Comparing ordinals by subtraction is
                      // safe because ordinals are small non-negative ints.
                      return o1.getLocationType().ordinal() - o2.getLocationType().ordinal();
                    }
                  });
                  // Locations are sorted in place, by name in alphanumeric order, with ties broken
                  // by the order of location types. A null list skips sorting and reaches the view
                  // as null.
                  data.sort(multiComparator.build());
                }
                view.setExternalStorageLocations(data);
              }

              @Override
              public void onFailure(Throwable cause) {
                rpcErrorHandler.handleRpcError(cause);
              }

              @Override
              public void onCancelled() {}
            });
  }

  /**
   * Returns a new list that keeps the input order and holds the entries the filter accepts. The
   * input list is not changed.
   */
  private List<UiVolume> filter(List<UiVolume> entries, VolumeFilter volumeFilter) {
    List<UiVolume> result = new ArrayList<>();
    for (UiVolume volume : entries) {
      if (volumeFilter.test(volume)) {
        result.add(volume);
      }
    }
    return result;

  }

  /**
   * All volumes in the request are handled by one call. Success only means the erasure was
   * scheduled, as the message states.
   */
  private void eraseVolumeAssistant(EraseVolumeRequest req) {
    rpcService.eraseVolume(req, new AsyncCallback<Void>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(Void result) {
        notificationPanel.showMessage(MESSAGES.eraseSuccess(), NotificationBar.MessageType.STATUS);

        refresh(true);
      }

    });
  }

  /**
   * A null request is ignored, with no RPC and no message.
   */
  private void createVolume(final CreateVolumeRequest volumeToCreate) {
    if (volumeToCreate != null) {
      rpcService.createVolume(volumeToCreate, new AsyncCallback<String>() {
        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
        }

        @Override
        public void onSuccess(String result) {
          // When the creation dialog supplied policies, a policy rule scoped to the new volume
          // uuid is created. Its tag reads "encryption", "redundancy" or "encryption_redundancy",
          // depending on which of the two policy parts are set. For example, a volume "data" with
          // both parts set gets the name Volume-data-encryption_redundancy before name
          // normalization.
          if (volumeToCreate.getPolicies() != null) {
            // Create a policy rule to go with the volume creation from the volume creation workflow
            PolicyRule.Builder rule = new PolicyRule.Builder();
            // Tags: encryption only gives "encryption", redundancy only gives "redundancy", and
            // both give "encryption" + "_redundancy". With neither set, the tag is empty and the
            // name becomes Volume-data- for a volume "data", before normalization.
            String encryptVolumeTag = "";
            String schemeTag = "";
            if (volumeToCreate.getPolicies().getVolumeEncryptionPolicy() != null &&
                volumeToCreate.getPolicies().getVolumeEncryptionPolicy().getProfile()
                    != VolumeEncryptionPolicy.Profile.NONE) {
              encryptVolumeTag = "encryption";
            }
            if (volumeToCreate.getPolicies().getReplicationRedundancyDetails() != null ||
                volumeToCreate.getPolicies().getEcRedundancyDetails() != null) {
              schemeTag =
                  encryptVolumeTag.isEmpty() ? "redundancy" : "_redundancy";
            }
            String policyTag = encryptVolumeTag + schemeTag;
            String policyName = PolicyUtils.convertToValidPolicyName(
                MESSAGES.name(volumeToCreate.getVolumeName(), policyTag));
            // The rule is enabled from the start. It names the logged-in user as creator, and its
            // scope is the uuid the server returned for the new volume.
            rule.name(policyName).description(MESSAGES.policyDescription())
                .creator(userPrivileges.getLoggedInUser()).enabled(true)
                .scope(new PolicyScope.Builder().addVolume(
                    new VolumeScope.Builder().uuid(result).build())
                    .build())
                .policies(volumeToCreate.getPolicies());
            VolumeScope scope = new VolumeScope.Builder().uuid(result).build();
            rpcService.createPolicyRule(
                new CreatePolicyRuleRequest.Builder()
                .policyRule(rule.build())
                .build(), new AsyncCallback<Void>() {

              @Override
              public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
              }

              @Override
              public void onSuccess(Void result) {}
            });
          }

          // The volume-created message and the refresh do not wait for the policy rule request to
          // finish.
          notificationPanel.showMessage(MESSAGES.createVolume(), NotificationBar.MessageType.STATUS);
          refresh(true);
        }
      });
    }
  }

  /**
   * A null request is ignored. On success, the returned string is not used, and the page only
   * shows a message and refreshes.
   */
  private void createMirroredVolume(final CreateMirroredVolumeRequest volumeToCreate) {
    if (volumeToCreate != null) {
      rpcService.createMirroredVolume(volumeToCreate, new AsyncCallback<String>() {
        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
        }

        @Override
        public void onSuccess(String result) {
          notificationPanel.showMessage(MESSAGES.createMirroredVolume(), NotificationBar.MessageType.STATUS);
          refresh(true);
        }
      });
    }
  }

  /**
   * Mirrored volumes are disconnected one at a time. Each success is removed from the expanded
   * entries of the current state. Once the last request finishes, the place is re-entered so the
   * removed volume is no longer shown.
   */
  private void disconnectMirroredVolumes(final Iterator<String> requestIterator,
          final NotificationBar.ActionProgress currentProgress) {
    if (!requestIterator.hasNext()) {
      return;
    }
    notificationPanel.setProgress(currentProgress);
    // Each step takes the next volume uuid and sends its disconnect. The callbacks below remove it
    // from the list whatever the outcome.
    final String volume = requestIterator.next();
    rpcService.disconnectMirroredVolume(volume, new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        requestIterator.remove();
        currentProgress.addFailedTarget(volume);
        if (requestIterator.hasNext()) {
          disconnectMirroredVolumes(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          refresh(true);
        }
      }

      @Override
      public void onSuccess(Void v) {
        notificationPanel.showMessage(MESSAGES.disconnectSuccess(volume), NotificationBar.MessageType.STATUS);
        requestIterator.remove();
        currentProgress.addSuccessTarget(volume);
        // Trigger a place change that the disconnected volume is not shown
        // any more
        currentState.getExpandedEntries().remove(volume);
        if (requestIterator.hasNext()) {
          disconnectMirroredVolumes(requestIterator, currentProgress);
        } else {
          notificationPanel.setProgress(currentProgress);
          // currentState has just been changed in place and is passed to goTo as the same object.
          // The refresh that follows reloads the list.
          placeController.goTo(currentState);
          refresh(true);
        }
      }
    });
  }

  /**
   * A null request is ignored. The message resolves the volume name after the update succeeds.
   */
  private void updateVolume(final UpdateVolumeRequest volumeToUpdate) {
    if (volumeToUpdate != null) {
      rpcService.updateVolume(volumeToUpdate, new AsyncCallback<Void>() {
        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
        }

        @Override
        public void onSuccess(Void result) {
          notificationPanel.showMessage(
                  MESSAGES.updatedVolume(volumeResolver
                          .getVolumeName(volumeToUpdate.getVolumeUuid())), NotificationBar.MessageType.STATUS);
          refresh(true);
        }
      });
    }
  }

  /**
   * The list is refreshed first. A TASK_STATE event is then fired for other listeners, which this
   * presenter's own handler does not act on, since it reacts only to VOLUME_STATE from other
   * callers.
   */
  private void processCreateTaskRequest(final CreateTaskRequest req) {
    rpcService.createTask(req, new AsyncCallback<String>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(String taskUuid) {
        refresh(true);
        eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.TASK_STATE, CALLER_ID));
        notificationPanel.showMessage(
                SharedMessages.MESSAGES.taskSubmitted(
                        Tools.convertTaskTypeToName(req.getTaskType()), taskUuid),
                NotificationBar.MessageType.STATUS);
      }
    });
  }

  /**
   * Creation goes through the tenant cache rather than the RPC service directly. The message uses
   * the name from the request, not from the server.
   */
  private void requestCreateTenant(final CreateTenantRequest req) {
    tenantDataCache.createTenant(req, new AsyncCallback<Void>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(Void result) {
        notificationPanel.showMessage(MESSAGES.createdTenant(req.getTenant().getName()),
                NotificationBar.MessageType.STATUS);
        refresh(true);
      }
    });
  }

  /**
   * The message takes the name from the submitted configuration.
   */
  private void requestTenantUpdate(final TenantConfig req) {
    tenantDataCache.updateTenantConfiguration(req, new AsyncCallback<Void>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(Void result) {
        notificationPanel.showMessage(MESSAGES.updatedTenant(req.getName()), NotificationBar.MessageType.STATUS);
        refresh(true);
      }
    });
  }

  /**
   * The view gets the first returned tenant, or null when the response or its tenant list is
   * missing or empty.
   */
  private void requestTenantForId(final String entry) {
    rpcService.getTenants(
            new TenantDomainRequest.Builder()
                    .requestType(TenantDomainRequest.RequestType.GET_TENANTS)
                    .tenantIds(Lists.newArrayList(entry)).build(),
            new AsyncCallback<GetTenantResponse>() {

              @Override
              public void onSuccess(GetTenantResponse response) {
                view.setDialogsTenant(response == null || response.getTenants() == null
                        || response.getTenants().isEmpty() ? null : response.getTenants().get(0)
                        .getTenant());
              }

              @Override
              public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
              }
            });
  }

  /**
   * Reads the expanded entries straight from currentState. The request is sent even when none are
   * expanded.
   */
  private void requestAndSetLatestLogs() {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LATEST_AUDIT_LOG,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
      return;
    }

    List<GetLatestEventRequest> requests = Lists.newArrayList();
    for (String entry : currentState.getExpandedEntries()) {
      requests.add(new GetLatestEventRequest.Builder().subjectType(AuditEvent.SubjectType.VOLUME)
              .subjectId(entry).build());
    }

    rpcService.getLatestAuditLog(requests, new AsyncCallback<List<AuditEvent>>() {

      @Override
      public void onSuccess(List<AuditEvent> result) {
        view.setLatestLogs(result);
      }

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }
    });
  }

  /**
   * Placeholders compare as 0 under the volume-level keys, which have no volume to read.
   * Tenant-level keys still order placeholders by their tenant id. An unknown key throws.
   */
  private static Comparator<UiVolume> getComparator(final SortingCriteria sortingCriteria,
          final QuotaDataCache quotaDataCache, final Map<String, TenantDescriptor> tenantMap) {
    // Usage order compares the largest quota usage of each volume, read from the quota cache by
    // volume uuid and tenant id.
    if (sortingCriteria.getSortKey().equals(VolumeListState.SORTBY_USAGE.getSortKey())) {
      return new Comparator<UiVolume>() {
        @Override
        public int compare(UiVolume v1, UiVolume v2) {
          if (v1.isPlaceholder() || v2.isPlaceholder()) {
            return 0;
          }
          MaxQuotaUsage p1 =
                  VolumeUtils.getMaxQuotaUsage(quotaDataCache.getQuotaForVolume(v1.getVolume()
                          .getUuid(), v1.getVolume().getTenantId()));
          // A volume with no quota usage data counts as 0, so it sorts with the least used.
          Double v1MaxUsage = p1 == null ? 0d : p1.getMaxQuotaUsage().doubleValue();
          MaxQuotaUsage p2 =
                  VolumeUtils.getMaxQuotaUsage(quotaDataCache.getQuotaForVolume(v2.getVolume()
                          .getUuid(), v2.getVolume().getTenantId()));
          Double v2MaxUsage = p2 == null ? 0d : p2.getMaxQuotaUsage().doubleValue();
          if (sortingCriteria.isAscending()) {
            return v1MaxUsage.compareTo(v2MaxUsage);
          }
          return v2MaxUsage.compareTo(v1MaxUsage);
        }
      };
    }
    // Orders volumes by used logical space in bytes, smallest first when ascending.
    if (sortingCriteria.getSortKey().equals(VolumeListState.SORTBY_USED.getSortKey())) {
      return new Comparator<UiVolume>() {
        @Override
        public int compare(UiVolume v1, UiVolume v2) {
          if (v1.isPlaceholder() || v2.isPlaceholder()) {
            return 0;
          }
          if (sortingCriteria.isAscending()) {
            return Long.valueOf(v1.getVolume().getUsedLogicalSpaceInBytes())
                    .compareTo(Long.valueOf(v2.getVolume().getUsedLogicalSpaceInBytes()));
          }
          return Long.valueOf(v2.getVolume().getUsedLogicalSpaceInBytes())
                  .compareTo(Long.valueOf(v1.getVolume().getUsedLogicalSpaceInBytes()));
        }
      };
    }
    else if (sortingCriteria.getSortKey().equals(VolumeListState.SORTBY_NAME.getSortKey())) {
      // Volume names are compared in alphanumeric order. A descending sort flips the sign of the
      // result.
      return new Comparator<UiVolume>() {
        @Override
        public int compare(UiVolume o1, UiVolume o2) {
          if (o1.isPlaceholder() || o2.isPlaceholder()) {
            return 0;
          }

          // Multiplying by -1 flips the alphanumeric order when sorting descending.
          return (sortingCriteria.isAscending() ? 1 : (-1))
                  * StringUtil.compareAlphanumeric(o1.getVolume().getVolumeName(),
                          o2.getVolume().getVolumeName());
        }
      };
    } else if (sortingCriteria.getSortKey().equals(VolumeListState.SORTBY_TENANT_USAGE.getSortKey())) {
      // Placeholders take part in this order, because it reads only the tenant id. A tenant with
      // no quota usage counts as 0.
      return new Comparator<UiVolume>() {
        @Override
        public int compare(UiVolume o1, UiVolume o2) {
          MaxQuotaUsage p1 =
                  VolumeUtils.getMaxQuotaUsage(quotaDataCache.getQuotaForTenant(o1.getTenantId()));
          Double tenant1MaxUsage = p1 == null ? 0d : p1.getMaxQuotaUsage().doubleValue();
          MaxQuotaUsage p2 =
                  VolumeUtils.getMaxQuotaUsage(quotaDataCache.getQuotaForTenant(o2.getTenantId()));
          Double tenant2MaxUsage = p2 == null ? 0d : p2.getMaxQuotaUsage().doubleValue();
          if (sortingCriteria.isAscending()) {
            return tenant1MaxUsage.compareTo(tenant2MaxUsage);
          }
          return tenant2MaxUsage.compareTo(tenant1MaxUsage);
        }
      };
    } else if (sortingCriteria.getSortKey().equals(VolumeListState.SORTBY_TENANT_USED.getSortKey())) {
      // Example: tenant A reports 500 bytes of logical disk space, and tenant B has no descriptor
      // and so counts as 0. Ascending puts B's volumes before A's, and descending puts A first.
      return new Comparator<UiVolume>() {
        @Override
        public int compare(UiVolume o1, UiVolume o2) {
          TenantDescriptor tenantDescGiven1 = tenantMap.get(o1.getTenantId());
          TenantDescriptor tenantDescGiven2 = tenantMap.get(o2.getTenantId());

          List<AccountingResource> tenantGiven1Usage =
                  (tenantDescGiven1 == null ? null : tenantDescGiven1.getTenantUsage());
          List<AccountingResource> tenantGiven2Usage =
                  (tenantDescGiven2 == null ? null : tenantDescGiven2.getTenantUsage());

          // A tenant counts as 0 when it has no descriptor, no usage or no LOGICAL_DISK_SPACE
          // entry. Only the first such entry is used.
          Long usageTenant1Given = 0l;
          Long usageTenant2Given = 0l;
          if (tenantGiven1Usage != null) {
            for (AccountingResource accountingResource : tenantGiven1Usage) {
              if (accountingResource.getType() == AccountingResource.Type.LOGICAL_DISK_SPACE) {
                usageTenant1Given = accountingResource.getValue();
                break;
              }
            }
          }
          if (tenantGiven2Usage != null) {
            for (AccountingResource accountingResource : tenantGiven2Usage) {
              if (accountingResource.getType() == AccountingResource.Type.LOGICAL_DISK_SPACE) {
                usageTenant2Given = accountingResource.getValue();
                break;
              }
            }
          }
          if (sortingCriteria.isAscending()) {
            return usageTenant1Given.compareTo(usageTenant2Given);
          } else {
            return usageTenant2Given.compareTo(usageTenant1Given);
          }
        }
      };
    }
    else if (sortingCriteria.getSortKey().equals(VolumeListState.SORTBY_TENANT_NAME.getSortKey())) {
      // Names are compared ignoring case. For example, "alpha" comes before "Beta" in ascending
      // order, although a plain compareTo would put "Beta" first.
      return new Comparator<UiVolume>() {
        @Override
        public int compare(UiVolume o1, UiVolume o2) {
          String tenantName1 = "";
          String tenantName2 = "";
          // A missing tenant or name falls back to "" through the caught exception, so those sort
          // first in ascending order.
          try {
            tenantName1 = tenantMap.get(o1.getTenantId()).getTenant().getName();
          } catch (Exception e) {
          }
          try {
            tenantName2 = tenantMap.get(o2.getTenantId()).getTenant().getName();
          } catch (Exception e) {
          }
          if (sortingCriteria.isAscending()) {
            return tenantName1.compareToIgnoreCase(tenantName2);
          } else {
            return tenantName2.compareToIgnoreCase(tenantName1);
          }
        }
      };
    }
    // Only the six keys above have comparators. Any other sort key in the state makes the VOLUME
    // step throw while it builds the comparator.
    throw new IllegalStateException("Unknown sort key");
  }
}
