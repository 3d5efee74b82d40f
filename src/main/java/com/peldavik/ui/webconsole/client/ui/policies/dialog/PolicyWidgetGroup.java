/*
 * Builds a titled panel of editable policy widgets for one group of policy names, filled from a
 * Policies object and extendable through an add-policy list. setData clears everything and
 * rebuilds: for each group policy that has a non-null value it creates a widget through
 * toPolicyWidget, fills it, records it in policyGroupWidgetsMap and appends it to
 * policiesContainer. Every insertion or removal recomputes which names the add list still offers,
 * dropping the erasure-coding names when the user lacks that feature. Two observables report
 * changes to outside listeners: one fires after an add from the list or a removal, the other
 * carries a pixel offset to scroll to after an add from the list.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyName;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.AdditionalPrivilegedGroupsSecurityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.ClientCachePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.ConcurrentAppendHandlingPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.DeferredClosePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.DeferredWritebackPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.DiskIoPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.EcParityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FailureDomainPlacementPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileLockPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileMetadataCachePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FilePrefetchPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileRecodeGroupedWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileRedundancyGroupedWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileRetentionPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FsyncBehaviorPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.MetadataReplicationPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.OrdinaryUserPrivilegePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.OverrideCreateModePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PageCachePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.RpcRetryOperationsPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.SpecialFilePlacementPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.TagBasedPlacementPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.TimestampUpdatePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.UserAndGroupMappingSecurityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.VolumeEncryptionPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.VolumeSnapshotFrequencyPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.VolumeSnapshotRetentionPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.WindowsSpecificSecurityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.shared.policies.Policies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composite whose root is a FlowPanel holding a DetailsTable; the table body stacks the policy
 * widgets above the add-policy list.
 */
public class PolicyWidgetGroup extends Composite {

  /**
   * Created by GWT deferred binding, so the bundle and its CSS are generated at compile time and
   * shared by all instances.
   */
  private static final Resources RES = GWT.create(Resources.class);

  /**
   * Protected so subclasses can read the generated style names.
   */
  protected static final Resources.Css CSS = RES.css();

  static {
    // Injected once in the static initializer, so the titleLabel class is in the page before any
    // instance renders.
    CSS.ensureInjected();
  }

  public interface Resources extends ClientBundle {
    /**
     * Path is resolved relative to this class's package.
     */
    @Source("../css/PolicyWidgetGroup.css")
    public Css css();

    public interface Css extends CssResource {
      String titleLabel();
    }
  }

  /**
   * Fires with a null payload when a policy is added from the add list or removed with its remove
   * button; setData never fires it.
   */
  private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();

  /**
   * Carries the offsetTop, in pixels, of a widget just added from the add list, so an enclosing
   * dialog can scroll it into view.
   */
  private final Observable<Integer> scrollToObservable = Observable.createObservable();


  /**
   * Holds only the policy widgets, in insertion order; kept apart from container so clearing it
   * leaves the add list in place.
   */
  private FlowPanel policiesContainer;

  private FlowPanel container;

  /**
   * Offers the group's policy names that have no widget yet; its entries are rebuilt by
   * setupAddPolicyWidget after every change.
   */
  private AddPolicyListWidget addPolicyWidget;

  private UserPrivileges userPrivileges;

  /**
   * Policies defined for this group.
   */
  private Set<PolicyName> groupPolicies;

  /**
   * Maps each displayed policy name to its widget; its key set is the "already used" input to
   * setupAddPolicyWidget.
   */
  private Map<PolicyName, PolicyWidget> policyGroupWidgetsMap;

  /**
   * List of tags, used by the tag based placement widgets. May be null.
   */
  private List<String> tags;

