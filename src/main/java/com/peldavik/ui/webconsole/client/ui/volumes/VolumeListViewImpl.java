/*
 * Renders the volume list grouped by tenant: one group widget per tenant, an options box in the
 * header for select-all and collapse-all, and tenant and volume action menus in the tools area.
 * User actions from group widgets, menus and the three action processors are relayed through
 * Observable fields, which outside listeners subscribe to with the add*Observer methods; data
 * flows back in through setData and the other set* methods. setData must run first, because it
 * fills volumeMap and renderedGroupMap, and every per-volume setter resolves a volume uuid to its
 * tenant id and then to the group widget through those maps, silently dropping updates it cannot
 * resolve. Selection and expansion live in volumeSelection and volumeExpansion and are pushed to
 * the group checkboxes, item checkboxes and options box after each change, while most completed
 * actions clear the selection with setAllSelected(false).
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.VolumeListState;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.QueryDialog;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.QueryDialog.QueryType;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.EncryptionActionProcessor;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionEnabler;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionKeys.OperationTypeTenantDomain;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionProcessor;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionEnabler;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeBucket;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeCopyJob;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeSnapshot;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeVolume;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionProcessor;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton.Extention;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.client.utils.Pair;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.Label.EntityType;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerResponse;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.TenantMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.VolumeMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.BucketRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateMirroredVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Builds on GenericListViewImpl, which supplies the list container, the tools area, the filter
 * title, listContainerIsEmpty and the holdRefreshListObservable used by the menu handlers below.
 */
public class VolumeListViewImpl extends GenericListViewImpl implements VolumeListView {

  public static interface WidgetMessages extends Messages {

    @DefaultMessage("Volume")
    @Description("Volume label for title panel")
    String titlePanelLabelVolume();

    @DefaultMessage("Quota with highest usage")
    @Description("Volume usage label for title panel")
    String titlePanelLabelUsage();

    @DefaultMessage("Logical content")
    @Description("Space used label for title panel")
    String titlePanelLabelUsedVolumeSpace();

    @DefaultMessage("Volume quota")
    @Description("Quota label for title panel")
    String titlePanelLabelQuota();

    @DefaultMessage("TPS")
    @Description("Transactions per second label for title panel")
    String titlePanelLabelMDOPS();

    @DefaultMessage("Tasks")
    @Description("tasks label for title panel")
    String titlePanelLabelTasks();

    @DefaultMessage("Additional access")
    @Description("tasks label for title panel")
    String titlePanelLabelRestrictedToNetworks();

    @DefaultMessage("Volume")
    @Description("Title for menu")
    String volume();

    @DefaultMessage("Tenant")
    @Description("Title for menu")
    String tenant();

    @DefaultMessage("Encryption")
    @Description("Alert message")
    String encryption();

    @DefaultMessage("No volumes.")
    @Description("Message in case volume list is empty")
    String noVolumes();

    /**
     * Two single quotes in a Messages pattern render as one literal quote, so the shown hint
     * contains the prefix wrapped in single quotes.
     */
    @DefaultMessage("To filter by tenant use prefix ''TENANT:''")
    @Description("Filter title")
    String filterTitle();

    @DefaultMessage("No snapshots available for the selected volume.")
    @Description("Alert message")
    String noSnapshots();

    @DefaultMessage("Metadata activity")
    @Description("Alert message")
    String metadata();
  }

  /**
   * Image and stylesheet bundle; the Css accessors return the class names generated for
   * VolumeListViewImpl.css, not the literal names written in the source.
   */
  public interface Resources extends ClientBundle {
    @Source("images/icon_eimer.png")
    ImageResource scrub();

    @Source("images/icon_repair.png")
    ImageResource repair();

    @Source("css/VolumeListViewImpl.css")
    Css css();

    public interface Css extends CssResource {
      String panelLabel();

      String bottomBorder();

      String qmgmtLabel();
    }
  }

  /**
   * The messages, the resource bundle and its Css are created once per class and shared by every
   * instance.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final VolumeListViewImpl.Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once, when the class loads, so widgets built later find their class
    // names defined on the page.
    CSS.ensureInjected();
  }

  /**
   * Default row count each new tenant group entry is built with; the expand-group observer reports
   * a group's state against this default to volumeExpansion.
   */
  private static final int DEFAULT_LINES_NUMBER = 20;

  /**
   * Each Observable below is a relay: group widgets, menus and processors notify it, and outside
   * listeners subscribe through the matching add*Observer method, which returns a
   * HandlerRegistration for removal.
   */
  private final Observable<String> expandVolumeDetailsObservable = Observable.createObservable();
  private final Observable<Pair<String, Boolean>> refreshVolumeDetailsObserver =
      Observable.createObservable();
  private final Observable<EraseVolumeRequest> eraseVolumeObservable =
      Observable.createObservable();
  private final Observable<List<String>> cancelErasureObservable = Observable.createObservable();
  private final Observable<CreateVolumeRequest> createVolumeObservable =
      Observable.createObservable();
  private final Observable<CreateTaskRequest> createTaskObservable = Observable.createObservable();
  private final Observable<UpdateVolumeRequest> updateVolumeObservable =
      Observable.createObservable();
  private final Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();
  private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
  private final Observable<List<String>> collapseAllObservable = Observable.createObservable();
  private final Observable<BucketRequest> unpublishVolumeObservable = Observable.createObservable();
  private final Observable<CreateTenantRequest> createTenantObservable =
      Observable.createObservable();
  private final Observable<TenantConfig> updateTenantObservable = Observable.createObservable();
  private final Observable<List<String>> deleteTenantObservable = Observable.createObservable();
  private final Observable<String> requestTenantObservable = Observable.createObservable();
  private final Observable<String> showGroupDetailsObservable = Observable.createObservable();
  private Observable<CreateSnapshotRequest> createSnapshotRequestObservable =
      Observable.createObservable();
  private final Observable<String> requestSnapshotListObservable = Observable.createObservable();
  private final Observable<List<EraseSnapshotRequest>> eraseSnapshotObservable =
      Observable.createObservable();
  private final Observable<List<UpdateSnapshotRequest>> updateSnapshotObservable =
      Observable.createObservable();
  private final Observable<CreateMirroredVolumeRequest> createMirroredVolumeObservable =
      Observable.createObservable();
  private final Observable<List<String>> disconnectObservable = Observable.createObservable();
  private final Observable<List<String>> requestRemoteVolumeNames = Observable.createObservable();
  private final Observable<Void> requestExternalStorageLocations = Observable.createObservable();
  private final Observable<SetLabelsRequest> setLabelObservable = Observable.createObservable();
  private final Observable<GetLabelsRequest> requestLabelsObservable = Observable.createObservable();
  private final Observable<Label.EntityType> requestLabelsFromPolicyObservable =
      Observable.createObservable();
  private final Observable<Quota> saveOrUpdateQuotaObservable = Observable.createObservable();
  private final Observable<KeyStoreActionRequest> keyStoreActionObservable =
      Observable.createObservable();
  private final Observable<AnalyzeVolumeRequest> requestAnalyzeObservable =
      Observable.createObservable();
  private final Observable<String> requestQueryProgressObservable = Observable.createObservable();
  private final Observable<String> requestCancelQueryObservable = Observable.createObservable();
  private final Observable<List<UnregisterVolumeMirrorRequest>> unregisterVolumeMirrorsObservable =
      Observable.createObservable();

  /**
   * Per-volume entries toggled by setAllSelected and emptied by handleViewReset.
   */
  private final Map<String, VolumeListEntry> volumeListEntriesMap;
  /**
   * Volume uuid to descriptor, filled by setData and read by every per-volume setter to find the
   * volume's tenant and so its group widget; entries are only ever removed by handleViewReset, so
   * volumes from earlier setData calls stay in it until a reset.
   */
  private final Map<String, VolumeDescriptor> volumeMap;
  /**
   * Tenant id to its rendered group widget; filled only by renderTenantGroups, cleared by
   * handleViewReset, and used as the target of every per-tenant and per-volume update.
   */
  private Map<String, VolumeListGroupEntry> renderedGroupMap;

  /**
   * Group type key under which tenant groups are recorded and collapsed in volumeExpansion.
   */
  private static final String SELECTED_GROUP_TYPE = "TENANT";

  private UserPrivileges userPrivileges;
  private VolumeResolver volumeResolver;

  private ListTabHeaderBuilder header;

  private OptionsBox allVolumesOptionsBox;

  private TenantResolver tenantResolver;
  private QuotaRepository quotaRepository;
  private ExternalStorageResolver externalStorageResolver;
  private LabelResolver labelResolver;

