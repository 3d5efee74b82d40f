/*
 * Builds a policy editor that splits policy widgets into six titled groups, each limited to a
 * fixed set of selectable policy names. setData loads one rule's Policies into every group.
 * getPolicies merges the widgets present in all groups and rebuilds a Policies object through its
 * builder, type-casting each widget by its policy name. validate runs each widget's own check,
 * then rebuilds the policies and applies checks that span several policies. Redundancy details
 * that no widget can hold are kept aside in setData and restored by getPolicies; add/remove and
 * scroll events from every group are relayed through two observables.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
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
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PolicyGeneric;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.RpcRetryOperationsPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.SpecialFilePlacementPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.TagBasedPlacementPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.TimestampUpdatePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.UserAndGroupMappingSecurityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.VolumeEncryptionPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.VolumeSnapshotFrequencyPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.VolumeSnapshotRetentionPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.WindowsSpecificSecurityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.policies.DistributionSchemaReplication;
import com.peldavik.ui.webconsole.shared.policies.EcRedundancyDetailsPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileStructureReplication;
import com.peldavik.ui.webconsole.shared.policies.Policies;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.ReplicationRedundancyDetailsPolicy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class PoliciesEditPanel extends Composite {
  /**
   * Created through GWT deferred binding, so the texts come from the default messages declared in
   * WidgetMessages below or from a localized variant.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Each name set fixes which policies one group offers; the six sets share no name, so each
   * policy can be added in exactly one group.
   */
  private static final Set<PolicyName> VOLUME_METADATA_POLICY_NAME_SET =
      Collections.unmodifiableSet(
          EnumSet.of(
              PolicyName.METADATA_REPLICATION,
              PolicyName.METADATA_TAG_BASED_PLACEMENT,
              PolicyName.METADATA_FAILURE_DOMAIN_PLACEMENT));
  private static final Set<PolicyName> VOLUME_SECURITY_POLICY_NAME_SET =
      Collections.unmodifiableSet(
          EnumSet.of(
              PolicyName.USER_AND_GROUP_MAPPING_SECURITY,
              PolicyName.ADDITIONAL_PRIVILEGED_GROUPS_SECURITY,
              PolicyName.ORDINARY_USER_PRIVILEGE,
              PolicyName.WINDOWS_SPECIFIC_SECURITY,
              PolicyName.OVERRIDE_CREATE_MODE));
  private static final Set<PolicyName> VOLUME_SNAPSHOT_POLICY_NAME_SET =
      Collections.unmodifiableSet(
          EnumSet.of(PolicyName.VOLUME_SNAPSHOT_FREQUENCY, PolicyName.VOLUME_SNAPSHOT_RETENTION));
  private static final Set<PolicyName> FILE_LIFECYCLE_POLICY_NAME_SET =
      Collections.unmodifiableSet(
          EnumSet.of(
              PolicyName.FILE_TAG_BASED_PLACEMENT,
              PolicyName.FILE_FAILURE_DOMAIN_PLACEMENT,
              PolicyName.SPECIAL_FILE_PLACEMENT,
              PolicyName.FILE_RECODE));
  /**
   * Volume encryption is offered here, among file creation policies, not in a volume group.
   */
  private static final Set<PolicyName> FILE_CREATION_POLICY_NAME_SET =
      Collections.unmodifiableSet(
          EnumSet.of(
              PolicyName.FILE_REDUNDANCY, PolicyName.FILE_RETENTION, PolicyName.VOLUME_ENCRYPTION));
  private static final Set<PolicyName> FILE_IO_POLICY_NAME_SET =
      Collections.unmodifiableSet(
          EnumSet.of(
              PolicyName.FILE_PREFETCH,
              PolicyName.FILE_METADATA_CACHE,
              PolicyName.TIMESTAMP_UPDATE,
              PolicyName.PAGE_CACHE,
              PolicyName.DEFERRED_WRITEBACK,
              PolicyName.DEFERRED_CLOSE,
              PolicyName.RPC_RETRY_OPERATIONS,
              PolicyName.FILE_LOCK,
              PolicyName.DISK_IO,
              PolicyName.CLIENT_CACHE,
              PolicyName.FSYNC_BEHAVIOR,
              PolicyName.ERASURE_CODING_PARITY,
              PolicyName.CONCURRENT_APPEND_HANDLING));

  /**
   * Fires with null whenever any group reports an entry was added or removed, so one subscriber
   * covers all six groups.
   */
  private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();
  /**
   * Relays the Integer from any group's scroll request unchanged.
   */
  private final Observable<Integer> scrollToObservable = Observable.createObservable();

  /**
   * Assigned once in the constructor; setData, getPolicies and validate dereference all six
   * without null checks.
   */
  private PolicyWidgetGroup volumeMetadataGroup;
  private PolicyWidgetGroup volumeSecurityGroup;
  private PolicyWidgetGroup volumeSnapshotGroup;
  private PolicyWidgetGroup fileLifecycleGroup;
  private PolicyWidgetGroup fileCreationGroup;
  private PolicyWidgetGroup fileIOGroup;

  private UserPrivileges userPrivileges;
  /**
   * Last value given to setData, possibly null; getPolicies seeds its builder from it when
   * present.
   */
  private Policies policies;

  /**
   * Redundancy details from the loaded rule that have no redundancy or recode widget to show them;
   * both are null otherwise.
   */
  private ReplicationRedundancyDetailsPolicy hiddenReplicationRedundancyDetails;
  private EcRedundancyDetailsPolicy hiddenEcRedundancyDetails;

  public PoliciesEditPanel(UserPrivileges userPrivileges) {
    // Must be assigned before the groups are built, because createPolicyWidgetGroup passes this
    // field to every group.
    this.userPrivileges = userPrivileges;

    final FlowPanel flowPanel = new FlowPanel();

    final FlowPanel policiesSection = new FlowPanel();
    flowPanel.add(policiesSection);

    // The add order sets the on-screen order: metadata, security, snapshot, then file creation
    // before file lifecycle, then file IO.
    volumeMetadataGroup =
        createPolicyWidgetGroup(MESSAGES.volumeMetadataPolicies(), VOLUME_METADATA_POLICY_NAME_SET);
    policiesSection.add(volumeMetadataGroup);
    volumeSecurityGroup =
        createPolicyWidgetGroup(MESSAGES.volumeSecurityPolicies(), VOLUME_SECURITY_POLICY_NAME_SET);
    policiesSection.add(volumeSecurityGroup);
    volumeSnapshotGroup =
        createPolicyWidgetGroup(
            MESSAGES.volumeSnapshotPolicies(), VOLUME_SNAPSHOT_POLICY_NAME_SET);
    policiesSection.add(volumeSnapshotGroup);
    fileCreationGroup =
        createPolicyWidgetGroup(MESSAGES.fileCreationPolicies(), FILE_CREATION_POLICY_NAME_SET);
    policiesSection.add(fileCreationGroup);
    fileLifecycleGroup =
        createPolicyWidgetGroup(MESSAGES.fileLifecyclePolicies(), FILE_LIFECYCLE_POLICY_NAME_SET);
    policiesSection.add(fileLifecycleGroup);
    fileIOGroup = createPolicyWidgetGroup(MESSAGES.fileIoPolicies(), FILE_IO_POLICY_NAME_SET);
    policiesSection.add(fileIOGroup);

    // Composite needs initWidget with the root panel before the panel can be attached.
    initWidget(flowPanel);
  }

  /**
   * The returned registration removes the observer; notifications carry no value.
   */
  public HandlerRegistration addRemoveOrAddEntryObserver(Observer<Void> observer) {
    return removeOrAddEntryObservable.registerObserver(observer);
  }

  /**
   * Observers receive whatever Integer a group supplied with its scroll request.
   */
  public HandlerRegistration addScrollToObserver(Observer<Integer> observer) {
    return scrollToObservable.registerObserver(observer);
  }

  /**
   * Must run before getPolicies if the panel should edit an existing rule; with a null rule every
   * group is loaded with null policies.
   */
  public void setData(PolicyRule policyRule, final List<String> privilegedGroups) {
    // A null rule and a rule whose getPolicies is null both yield null here, so later code checks
    // only this field.
    this.policies =
        policyRule == null || policyRule.getPolicies() == null
            ? null
            : policyRule.getPolicies();

    // Cleared on every call so details kept from an earlier rule cannot leak into this one.
    hiddenReplicationRedundancyDetails = null;
    hiddenEcRedundancyDetails = null;
    if (policies != null) {
      // Redundancy details without a redundancy or recode policy have no widget; keep them aside.
      if (policies.getFileRecode() == null && policies.getFileRedundancy() == null) {
        // Example: a rule with replication details but neither recode nor redundancy keeps those
        // details here, and getPolicies writes them back unchanged.
        hiddenReplicationRedundancyDetails = policies.getReplicationRedundancyDetails();
        hiddenEcRedundancyDetails = policies.getEcRedundancyDetails();
      }
    }

    // Every group receives the same policies and privileged group list and picks out its own
    // entries.
    volumeMetadataGroup.setData(policies, privilegedGroups);
    volumeSecurityGroup.setData(policies, privilegedGroups);
    volumeSnapshotGroup.setData(policies, privilegedGroups);
    fileLifecycleGroup.setData(policies, privilegedGroups);
    fileCreationGroup.setData(policies, privilegedGroups);
    fileIOGroup.setData(policies, privilegedGroups);
  }

  @Nullable
  public Policies getPolicies() {
    // The six name sets are disjoint, so merging the groups' maps here does not overwrite one
    // group's entries with another's.
    final Map<PolicyName, Object> activePolicies = new HashMap<>();
    activePolicies.putAll(volumeMetadataGroup.getPolicyWidgetsMap());
    activePolicies.putAll(volumeSecurityGroup.getPolicyWidgetsMap());
    activePolicies.putAll(volumeSnapshotGroup.getPolicyWidgetsMap());
    activePolicies.putAll(fileCreationGroup.getPolicyWidgetsMap());
    activePolicies.putAll(fileLifecycleGroup.getPolicyWidgetsMap());
    activePolicies.putAll(fileIOGroup.getPolicyWidgetsMap());
    // No widget in any group and nothing kept aside means the rule has no policies, reported as
    // null.
    if (activePolicies.size() == 0
        && hiddenEcRedundancyDetails == null
        && hiddenReplicationRedundancyDetails == null) {
      return null;
    }

    // When a rule was loaded, its own builder is the starting point; otherwise an empty builder is
    // used.
    final Policies.Builder policiesBuilder =
        policies != null
            ? policies.createNewUiConfigurableBuilder()
            : new Policies.Builder();

    // Used as a flag: set to 1 once a recode or redundancy widget has written the redundancy
    // details.
    int hasReplicationOrEcPolicy = 0;

    // HashMap iteration order is unspecified; only FILE_RECODE and FILE_REDUNDANCY write the same
    // builder fields, and validate rejects having both.
    for (Map.Entry<PolicyName, Object> entry : activePolicies.entrySet()) {
      // Each cast assumes the group stored that widget class for that name; a name with no case
      // here is skipped without error.
      switch (entry.getKey()) {
        case METADATA_REPLICATION:
          policiesBuilder.metadataReplication(
              ((MetadataReplicationPolicyWidget) entry.getValue()).getPolicy());
          break;
        // The same TagBasedPlacementPolicyWidget class serves metadata and file placement; the key
        // alone decides which builder field receives it.
        case METADATA_TAG_BASED_PLACEMENT:
          policiesBuilder.metadataTagBasedPlacement(
              ((TagBasedPlacementPolicyWidget) entry.getValue()).getPolicy());
          break;
        case METADATA_FAILURE_DOMAIN_PLACEMENT:
          policiesBuilder.metadataFailureDomainPlacement(
              ((FailureDomainPlacementPolicyWidget) entry.getValue()).getPolicy());
          break;
        case USER_AND_GROUP_MAPPING_SECURITY:
          policiesBuilder.userAndGroupMappingSecurity(
              ((UserAndGroupMappingSecurityPolicyWidget) entry.getValue()).getPolicy());
          break;
        case ADDITIONAL_PRIVILEGED_GROUPS_SECURITY:
          policiesBuilder.additionalPrivilegedGroupsSecurity(
              ((AdditionalPrivilegedGroupsSecurityPolicyWidget) entry.getValue()).getPolicy());
          break;
        case ORDINARY_USER_PRIVILEGE:
          policiesBuilder.ordinaryUserPrivilege(
              ((OrdinaryUserPrivilegePolicyWidget) entry.getValue()).getPolicy());
          break;
        case WINDOWS_SPECIFIC_SECURITY:
          policiesBuilder.windowsSpecificSecurity(
              ((WindowsSpecificSecurityPolicyWidget) entry.getValue()).getPolicy());
          break;
        case OVERRIDE_CREATE_MODE:
          policiesBuilder.overrideCreateMode(
              ((OverrideCreateModePolicyWidget) entry.getValue()).getPolicy());
          break;
        case VOLUME_SNAPSHOT_FREQUENCY:
          policiesBuilder.volumeSnapshotFrequency(
              ((VolumeSnapshotFrequencyPolicyWidget) entry.getValue()).getPolicy());
          break;
        case VOLUME_SNAPSHOT_RETENTION:
          policiesBuilder.volumeSnapshotRetention(
              ((VolumeSnapshotRetentionPolicyWidget) entry.getValue()).getPolicy());
          break;
        case VOLUME_ENCRYPTION:
          policiesBuilder.volumeEncryptionPolicy(
              ((VolumeEncryptionPolicyWidget) entry.getValue()).getPolicy());
          break;
        case FILE_TAG_BASED_PLACEMENT:
          policiesBuilder.fileTagBasedPlacement(
              ((TagBasedPlacementPolicyWidget) entry.getValue()).getPolicy());
          break;
        case FILE_FAILURE_DOMAIN_PLACEMENT:
          policiesBuilder.fileFailureDomainPlacement(
              ((FailureDomainPlacementPolicyWidget) entry.getValue()).getPolicy());
          break;
        case SPECIAL_FILE_PLACEMENT:
          policiesBuilder.specialFilePlacementPolicy(
              ((SpecialFilePlacementPolicyWidget) entry.getValue()).getPolicy());
          break;
        // The grouped recode widget supplies the recode policy and both redundancy detail parts.
        case FILE_RECODE:
          policiesBuilder.fileRecode(
              ((FileRecodeGroupedWidget) entry.getValue()).getRecodePolicy());
          policiesBuilder.replicationRedundancyDetails(
              ((FileRecodeGroupedWidget) entry.getValue()).getReplicationPolicy());
          policiesBuilder.ecRedundancyDetails(
              ((FileRecodeGroupedWidget) entry.getValue()).getEcPolicy());
          hasReplicationOrEcPolicy |= 1;
          break;
        // Same three-part pattern as FILE_RECODE, with the redundancy policy in place of the
        // recode policy.
        case FILE_REDUNDANCY:
          policiesBuilder.fileRedundancy(
              ((FileRedundancyGroupedWidget) entry.getValue()).getRedundancyPolicy());
          policiesBuilder.replicationRedundancyDetails(
              ((FileRedundancyGroupedWidget) entry.getValue()).getReplicationPolicy());
          policiesBuilder.ecRedundancyDetails(
              ((FileRedundancyGroupedWidget) entry.getValue()).getEcPolicy());
          hasReplicationOrEcPolicy |= 1;
          break;
        case FILE_RETENTION:
          policiesBuilder.fileRetention(
              ((FileRetentionPolicyWidget) entry.getValue()).getPolicy());
          break;
        case FILE_PREFETCH:
          policiesBuilder.filePrefetch(((FilePrefetchPolicyWidget) entry.getValue()).getPolicy());
          break;
        case FILE_METADATA_CACHE:
          policiesBuilder.fileMetadataCache(
              ((FileMetadataCachePolicyWidget) entry.getValue()).getPolicy());
          break;
        case TIMESTAMP_UPDATE:
          policiesBuilder.timestampUpdate(
              ((TimestampUpdatePolicyWidget) entry.getValue()).getPolicy());
          break;
        case PAGE_CACHE:
          policiesBuilder.pageCache(((PageCachePolicyWidget) entry.getValue()).getPolicy());
          break;
        case DEFERRED_WRITEBACK:
          policiesBuilder.deferredWriteback(
              ((DeferredWritebackPolicyWidget) entry.getValue()).getPolicy());
          break;
        case DEFERRED_CLOSE:
          policiesBuilder.deferredClose(
              ((DeferredClosePolicyWidget) entry.getValue()).getPolicy());
          break;
        case RPC_RETRY_OPERATIONS:
          policiesBuilder.rpcRetryOperations(
              ((RpcRetryOperationsPolicyWidget) entry.getValue()).getPolicy());
          break;
        case FILE_LOCK:
          policiesBuilder.fileLock(((FileLockPolicyWidget) entry.getValue()).getPolicy());
          break;
        case DISK_IO:
          policiesBuilder.diskIo(((DiskIoPolicyWidget) entry.getValue()).getPolicy());
          break;
        case CLIENT_CACHE:
          policiesBuilder.clientCache(((ClientCachePolicyWidget) entry.getValue()).getPolicy());
          break;
        case FSYNC_BEHAVIOR:
          policiesBuilder.fsyncBehavior(
              ((FsyncBehaviorPolicyWidget) entry.getValue()).getPolicy());
          break;
        case ERASURE_CODING_PARITY:
          policiesBuilder.ecParity(((EcParityPolicyWidget) entry.getValue()).getPolicy());
          break;
        case CONCURRENT_APPEND_HANDLING:
          policiesBuilder.concurrentAppendHandling(
              ((ConcurrentAppendHandlingPolicyWidget) entry.getValue()).getPolicy());
          break;
      }
    }
    // Without a redundancy or recode widget, restore the redundancy details kept aside in setData.
    if (hasReplicationOrEcPolicy == 0) {
      policiesBuilder.replicationRedundancyDetails(hiddenReplicationRedundancyDetails);
      policiesBuilder.ecRedundancyDetails(hiddenEcRedundancyDetails);
    }
    return policiesBuilder.build();
  }

  /**
   * Returns the first failure found and stops; a valid result means every widget and every
   * cross-policy check passed.
   */
  public ValidationResult validate() {
    // Each policy widget checks its own fields first, because getPolicies below parses them.
    for (PolicyWidgetGroup group : Arrays.asList(volumeMetadataGroup, volumeSecurityGroup,
        volumeSnapshotGroup, fileCreationGroup, fileLifecycleGroup, fileIOGroup)) {
      // Widgets are checked group by group in the listed order; a widget that is not a
      // PolicyGeneric is skipped.
      for (Object widget : group.getPolicyWidgetsMap().values()) {
        final String message =
            widget instanceof PolicyGeneric ? ((PolicyGeneric<?>) widget).validate() : null;
        if (message != null) {
          return ValidationResult.createInvalid(message);
        }
      }
    }
    // Rebuilt from the widgets now shown, so the checks below see the edited values, not the
    // loaded ones.
    final Policies policy = getPolicies();
    if (policy != null) {
      // Both widgets write the same redundancy detail fields in getPolicies, so keeping both would
      // make the result depend on map order.
      if (policy.getFileRedundancy() != null && policy.getFileRecode() != null) {
        return ValidationResult.createInvalid(MESSAGES.ambiguousRedundancyRecode());
      }
      if (policy.getReplicationRedundancyDetails() != null) {
        final FileStructureReplication fileStructRepl =
            policy.getReplicationRedundancyDetails().getFileStructure();
        final DistributionSchemaReplication distSchema =
            policy.getReplicationRedundancyDetails().getDistributionSchema();
        // Segment size must divide evenly by object size times data stripe count; the product is
        // computed as a long.
        long segmentSize = fileStructRepl.getSegmentSizeBytesAsPrimitive();
        long objectSize = fileStructRepl.getObjectSizeBytesAsPrimitive();
        int stripeCount = distSchema.getDataStripeCountAsPrimitive();
        // Example: segment 8388608, object 1048576 and 4 stripes give 4194304, remainder 0, valid;
        // with 3 stripes the product is 3145728 and the remainder 2097152 fails.
        if (segmentSize % (objectSize * stripeCount) != 0L) {
          return ValidationResult.createInvalid(
              MESSAGES.invalidReplicationRedundancy(segmentSize, objectSize, stripeCount));
        }
      }
    }

    return ValidationResult.createValid();
  }

  /**
   * Returns false for every key code, whatever the input.
   */
  public boolean isKeyEventConsumer(int eventKeyCode) {
    return false;
  }

  /**
   * Wraps one group and relays its two event streams into this panel's observables, so callers
   * subscribe once rather than per group.
   */
  private PolicyWidgetGroup createPolicyWidgetGroup(
      String policyGroupName, Set<PolicyName> selectablePolicies) {
    final PolicyWidgetGroup result =
        new PolicyWidgetGroup(policyGroupName, selectablePolicies, userPrivileges);
    result.addRemoveOrAddEntryObserver(
        new Observer<Void>() {
          @Override
          public void update(@Nullable Void aVoid) {
            // The group's Void payload is dropped; subscribers here always receive null.
            removeOrAddEntryObservable.notifyObservers(null);
          }
        });
    result.addScrollToObserver(
        new Observer<Integer>() {
          @Override
          public void update(@Nullable Integer integer) {
            // The scroll target is passed through as received, including null.
            scrollToObservable.notifyObservers(integer);
          }
        });
    return result;
  }

  /**
   * GWT Messages interface; each {n} in a default message is filled from the method's argument at
   * position n.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Policy definition")
    String title();

    @DefaultMessage("Volume metadata policies")
    String volumeMetadataPolicies();

    @DefaultMessage("Volume security policies")
    String volumeSecurityPolicies();

    @DefaultMessage("Volume snapshot policies")
    String volumeSnapshotPolicies();

    @DefaultMessage("File lifecycle policies")
    String fileLifecyclePolicies();

    @DefaultMessage("File creation policies")
    String fileCreationPolicies();

    @DefaultMessage("File IO policies")
    String fileIoPolicies();

    @DefaultMessage("add selected policy")
    String addPolicy();

    /**
     * Shown by validate when both the file redundancy and the file recode policy are present.
     */
    @DefaultMessage(
        "Ambiguous rule: configure either \"File redundancy\" or \"File recode\" policy")
    @Description("Error message")
    String ambiguousRedundancyRecode();

    /**
     * Arguments fill {0} with segment size, {1} with object size and {2} with the data stripe
     * count, matching the call in validate.
     */
    @DefaultMessage(
        "Segment size ({0} bytes) must be a multiple of object size x stripe count ({1} bytes x {2})."
            + " Either adapt stripe count here or use qmgmt to review the values.")
    @Description("Error message")
    String invalidReplicationRedundancy(
        long segmentSizeBytes, long objectSizeBytes, int dataStripeCount);
  }
}