  /**
   * Lays out the table and wires the add list; no policy widgets are created and
   * setupAddPolicyWidget is not called until setData or an add.
   */
  public PolicyWidgetGroup(String groupTitle, Set<PolicyName> groupPolicies,
      UserPrivileges userPrivileges) {

    this.groupPolicies = groupPolicies;

    this.userPrivileges = userPrivileges;

    // Initial capacity is one slot per policy in the group.
    policyGroupWidgetsMap = new HashMap<PolicyName, PolicyWidget>(groupPolicies.size());

    FlowPanel content = new FlowPanel();

    DetailsTable detailsTable = new DetailsTable.Builder().title(groupTitle).build();

    // Bottom margin separates this group's table from the next row in the dialog.
    detailsTable.getElement().getStyle()
    .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    content.add(detailsTable);

    container = new FlowPanel();
    detailsTable.setWidget(container);

    policiesContainer = new FlowPanel();

    // policiesContainer is added before the add list, so policy widgets always appear above it.
    container.add(policiesContainer);

    // build the add policy widget

    addPolicyWidget = new AddPolicyListWidget(groupPolicies);
    // On a pick from the add list: create and attach the widget, flash it, notify listeners, then
    // publish its offset; the offset is read only after addPolicyWidget has attached the widget,
    // so it reflects its real position.
    addPolicyWidget.addPolicyAddObserver(new Observer<PolicyName>() {
      @Override
      public void update(PolicyName policyName) {
        PolicyWidget policyWidget = addPolicyWidget(policyName);
        policyWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
        removeOrAddEntryObservable.notifyObservers(null);
        scrollToObservable.notifyObservers(policyWidget.getElement().getOffsetTop());

      }
    });

    container.add(addPolicyWidget);


    // Must run once per Composite; content becomes the widget this group exposes.
    initWidget(content);

  }

  /**
   * The returned registration lets the caller unregister the observer.
   */
  public HandlerRegistration addRemoveOrAddEntryObserver(Observer<Void> observer) {
    return removeOrAddEntryObservable.registerObserver(observer);
  }

  /**
   * Observers receive the new widget's offsetTop in pixels; the returned registration unregisters
   * them.
   */
  public HandlerRegistration addScrollToObserver(Observer<Integer> observer) {
    return scrollToObservable.registerObserver(observer);
  }