  private VolumeActionProcessor volumeActionProcessor;
  private TenantActionProcessor tenantActionProcessor;
  private EncryptionActionProcessor encryptionActionProcessor;
  private ActionMenu tenantMenu;
  private ActionMenu volumeMenu;

  /**
   * Selection model for tenant groups and their volume uuids, rebuilt from each setData call;
   * checkbox widgets are always resynced from it rather than trusted on their own.
   */
  private final ListSelection volumeSelection;
  /**
   * Expansion model for groups and single volumes; it also tracks groups whose shown line count
   * differs from the default, which the expand-group observer publishes.
   */
  private final ListExpansion volumeExpansion;
  /**
   * Kept between setQueryProgress calls so progress updates for the same query keep filling one
   * dialog instead of opening new ones.
   */
  private QueryDialog queryProgressDialog;

  @Inject
  public VolumeListViewImpl(
      EventBus bus,
      UserPrivileges userPriveleges,
      VolumeResolver volumeResolver,
      TenantResolver tenantResolver,
      QuotaRepository quotaRepository,
      ExternalStorageResolver externalStorageResolver,
      LabelResolver labelResolver) {
    super(bus);

    // The filter title tells users that a TENANT: prefix filters by tenant rather than by volume.
    super.setFilterTitle(MESSAGES.filterTitle());

    this.userPrivileges = userPriveleges;
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
    this.quotaRepository = quotaRepository;
    this.externalStorageResolver = externalStorageResolver;
    this.labelResolver = labelResolver;
    // The selection and expansion models exist before the menus are built, since the menu entry
    // generators and handlers read volumeSelection.
    volumeSelection = new ListSelection();
    volumeExpansion = new ListExpansion();

    // The menu handlers read tenantActionProcessor and volumeActionProcessor only when they fire,
    // so adding the menus before the processors are assigned below works as long as no menu event
    // fires during construction.
    addOptionButtonsToTools();

    volumeListEntriesMap = Maps.newHashMap();
    volumeMap = Maps.newHashMap();
    renderedGroupMap = Maps.newHashMap();

    // Each observer below relays one tenant processor request to the matching public relay;
    // observers that finish a user action also clear the selection with setAllSelected(false),
    // while pure data requests such as tenant details or labels leave it intact.
    tenantActionProcessor =
        new TenantActionProcessor(userPriveleges, tenantResolver, volumeResolver, quotaRepository);
    tenantActionProcessor.addCreateTenantObserver(
        new Observer<CreateTenantRequest>() {
          @Override
          public void update(CreateTenantRequest data) {
            createTenantObservable.notifyObservers(data);
          }
        });
    tenantActionProcessor.addRequestTenantObserver(
        new Observer<String>() {
          @Override
          public void update(String data) {
            requestTenantObservable.notifyObservers(data);
          }
        });
    // Deletion, update, label and quota results end an action, so the current group selection is
    // cleared after relaying them.
    tenantActionProcessor.addDeleteTenantObserver(
        new Observer<List<String>>() {
          @Override
          public void update(List<String> data) {
            deleteTenantObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });
    tenantActionProcessor.addUpdateTenantObserver(
        new Observer<TenantConfig>() {
          @Override
          public void update(TenantConfig data) {
            updateTenantObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });
    tenantActionProcessor.addSetLabelObserver(
        new Observer<SetLabelsRequest>() {
          @Override
          public void update(SetLabelsRequest data) {
            setLabelObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });
    tenantActionProcessor.addRequestLabelsObserver(
        new Observer<GetLabelsRequest>() {
          @Override
          public void update(GetLabelsRequest data) {
            requestLabelsObservable.notifyObservers(data);
          }
        });
    tenantActionProcessor.addRequestLabelsFromPoliciesObserver(
        new Observer<Label.EntityType>() {
          @Override
          public void update(EntityType data) {
            requestLabelsFromPolicyObservable.notifyObservers(data);
          }
        });
    // With TENANTS FULL access and everything selected, the processor's request is replaced by an
    // AnalyzeVolumeRequest built with no fields set; any other user, or a partial selection, sends
    // the processor's request unchanged. Example: an admin who ticks the header box and chooses
    // analyze sends the default-built request.
    tenantActionProcessor.addRequestAnalyzeQuery(
        new Observer<AnalyzeVolumeRequest>() {
          @Override
          public void update(AnalyzeVolumeRequest data) {
            if (userPriveleges.hasAccessToFeature(
                com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.TENANTS,
                com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.FULL)) {
              data =
                  volumeSelection.isAllSelected()
                      ? new AnalyzeVolumeRequest.Builder().build()
                      : data;
            }
            requestAnalyzeObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });
    tenantActionProcessor.addSaveOrUpdateQuotaObserver(
        new Observer<Quota>() {
          @Override
          public void update(Quota quota) {
            saveOrUpdateQuotaObservable.notifyObservers(quota);
            setAllSelected(false);
          }
        });

    // Same relay pattern for volume actions; create, create-mirrored, remote names, storage
    // locations, refresh details, tenant, snapshot list and label requests leave the selection
    // intact, the rest clear it.
    volumeActionProcessor =
        new VolumeActionProcessor(userPriveleges, volumeResolver, tenantResolver, quotaRepository);
    volumeActionProcessor.addCreateVolumeObserver(
        new Observer<CreateVolumeRequest>() {
          @Override
          public void update(CreateVolumeRequest data) {
            createVolumeObservable.notifyObservers(data);
          }
        });

    volumeActionProcessor.addCreateMirroredVolumeObserver(
        new Observer<CreateMirroredVolumeRequest>() {
          @Override
          public void update(CreateMirroredVolumeRequest data) {
            createMirroredVolumeObservable.notifyObservers(data);
          }
        });
    volumeActionProcessor.addRequestRemoteVolumeNamesObserver(
        new Observer<List<String>>() {
          @Override
          public void update(List<String> data) {
            requestRemoteVolumeNames.notifyObservers(data);
          }
        });

    volumeActionProcessor.addRequestExternalStorageLocations(
        new Observer<Void>() {
          @Override
          public void update(Void data) {
            requestExternalStorageLocations.notifyObservers(data);
          }
        });

    volumeActionProcessor.addDisconnectMirroredVolumeObserver(
        new Observer<List<String>>() {
          @Override
          public void update(List<String> data) {
            disconnectObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addUpdateVolumeRequestObserver(
        new Observer<UpdateVolumeRequest>() {
          @Override
          public void update(UpdateVolumeRequest data) {
            updateVolumeObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addEraseVolumeObserver(
        new Observer<EraseVolumeRequest>() {
          @Override
          public void update(EraseVolumeRequest data) {
            eraseVolumeObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addRefreshVolumeDetailsObserver(
        new Observer<Pair<String, Boolean>>() {
          @Override
          public void update(Pair<String, Boolean> data) {
            refreshVolumeDetailsObserver.notifyObservers(data);
          }
        });
    // Tenant updates raised from the volume processor reach the same updateTenantObservable as
    // those from the tenant processor, so a listener sees both through one registration.
    volumeActionProcessor.addUpdateTenantObserver(
        new Observer<TenantConfig>() {
          @Override
          public void update(TenantConfig data) {
            updateTenantObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addUnpublishVolumeObserver(
        new Observer<BucketRequest>() {
          @Override
          public void update(BucketRequest data) {
            unpublishVolumeObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    // Tenant detail requests from both processors also share one relay, requestTenantObservable.
    volumeActionProcessor.addRequestTenantObserver(
        new Observer<String>() {
          @Override
          public void update(String data) {
            requestTenantObservable.notifyObservers(data);
          }
        });

    volumeActionProcessor.addCreateTaskObserver(
        new Observer<CreateTaskRequest>() {
          @Override
          public void update(CreateTaskRequest data) {
            createTaskObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addCreateSnapshotObserver(
        new Observer<CreateSnapshotRequest>() {
          @Override
          public void update(CreateSnapshotRequest data) {
            createSnapshotRequestObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addEraseSnapshotObserver(
        new Observer<List<EraseSnapshotRequest>>() {
          @Override
          public void update(List<EraseSnapshotRequest> data) {
            eraseSnapshotObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addUpdateSnapshotObserver(
        new Observer<List<UpdateSnapshotRequest>>() {
          @Override
          public void update(@Nullable List<UpdateSnapshotRequest> data) {
            updateSnapshotObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    volumeActionProcessor.addRequestSnapshotListObserver(
        new Observer<String>() {
          @Override
          public void update(String data) {
            requestSnapshotListObservable.notifyObservers(data);
          }
        });

    volumeActionProcessor.addSetLabelObserver(
        new Observer<SetLabelsRequest>() {
          @Override
          public void update(SetLabelsRequest data) {
            setLabelObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });
    volumeActionProcessor.addRequestLabelsObserver(
        new Observer<GetLabelsRequest>() {
          @Override
          public void update(GetLabelsRequest data) {
            requestLabelsObservable.notifyObservers(data);
          }
        });

    volumeActionProcessor.addRequestLabelsFromPoliciesObserver(
        new Observer<Label.EntityType>() {
          @Override
          public void update(EntityType data) {
            requestLabelsFromPolicyObservable.notifyObservers(data);
          }
        });
    volumeActionProcessor.addCancelErasureObserver(
        new Observer<List<String>>() {
          @Override
          public void update(List<String> data) {
            cancelErasureObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });

    // Applies the same substitution as the tenant processor's analyze observer: TENANTS FULL plus
    // select-all yields a default-built request.
    volumeActionProcessor.addAnalyzeVolumeRequest(
        new Observer<AnalyzeVolumeRequest>() {
          @Override
          public void update(AnalyzeVolumeRequest data) {
            if (userPriveleges.hasAccessToFeature(
                com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.TENANTS,
                com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.FULL)) {
              data =
                  volumeSelection.isAllSelected()
                      ? new AnalyzeVolumeRequest.Builder().build()
                      : data;
            }
            requestAnalyzeObservable.notifyObservers(data);
            setAllSelected(false);
          }
        });
    volumeActionProcessor.addSaveOrUpdateQuotaObserver(
        new Observer<Quota>() {
          @Override
          public void update(Quota quota) {
            saveOrUpdateQuotaObservable.notifyObservers(quota);
            setAllSelected(false);
          }
        });

    // Navigation requests from the volume processor and from group widgets share
    // goToTargetObservable.
    volumeActionProcessor.addGoToTargetObserver(
        new Observer<Target>() {
          @Override
          public void update(Target data) {
            goToTargetObservable.notifyObservers(data);
          }
        });

    // Key store requests are relayed without clearing the selection.
    encryptionActionProcessor = new EncryptionActionProcessor(userPriveleges);
    encryptionActionProcessor.addKeyStoreActionObserver(
        new Observer<KeyStoreActionRequest>() {
          @Override
          public void update(KeyStoreActionRequest data) {
            keyStoreActionObservable.notifyObservers(data);
          }
        });

    // Reapplies privilege-based enablement each time privileges are set: the select-all box needs
    // VOLUMES FULL or FEATURE_MULTI_TENANCY FULL or LIMITED_ACTIONS, the expand button VOLUMES
    // FULL or READONLY, the tenant menu TENANTS or FEATURE_MULTI_TENANCY FULL or LIMITED_ACTIONS,
    // and the volume menu VOLUMES FULL. It dereferences allVolumesOptionsBox, tenantMenu and
    // volumeMenu, so those must exist before the event arrives.
    bus.addHandler(
        UserPrivilegesSetEvent.TYPE,
        new UserPrivilegesSetEvent.Handler() {
          @Override
          public void onSet(UserPrivilegesSetEvent event) {
            allVolumesOptionsBox.enableSelectionBox(
                VolumeListViewImpl.this.userPrivileges.hasAccessToFeature(
                        UiFeature.VOLUMES, AccessType.FULL)
                    || VolumeListViewImpl.this.userPrivileges.hasAccessToFeature(
                        UiFeature.FEATURE_MULTI_TENANCY,
                        AccessType.FULL,
                        AccessType.LIMITED_ACTIONS));

            allVolumesOptionsBox.enableExpandButton(
                VolumeListViewImpl.this.userPrivileges.hasAccessToFeature(
                    UiFeature.VOLUMES, AccessType.FULL, AccessType.READONLY));

            tenantMenu.setVisible(
                VolumeListViewImpl.this.userPrivileges.hasAccessToFeature(
                        UiFeature.TENANTS, AccessType.FULL, AccessType.LIMITED_ACTIONS)
                    || VolumeListViewImpl.this.userPrivileges.hasAccessToFeature(
                        UiFeature.FEATURE_MULTI_TENANCY,
                        AccessType.FULL,
                        AccessType.LIMITED_ACTIONS));
            volumeMenu.setVisible(
                VolumeListViewImpl.this.userPrivileges.hasAccessToFeature(
                    UiFeature.VOLUMES, AccessType.FULL));
          }
        });
  }

  /**
   * Each add*Observer method below only registers the observer on its relay and returns the
   * registration; nothing is replayed to an observer registered late.
   */
  @Override
  public HandlerRegistration addExpandVolumeDetailsObserver(
      Observer<String> volumeDetailsObserver) {
    return expandVolumeDetailsObservable.registerObserver(volumeDetailsObserver);
  }

  @Override
  public HandlerRegistration addRequestTenantObserver(Observer<String> requestTenantObserver) {
    return requestTenantObservable.registerObserver(requestTenantObserver);
  }

  @Override
  public HandlerRegistration addEraseVolumeObserver(Observer<EraseVolumeRequest> eraseVolume) {
    return eraseVolumeObservable.registerObserver(eraseVolume);
  }

  @Override
  public HandlerRegistration addCancelErasureObserver(Observer<List<String>> cancelErasure) {
    return cancelErasureObservable.registerObserver(cancelErasure);
  }

  @Override
  public HandlerRegistration addCreateVolumeObserver(Observer<CreateVolumeRequest> createVolume) {
    return createVolumeObservable.registerObserver(createVolume);
  }

  @Override
  public HandlerRegistration addCreateMirroredVolumeObserver(
      Observer<CreateMirroredVolumeRequest> createVolume) {
    return createMirroredVolumeObservable.registerObserver(createVolume);
  }

  @Override
  public HandlerRegistration addDisconnectMirroredVolumeObserver(
      Observer<List<String>> disconnectMirroredVolume) {
    return disconnectObservable.registerObserver(disconnectMirroredVolume);
  }

  @Override
  public HandlerRegistration addUpdateVolumeObserver(Observer<UpdateVolumeRequest> updateVolume) {
    return updateVolumeObservable.registerObserver(updateVolume);
  }

  @Override
  public HandlerRegistration addCreateTaskObserver(Observer<CreateTaskRequest> createTask) {
    return createTaskObservable.registerObserver(createTask);
  }

  @Override
  public HandlerRegistration addGoToTargetObserver(Observer<Target> goToTarget) {
    return goToTargetObservable.registerObserver(goToTarget);
  }

  @Override
  public HandlerRegistration addExpandGroupObserver(Observer<List<String>> expandGroup) {
    return expandGroupObservable.registerObserver(expandGroup);
  }

  @Override
  public HandlerRegistration addCollapseAllObserver(Observer<List<String>> collapseAll) {
    return collapseAllObservable.registerObserver(collapseAll);
  }

  @Override
  public HandlerRegistration addCreateTenantObserver(Observer<CreateTenantRequest> createTenant) {
    return createTenantObservable.registerObserver(createTenant);
  }

  @Override
  public HandlerRegistration addUpdateTenantObserver(Observer<TenantConfig> updateTenant) {
    return updateTenantObservable.registerObserver(updateTenant);
  }

  @Override
  public HandlerRegistration addDeleteTenantObserver(Observer<List<String>> deleteTenant) {
    return deleteTenantObservable.registerObserver(deleteTenant);
  }

  /**
   * The parameter shadows the field, so the field relay is reached through this.
   */
  @Override
  public HandlerRegistration addUnpublishVolumeObserver(
      Observer<BucketRequest> unpublishVolumeObservable) {
    return this.unpublishVolumeObservable.registerObserver(unpublishVolumeObservable);
  }

  @Override
  public HandlerRegistration addShowGroupDetailsObserver(Observer<String> showGroupDetails) {
    return showGroupDetailsObservable.registerObserver(showGroupDetails);
  }

  @Override
  public HandlerRegistration addCreateSnapshotObserver(
      Observer<CreateSnapshotRequest> requestSnapshot) {
    return createSnapshotRequestObservable.registerObserver(requestSnapshot);
  }

  @Override
  public HandlerRegistration addRequestSnapshotListObserver(
      Observer<String> requestSnapshotListObserver) {
    return requestSnapshotListObservable.registerObserver(requestSnapshotListObserver);
  }

  @Override
  public HandlerRegistration addEraseSnapshotObserver(
      Observer<List<EraseSnapshotRequest>> eraseSnapshot) {
    return eraseSnapshotObservable.registerObserver(eraseSnapshot);
  }

  @Override
  public HandlerRegistration addUpdateSnapshotObserver(
      Observer<List<UpdateSnapshotRequest>> updateSnapshot) {
    return updateSnapshotObservable.registerObserver(updateSnapshot);
  }

  @Override
  public HandlerRegistration addRequestRemoteVolumeNamesObserver(
      Observer<List<String>> requestRemoteVolumeNamesObserver) {
    return requestRemoteVolumeNames.registerObserver(requestRemoteVolumeNamesObserver);
  }

  @Override
  public HandlerRegistration addRequestExternalStorageLocations(
      Observer<Void> requestExternalStorageLocationsObserver) {
    return requestExternalStorageLocations.registerObserver(requestExternalStorageLocationsObserver);
  }

  @Override
  public HandlerRegistration addSetLabelObserver(Observer<SetLabelsRequest> setLabelsObserver) {
    return setLabelObservable.registerObserver(setLabelsObserver);
  }

  @Override
  public HandlerRegistration addRequestLabelsObserver(
      Observer<GetLabelsRequest> requestLabelsObserver) {
    return requestLabelsObservable.registerObserver(requestLabelsObserver);
  }

  @Override
  public HandlerRegistration addRequestLabelsFromPoliciesObserver(
      Observer<EntityType> requestLabelsFromPoliciesObserver) {
    return requestLabelsFromPolicyObservable.registerObserver(requestLabelsFromPoliciesObserver);
  }

  @Override
  public HandlerRegistration addRequestAnalyzeQuery(
      Observer<AnalyzeVolumeRequest> requestAnalyzeViewObserver) {
    return requestAnalyzeObservable.registerObserver(requestAnalyzeViewObserver);
  }

  @Override
  public HandlerRegistration addRequestQueryProgress(Observer<String> requestQueryProgressObserver) {
    return requestQueryProgressObservable.registerObserver(requestQueryProgressObserver);
  }

  @Override
  public HandlerRegistration addCancelQuery(Observer<String> cancelQueryObserver) {
    return requestCancelQueryObservable.registerObserver(cancelQueryObserver);
  }

  @Override
  public HandlerRegistration addSaveOrUpdateQuotaObserver(Observer<Quota> saveOrUpdateQuotaObserver) {
    return saveOrUpdateQuotaObservable.registerObserver(saveOrUpdateQuotaObserver);
  }

  @Override
  public HandlerRegistration addKeyStoreActionObserver(
      Observer<KeyStoreActionRequest> keyStoreActionRequestObserver) {
    return keyStoreActionObservable.registerObserver(keyStoreActionRequestObserver);
  }

  @Override
  public HandlerRegistration addUnregisterVolumeMirrorsObserver(Observer<List<UnregisterVolumeMirrorRequest>> observer) {
    return unregisterVolumeMirrorsObservable.registerObserver(observer);
  }

  /**
   * Rebuilds the selection and expansion models from the full list, renders groups only on an
   * empty container, then pushes models, tenant descriptors and volume data into the rendered
   * group widgets. linesNumbersByGroup supplies the line count per tenant for volumeExpansion.
   */
  @Override
  public void setData(
      List<UiVolume> volumes,
      Map<String, TenantDescriptor> tenantsMap,
      Map<String, Integer> linesNumbersByGroup) {
    // The Tasks column is shown only with TASKS FULL or READONLY; updateHeader applies the
    // visibility change.
    header.setCellVisibility(
        MESSAGES.titlePanelLabelTasks(),
        userPrivileges.hasAccessToFeature(
            UiFeature.TASKS, AccessType.FULL, AccessType.READONLY));

    header.updateHeader();

    // Maps each tenant to its volume uuids. A placeholder still registers its tenant and an empty
    // id set, so a tenant with no real volume stays a selectable, expandable group. Example: A and
    // B in t1 plus a placeholder in t2 give {t1:{A,B}, t2:{}} and groups {t1,t2}.
    Map<String, Set<String>> groupsVolumeIds = new HashMap<String, Set<String>>();
    Set<String> groups = new HashSet<String>();
    for (UiVolume volume : volumes) {
      String tenantId = volume.getTenantId();
      groups.add(tenantId);
      Set<String> volumeIds = groupsVolumeIds.get(tenantId);
      if (volumeIds == null) {
        volumeIds = new HashSet<String>();
        groupsVolumeIds.put(tenantId, volumeIds);
      }

      if (volume.isPlaceholder()) {
        continue;
      }
      volumeIds.add(volume.getVolume().getUuid());
    }

    // Unmodifiable views keep the models from altering the collections built here.
    volumeSelection.setData(Collections.unmodifiableMap(groupsVolumeIds));
    volumeExpansion.setData(Collections.unmodifiableSet(groups), linesNumbersByGroup);

    // The header checkbox takes the all-state the model derives from the fresh data, so a
    // selection that survives the refresh is still shown.
    allVolumesOptionsBox.setSelectionBoxValue(volumeSelection.getAllState());

    // Groups are built only when the container is empty; on later calls existing widgets are
    // updated in place, and a tenant that has no rendered group is skipped in the loops below.
    if (super.listContainerIsEmpty()) {
      renderTenantGroups(volumes);
    }

    // For each rendered group, applies the line count chosen by volumeExpansion, records whether
    // the panel actually ended up expanded, then syncs the header expand button, the group
    // checkbox and the tenant descriptor.
    for (Entry<String, VolumeListGroupEntry> renderedGroup : renderedGroupMap.entrySet()) {
      Integer groupLinesNumber =
          volumeExpansion.determineNumberOfEntriesToShowInGroup(renderedGroup.getKey());
      boolean setGroupPanelExpanded =
          renderedGroup.getValue().setGroupPanelExpanded(groupLinesNumber);
      volumeExpansion.setExpandedGroup(
          SELECTED_GROUP_TYPE, renderedGroup.getKey(), setGroupPanelExpanded);

      // Set on every iteration; the value left after the last group is the one shown.
      allVolumesOptionsBox.setExpandButtonValue(
          volumeExpansion.isAnyGroupOrItemExpandedExpanded(SELECTED_GROUP_TYPE));

      renderedGroup.getValue().setGroupSelected(volumeSelection.getGroupState(renderedGroup.getKey()));
      // A tenant missing from tenantsMap yields null here.
      renderedGroup.getValue().setTenant(tenantsMap.get(renderedGroup.getKey()));
    }

    // Second pass feeds each real volume to its group widget, restores its checkbox from the model
    // and records its descriptor; placeholders carry no descriptor and are skipped.
    for (UiVolume uiVolume : volumes) {
      if (uiVolume.isPlaceholder()) {
        continue;
      }

      VolumeListGroupEntry groupEntry = renderedGroupMap.get(uiVolume.getTenantId());
      if (groupEntry == null) {
        continue;
      }
      VolumeDescriptor volume = uiVolume.getVolume();
      groupEntry.setData(volume);
      groupEntry.setItemSelected(
          volume.getUuid(), volumeSelection.isItemSelected(volume.getUuid()));
      volumeMap.put(volume.getUuid(), volume);
    }
    // Passes the accumulated map, including volumes kept from earlier calls, to the volume
    // processor.
    volumeActionProcessor.setProcessor(volumeMap);
  }

  /**
   * Both arguments null clears tenant details in every group; otherwise only the named tenant's
   * group is updated, and an unknown or unrendered tenant is ignored.
   */
  @Override
  public void setTenantDetails(String tenantId, @Nullable TenantDescriptor tenant) {
    if (tenantId == null && tenant == null) {
      for (Entry<String, VolumeListGroupEntry> rendered : renderedGroupMap.entrySet()) {
        rendered.getValue().setTenantDetails(null);
      }
      return;
    }
    VolumeListGroupEntry groupEntry = renderedGroupMap.get(tenantId);
    if (groupEntry != null) {
      groupEntry.setTenantDetails(tenant);
    }
  }

  @Override
  public void refreshLabels() {
    for (Entry<String, VolumeListGroupEntry> rendered : renderedGroupMap.entrySet()) {
      rendered.getValue().refreshLabels();
    }
  }

  /**
   * Details are cleared in every group first, so a volume missing from detailList loses its
   * details; each given detail then goes to its tenant's group and its uuid becomes an expanded
   * item, replacing the whole expanded set.
   */
  @Override
  public void setDetailsList(List<VolumeDescriptorDetails> detailList) {
    for (Entry<String, VolumeListGroupEntry> rendered : renderedGroupMap.entrySet()) {
      rendered.getValue().setDetails(null);
    }

    // A null or empty list means no volume is expanded.
    if (detailList == null || detailList.isEmpty()) {
      volumeExpansion.setExpandedItems(null);
      allVolumesOptionsBox.setExpandButtonValue(
          volumeExpansion.isAnyGroupOrItemExpandedExpanded(SELECTED_GROUP_TYPE));
    } else {
      Set<String> volumeIds = new HashSet<String>();
      for (VolumeDescriptorDetails vd : detailList) {
        // A detail whose tenant has no rendered group is dropped and its uuid is not counted as
        // expanded.
        VolumeListGroupEntry groupEntry = renderedGroupMap.get(vd.getTenantId());
        if (groupEntry != null) {
          groupEntry.setDetails(vd);
          volumeIds.add(vd.getVolumeUuid());
        }
      }
      volumeExpansion.setExpandedItems(volumeIds);
      allVolumesOptionsBox.setExpandButtonValue(
          volumeExpansion.isAnyGroupOrItemExpandedExpanded(SELECTED_GROUP_TYPE));
    }
  }

  /**
   * Resolves uuid to descriptor to tenant to group; an unknown volume or unrendered group ends the
   * call silently. The per-volume setters below use the same lookup chain.
   */
  @Override
  public void setVolumeMountPoints(List<Client> clients, String volumeUuid) {
    VolumeDescriptor volume = volumeMap.get(volumeUuid);
    if (volume == null) {
      return;
    }

    VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
    if (groupEntry != null) {
      groupEntry.setVolumeMountPoints(clients, volumeUuid);
    }
  }

  @Override
  public void setTaskMonitor(String volumeUuid, TaskInfo taskInfo) {
    // A null task info is ignored rather than passed on to clear the monitor.
    if (taskInfo == null) {
      return;
    }

    VolumeDescriptor volume = volumeMap.get(volumeUuid);
    if (volume == null) {
      return;
    }

    VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
    if (groupEntry != null) {
      groupEntry.setTaskMonitor(taskInfo, volumeUuid);
    }
  }

  @Override
  public void setDirectoryServiceAddress(String address, String volumeUuid) {
    VolumeDescriptor volume = volumeMap.get(volumeUuid);
    if (volume == null) {
      return;
    }

    VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
    if (groupEntry != null) {
      groupEntry.setDirectoryServiceAddress(address, volumeUuid);
    }
  }

  @Override
  public void setVolumeAccounting(String volumeUuid, Collection<EntityUsage> usages) {
    VolumeDescriptor volume = volumeMap.get(volumeUuid);
    if (volume == null) {
      return;
    }
    VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
    if (groupEntry != null) {
      groupEntry.setVolumeAccounting(volumeUuid, usages);
    }
  }

  /**
   * A null response clears consumption for every requested uuid; a non-null response updates only
   * the volumes it names, skipping null or empty scope ids, and leaves requested volumes it omits
   * untouched. Example: requested [A,B] with a response for A only updates A and leaves B as it
   * was.
   */
  @Override
  public void setVolumeConsumption(
      List<GetTopConsumerResponse> response, Iterable<String> requestedVolumeUUIDs) {
    if (response == null) {
      for (String volumeUUID : requestedVolumeUUIDs) {
        VolumeDescriptor volume = volumeMap.get(volumeUUID);
        if (volume == null) {
          continue;
        }
        VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
        if (groupEntry != null) {
          groupEntry.setVolumeConsumption(null, volumeUUID);
        }
      }
    } else {
      for (GetTopConsumerResponse volumeResponse : response) {
        String volumeUUID = volumeResponse.getScopeIdentifier();
        if (!Strings.isNullOrEmpty(volumeUUID)) {
          VolumeDescriptor volume = volumeMap.get(volumeUUID);
          if (volume == null) {
            continue;
          }
          VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
          if (groupEntry != null) {
            groupEntry.setVolumeConsumption(volumeResponse.getTopConsumers(), volumeUUID);
          }
        }
      }
    }
  }

  /**
   * Same scheme keyed directly by tenant id; here only a null scope id is skipped before the group
   * lookup.
   */
  @Override
  public void setTenantConsumption(
      List<GetTopConsumerResponse> response, Iterable<String> requestedTenantIds) {
    if (response == null) {
      for (String tenantId : requestedTenantIds) {
        VolumeListGroupEntry groupEntry = renderedGroupMap.get(tenantId);
        if (groupEntry == null) {
          continue;
        }
        groupEntry.setTenantConsumption(null);
      }
    } else {
      for (GetTopConsumerResponse tenantResponse : response) {
        String tenantId = tenantResponse.getScopeIdentifier();
        if (tenantId != null) {
          VolumeListGroupEntry groupEntry = renderedGroupMap.get(tenantId);
          if (groupEntry == null) {
            continue;
          }
          groupEntry.setTenantConsumption(tenantResponse.getTopConsumers());
        }
      }
    }
  }

  /**
   * Snapshots for the volume row go through the uuid lookup chain, unlike setSnapshotsForDialog,
   * which goes to the volume processor.
   */
  @Override
  public void setSnapshotsForVolume(List<VolumeSnapshot> snapshots, String volumeId) {
    VolumeDescriptor volume = volumeMap.get(volumeId);
    if (volume == null) {
      return;
    }
    VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
    if (groupEntry != null) {
      groupEntry.setSnapshotsForVolume(snapshots, volumeId);
    }
  }

  /**
   * The requestor and unbuffered flag are passed through for the volume processor's snapshot
   * dialogs.
   */
  @Override
  public void setSnapshotsForDialog(
      String requestor, List<VolumeSnapshot> snapshots, boolean useUnbuffered) {
    volumeActionProcessor.setSnapshotsForDialog(requestor, snapshots, useUnbuffered);
  }

  @Override
  public void setMirrorsForVolume(List<VolumeMirror> mirrors, String volumeUuid) {
    VolumeDescriptor volume = volumeMap.get(volumeUuid);
    if (volume == null) {
      return;
    }

    VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
    if (groupEntry != null) {
      groupEntry.setMirrorsForVolume(mirrors, volumeUuid);
    }
  }

  /**
   * Audit events are matched to volumes by subject id; events about anything not in volumeMap are
   * dropped, and a null list does nothing.
   */
  @Override
  public void setLatestLogs(List<AuditEvent> latestAuditEvents) {
    if (latestAuditEvents == null) {
      return;
    }

    for (AuditEvent auditEvent : latestAuditEvents) {
      String volumeId = auditEvent.getSubjectId();
      if (volumeMap.get(volumeId) != null) {
        VolumeListGroupEntry groupEntry =
            renderedGroupMap.get(volumeMap.get(volumeId).getTenantId());
        if (groupEntry != null) {
          groupEntry.setLatestLog(auditEvent, volumeId);
        }
      }
    }
  }

  /**
   * Both processors receive the same tenant config, which may be null.
   */
  @Override
  public void setDialogsTenant(@Nullable TenantConfig tenant) {
    tenantActionProcessor.setTenant(tenant);
    volumeActionProcessor.setTenant(tenant);
  }

  /**
   * Remote volume mappings and external tenant names are only needed by the volume processor,
   * which handles mirrored volumes.
   */
  @Override
  public void setDialogsRemoteVolumes(
      List<VolumeMappingInfo> volumeMappings, List<String> externalTenants) {
    volumeActionProcessor.setRemoteVolumes(volumeMappings, externalTenants);
  }

  /**
   * Only TENANT and VOLUME types are routed to a processor; any other entity type is ignored.
   */
  @Override
  public void setLabelsDialogBox(EntityType entityType, List<Label> labels) {
    if (entityType == EntityType.TENANT) {
      tenantActionProcessor.setLabelsDialogBox(labels);
    } else if (entityType == EntityType.VOLUME) {
      volumeActionProcessor.setLabelsDialogBox(labels);
    }
  }

  /**
   * A null or empty label set is not forwarded to either processor.
   */
  @Override
  public void setLabelsFromPolicies(EnumKeyAndValue<EntityType, Set<String>> details) {
    if (details.getValue() == null || details.getValue().isEmpty()) {
      return;
    }
    if (details.getKey() == EntityType.TENANT) {
      tenantActionProcessor.setLabelsFromPolicies(details.getValue());
    } else if (details.getKey() == EntityType.VOLUME) {
      volumeActionProcessor.setLabelsFromPolicies(details.getValue());
    }
  }

  /**
   * The qualifier value is read as a volume uuid; responses with no metric, an unknown volume, or
   * a metric name that VolumeMetric.fromString does not map are skipped.
   */
  @Override
  public void setVolumeMetrics(List<SystemMetricResponse> response) {
    for (SystemMetricResponse metricResponse : response) {
      VolumeDescriptor volume = volumeMap.get(metricResponse.getQualifierValue());
      if ((metricResponse.getMetric()) == null || volume == null) {
        continue;
      }
      VolumeMetric metricType =
          VolumeMetric.fromString(metricResponse.getMetric().getMetricName());
      if (metricType == null) {
        continue;
      }
      VolumeListGroupEntry groupEntry = renderedGroupMap.get(volume.getTenantId());
      groupEntry.setVolumeMetrics(metricResponse.getMetric(), metricType, volume.getUuid());
    }
  }

  /**
   * The qualifier value is read as a tenant id; responses with no metric, no rendered group or an
   * unmapped TenantMetric name are skipped.
   */
  @Override
  public void setTenantMetrics(List<SystemMetricResponse> response) {
    for (SystemMetricResponse metricResponse : response) {
      VolumeListGroupEntry groupEntry = renderedGroupMap.get(metricResponse.getQualifierValue());
      if ((metricResponse.getMetric()) == null || groupEntry == null) {
        continue;
      }
      TenantMetric metricType =
          TenantMetric.fromString(metricResponse.getMetric().getMetricName());
      if (metricType == null) {
        continue;
      }
      groupEntry.setTenantMetrics(metricResponse.getMetric(), metricType);
    }
  }

  /**
   * The key store status feeds both the encryption menu processor and the volume processor's
   * encryption state.
   */
  @Override
  public void setKeyStoreStatus(KeyStoreStatus status) {
    encryptionActionProcessor.setProcessor(status);
    volumeActionProcessor.setEncryptionStatus(status);
  }

  @Override
  public void setExternalStorageLocations(List<ExternalStorageLocation> externalStorageLocations) {
    volumeActionProcessor.setExternalStorageLocations(externalStorageLocations);
  }

  /**
   * The dialog is reused while progress arrives for the same query id; with no dialog yet or a
   * different source id, a new ANALYZE_VOLUME dialog is created and wired to the progress and
   * cancel relays before data is set.
   */
  @Override
  public void setQueryProgress(String source, GetQueryProgress query) {
    if (queryProgressDialog == null || !queryProgressDialog.getQueryId().equals(source)) {
      queryProgressDialog = new QueryDialog(QueryType.ANALYZE_VOLUME, source);
      queryProgressDialog.addRequestQueryProgress(
          new Observer<String>() {
            @Override
            public void update(@Nullable String data) {
              requestQueryProgressObservable.notifyObservers(data);
            }
          });
      queryProgressDialog.addCancelQuery(
          new Observer<String>() {
            @Override
            public void update(@Nullable String data) {
              requestCancelQueryObservable.notifyObservers(data);
            }
          });
    }

    queryProgressDialog.setData(query);
  }

  /**
   * Builds the header cells in order: the options box (width 91), sortable name, usage and
   * used-space columns, a metadata column and a 30-wide spacer, 1069 in total. Keeping header in a
   * field lets setData change cell visibility later.
   */
  @Override
  protected ListTabHeader generateListHeader() {
    header = new ListTabHeaderBuilder();
    header
        .addCell("", 91, createAllVolumesOptionBox())
        .addCell(
            MESSAGES.titlePanelLabelVolume(),
            366,
            new HeaderSortState.Builder()
                .sortKey(VolumeListState.SORTBY_NAME.getSortKey())
                .isActive(VolumeListState.SORTBY_NAME == VolumeListState.DEFAULT_SORT)
                .isAscending(VolumeListState.SORTBY_NAME.isAscending())
                .build())
        .addCell(
            MESSAGES.titlePanelLabelUsage(),
            232,
            new HeaderSortState.Builder()
                .sortKey(VolumeListState.SORTBY_USAGE.getSortKey())
                .isActive(VolumeListState.SORTBY_USAGE == VolumeListState.DEFAULT_SORT)
                .isAscending(VolumeListState.SORTBY_USAGE.isAscending())
                .build())
        .addCell(
            MESSAGES.titlePanelLabelUsedVolumeSpace(),
            200,
            new HeaderSortState.Builder()
                .sortKey(VolumeListState.SORTBY_USED.getSortKey())
                .isActive(VolumeListState.SORTBY_USED == VolumeListState.DEFAULT_SORT)
                .isAscending(VolumeListState.SORTBY_USED.isAscending())
                .build())
        .addCell(MESSAGES.metadata(), 150)
        .addCell(" ", 30);

    return header.createTableHeader();
  }

  /**
   * Drops every cached descriptor, entry and group widget, so lookups find nothing until setData
   * runs again.
   */
  @Override
  protected void handleViewReset() {
    volumeMap.clear();
    volumeListEntriesMap.clear();
    renderedGroupMap.clear();
  }

  /**
   * Applies select-all or clear-all to the model first and then pushes it to each group checkbox,
   * each volume checkbox, the per-volume entries and the header box, so no widget disagrees with
   * volumeSelection.
   */
  @Override
  protected void setAllSelected(boolean isSelected) {
    volumeSelection.selectAll(isSelected);
    for (VolumeListGroupEntry groupEntry : renderedGroupMap.values()) {
      // The group state comes straight from the flag, while each item's state is read back from
      // the model.
      groupEntry.setGroupSelected(CheckboxState.parse(isSelected));
      for (VolumeDescriptor volume : groupEntry.getVolumes()) {
        groupEntry.setItemSelected(
            volume.getUuid(), volumeSelection.isItemSelected(volume.getUuid()));
      }
    }

    for (Entry<String, VolumeListEntry> listEntry : volumeListEntriesMap.entrySet()) {
      listEntry.getValue().setSelected(isSelected);
    }

    allVolumesOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
  }

  @Override
  protected String filterHelpText() {
    return VolumeFilter.MESSAGES.filterHelpText();
  }

  /**
   * Creates one group widget per distinct tenant, in order of first appearance, wires its
   * observers, appends it to the list and stores it by tenant id; every UiVolume, placeholders
   * included, is then added to its group. Example: [A(t2), B(t1), C(t2)] renders t2 then t1, with
   * A and C under t2.
   */
  private void renderTenantGroups(List<UiVolume> volumeList) {
    if (volumeList.isEmpty()) {
      // An empty list shows only the no-volumes label and leaves renderedGroupMap empty.
      super.addListWidget(new com.google.gwt.user.client.ui.Label(MESSAGES.noVolumes()));
    } else {
      for (UiVolume uiVolume : volumeList) {
        String tenantId = uiVolume.getTenantId();
        VolumeListGroupEntry groupEntry = renderedGroupMap.get(tenantId);
        if (groupEntry == null) {
          groupEntry =
              new VolumeListGroupEntry(
                  tenantId,
                  DEFAULT_LINES_NUMBER,
                  userPrivileges,
                  volumeResolver,
                  tenantResolver,
                  quotaRepository,
                  externalStorageResolver,
                  labelResolver);
          // Observers are attached once, when the group widget is created, and keep working across
          // setData calls until a reset.
          addGroupObservers(SELECTED_GROUP_TYPE, groupEntry);
          super.addListWidget(groupEntry);
          renderedGroupMap.put(uiVolume.getTenantId(), groupEntry);
        }
        groupEntry.addVolume(uiVolume);
      }
    }
  }

  /**
   * Connects one group widget to the shared models and relays; groupType and groupEntry are
   * captured so each observer acts on its own group.
   */
  private void addGroupObservers(final String groupType, final VolumeListGroupEntry groupEntry) {
    groupEntry.addExpandDetailsObserver(
        new Observer<String>() {
          @Override
          public void update(String data) {
            expandVolumeDetailsObservable.notifyObservers(data);
          }
        });

    // The value is the number of lines the panel now shows, and any value above zero counts as
    // expanded. After recording it against the group's default, the full list of groups in a
    // non-default state is published, not just this group.
    groupEntry.addExpandGroupPanelObserver(
        new Observer<Integer>() {
          @Override
          public void update(Integer data) {
            volumeExpansion.setExpandedGroup(groupType, groupEntry.getGroupId(), data > 0);
            volumeExpansion.updateNonDefaultStateGroupMapEntry(
                groupType, groupEntry.getGroupId(), groupEntry.getDefaultLinesNumber(), data);
            expandGroupObservable.notifyObservers(volumeExpansion.getNonDefaultStateGroups());
          }
        });

    // The model decides the resulting group state, which is read back rather than taken from data;
    // then every volume checkbox in the group and the header box are resynced.
    groupEntry.addGroupSelectedObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean data) {
            volumeSelection.selectGroup(groupEntry.getGroupId(), data);
            groupEntry.setGroupSelected(volumeSelection.getGroupState(groupEntry.getGroupId()));
            allVolumesOptionsBox.setSelectionBoxValue(volumeSelection.getAllState());

            for (VolumeDescriptor volume : groupEntry.getVolumes()) {
              groupEntry.setItemSelected(
                  volume.getUuid(), volumeSelection.isItemSelected(volume.getUuid()));
            }
          }
        });

    // The pair holds a volume uuid and its checked flag; the group checkbox and header box are
    // recomputed because one item can change both.
    groupEntry.addVolumeSelected(
        new Observer<Pair<String, Boolean>>() {
          @Override
          public void update(Pair<String, Boolean> data) {
            volumeSelection.selectItem(data.getLeft(), data.getRight());
            renderedGroupMap
                .get(groupEntry.getGroupId())
                .setGroupSelected(volumeSelection.getGroupState(groupEntry.getGroupId()));
            allVolumesOptionsBox.setSelectionBoxValue(volumeSelection.getAllState());
          }
        });

    groupEntry.addGoToTargetObserver(
        new Observer<GoToTargetObserver.Target>() {
          @Override
          public void update(Target data) {
            goToTargetObservable.notifyObservers(data);
          }
        });

    // The widget sends no payload, so the group id is supplied here.
    groupEntry.addShowGroupDetailsObserver(
        new Observer<Void>() {
          @Override
          public void update(Void data) {
            showGroupDetailsObservable.notifyObservers(groupEntry.getGroupId());
          }
        });

    // Volume row menu actions go to the volume processor with the single id the widget reported.
    groupEntry.addVolumeMenuActionObserver(
        new Observer<IdAndValue<MenuKey>>() {
          @Override
          public void update(IdAndValue<MenuKey> data) {
            volumeActionProcessor.processAction(data.getValue(), data.getId());
          }
        });

    // Tenant row actions are routed by key: creating a volume goes to the volume processor with
    // the tenant id, recode, push and pull go to it with all of the group's entry ids, and every
    // other key goes to the tenant processor with the reported id.
    groupEntry.addTenantMenuActionObserver(
        new Observer<IdAndValue<MenuKey>>() {
          @Override
          public void update(IdAndValue<MenuKey> data) {
            if (data.getValue() == OperationTypeVolume.CREATE_VOLUME_FOR_TENANT) {
              volumeActionProcessor.processAction(data.getValue(), data.getId());
            } else if (data.getValue() == OperationTypeCopyJob.RECODE
                || data.getValue() == OperationTypeCopyJob.PUSH
                || data.getValue() == OperationTypeCopyJob.PULL) {
              volumeActionProcessor.processAction(data.getValue(), groupEntry.getGroupEntryIds());
            } else {
              tenantActionProcessor.processAction(data.getValue(), data.getId());
            }
          }
        });

    // Forwards the group menu's open flag to the inherited holdRefreshListObservable, as the
    // toolbar tenant menu does.
    groupEntry.addMenuOpenObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean data) {
            holdRefreshListObservable.notifyObservers(data);
          }
        });

    groupEntry.addUnregisterVolumeMirrorsObserver(
        new Observer<List<UnregisterVolumeMirrorRequest>>() {
          @Override
          public void update(@Nullable List<UnregisterVolumeMirrorRequest> data) {
            unregisterVolumeMirrorsObservable.notifyObservers(data);
          }
        });
  }

  /**
   * Entries are computed from the group selection at the time generateMenuEntries runs, so their
   * enablement follows what is ticked then.
   */
  private ActionMenu createTenantActionMenu() {
    return new ActionMenu(MESSAGES.tenant(), true) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        TenantActionEnabler enables =
            TenantActionEnabler.getEnabler(
                volumeSelection.getSelectedGroups(), volumeResolver, tenantResolver);

        List<MenuEntry> menuEntries = Lists.newArrayList();

        // Add tenant is listed only with TENANTS FULL and enabled with FEATURE_MULTI_TENANCY FULL
        // or while no tenant exists. Example: without multi-tenancy, zero tenants enables it and
        // one tenant disables it.
        if (userPrivileges.hasAccessToFeature(UiFeature.TENANTS, AccessType.FULL)) {
          menuEntries.add(
              new MenuEntry(
                  OperationTypeTenantDomain.ADD_TENANT,
                  TenantActionProcessor.MESSAGES.createTenant()
                      + SharedMessages.MESSAGES.elipsis(),
                  (userPrivileges.hasAccessToFeature(
                          UiFeature.FEATURE_MULTI_TENANCY, AccessType.FULL)
                      || tenantResolver.getTenantIds().size() == 0)));
        }

        // Rename, label, quota, network and privileged-user entries each act on exactly one
        // tenant, so they need a single selection.
        menuEntries.add(
            new MenuEntry(
                OperationTypeTenantDomain.RENAME_TENANT,
                TenantActionProcessor.MESSAGES.renameTenant()
                    + SharedMessages.MESSAGES.elipsis(),
                enables.hasSingleSelection()));

        // Analyze is offered only with the query engine feature and accepts any non-empty group
        // selection.
        if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_QUERY_ENGINE)) {
          menuEntries.add(
              new MenuEntry(
                  OperationTypeTenantDomain.ANALYZE_TENANT_QUERY,
                  TenantActionProcessor.MESSAGES.analyzeTenant()
                      + SharedMessages.MESSAGES.elipsis(),
                  enables.hasSelection()));
        }

        menuEntries.add(
            new MenuEntry(
                OperationTypeTenantDomain.EDIT_LABEL,
                TenantActionProcessor.MESSAGES.editLabels()
                    + SharedMessages.MESSAGES.elipsis(),
                enables.hasSingleSelection()));
        if (userPrivileges.hasAccessToFeature(UiFeature.QUOTAS, AccessType.FULL)) {
          menuEntries.add(
              new MenuEntry(
                  OperationTypeTenantDomain.EDIT_QUOTA,
                  TenantActionProcessor.MESSAGES.editTenantQuotaItem()
                      + SharedMessages.MESSAGES.elipsis(),
                  enables.hasSingleSelection()));
        }

        // Delete is listed only with TENANTS FULL and enabled only when the enabler reports an
        // empty-tenant selection.
        if (userPrivileges.hasAccessToFeature(UiFeature.TENANTS, AccessType.FULL)) {
          menuEntries.add(
              new MenuEntry(
                  OperationType.DELETE,
                  TenantActionProcessor.MESSAGES.deleteConfigItem()
                      + SharedMessages.MESSAGES.elipsis(),
                  enables.hasEmptyTenantSelection()));
        }

        menuEntries.add(
            new MenuEntry(
                OperationTypeTenantDomain.SET_TENANT_NETWORK,
                TenantActionProcessor.MESSAGES.setupRestrictToNetworkItem()
                    + SharedMessages.MESSAGES.elipsis(),
                enables.hasSingleSelection()));

        menuEntries.add(
            new MenuEntry(
                OperationTypeTenantDomain.SET_PRIVILEGED_USERS,
                TenantActionProcessor.MESSAGES.configurePrivilegedUsers()
                    + SharedMessages.MESSAGES.elipsis(),
                enables.hasSingleSelection()));
        return menuEntries;
      }
    };
  }

  /**
   * Built from the current volume selection and volumeMap; most single-volume edits also require
   * that no selected volume is scheduled for erasure.
   */
  private ActionMenu createVolumeActionMenu() {
    return new ActionMenu(MESSAGES.volume(), true) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        VolumeActionEnabler enabler =
            VolumeActionEnabler.getEnabler(volumeSelection.getSelection(), volumeMap);

        List<MenuEntry> entries = Lists.newArrayList();

        // Create is always enabled because it needs no selection.
        entries.add(
            new MenuEntry(
                OperationTypeVolume.CREATE_VOLUME,
                VolumeActionProcessor.MESSAGES.createVolume()
                    + SharedMessages.MESSAGES.elipsis(),
                true));

        entries.add(
            new MenuEntry(
                OperationTypeVolume.RENAME_VOLUME,
                VolumeActionProcessor.MESSAGES.renameVolumeItem()
                    + SharedMessages.MESSAGES.elipsis(),
                enabler.hasSingleSelection() && !enabler.hasScheduledForErasureVolumeSelection()));

        if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_QUERY_ENGINE)) {
          entries.add(
              new MenuEntry(
                  OperationTypeVolume.ANALYZE_VOLUME_QUERY,
                  VolumeActionProcessor.MESSAGES.analyzeVolume()
                      + SharedMessages.MESSAGES.elipsis(),
                  enabler.hasActiveSelection()));
        }

        entries.add(
            new MenuEntry(
                OperationTypeVolume.EDIT_LABEL,
                VolumeActionProcessor.MESSAGES.editVolumeLabelsItem()
                    + SharedMessages.MESSAGES.elipsis(),
                enabler.hasSingleSelection() && !enabler.hasScheduledForErasureVolumeSelection()));

        entries.add(
            new MenuEntry(
                OperationTypeVolume.EDIT_QUOTA,
                VolumeActionProcessor.MESSAGES.editVolumeQuotaItem()
                    + SharedMessages.MESSAGES.elipsis(),
                enabler.hasSingleSelection() && !enabler.hasScheduledForErasureVolumeSelection()));

        // Erase needs an active selection, while cancel erasure is enabled only when a
        // scheduled-for-erasure volume is selected.
        entries.add(
            new MenuEntry(
                OperationTypeVolume.DELETE_VOLUME,
                VolumeActionProcessor.MESSAGES.eraseVolumeItem()
                    + SharedMessages.MESSAGES.elipsis(),
                enabler.hasActiveSelection()));

        entries.add(
            new MenuEntry(
                OperationTypeVolume.CANCEL_VOLUME_ERASURE,
                VolumeActionProcessor.MESSAGES.cancelEraseVolumeItem()
                    + SharedMessages.MESSAGES.elipsis(),
                enabler.hasScheduledForErasureVolumeSelection()));

        entries.add(
            new MenuEntry(
                OperationTypeVolume.SET_VOLUME_ACCESS,
                VolumeActionProcessor.MESSAGES.addVolumeRestriction()
                    + SharedMessages.MESSAGES.elipsis(),
                enabler.hasSingleSelection() && !enabler.hasScheduledForErasureVolumeSelection()));

        // One entry switches between publish and unpublish: when hasUnpublishVolumeSelection is
        // true the key and label become UNPUBLISH. Either way it needs a single publishable or
        // unpublishable volume not scheduled for erasure.
        entries.add(
            new MenuEntry(
                !enabler.hasUnpublishVolumeSelection()
                    ? OperationTypeBucket.PUBLISH
                    : OperationTypeBucket.UNPUBLISH,
                !enabler.hasUnpublishVolumeSelection()
                    ? VolumeActionProcessor.MESSAGES.publishVolumeItem()
                        + SharedMessages.MESSAGES.elipsis()
                    : VolumeActionProcessor.MESSAGES.unpublishVolumeItem()
                        + SharedMessages.MESSAGES.elipsis(),
                (enabler.hasSinglePublishVolumeSelection()
                        || enabler.hasSingleUnpublishVolumeSelection())
                    && !enabler.hasScheduledForErasureVolumeSelection()));

        // Separators are disabled entries keyed by MenuConstantKey.SEPARATOR; the snapshot entries
        // need FEATURE_SNAPSHOTS FULL and a single unmirrored volume.
        if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_SNAPSHOTS, AccessType.FULL)) {
          entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(
              new MenuEntry(
                  OperationTypeSnapshot.CREATE_SNAPSHOT,
                  VolumeActionProcessor.MESSAGES.createSnapshot()
                      + SharedMessages.MESSAGES.elipsis(),
                  enabler.hasSingleUnmirroredVolumeSelection()
                      && !enabler.hasScheduledForErasureVolumeSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeSnapshot.MANAGE_SNAPSHOT,
                  VolumeActionProcessor.MESSAGES.manageSnapshot()
                      + SharedMessages.MESSAGES.elipsis(),
                  enabler.hasSingleUnmirroredVolumeSelection()
                      && !enabler.hasScheduledForErasureVolumeSelection()));
        }

        // With TASKS FULL, scrub and enforce placement are offered, plus copy, move, recode, push
        // and pull when FEATURE_COPY_WORKER is also FULL; copy and move need a single active
        // volume, the others any selection.
        if (userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL)) {
          entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(
              new MenuEntry(
                  TaskActionKeys.OperationTypeTask.SCRUB,
                  VolumeActionProcessor.MESSAGES.scrubVolume()
                      + SharedMessages.MESSAGES.elipsis(),
                  enabler.hasActiveSelection()));

          entries.add(
              new MenuEntry(
                  TaskActionKeys.OperationTypeTask.ENFORCE_PLACEMENT,
                  VolumeActionProcessor.MESSAGES.enforceVolumePlacement()
                      + SharedMessages.MESSAGES.elipsis(),
                  enabler.hasActiveSelection()));

          if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_COPY_WORKER, AccessType.FULL)) {
            entries.add(
                new MenuEntry(
                    OperationTypeCopyJob.COPY,
                    VolumeActionProcessor.MESSAGES.copyTask()
                        + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSingleActiveSelection()));

            entries.add(
                new MenuEntry(
                    OperationTypeCopyJob.MOVE,
                    VolumeActionProcessor.MESSAGES.moveTask()
                        + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSingleActiveSelection()));

            entries.add(
                new MenuEntry(
                    OperationTypeCopyJob.RECODE,
                    VolumeActionProcessor.MESSAGES.recodeTask()
                        + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSelection()));

            entries.add(
                new MenuEntry(
                    OperationTypeCopyJob.PUSH,
                    VolumeActionProcessor.MESSAGES.pushTask()
                        + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSelection()));

            entries.add(
                new MenuEntry(
                    OperationTypeCopyJob.PULL,
                    VolumeActionProcessor.MESSAGES.pullTask()
                        + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSelection()));
          }
        } else if (userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.LIMITED_ACTIONS)
            && userPrivileges.hasAccessToFeature(
                UiFeature.FEATURE_COPY_WORKER, AccessType.LIMITED_ACTIONS)) {
          // Reached only without TASKS FULL: with both TASKS and FEATURE_COPY_WORKER at
          // LIMITED_ACTIONS, just copy and move are offered. Example: TASKS FULL with copy worker
          // at LIMITED_ACTIONS takes the branch above and shows no copy entries.
          entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(
              new MenuEntry(
                  OperationTypeCopyJob.COPY,
                  VolumeActionProcessor.MESSAGES.copyTask()
                      + SharedMessages.MESSAGES.elipsis(),
                  enabler.hasSingleActiveSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeCopyJob.MOVE,
                  VolumeActionProcessor.MESSAGES.moveTask()
                      + SharedMessages.MESSAGES.elipsis(),
                  enabler.hasSingleActiveSelection()));
        }
        return entries;
      }
    };
  }

  /**
   * Adds the tenant menu and then the volume menu to the tools area, so they appear in that order.
   */
  private final void addOptionButtonsToTools() {
    tenantMenu = createTenantActionMenu();
    tenantMenu.addValueChangeHandler(
        new ValueChangeHandler<MenuKey>() {

          @Override
          public void onValueChange(ValueChangeEvent<MenuKey> event) {
            // Toolbar tenant actions act on every selected group id, unlike row actions, which act
            // on one reported id.
            tenantActionProcessor.processAction(event.getValue(), volumeSelection.getSelectedGroups());
          }
        });
    // While the tenant menu is open, true is published on holdRefreshListObservable, and false
    // once it closes.
    tenantMenu.addOpenHandler(
        new OpenHandler<Menu>() {

          @Override
          public void onOpen(OpenEvent<Menu> event) {
            holdRefreshListObservable.notifyObservers(true);
          }
        });
    tenantMenu.addCloseHandler(
        new CloseHandler<Menu>() {

          @Override
          public void onClose(CloseEvent<Menu> event) {
            holdRefreshListObservable.notifyObservers(false);
          }
        });
    super.addToolsWidget(tenantMenu);

    volumeMenu = createVolumeActionMenu();
    volumeMenu.addValueChangeHandler(
        new ValueChangeHandler<MenuKey>() {

          @Override
          public void onValueChange(ValueChangeEvent<MenuKey> event) {
            // Toolbar volume actions receive the whole current volume selection.
            volumeActionProcessor.processAction(event.getValue(), volumeSelection.getSelection());
          }
        });
    super.addToolsWidget(volumeMenu);
  }

  /**
   * Creates the header options box used in the first header cell and stores it in the field that
   * setData, setAllSelected and the privilege handler read.
   */
  private final Widget createAllVolumesOptionBox() {
    allVolumesOptionsBox = new OptionsBox(Extention.COLLAPSE);
    allVolumesOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());

    // Ticking or clearing the header box selects or clears every group and volume through
    // setAllSelected.
    allVolumesOptionsBox.addSelectBoxObserver(
        new Observer<Boolean>() {
          @Override
          public void update(java.lang.Boolean data) {
            setAllSelected(data);
          }
        });

    // Only a collapse (false) is handled: the button is turned off, every SELECTED_GROUP_TYPE
    // group and its items are collapsed in the model, and the collapsed group ids are published. A
    // true value does nothing here.
    allVolumesOptionsBox.addExpandButtonValueObserver(
        new Observer<Boolean>() {

          @Override
          public void update(Boolean data) {
            if (!data) {
              allVolumesOptionsBox.setExpandButtonValue(false);
              List<String> collapsedGroups = volumeExpansion.collapseGroupWithItems(SELECTED_GROUP_TYPE);
              collapseAllObservable.notifyObservers(collapsedGroups);
            }
          }
        });

    return allVolumesOptionsBox;
  }
}