  /**
   * Rebuilds the group from scratch, discarding any existing widgets and their unsaved edits.
   */
  public void setData(Policies policies, List<String> tags) {

    // Stored first because addPolicyWidget passes this field to toPolicyWidget while the loop
    // below runs.
    this.tags = tags;

    policyGroupWidgetsMap.clear();
    policiesContainer.clear();

    // With no policies the group shows no widgets and the add list offers every group policy the
    // user may see.
    if (policies == null) {
      setupAddPolicyWidget(policyGroupWidgetsMap.keySet());
      return;
    }

    // Widgets are appended in the iteration order of groupPolicies, which therefore fixes their
    // on-screen order.
    for (PolicyName policyName : this.groupPolicies) {

      // Each case skips a policy whose value is null, so only policies that have a value get a
      // widget; each cast matches the class toPolicyWidget builds for that name.
      switch (policyName) {

        case ADDITIONAL_PRIVILEGED_GROUPS_SECURITY:
          if (policies.getAdditionalPrivilegedGroupsSecurity() == null) {
            break;
          }

          ((AdditionalPrivilegedGroupsSecurityPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getAdditionalPrivilegedGroupsSecurity());
          break;
        case CLIENT_CACHE:
          if (policies.getClientCache() == null) {
            break;
          }

          ((ClientCachePolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getClientCache());
          break;

        case CONCURRENT_APPEND_HANDLING:
          if (policies.getConcurrentAppendHandling() == null) {
            break;
          }

          ((ConcurrentAppendHandlingPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getConcurrentAppendHandling());
          break;

        case DEFERRED_CLOSE:
          if (policies.getDeferredClose() == null) {
            break;
          }

          ((DeferredClosePolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getDeferredClose());
          break;

        case DEFERRED_WRITEBACK:
          if (policies.getDeferredWriteback() == null) {
            break;
          }

          ((DeferredWritebackPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getDeferredWriteback());
          break;

        case DISK_IO:
          if (policies.getDiskIo() == null) {
            break;
          }

          ((DiskIoPolicyWidget) addPolicyWidget(policyName)).setData(policies.getDiskIo());
          break;

        case ERASURE_CODING_PARITY:
          if (policies.getEcParity() == null) {
            break;
          }

          ((EcParityPolicyWidget) addPolicyWidget(policyName)).setData(policies.getEcParity());
          break;

        // File and metadata failure-domain placement share one widget class, built with FILE or
        // METADATA type by toPolicyWidget.
        case FILE_FAILURE_DOMAIN_PLACEMENT:
          if (policies.getFileFailureDomainPlacement() == null) {
            break;
          }
          ((FailureDomainPlacementPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getFileFailureDomainPlacement());
          break;

        case FILE_LOCK:
          if (policies.getFileLock() == null) {
            break;
          }
          ((FileLockPolicyWidget) addPolicyWidget(policyName)).setData(policies.getFileLock());
          break;

        case FILE_METADATA_CACHE:
          if (policies.getFileMetadataCache() == null) {
            break;
          }
          ((FileMetadataCachePolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getFileMetadataCache());
          break;

        case FILE_PREFETCH:
          if (policies.getFilePrefetch() == null) {
            break;
          }
          ((FilePrefetchPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getFilePrefetch());

          break;

        // Recode and redundancy widgets also receive the replication and erasure-coding redundancy
        // details from the same Policies object.
        case FILE_RECODE:
          if (policies.getFileRecode() == null) {
            break;
          }
          ((FileRecodeGroupedWidget) addPolicyWidget(policyName)).setData(policies.getFileRecode(),
              policies.getReplicationRedundancyDetails(), policies.getEcRedundancyDetails());

          break;

        case FILE_REDUNDANCY:
          if (policies.getFileRedundancy() == null) {
            break;
          }

          ((FileRedundancyGroupedWidget) addPolicyWidget(policyName)).setData(
              policies.getFileRedundancy(), policies.getReplicationRedundancyDetails(),
              policies.getEcRedundancyDetails());

          break;

        case FILE_RETENTION:
          if (policies.getFileRetention() == null) {
            break;
          }

          ((FileRetentionPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getFileRetention());
          break;

        // Tags were already handed to the widget in toPolicyWidget, so only the policy value is
        // set here.
        case FILE_TAG_BASED_PLACEMENT:
          if (policies.getFileTagBasedPlacement() == null) {
            break;
          }

          ((TagBasedPlacementPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getFileTagBasedPlacement());
          break;

        case FSYNC_BEHAVIOR:
          if (policies.getFsyncBehavior() == null) {
            break;
          }

          ((FsyncBehaviorPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getFsyncBehavior());

          break;

        case METADATA_FAILURE_DOMAIN_PLACEMENT:
          if (policies.getMetadataFailureDomainPlacement() == null) {
            break;
          }
          ((FailureDomainPlacementPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getMetadataFailureDomainPlacement());
          break;

        case METADATA_REPLICATION:
          if (policies.getMetadataReplication() == null) {
            break;
          }
          ((MetadataReplicationPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getMetadataReplication());
          break;

        case METADATA_TAG_BASED_PLACEMENT:
          if (policies.getMetadataTagBasedPlacement() == null) {
            break;
          }

          ((TagBasedPlacementPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getMetadataTagBasedPlacement());
          break;

        case ORDINARY_USER_PRIVILEGE:
          if (policies.getOrdinaryUserPrivilege() == null) {
            break;
          }

          ((OrdinaryUserPrivilegePolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getOrdinaryUserPrivilege());

          break;

        case OVERRIDE_CREATE_MODE:
          if (policies.getOverrideCreateMode() == null) {
            break;
          }

          ((OverrideCreateModePolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getOverrideCreateMode());

          break;

        case PAGE_CACHE:
          if (policies.getPageCache() == null) {
            break;
          }

          ((PageCachePolicyWidget) addPolicyWidget(policyName)).setData(policies.getPageCache());

          break;

        case RPC_RETRY_OPERATIONS:
          if (policies.getRpcRetryOperations() == null) {
            break;
          }

          ((RpcRetryOperationsPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getRpcRetryOperations());

          break;

        case SPECIAL_FILE_PLACEMENT:
          if (policies.getSpecialFilePlacementPolicy() == null) {
            break;
          }

          ((SpecialFilePlacementPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getSpecialFilePlacementPolicy());

          break;

        case TIMESTAMP_UPDATE:
          if (policies.getTimestampUpdate() == null) {
            break;
          }

          ((TimestampUpdatePolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getTimestampUpdate());

          break;

        case USER_AND_GROUP_MAPPING_SECURITY:
          if (policies.getUserAndGroupMappingSecurity() == null) {
            break;
          }

          ((UserAndGroupMappingSecurityPolicyWidget) addPolicyWidget(policyName))
          .setData(policies.getUserAndGroupMappingSecurity());

          break;

        case VOLUME_ENCRYPTION:
          if (policies.getVolumeEncryptionPolicy() == null) {
            break;
          }

          ((VolumeEncryptionPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getVolumeEncryptionPolicy());

          break;

        case VOLUME_SNAPSHOT_FREQUENCY:
          if (policies.getVolumeSnapshotFrequency() == null) {
            break;
          }

          ((VolumeSnapshotFrequencyPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getVolumeSnapshotFrequency());

          break;

        case VOLUME_SNAPSHOT_RETENTION:
          if (policies.getVolumeSnapshotRetention() == null) {
            break;
          }

          ((VolumeSnapshotRetentionPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getVolumeSnapshotRetention());

          break;

        case WINDOWS_SPECIFIC_SECURITY:
          if (policies.getWindowsSpecificSecurity() == null) {
            break;
          }

          ((WindowsSpecificSecurityPolicyWidget) addPolicyWidget(policyName)).setData(policies
              .getWindowsSpecificSecurity());

          break;

        // Group names with no case here get no widget even when a value exists;
        // ERASURE_CODING_REDUNDANCY_DETAILS, for example, has no case in either switch.
        default:
          break;
      }
    }

    // Needed when the loop added nothing, for example when every value was null, since otherwise
    // the add list would not be refreshed.
    setupAddPolicyWidget(policyGroupWidgetsMap.keySet());
  }

  /**
   * Returns the live map, not a copy, so removals made through widget remove buttons show up in
   * it.
   */
  public Map<PolicyName, PolicyWidget> getPolicyWidgetsMap() {
    return policyGroupWidgetsMap;
  }

  /**
   * Creates the widget for a name, attaches it, and keeps the map and add list in step; callers
   * fill in data afterwards.
   */
  private PolicyWidget addPolicyWidget(final PolicyName policyName) {
    final PolicyWidget policyWidget = toPolicyWidget(policyName, tags, userPrivileges);

    // Defaults are applied before the caller's setData, so loaded values override them and an add
    // from the list starts from defaults.
    policyWidget.setDefaults();

    policyWidget.getElement().getStyle()
    .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    // On remove: detach, drop the map entry, then recompute the list so the name is offered again,
    // and only then notify listeners.
    policyWidget.addRemoveClickObserver(new Observer<Void>() {
      @Override
      public void update(Void object) {
        removePolicyWidget(policyWidget);

        policyGroupWidgetsMap.remove(policyName);

        setupAddPolicyWidget(policyGroupWidgetsMap.keySet());

        removeOrAddEntryObservable.notifyObservers(null);
      }
    });

    // Put into the map before setupAddPolicyWidget below, so the new name drops out of the add
    // list.
    policyGroupWidgetsMap.put(policyName, policyWidget);

    // Checked before the widget is added, so the first widget gets no top margin; e.g. count 0
    // gives no margin, count 1 gives the second widget a top margin.
    if (hasPolicyWidget()) {
      policyWidget.getElement().getStyle()
      .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    }

    policiesContainer.add(policyWidget);

    setupAddPolicyWidget(policyGroupWidgetsMap.keySet());

    return policyWidget;
  }

  /**
   * Only detaches the widget; the caller removes the map entry.
   */
  private void removePolicyWidget(PolicyWidget widget) {
    policiesContainer.remove(widget);

    if (!hasPolicyWidget()) {
      policiesContainer.clear();
    }
  }

  /**
   * Builds the names still offerable in groupPolicies order; e.g. group [A, B, C] with used {B}
   * gives [A, C], and null or empty used gives all three.
   */
  private void setupAddPolicyWidget(Collection<PolicyName> alreadyUsedPolicies) {
    List<PolicyName> policiesLeftToAdd = new ArrayList<PolicyName>();

    if (alreadyUsedPolicies == null || alreadyUsedPolicies.isEmpty()) {
      policiesLeftToAdd.addAll(groupPolicies);
    } else {
      for (PolicyName policy : groupPolicies) {
        if (alreadyUsedPolicies.contains(policy)) {
          continue;
        } else {
          policiesLeftToAdd.add(policy);
        }
      }
    }

    // Erasure-coding names are withheld from the add list without that feature, whether or not
    // they are already used.
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ERASURE_CODING)) {
      policiesLeftToAdd.remove(PolicyName.ERASURE_CODING_PARITY);
      policiesLeftToAdd.remove(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS);
    }
    addPolicyWidget.setupAddPolicyList(policiesLeftToAdd);
  }

  /**
   * True when at least one policy widget is attached to policiesContainer.
   */
  private boolean hasPolicyWidget() {
    return policiesContainer.getWidgetCount() > 0;
  }


  /**
   * Maps a policy name to a freshly built widget; tags and privileges are passed only to the
   * widgets that need them.
   */
  private static PolicyWidget toPolicyWidget(final PolicyName policyName,
      final List<String> tags, final UserPrivileges userPrivs) {

    switch (policyName) {
      case ADDITIONAL_PRIVILEGED_GROUPS_SECURITY:
        return new AdditionalPrivilegedGroupsSecurityPolicyWidget();

      case CLIENT_CACHE:
        return new ClientCachePolicyWidget();

      case CONCURRENT_APPEND_HANDLING:
        return new ConcurrentAppendHandlingPolicyWidget();

      case DEFERRED_CLOSE:
        return new DeferredClosePolicyWidget();

      case DEFERRED_WRITEBACK:
        return new DeferredWritebackPolicyWidget();

      case DISK_IO:
        return new DiskIoPolicyWidget();

      // Without erasure-coding access the widget is still built, for example when setData finds a
      // value, but hidden.
      case ERASURE_CODING_PARITY:
        EcParityPolicyWidget widget = new EcParityPolicyWidget();
        widget.setVisible(
            userPrivs.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ERASURE_CODING));
        return widget;

      case FILE_FAILURE_DOMAIN_PLACEMENT:
        return new FailureDomainPlacementPolicyWidget(
            FailureDomainPlacementPolicyWidget.FailureDomainPlacementType.FILE);

      case FILE_LOCK:
        return new FileLockPolicyWidget();

      case FILE_METADATA_CACHE:
        return new FileMetadataCachePolicyWidget();

      case FILE_PREFETCH:
        return new FilePrefetchPolicyWidget();

      // Grouped widgets, and the volume encryption widget below, take the BLOCK style and the
      // user's privileges.
      case FILE_RECODE:
        return new FileRecodeGroupedWidget(PolicyWidget.PolicyWidgetStyle.BLOCK, userPrivs);

      case FILE_REDUNDANCY:
        return new FileRedundancyGroupedWidget(PolicyWidget.PolicyWidgetStyle.BLOCK, userPrivs);

      case FILE_RETENTION:
        return new FileRetentionPolicyWidget();

      case FILE_TAG_BASED_PLACEMENT:
        // Receives the tags from the last setData call, which may be null before setData has run.
        TagBasedPlacementPolicyWidget tagBasedWidget =
        new TagBasedPlacementPolicyWidget(TagBasedPlacementPolicyWidget.TagBasedPlacementType.FILE);
        tagBasedWidget.setTags(tags);
        return tagBasedWidget;

      case FSYNC_BEHAVIOR:
        return new FsyncBehaviorPolicyWidget();

      case METADATA_FAILURE_DOMAIN_PLACEMENT:
        return new FailureDomainPlacementPolicyWidget(
            FailureDomainPlacementPolicyWidget.FailureDomainPlacementType.METADATA);

      case METADATA_REPLICATION:
        return new MetadataReplicationPolicyWidget();

      case METADATA_TAG_BASED_PLACEMENT:
        TagBasedPlacementPolicyWidget tagWidget =
        new TagBasedPlacementPolicyWidget(
            TagBasedPlacementPolicyWidget.TagBasedPlacementType.METADATA);
        tagWidget.setTags(tags);
        return tagWidget;

      case ORDINARY_USER_PRIVILEGE:
        return new OrdinaryUserPrivilegePolicyWidget();

      case OVERRIDE_CREATE_MODE:
        return new OverrideCreateModePolicyWidget();

      case PAGE_CACHE:
        return new PageCachePolicyWidget();

      case RPC_RETRY_OPERATIONS:
        return new RpcRetryOperationsPolicyWidget();

      case SPECIAL_FILE_PLACEMENT:
        return new SpecialFilePlacementPolicyWidget();

      case TIMESTAMP_UPDATE:
        return new TimestampUpdatePolicyWidget();

      case USER_AND_GROUP_MAPPING_SECURITY:
        return new UserAndGroupMappingSecurityPolicyWidget();

      case VOLUME_ENCRYPTION:
        return new VolumeEncryptionPolicyWidget(PolicyWidget.PolicyWidgetStyle.BLOCK, userPrivs);

      case VOLUME_SNAPSHOT_FREQUENCY:
        return new VolumeSnapshotFrequencyPolicyWidget();

      case VOLUME_SNAPSHOT_RETENTION:
        return new VolumeSnapshotRetentionPolicyWidget();

      case WINDOWS_SPECIFIC_SECURITY:
        return new WindowsSpecificSecurityPolicyWidget();

      // Any name reaching here throws IllegalStateException, so every name the add list can offer
      // needs a case above.
      default:
        throw new IllegalStateException("Policy widget for the policy: " + policyName
            + " is not supported");
    }
  }
}
