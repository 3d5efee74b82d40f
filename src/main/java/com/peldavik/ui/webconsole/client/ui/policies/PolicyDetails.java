/*
 * Builds a read-only GWT view of a Policies object, optionally headed by a preset's name and
 * description. The private constructor drives everything. It adds a headline unless the view sits
 * in a dialog, installs the widget, then passes the policies to one of two layouts.
 * addPolicyDetails places groups side by side as DetailsTableComposed columns.
 * addPolicyDetailsForDialog stacks each group as a titled DetailsTable. Both layouts call the same
 * six create...GroupIfExist builders, and each builder returns a PolicyDetailsGroupWidget of
 * per-policy rows that is shown only when it has rows. All output goes into the shared
 * policyContainer, which hasDetails inspects.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.fileplacement.FileLayoutParameter;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.AdditionalPrivilegedGroupsSecurityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.ClientCachePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.ConcurrentAppendHandlingPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.DeferredClosePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.DeferredWritebackPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.DiskIoPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.EcParityPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.EcRedundancyDetailsPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FailureDomainPlacementPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileLockPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileMetadataCachePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FilePrefetchPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileRecodePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileRedundancyPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileRetentionPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FsyncBehaviorPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.MetadataReplicationPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.OrdinaryUserPrivilegePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.OverrideCreateModePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PageCachePolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.ReplicationRedundancyDetailsPolicyWidget;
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
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTableComposed;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.FileRetentionPolicy;
import com.peldavik.ui.webconsole.shared.policies.Policies;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.RpcRetryOperationsPolicy;
import com.peldavik.ui.webconsole.shared.policies.WindowsSpecificSecurityPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Read-only view of volume and file policies, grouped by category. When a preset is given, its
 * name and description are shown above the policies.
 */
public class PolicyDetails extends Composite {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  // Resources
  public static final PolicyDetails.Resources RES = GWT.create(PolicyDetails.Resources.class);
  /**
   * The Css accessor is read once from the bundle and kept static, so every instance shares the
   * same stylesheet object.
   */
  public static final PolicyDetails.Resources.Css CSS = RES.css();

  static {
    // Runs when the class is first loaded, so the stylesheet is injected once and before any
    // instance renders, not once per view.
    CSS.ensureInjected();
  }

  /**
   * Receives, in order, the preset table and then the volume and file group containers. hasDetails
   * only counts the children here, so the order in which the constructor adds them is also the
   * order on screen.
   */
  private FlowPanel policyContainer;

  /** Shows the given policies. */
  public PolicyDetails(final Policies policies) {
    // Passes no preset and renderingInDialog false, so this view gets the headline label and the
    // side-by-side column layout.
    this(null, policies, false);
  }

  /**
   * Shows the given policies. When rendering in a dialog, the headline is omitted and the policy
   * groups are stacked as tables.
   */
  public PolicyDetails(final Policies policies, final boolean renderingInDialog) {
    // Passes no preset and forwards the dialog flag, which decides both whether the headline
    // appears and which of the two layout methods runs.
    this(null, policies, renderingInDialog);
  }

  /** Shows user selected preset. Policies should be put in Preset. */
  public PolicyDetails(final PolicyPreset preset) {
    // Passes null for policies and false for the dialog flag; the private constructor takes the
    // policies from preset.getPolicies() and always adds the preset table first.
    this(preset, null, false);
  }

  /** Shows the preset, if given, followed by its policies or the given policies. */
  private PolicyDetails(
      @Nullable final PolicyPreset preset,
      @Nullable final Policies policies,
      final boolean showInDialog) {

    // content is the widget handed to initWidget: an optional headline label followed by
    // policyContainer, which later steps fill.
    final FlowPanel content = new FlowPanel();
    // In a dialog no headline label is created, so content starts directly with policyContainer.
    if (!showInDialog) {
      Label headline = new Label(MESSAGES.policies());
      headline.addStyleName(APPStyle.getCss().detailsHeadline());
      content.add(headline);
    }
    policyContainer = new FlowPanel();
    content.add(policyContainer);

    // initWidget runs before the early return so the Composite always wraps content, even when
    // nothing is passed in. A Composite must have its widget set before it can be attached, and
    // later additions go into policyContainer, which is already inside content.
    initWidget(content);

    // With neither preset nor policies, the view shows only the headline (or nothing in a dialog),
    // and hasDetails returns false because policyContainer stays empty.
    if (preset == null && policies == null) {
      return;
    }

    // Add preset table if present
    Policies privatePolicies = policies;
    // The preset's own policies replace the policies argument. The preset table is added before
    // any group container, so it appears above them. If preset.getPolicies() is null, the layout
    // methods return early and only the preset table remains.
    if (preset != null) {
      privatePolicies = preset.getPolicies();
      addPolicyPreset(preset);
    }

    // The same flag that suppressed the headline picks the layout: stacked titled tables in a
    // dialog, horizontal columns elsewhere.
    if (showInDialog) {
      addPolicyDetailsForDialog(privatePolicies);
    } else {
      addPolicyDetails(privatePolicies);
    }
  }

  /**
   * True once policyContainer has any child. That child is either the preset table, which
   * addPolicyPreset adds unconditionally, or a volume or file container, which is added only when
   * at least one of its groups produced rows. A preset whose policies yield no rows therefore
   * still reports true.
   */
  public boolean hasDetails() {
    return policyContainer.getWidgetCount() > 0;
  }

  private void addPolicyPreset(PolicyPreset preset) {
    // A single-row table: the preset name cell goes in column 1 and the description cell in column
    // 2, and no widget is set at column 0. The table is added to the container before it is
    // filled.
    final FlexTableExtended presetTable = new FlexTableExtended(0);
    policyContainer.add(presetTable);

    // Negative left margin shifts the table to the left
    presetTable.getElement().getStyle().setMarginLeft(-16, Style.Unit.PX);
    // The bottom margin uses the shared spacing between configuration rows from APPStyle, which
    // separates the preset table from the group containers below it.
    presetTable
        .getElement()
        .getStyle()
        .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    // Both cells use the PLAIN style with fixed widths passed to DetailsCell; the name label gets
    // its text at construction.
    Label value = new Label(preset.getName());
    presetTable.setWidget(
        0,
        1,
        new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.identifier(), value, 569));
    // The description label is created empty and placed before its text is set; setting the text
    // afterwards still updates the displayed cell because the same Label instance is reused.
    value = new Label();
    presetTable.setWidget(
        0,
        2,
        new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.description(), value, 760));
    // A null or empty description is shown as an em dash placeholder. For example, "" and null
    // both display "—", while "fast tier" displays unchanged.
    value.setText(
        Strings.isNullOrEmpty(preset.getDescription()) ? "\u2014" : preset.getDescription());
  }

  /**
   * Stacks group tables vertically. Each non-empty group becomes a DetailsTable titled by its
   * message and is set at row getRowCount() of a container, which always appends below the last
   * table. If only the metadata and snapshot groups have rows, they land at rows 0 and 1.
   */
  private void addPolicyDetailsForDialog(final Policies policies) {
    // Null arrives here when a preset carries no policies; nothing is added and hasDetails then
    // depends only on the preset table.
    if (policies == null) {
      return;
    }

    // One container for the three volume groups; every cell gets bottom padding equal to the
    // shared spacing between configuration rows, which separates the stacked tables.
    final FlexTableExtended volumeTablesContainer = new FlexTableExtended(0);
    volumeTablesContainer.setCellPaddingBottomPx(APPStyle.getCss().marginBetweenConfigEntryRows());

    // The group widget is always built; only hasPolicyDetails decides whether a titled table is
    // created for it. Empty groups therefore leave no trace in the layout.
    final PolicyDetailsGroupWidget volumeMetadataPolicies =
        createVolumeMetadataGroupIfExist(policies);
    if (volumeMetadataPolicies.hasPolicyDetails()) {
      final DetailsTable volumeMetadataTable =
          new DetailsTable.Builder().title(MESSAGES.volumeMetadataPolicies()).build();
      volumeMetadataTable.setWidget(volumeMetadataPolicies);
      volumeTablesContainer.setWidget(
          volumeTablesContainer.getRowCount(), 0, volumeMetadataTable);
    }

    // Same pattern for security policies; row index is read again from getRowCount, so the row
    // depends on whether the metadata table was placed.
    final PolicyDetailsGroupWidget volumeSecurityPolicies =
        createVolumeSecurityGroupIfExist(policies);
    if (volumeSecurityPolicies.hasPolicyDetails()) {
      final DetailsTable volumeSecurityTable =
          new DetailsTable.Builder().title(MESSAGES.volumeSecurityPolicies()).build();
      volumeSecurityTable.setWidget(volumeSecurityPolicies);
      volumeTablesContainer.setWidget(
          volumeTablesContainer.getRowCount(), 0, volumeSecurityTable);
    }

    // Snapshot group follows the same pattern and lands after any metadata and security tables.
    final PolicyDetailsGroupWidget volumeSnapshotPolicies =
        createVolumeSnapshotGroupIfExist(policies);
    if (volumeSnapshotPolicies.hasPolicyDetails()) {
      final DetailsTable volumeSnapshotTable =
          new DetailsTable.Builder().title(MESSAGES.volumeSnapshotPolicies()).build();
      volumeSnapshotTable.setWidget(volumeSnapshotPolicies);
      volumeTablesContainer.setWidget(
          volumeTablesContainer.getRowCount(), 0, volumeSnapshotTable);
    }

    // The container is added only when at least one volume table was placed, so a Policies object
    // with no volume-level rows adds nothing for volumes.
    if (volumeTablesContainer.getRowCount() > 0) {
      policyContainer.add(volumeTablesContainer);
    }

    // A second, independent container for file-level groups, so the file tables sit below the
    // volume tables even when the volume container is absent.
    final FlexTableExtended fileTablesContainer = new FlexTableExtended(0);
    fileTablesContainer.setCellPaddingBottomPx(APPStyle.getCss().marginBetweenConfigEntryRows());

    // The placement builder's group is titled with the filePlacementPolicies message.
    final PolicyDetailsGroupWidget filePlacementPolicies =
        createFilePlacementGroupIfExist(policies);
    if (filePlacementPolicies.hasPolicyDetails()) {
      final DetailsTable filePlacementTable =
          new DetailsTable.Builder().title(MESSAGES.filePlacementPolicies()).build();
      filePlacementTable.setWidget(filePlacementPolicies);
      fileTablesContainer.setWidget(fileTablesContainer.getRowCount(), 0, filePlacementTable);
    }

    // The redundancy builder's group is shown under the file creation title.
    final PolicyDetailsGroupWidget fileRedundancyPolicies =
        createFileRedundancyGroupIfExist(policies);
    if (fileRedundancyPolicies.hasPolicyDetails()) {
      final DetailsTable fileCreationTable =
          new DetailsTable.Builder().title(MESSAGES.fileCreationPolicies()).build();
      fileCreationTable.setWidget(fileRedundancyPolicies);
      fileTablesContainer.setWidget(fileTablesContainer.getRowCount(), 0, fileCreationTable);
    }

    // IO group is stacked last; its table is created only if at least one IO policy produced a
    // row.
    final PolicyDetailsGroupWidget fileIoPolicies = createFileIOGroupIfExist(policies);
    if (fileIoPolicies.hasPolicyDetails()) {
      final DetailsTable fileIoTable =
          new DetailsTable.Builder().title(MESSAGES.fileIoPolicies()).build();
      fileIoTable.setWidget(fileIoPolicies);
      fileTablesContainer.setWidget(fileTablesContainer.getRowCount(), 0, fileIoTable);
    }

    // As with volumes, the file container joins policyContainer only when it holds at least one
    // table.
    if (fileTablesContainer.getRowCount() > 0) {
      policyContainer.add(fileTablesContainer);
    }
  }

  /**
   * Side-by-side layout. Each DetailsTableComposed gets one titled column per non-empty group, the
   * volume table holding up to three columns and the file table up to three. Null policies, as
   * from a preset without policies, add nothing.
   */
  private void addPolicyDetails(final Policies policies) {
    if (policies == null) {
      return;
    }
    // Columns are added in a fixed order: metadata, security, snapshot. Any empty group is skipped
    // and later columns shift left.
    final DetailsTableComposed volumePoliciesTable = new DetailsTableComposed();
    final PolicyDetailsGroupWidget volumeMetadataPolicies =
        createVolumeMetadataGroupIfExist(policies);
    if (volumeMetadataPolicies.hasPolicyDetails()) {
      volumePoliciesTable.addColumn(MESSAGES.volumeMetadataPolicies(), volumeMetadataPolicies);
    }
    final PolicyDetailsGroupWidget volumeSecurityPolicies =
        createVolumeSecurityGroupIfExist(policies);
    if (volumeSecurityPolicies.hasPolicyDetails()) {
      volumePoliciesTable.addColumn(MESSAGES.volumeSecurityPolicies(), volumeSecurityPolicies);
    }
    final PolicyDetailsGroupWidget volumeSnapshotPolicies =
        createVolumeSnapshotGroupIfExist(policies);
    if (volumeSnapshotPolicies.hasPolicyDetails()) {
      volumePoliciesTable.addColumn(MESSAGES.volumeSnapshotPolicies(), volumeSnapshotPolicies);
    }

    // Spacing of 64 between columns and insertion into the container happen only when at least one
    // column was added, so an empty table is never shown.
    if (!volumePoliciesTable.isEmpty()) {
      volumePoliciesTable.setMarginsBetweenColumns(64);
      policyContainer.add(volumePoliciesTable);
    }

    // A separate composed table for file groups, placed below the volume table when both exist.
    final DetailsTableComposed filePolicyTable = new DetailsTableComposed();
    final PolicyDetailsGroupWidget filePlacementPolicies =
        createFilePlacementGroupIfExist(policies);
    if (filePlacementPolicies.hasPolicyDetails()) {
      filePolicyTable.addColumn(MESSAGES.filePlacementPolicies(), filePlacementPolicies);
    }

    final PolicyDetailsGroupWidget fileRedundancyPolicies =
        createFileRedundancyGroupIfExist(policies);
    if (fileRedundancyPolicies.hasPolicyDetails()) {
      filePolicyTable.addColumn(MESSAGES.fileCreationPolicies(), fileRedundancyPolicies);
    }

    final PolicyDetailsGroupWidget fileIoPolicies = createFileIOGroupIfExist(policies);
    if (fileIoPolicies.hasPolicyDetails()) {
      filePolicyTable.addColumn(MESSAGES.fileIoPolicies(), fileIoPolicies);
    }

    // The file table is added only when it has columns; its top margin is applied after adding,
    // since both steps act on the same element.
    if (!filePolicyTable.isEmpty()) {
      filePolicyTable.setMarginsBetweenColumns(64);
      policyContainer.add(filePolicyTable);

      // Add top margin
      if (!volumePoliciesTable.isEmpty()) {
        // The top margin uses the shared spacing between configuration columns and is set only
        // when the volume table sits above. When the file table is the first child, it starts
        // flush with the top.
        filePolicyTable
            .getElement()
            .getStyle()
            .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
      }
    }
  }

  /**
   * Builds up to three rows in order: metadata replication, metadata tag placement and metadata
   * failure domain placement. Each row appears only if its policy object is non-null, and the
   * returned group may be empty.
   */
  private PolicyDetailsGroupWidget createVolumeMetadataGroupIfExist(final Policies policies) {
    final PolicyDetailsGroupWidget volumeMetadataPolicies = new PolicyDetailsGroupWidget();

    // The replication factor is always shown when the policy exists, as the decimal text of its
    // primitive value, e.g. 3 becomes "3".
    if (policies.getMetadataReplication() != null) {
      final PolicyDetailsWidget metadataReplication =
          new PolicyDetailsWidget(MetadataReplicationPolicyWidget.MESSAGES.policyTitle());
      metadataReplication.addDetails(
          MESSAGES.semicoloned(
              MetadataReplicationPolicyWidget.MESSAGES.replicationFactor().toLowerCase()),
          String.valueOf(policies.getMetadataReplication().getReplicationFactorAsPrimitive()));
      volumeMetadataPolicies.addPolicyDetailsRow(metadataReplication);
    }

    // Unlike most rows here, this one is added to the group before its details are appended and
    // without a hasDetails check. The row therefore always appears when the policy exists, even if
    // both tag lists are null or empty and each line shows an em dash.
    if (policies.getMetadataTagBasedPlacement() != null) {
      final List<String> requiredTags = policies.getMetadataTagBasedPlacement().getRequiredTags();
      final List<String> forbiddenTags = policies.getMetadataTagBasedPlacement().getForbiddenTags();

      final PolicyDetailsWidget metadataTagPlacement =
          new PolicyDetailsWidget(TagBasedPlacementPolicyWidget.MESSAGES.metadataPolicyTitle());
      volumeMetadataPolicies.addPolicyDetailsRow(metadataTagPlacement);

      // The required-tags line joins the tags with ", " and drops null entries. For example,
      // ["ssd", null, "rack1"] shows "ssd, rack1", while null or [] shows "—".
      metadataTagPlacement.addDetails(
          MESSAGES.semicoloned(
              TagBasedPlacementPolicyWidget.MESSAGES.required().toLowerCase()
                  + " "
                  + TagBasedPlacementPolicyWidget.MESSAGES.anyOf()),
          requiredTags == null || requiredTags.isEmpty()
              ? "\u2014"
              : Joiner.on(", ").skipNulls().join(requiredTags));
      // The forbidden line follows the same rule; the "any of" and "all of" suffixes come from the
      // tag placement widget's messages and are appended after a space.
      metadataTagPlacement.addDetails(
          MESSAGES.semicoloned(
              TagBasedPlacementPolicyWidget.MESSAGES.forbidden().toLowerCase()
                  + " "
                  + TagBasedPlacementPolicyWidget.MESSAGES.allOf()),
          forbiddenTags == null || forbiddenTags.isEmpty()
              ? "\u2014"
              : Joiner.on(", ").skipNulls().join(forbiddenTags));

      // The soften line is shown only when required tags exist, because relaxing requirements only
      // matters then. It shows the relaxed text when the primitive flag is true and the strict
      // text otherwise.
      if (requiredTags != null && !requiredTags.isEmpty()) {
        metadataTagPlacement.addDetails(
            MESSAGES.semicoloned(
                TagBasedPlacementPolicyWidget.MESSAGES.softenTagRequirements().toLowerCase()),
            policies.getMetadataTagBasedPlacement().getSoftenTagRequirementsAsPrimitive()
                ? TagBasedPlacementPolicyWidget.MESSAGES.relaxed()
                : TagBasedPlacementPolicyWidget.MESSAGES.strict());
      }
    }

    // Failure domain placement gets a row only when its type is set. The enum constant name is
    // lowercased, with underscores kept, as the value.
    if (policies.getMetadataFailureDomainPlacement() != null) {
      final PolicyDetailsWidget metadataFailureDomainPlacement =
          new PolicyDetailsWidget(
              FailureDomainPlacementPolicyWidget.MESSAGES.metadataPolicyTitle());
      if (policies.getMetadataFailureDomainPlacement().getType() != null) {
        metadataFailureDomainPlacement.addDetails(
            MESSAGES.semicoloned(
                FailureDomainPlacementPolicyWidget.MESSAGES.failureDomainItemLabel().toLowerCase()),
            policies.getMetadataFailureDomainPlacement().getType().name().toLowerCase());
      }
      if (metadataFailureDomainPlacement.hasDetails()) {
        volumeMetadataPolicies.addPolicyDetailsRow(metadataFailureDomainPlacement);
      }
    }

    return volumeMetadataPolicies;
  }

  /**
   * Builds security rows in order: user/group mapping, additional privileged groups, ordinary user
   * privileges, platform-specific security and override create mode. Most rows are skipped when
   * they would have no detail lines.
   */
  private PolicyDetailsGroupWidget createVolumeSecurityGroupIfExist(final Policies policies) {
    final PolicyDetailsGroupWidget volumeSecurityPolicies = new PolicyDetailsGroupWidget();

    // The mapping row is shown only when the mapping policy enum is non-null, displayed as its
    // lowercased constant name.
    if (policies.getUserAndGroupMappingSecurity() != null) {
      final PolicyDetailsWidget userAndGroupMappingSecurity =
          new PolicyDetailsWidget(UserAndGroupMappingSecurityPolicyWidget.MESSAGES.policyTitle());
      if (policies.getUserAndGroupMappingSecurity().getMappingPolicy() != null) {
        userAndGroupMappingSecurity.addDetails(
            MESSAGES.semicoloned(
                UserAndGroupMappingSecurityPolicyWidget.MESSAGES.policyDescription().toLowerCase()),
            policies.getUserAndGroupMappingSecurity().getMappingPolicy().name().toLowerCase());
      }
      if (userAndGroupMappingSecurity.hasDetails()) {
        volumeSecurityPolicies.addPolicyDetailsRow(userAndGroupMappingSecurity);
      }
    }

    // Like metadata tag placement, this row is added before its single detail line and
    // unconditionally. A null or empty group list therefore still yields a row showing "—".
    if (policies.getAdditionalPrivilegedGroupsSecurity() != null) {
      final List<String> additionalPrivilegedGroups =
          policies.getAdditionalPrivilegedGroupsSecurity().getGroups();
      final PolicyDetailsWidget additionalPrivilegedGroupsSecurity =
          new PolicyDetailsWidget(
              AdditionalPrivilegedGroupsSecurityPolicyWidget.MESSAGES.policyTitle());
      volumeSecurityPolicies.addPolicyDetailsRow(additionalPrivilegedGroupsSecurity);

      additionalPrivilegedGroupsSecurity.addDetails(
          MESSAGES.semicoloned(
              AdditionalPrivilegedGroupsSecurityPolicyWidget.MESSAGES.policyDescription()
                  .toLowerCase()),
          additionalPrivilegedGroups == null || additionalPrivilegedGroups.isEmpty()
              ? "\u2014"
              : Joiner.on(", ").skipNulls().join(additionalPrivilegedGroups));
    }

    // Collects one phrase per flag that is true, in the order suid, chgrp, chown. With only chgrp
    // and chown set, the value is those two phrases joined by ", ". With every flag false, no row
    // is created at all.
    if (policies.getOrdinaryUserPrivilege() != null) {
      final List<String> detailsForOrdinaryUserPrivilege = Lists.newArrayList();
      if (policies.getOrdinaryUserPrivilege().getCanSetSuidAsPrimitive()) {
        detailsForOrdinaryUserPrivilege.add(
            OrdinaryUserPrivilegePolicyWidget.MESSAGES.unprivilegedUserCanSetSuid());
      }
      if (policies.getOrdinaryUserPrivilege().getCanChgrpAsPrimitive()) {
        detailsForOrdinaryUserPrivilege.add(
            OrdinaryUserPrivilegePolicyWidget.MESSAGES.unprivilegedUserCanChgrp());
      }
      if (policies.getOrdinaryUserPrivilege().getCanChownAsPrimitive()) {
        detailsForOrdinaryUserPrivilege.add(
            OrdinaryUserPrivilegePolicyWidget.MESSAGES.unprivilegedUserCanChown());
      }
      if (!detailsForOrdinaryUserPrivilege.isEmpty()) {
        final PolicyDetailsWidget ordinaryUserPrivilegeSecurity =
            new PolicyDetailsWidget(OrdinaryUserPrivilegePolicyWidget.MESSAGES.policyTitle());
        volumeSecurityPolicies.addPolicyDetailsRow(ordinaryUserPrivilegeSecurity);
        ordinaryUserPrivilegeSecurity.addDetails(
            MESSAGES.semicoloned(
                OrdinaryUserPrivilegePolicyWidget.MESSAGES.itemLabel().toLowerCase()),
            Joiner.on(", ").skipNulls().join(detailsForOrdinaryUserPrivilege));
      }
    }

    // Each of the three settings adds a line only when present, and the row appears only if at
    // least one was added.
    if (policies.getWindowsSpecificSecurity() != null) {
      final PolicyDetailsWidget windowsSpecificSecurity =
          new PolicyDetailsWidget(WindowsSpecificSecurityPolicyWidget.MESSAGES.policyTitle());
      // The group selection text comes from Tools.convertGroupSelectionPolicyToListBoxText, so it
      // matches the wording used in the editing list box rather than the enum name.
      if (policies.getWindowsSpecificSecurity().getGroupSelection() != null) {
        windowsSpecificSecurity.addDetails(
            MESSAGES.semicoloned(
                WindowsSpecificSecurityPolicyWidget.MESSAGES.groupSelectionPolicy().toLowerCase()),
            Tools.convertGroupSelectionPolicyToListBoxText(
                policies.getWindowsSpecificSecurity().getGroupSelection()));

        // The default group is listed only when the selection is DEFAULT_GROUP and a group name is
        // set. Since this check is nested under the selection check, it never runs with a null
        // selection.
        if (policies.getWindowsSpecificSecurity().getGroupSelection()
                == WindowsSpecificSecurityPolicy.GroupSelectionPolicy.DEFAULT_GROUP
            && policies.getWindowsSpecificSecurity().getDefaultGroup() != null) {
          windowsSpecificSecurity.addDetails(
              MESSAGES.semicoloned(
                  WindowsSpecificSecurityPolicyWidget.MESSAGES.windowsDefaultGroup().toLowerCase()),
              policies.getWindowsSpecificSecurity().getDefaultGroup());
        }
      }

      // Modes are shown in octal with a leading "0". For example, 420 becomes "644" and then
      // "0644", and 0 shows as "00". Integer.toOctalString treats negatives as unsigned, so -1
      // would show "037777777777".
      if (policies.getWindowsSpecificSecurity().getCreateMode() != null) {
        windowsSpecificSecurity.addDetails(
            MESSAGES.semicoloned(
                WindowsSpecificSecurityPolicyWidget.MESSAGES.windowsCreateMode().toLowerCase()),
            "0"
                + Integer.toOctalString(
                    policies.getWindowsSpecificSecurity().getCreateMode().intValue()));
      }

      // Directory mode uses the same octal formatting as the create mode above.
      if (policies.getWindowsSpecificSecurity().getDirectoryMode() != null) {
        windowsSpecificSecurity.addDetails(
            MESSAGES.semicoloned(
                WindowsSpecificSecurityPolicyWidget.MESSAGES.windowsDirectoryMode().toLowerCase()),
            "0"
                + Integer.toOctalString(
                    policies.getWindowsSpecificSecurity().getDirectoryMode().intValue()));
      }
      if (windowsSpecificSecurity.hasDetails()) {
        volumeSecurityPolicies.addPolicyDetailsRow(windowsSpecificSecurity);
      }
    }

    // Both override lines are always added, and each falls back to an em dash when its value is
    // null. The row therefore lists both modes even when only one is overridden. Set values use
    // the same "0"-prefixed octal form, e.g. 493 shows "0755".
    if (policies.getOverrideCreateMode() != null) {
      final PolicyDetailsWidget overrideCreateModePolicy =
          new PolicyDetailsWidget(OverrideCreateModePolicyWidget.MESSAGES.policyTitle());
      overrideCreateModePolicy.addDetails(
          MESSAGES.semicoloned(
              OverrideCreateModePolicyWidget.MESSAGES.windowsCreateMode().toLowerCase()),
          policies.getOverrideCreateMode().getOverrideFileCreateMode() == null
              ? "\u2014"
              : "0"
                  + Integer.toOctalString(
                      policies.getOverrideCreateMode().getOverrideFileCreateMode().intValue()));

      overrideCreateModePolicy.addDetails(
          MESSAGES.semicoloned(
              OverrideCreateModePolicyWidget.MESSAGES.windowsDirectoryMode().toLowerCase()),
          policies.getOverrideCreateMode().getOverrideDirectoryMode() == null
              ? "\u2014"
              : "0"
                  + Integer.toOctalString(
                      policies.getOverrideCreateMode().getOverrideDirectoryMode().intValue()));
      if (overrideCreateModePolicy.hasDetails()) {
        volumeSecurityPolicies.addPolicyDetailsRow(overrideCreateModePolicy);
      }
    }

    return volumeSecurityPolicies;
  }

  /**
   * Builds up to two rows: snapshot frequency and snapshot retention. Each formats a seconds value
   * and marks zero as disabled.
   */
  private PolicyDetailsGroupWidget createVolumeSnapshotGroupIfExist(
      final Policies policies) {
    final PolicyDetailsGroupWidget volumeSnapshotPolicies = new PolicyDetailsGroupWidget();

    // The interval is formatted by Tools.formatSeconds with its flag false. A zero interval
    // additionally gets a space and "(disabled)" appended, while any non-zero interval gets no
    // suffix.
    if (policies.getVolumeSnapshotFrequency() != null) {
      final PolicyDetailsWidget snapshotFrequencyPolicy =
          new PolicyDetailsWidget(VolumeSnapshotFrequencyPolicyWidget.MESSAGES.policyTitle());
      snapshotFrequencyPolicy.addDetails(
          MESSAGES.semicoloned(
              VolumeSnapshotFrequencyPolicyWidget.MESSAGES.itemLabel().toLowerCase()),
          Tools.formatSeconds(
                  policies.getVolumeSnapshotFrequency().getIntervalInSecAsPrimitive(), false)
              + (policies.getVolumeSnapshotFrequency().getIntervalInSecAsPrimitive() == 0
                  ? " " + MESSAGES.disabled()
                  : ""));
      if (snapshotFrequencyPolicy.hasDetails()) {
        volumeSnapshotPolicies.addPolicyDetailsRow(snapshotFrequencyPolicy);
      }
    }

    // Retention uses the shared "lifetime" label rather than a widget-specific one, and the same
    // zero-means-disabled suffix rule as the frequency.
    if (policies.getVolumeSnapshotRetention() != null) {
      final PolicyDetailsWidget snapshotLifetimePolicy =
          new PolicyDetailsWidget(VolumeSnapshotRetentionPolicyWidget.MESSAGES.policyTitle());
      snapshotLifetimePolicy.addDetails(
          MESSAGES.semicoloned(MESSAGES.lifetime()),
          Tools.formatSeconds(
                  policies.getVolumeSnapshotRetention().getLifetimeInSecAsPrimitive(), false)
              + (policies.getVolumeSnapshotRetention().getLifetimeInSecAsPrimitive() == 0
                  ? " " + MESSAGES.disabled()
                  : ""));
      if (snapshotLifetimePolicy.hasDetails()) {
        volumeSnapshotPolicies.addPolicyDetailsRow(snapshotLifetimePolicy);
      }
    }

    return volumeSnapshotPolicies;
  }

  /**
   * Builds the group shown under the filePlacementPolicies title. Rows are file tag placement,
   * file failure domain placement, special file placement and file recode, in that order.
   */
  private PolicyDetailsGroupWidget createFilePlacementGroupIfExist(final Policies policies) {
    final PolicyDetailsGroupWidget fileLifecyclePolicies = new PolicyDetailsGroupWidget();

    if (policies.getFileTagBasedPlacement() != null) {
      final List<String> requiredTags = policies.getFileTagBasedPlacement().getRequiredTags();
      final List<String> forbiddenTags = policies.getFileTagBasedPlacement().getForbiddenTags();
      final PolicyDetailsWidget fileTagPlacement =
          new PolicyDetailsWidget(TagBasedPlacementPolicyWidget.MESSAGES.filePolicyTitle());
      // placement method policy
      if (policies.getFileTagBasedPlacement().getAutomaticConstraints() != null) {
        // Starts as an em dash, but every reachable branch either replaces it or throws.
        // AUTOMATIC_HDD_SSD maps to the automatic text and NONE to the tag-based text. Any other
        // constant throws IllegalStateException, which propagates out of the constructor and stops
        // the whole view from being built.
        String methodPlacementDetail = "\u2014";
        switch (policies.getFileTagBasedPlacement().getAutomaticConstraints()) {
          case AUTOMATIC_HDD_SSD:
            methodPlacementDetail = TagBasedPlacementPolicyWidget.MESSAGES.automatic();
            break;
          case NONE:
            methodPlacementDetail = TagBasedPlacementPolicyWidget.MESSAGES.tagBased();
            break;
          default:
            throw new IllegalStateException(
                "Unknown placement method: "
                    + policies.getFileTagBasedPlacement().getAutomaticConstraints());
        }
        fileTagPlacement.addDetails(
            MESSAGES.semicoloned(
                TagBasedPlacementPolicyWidget.MESSAGES.placementMethod().toLowerCase()),
            methodPlacementDetail);
      }
      // required and forbidden tags
      fileTagPlacement.addDetails(
          MESSAGES.semicoloned(
              TagBasedPlacementPolicyWidget.MESSAGES.required().toLowerCase()
                  + " "
                  + TagBasedPlacementPolicyWidget.MESSAGES.anyOf()),
          requiredTags == null || requiredTags.isEmpty()
              ? "\u2014"
              : Joiner.on(", ").skipNulls().join(requiredTags));

      // Forbidden tags use the same null-skipping join and em dash fallback as the required tags
      // above it.
      fileTagPlacement.addDetails(
          MESSAGES.semicoloned(
              TagBasedPlacementPolicyWidget.MESSAGES.forbidden().toLowerCase()
                  + " "
                  + TagBasedPlacementPolicyWidget.MESSAGES.allOf()),
          forbiddenTags == null || forbiddenTags.isEmpty()
              ? "\u2014"
              : Joiner.on(", ").skipNulls().join(forbiddenTags));

      // soften tag requirements
      if (requiredTags != null && !requiredTags.isEmpty()) {
        // As in the metadata variant, the soften line appears only when required tags are present,
        // with relaxed or strict chosen by the primitive flag.
        fileTagPlacement.addDetails(
            MESSAGES.semicoloned(
                TagBasedPlacementPolicyWidget.MESSAGES.softenTagRequirements().toLowerCase()),
            policies.getFileTagBasedPlacement().getSoftenTagRequirementsAsPrimitive()
                ? TagBasedPlacementPolicyWidget.MESSAGES.relaxed()
                : TagBasedPlacementPolicyWidget.MESSAGES.strict());
      }

      // Unlike the metadata variant, this row is added after its details and only when hasDetails
      // reports some.
      if (fileTagPlacement.hasDetails()) {
        fileLifecyclePolicies.addPolicyDetailsRow(fileTagPlacement);
      }
    }

    // Mirrors metadata failure domain placement, using the file-specific title.
    if (policies.getFileFailureDomainPlacement() != null) {
      final PolicyDetailsWidget fileFailureDomainPlacement =
          new PolicyDetailsWidget(FailureDomainPlacementPolicyWidget.MESSAGES.filePolicyTitle());
      if (policies.getFileFailureDomainPlacement().getType() != null) {
        fileFailureDomainPlacement.addDetails(
            MESSAGES.semicoloned(
                FailureDomainPlacementPolicyWidget.MESSAGES.failureDomainItemLabel().toLowerCase()),
            policies.getFileFailureDomainPlacement().getType().name().toLowerCase());
      }
      if (fileFailureDomainPlacement.hasDetails()) {
        fileLifecyclePolicies.addPolicyDetailsRow(fileFailureDomainPlacement);
      }
    }

    // Each of the two flags adds a line only when non-null, using the value's toString text. The
    // row is omitted when both are unset.
    if (policies.getSpecialFilePlacementPolicy() != null) {
      final PolicyDetailsWidget specialFilePlacementPolicy =
          new PolicyDetailsWidget(SpecialFilePlacementPolicyWidget.MESSAGES.policyTitle());
      if (policies.getSpecialFilePlacementPolicy().getPreferClientLocalDevices() != null) {
        specialFilePlacementPolicy.addDetails(
            MESSAGES.semicoloned(SpecialFilePlacementPolicyWidget.MESSAGES.preferLocal().toLowerCase()),
            policies.getSpecialFilePlacementPolicy().getPreferClientLocalDevices().toString());
      }
      if (policies.getSpecialFilePlacementPolicy().getTryToPlaceStripesInSameMachine() != null) {
        specialFilePlacementPolicy.addDetails(
            MESSAGES.semicoloned(SpecialFilePlacementPolicyWidget.MESSAGES.tryToPlace().toLowerCase()),
            policies.getSpecialFilePlacementPolicy().getTryToPlaceStripesInSameMachine().toString());
      }
      if (specialFilePlacementPolicy.hasDetails()) {
        fileLifecyclePolicies.addPolicyDetailsRow(specialFilePlacementPolicy);
      }
    }

    // Only one target redundancy is placed in the list, so the join yields that enum name alone,
    // then lowercased. For example, a constant named X_Y would show "x_y".
    if (policies.getFileRecode() != null) {
      final PolicyDetailsWidget fileRecodePolicy =
          new PolicyDetailsWidget(FileRecodePolicyWidget.MESSAGES.policyTitle());
      if (policies.getFileRecode().getTargetRedundancy() != null) {
        final List<String> redundancyStringList = new ArrayList<>();
        redundancyStringList.add(policies.getFileRecode().getTargetRedundancy().name());
        fileRecodePolicy.addDetails(
            MESSAGES.semicoloned(FileRecodePolicyWidget.MESSAGES.itemLabel().toLowerCase()),
            Joiner.on(", ")
                .join(redundancyStringList)
                .toLowerCase());
      }
      if (fileRecodePolicy.hasDetails()) {
        fileLifecyclePolicies.addPolicyDetailsRow(fileRecodePolicy);
      }
    }

    return fileLifecyclePolicies;
  }

  /**
   * Builds the group shown under the file creation title. Rows are redundancy, replication
   * details, erasure-coding details, retention and encryption, in that order.
   */
  private PolicyDetailsGroupWidget createFileRedundancyGroupIfExist(final Policies policies) {
    final PolicyDetailsGroupWidget fileCreationPolicies = new PolicyDetailsGroupWidget();

    if (policies.getFileRedundancy() != null) {
      final PolicyDetailsWidget fileRedundancy =
          new PolicyDetailsWidget(FileRedundancyPolicyWidget.MESSAGES.policyTitle());
      // The redundancy text comes from PolicyUtils.convertRedundancyToText and is lowercased
      // before display.
      if (policies.getFileRedundancy().getRedundancy() != null) {
        fileRedundancy.addDetails(
            MESSAGES.semicoloned(MESSAGES.redundancy()),
            PolicyUtils.convertRedundancyToText(policies.getFileRedundancy().getRedundancy())
                .toLowerCase());
      }
      if (fileRedundancy.hasDetails()) {
        fileCreationPolicies.addPolicyDetailsRow(fileRedundancy);
      }
    }

    // The replication factor line is always added once this policy exists. The data stripe count
    // line needs both a distribution schema and a non-null count, because its primitive accessor
    // is read only after that check.
    if (policies.getReplicationRedundancyDetails() != null) {
      final PolicyDetailsWidget replicationRedundancy =
          new PolicyDetailsWidget(ReplicationRedundancyDetailsPolicyWidget.MESSAGES.policyTitle());
      replicationRedundancy.addDetails(
          MESSAGES.semicoloned(
              ReplicationRedundancyDetailsPolicyWidget.MESSAGES.replicationFactor().toLowerCase()),
          String.valueOf(
              policies.getReplicationRedundancyDetails().getReplicationFactorAsPrimitive()));

      if (policies.getReplicationRedundancyDetails().getDistributionSchema() != null
          && policies.getReplicationRedundancyDetails().getDistributionSchema().getDataStripeCount()
              != null) {
        replicationRedundancy.addDetails(
            MESSAGES.semicoloned(MESSAGES.dataStripeCount()),
            String.valueOf(
                policies
                    .getReplicationRedundancyDetails()
                    .getDistributionSchema()
                    .getDataStripeCountAsPrimitive()));
      }

      if (replicationRedundancy.hasDetails()) {
        fileCreationPolicies.addPolicyDetailsRow(replicationRedundancy);
      }
    }

    // Nothing from this block is shown unless the distribution schema and its coding stripe count
    // are both set. Without them, hasDetails stays false for this row and it is skipped even when
    // a file structure is present.
    if (policies.getEcRedundancyDetails() != null) {
      final PolicyDetailsWidget ecRedundancy =
          new PolicyDetailsWidget(EcRedundancyDetailsPolicyWidget.MESSAGES.policyTitle());
      if (policies.getEcRedundancyDetails().getDistributionSchema() != null
          && policies.getEcRedundancyDetails().getDistributionSchema().getCodingStripeCount()
              != null) {
        // Defaults used when the data stripe count is missing. dataParity then stays null, so the
        // size lookup below cannot match and the size line reads "custom size".
        int dataStripes = 0;
        int codingStripes = 0;
        FileLayoutParameter.DataParity dataParity = null;

        // With both counts set, they are shown as "data + coding". For example, 4 and 2 display "4
        // + 2", and the same pair builds the DataParity used for matching.
        if (policies.getEcRedundancyDetails().getDistributionSchema().getDataStripeCount() != null) {
          dataStripes = policies.getEcRedundancyDetails().getDistributionSchema().getDataStripeCount().intValue();
          codingStripes = policies.getEcRedundancyDetails().getDistributionSchema().getCodingStripeCount().intValue();
          ecRedundancy.addDetails(
              MESSAGES.semicoloned(EcRedundancyDetailsPolicyWidget.MESSAGES.dataParity().toLowerCase()),
              dataStripes + " + " + codingStripes);
          dataParity = new FileLayoutParameter.DataParity(dataStripes, codingStripes);
        }

        // The expected-file-size line is added whenever a file structure exists, even if none of
        // its sizes are set.
        if (policies.getEcRedundancyDetails().getFileStructure() != null) {
          long blockSize = 0L;
          long objectSize = 0L;
          long segmentSize = 0L;
          // Block and object sizes default to 0 when their boxed values are null, so a missing
          // size matches only a predefined entry whose size is also 0.
          if (policies.getEcRedundancyDetails().getFileStructure().getBlockSizeBytes() != null) {
            blockSize = policies.getEcRedundancyDetails().getFileStructure().getBlockSizeBytesAsPrimitive();
          }
          if (policies.getEcRedundancyDetails().getFileStructure().getObjectSizeBytes() != null) {
            objectSize = policies.getEcRedundancyDetails().getFileStructure().getObjectSizeBytesAsPrimitive();
          }
          // The segment size is copied only when its primitive value is non-zero; otherwise it
          // stays 0, which gives the same comparison result.
          if (policies.getEcRedundancyDetails().getFileStructure().getSegmentSizeBytesAsPrimitive() != 0) {
            segmentSize = policies.getEcRedundancyDetails().getFileStructure().getSegmentSizeBytesAsPrimitive();
          }
          // Find the predefined size matching both the file structure and the data/parity layout
          FileLayoutParameter.PredefinedFileSize predefinedFileSize = null;
          // Scans every predefined size and requires all three byte sizes plus the data and parity
          // block counts to match. The loop has no break, so if several constants match, the last
          // one in values() order wins. A null dataParity makes every comparison fail.
          for (FileLayoutParameter.PredefinedFileSize predefinedFileSizeIter :
              FileLayoutParameter.PredefinedFileSize.values()) {
            if ((blockSize == predefinedFileSizeIter.getValue().getFileSizeParameter().getBlockSizeBytes())
                && (objectSize == predefinedFileSizeIter.getValue().getFileSizeParameter().getObjectSizeBytes())
                && (segmentSize == predefinedFileSizeIter.getValue().getFileSizeParameter().getSegmentSizeBytes())
                && dataParity != null
                && (predefinedFileSizeIter.getValue().getPredefinedDataParity().getValue().getDataBlocks()
                        == dataParity.getDataBlocks())
                && (predefinedFileSizeIter.getValue().getPredefinedDataParity().getValue().getParityBlocks()
                        == dataParity.getParityBlocks())) {
              predefinedFileSize = predefinedFileSizeIter;
            }
          }
          // A match displays that entry's size enum name lowercased; no match displays the literal
          // "custom size".
          ecRedundancy.addDetails(
              MESSAGES.semicoloned(EcRedundancyDetailsPolicyWidget.MESSAGES.expectedFileSizeLabel()
                  .toLowerCase()),
              predefinedFileSize == null
                  ? "Custom size".toLowerCase()
                  : predefinedFileSize.getValue().getSize().name().toLowerCase());
        }
      }


      if (ecRedundancy.hasDetails()) {
        fileCreationPolicies.addPolicyDetailsRow(ecRedundancy);
      }
    }

    // Retention shows a property list only when the collection is non-null, then always a default
    // duration line.
    if (policies.getFileRetention() != null) {
      final PolicyDetailsWidget fileRetentionPolicy =
          new PolicyDetailsWidget(FileRetentionPolicyWidget.MESSAGES.policyTitle());
      // Enum names are collected in iteration order, joined with ", " and lowercased together; an
      // empty collection yields an empty value string rather than an em dash.
      if (policies.getFileRetention().getProperties() != null) {
        final List<String> properties = Lists.newArrayList();
        for (final FileRetentionPolicy.RetentionProperty property :
            policies.getFileRetention().getProperties()) {
          properties.add(property.name());
        }
        fileRetentionPolicy.addDetails(
            MESSAGES.semicoloned(
                FileRetentionPolicyWidget.MESSAGES.retentionProperties().toLowerCase()),
            Joiner.on(", ")
                .join(properties)
                .toLowerCase());
      }
      // A null default duration shows the widget's help text instead of a number; otherwise the
      // seconds are formatted by Tools.formatSeconds with its flag false.
      fileRetentionPolicy.addDetails(
          MESSAGES.semicoloned(
              FileRetentionPolicyWidget.MESSAGES.defaultRetentionDurationInS().toLowerCase()),
          policies.getFileRetention().getDefaultRetentionDurationInS() == null
              ? FileRetentionPolicyWidget.MESSAGES.defaultRetentionDurationHelptextForDetails()
              : Tools.formatSeconds(
                  policies.getFileRetention().getDefaultRetentionDurationInS().longValue(), false));

      if (fileRetentionPolicy.hasDetails()) {
        fileCreationPolicies.addPolicyDetailsRow(fileRetentionPolicy);
      }
    }

    // Encryption gets a line only when a profile is set. NONE and the two AES profiles map to
    // fixed English texts. Any other constant throws IllegalStateException, which aborts
    // construction of the view, as in the placement method switch.
    if (policies.getVolumeEncryptionPolicy() != null) {
      final PolicyDetailsWidget volumeEncryptionPolicy =
          new PolicyDetailsWidget(VolumeEncryptionPolicyWidget.MESSAGES.policyTitle());
      if (policies.getVolumeEncryptionPolicy().getProfile() != null) {
        String fileEncryptionDetail = "";
        switch (policies.getVolumeEncryptionPolicy().getProfile()) {
          case NONE:
            fileEncryptionDetail = "not encrypted";
            break;

          case SYSTEM_AES_128:
            fileEncryptionDetail = "encrypted (AES 128)";
            break;

          case SYSTEM_AES_256:
            fileEncryptionDetail = "encrypted (AES 256)";
            break;

          default:
            throw new IllegalStateException(
                "Unknown encryption profile: "
                    + policies.getVolumeEncryptionPolicy().getProfile());
        }
        volumeEncryptionPolicy.addDetails(
            MESSAGES.semicoloned(VolumeEncryptionPolicyWidget.MESSAGES.itemLabel().toLowerCase()),
            fileEncryptionDetail);
      }

      if (volumeEncryptionPolicy.hasDetails()) {
        fileCreationPolicies.addPolicyDetailsRow(volumeEncryptionPolicy);
      }
    }

    return fileCreationPolicies;
  }

  /**
   * Builds the IO group. Rows are prefetch, metadata cache, timestamp update, page cache, deferred
   * writeback, deferred close, RPC retry, file lock, disk IO, client cache, fsync, erasure-coding
   * parity and concurrent append, in that order. Each row appears only when its policy is non-null
   * and at least one of its detail lines was added.
   */
  private PolicyDetailsGroupWidget createFileIOGroupIfExist(final Policies policies) {
    final PolicyDetailsGroupWidget fileIOPolicies = new PolicyDetailsGroupWidget();

    // The regex is shown verbatim, and the match index as the text from String.valueOf.
    if (policies.getFilePrefetch() != null) {
      final PolicyDetailsWidget filePrefetch =
          new PolicyDetailsWidget(FilePrefetchPolicyWidget.MESSAGES.policyTitle());
      if (policies.getFilePrefetch().getFileNameRegex() != null) {
        filePrefetch.addDetails(
            MESSAGES.semicoloned(MESSAGES.filenameRegex()),
            policies.getFilePrefetch().getFileNameRegex());
      }
      if (policies.getFilePrefetch().getRegexMatchIndex() != null) {
        filePrefetch.addDetails(
            MESSAGES.semicoloned(MESSAGES.matchIndex()),
            String.valueOf(policies.getFilePrefetch().getRegexMatchIndex()));
      }
      if (filePrefetch.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(filePrefetch);
      }
    }

    // Both TTLs are formatted with the shared decimal-separator number format from XssuiConstants,
    // while the write-back flag uses its toString text.
    if (policies.getFileMetadataCache() != null) {
      final PolicyDetailsWidget fileMetadataCache =
          new PolicyDetailsWidget(FileMetadataCachePolicyWidget.MESSAGES.policyTitle());
      if (policies.getFileMetadataCache().getCacheTtlMs() != null) {
        fileMetadataCache.addDetails(
            MESSAGES.semicoloned(FileMetadataCachePolicyWidget.MESSAGES.cacheTtlMs().toLowerCase()),
            XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(
                policies.getFileMetadataCache().getCacheTtlMs()));
      }

      if (policies.getFileMetadataCache().getNegativeCacheTtlMs() != null) {
        fileMetadataCache.addDetails(
            MESSAGES.semicoloned(
                FileMetadataCachePolicyWidget.MESSAGES.negativeCacheTtlMs().toLowerCase()),
            XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(
                policies.getFileMetadataCache().getNegativeCacheTtlMs()));
      }

      if (policies.getFileMetadataCache().getEnableWriteBackCache() != null) {
        fileMetadataCache.addDetails(
            MESSAGES.semicoloned(MESSAGES.enableWriteBackCache()),
            policies.getFileMetadataCache().getEnableWriteBackCache().toString());
      }
      if (fileMetadataCache.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(fileMetadataCache);
      }
    }

    // Both access-time thresholds are narrowed with intValue before Tools.formatSeconds, and each
    // line appears only when its value is set.
    if (policies.getTimestampUpdate() != null) {
      final PolicyDetailsWidget fileTimestampUpdate =
          new PolicyDetailsWidget(TimestampUpdatePolicyWidget.MESSAGES.policyTitle());
      if (policies.getTimestampUpdate().getUpdateFileAtimeAfterSeconds() != null) {
        fileTimestampUpdate.addDetails(
            MESSAGES.semicoloned(TimestampUpdatePolicyWidget.MESSAGES.fileAtimeAfterS().toLowerCase()),
            Tools.formatSeconds(
                policies.getTimestampUpdate().getUpdateFileAtimeAfterSeconds().intValue(), false));
      }
      if (policies.getTimestampUpdate().getUpdateDirectoryAtimeAfterSeconds() != null) {
        fileTimestampUpdate.addDetails(
            MESSAGES.semicoloned(TimestampUpdatePolicyWidget.MESSAGES.dirAtimeAfterS().toLowerCase()),
            Tools.formatSeconds(
                policies.getTimestampUpdate().getUpdateDirectoryAtimeAfterSeconds().intValue(),
                false));
      }
      if (fileTimestampUpdate.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(fileTimestampUpdate);
      }
    }

    // The mode is shown as its lowercased enum name and the direct-writeback flag as its toString
    // text; wrapping that text in String.valueOf leaves it unchanged.
    if (policies.getPageCache() != null) {
      final PolicyDetailsWidget filePageCache =
          new PolicyDetailsWidget(PageCachePolicyWidget.MESSAGES.policyTitle());
      if (policies.getPageCache().getMode() != null) {
        filePageCache.addDetails(
            MESSAGES.semicoloned(MESSAGES.mode()), policies.getPageCache().getMode().name().toLowerCase());
      }

      if (policies.getPageCache().getEnableDirectWritebacks() != null) {
        filePageCache.addDetails(
            MESSAGES.semicoloned(MESSAGES.directWritebacks()),
            String.valueOf(policies.getPageCache().getEnableDirectWritebacks().toString()));
      }
      if (filePageCache.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(filePageCache);
      }
    }

    // The writeback deferral follows the zero-means-disabled rule. For example, 0 shows the
    // formatted zero followed by " (disabled)", while 30 shows only the formatted value.
    if (policies.getDeferredWriteback() != null) {
      final PolicyDetailsWidget fileDeferredWriteback =
          new PolicyDetailsWidget(DeferredWritebackPolicyWidget.MESSAGES.policyTitle());
      if (policies.getDeferredWriteback().getDeferWritebackAfterCloseUpToS() != null) {
        fileDeferredWriteback.addDetails(
            MESSAGES.semicoloned(
                DeferredWritebackPolicyWidget.MESSAGES.deferWritebackField().toLowerCase()),
            Tools.formatSeconds(
                    policies.getDeferredWriteback().getDeferWritebackAfterCloseUpToS().longValue(),
                    false)
                + (policies.getDeferredWriteback().getDeferWritebackAfterCloseUpToS().longValue()
                        == 0L
                    ? " " + MESSAGES.disabled()
                    : ""));
      }

      if (fileDeferredWriteback.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(fileDeferredWriteback);
      }
    }

    // The close deferral uses the same formatting and zero suffix as the deferred writeback above.
    if (policies.getDeferredClose() != null) {
      final PolicyDetailsWidget fileDeferredClose =
          new PolicyDetailsWidget(DeferredClosePolicyWidget.MESSAGES.policyTitle());
      if (policies.getDeferredClose().getDeferCloseUpToS() != null) {
        fileDeferredClose.addDetails(
            MESSAGES.semicoloned(DeferredClosePolicyWidget.MESSAGES.deferCloseField().toLowerCase()),
            Tools.formatSeconds(policies.getDeferredClose().getDeferCloseUpToS().longValue(), false)
                + (policies.getDeferredClose().getDeferCloseUpToS().longValue() == 0L
                    ? " " + MESSAGES.disabled()
                    : ""));
      }

      if (fileDeferredClose.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(fileDeferredClose);
      }
    }

    // The RPC retry line is added only when a mode is set.
    if (policies.getRpcRetryOperations() != null) {
      final PolicyDetailsWidget rpcRetryOperations =
          new PolicyDetailsWidget(RpcRetryOperationsPolicyWidget.MESSAGES.policyTitle());
      if (policies.getRpcRetryOperations().getMode() != null) {
        final RpcRetryOperationsPolicy.Mode mode = policies.getRpcRetryOperations().getMode();

        // RETRY_NEVER gets extra text after its lowercased name: a "<br>" tag, the warning icon's
        // string form and a note that the mode is not supported. Every other mode shows just its
        // lowercased name.
        rpcRetryOperations.addDetails(
            MESSAGES.semicoloned(RpcRetryOperationsPolicyWidget.MESSAGES.mode().toLowerCase()),
            mode == RpcRetryOperationsPolicy.Mode.RETRY_NEVER
                ? mode.name().toLowerCase()
                    + "<br>"
                    + SharedIcons.WARNING_SQUARE_ICON_FREE_SIZE.asString()
                    + " this mode is not supported"
                : mode.name().toLowerCase());
      }

      if (rpcRetryOperations.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(rpcRetryOperations);
      }
    }

    // Scope, lost-lock behavior and implicit locking mode each add a lowercased enum name line
    // independently, so a partially set policy shows only the lines that are set.
    if (policies.getFileLock() != null) {
      final PolicyDetailsWidget fileLock =
          new PolicyDetailsWidget(FileLockPolicyWidget.MESSAGES.policyTitle());

      if (policies.getFileLock().getLockScope() != null) {
        fileLock.addDetails(
            MESSAGES.semicoloned(FileLockPolicyWidget.MESSAGES.lockScopeLabel().toLowerCase()),
            policies.getFileLock().getLockScope().name().toLowerCase());
      }

      if (policies.getFileLock().getLostLockBehavior() != null) {
        fileLock.addDetails(
            MESSAGES.semicoloned(FileLockPolicyWidget.MESSAGES.lostLockBehavior().toLowerCase()),
            policies.getFileLock().getLostLockBehavior().name().toLowerCase());
      }

      if (policies.getFileLock().getImplicitLockingMode() != null) {
        fileLock.addDetails(
            MESSAGES.semicoloned(FileLockPolicyWidget.MESSAGES.lockFileOnOpen().toLowerCase()),
            policies.getFileLock().getImplicitLockingMode().name().toLowerCase());
      }

      if (fileLock.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(fileLock);
      }
    }

    // Disk IO contributes a single line, the priority as its lowercased enum name, and no row when
    // the priority is unset.
    if (policies.getDiskIo() != null) {
      final PolicyDetailsWidget diskIo =
          new PolicyDetailsWidget(DiskIoPolicyWidget.MESSAGES.policyTitle());

      if (policies.getDiskIo().getPriority() != null) {
        diskIo.addDetails(
            MESSAGES.semicoloned(DiskIoPolicyWidget.MESSAGES.priority().toLowerCase()),
            policies.getDiskIo().getPriority().name().toLowerCase());
      }

      if (diskIo.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(diskIo);
      }
    }

    // The client cache row combines the cache mode name and the prefetching flag's toString text,
    // each shown only when non-null.
    if (policies.getClientCache() != null) {
      final PolicyDetailsWidget cacheMode =
          new PolicyDetailsWidget(ClientCachePolicyWidget.MESSAGES.policyTitle());

      if (policies.getClientCache().getMode() != null) {
        cacheMode.addDetails(
            MESSAGES.semicoloned(ClientCachePolicyWidget.MESSAGES.cacheMode().toLowerCase()),
            policies.getClientCache().getMode().name().toLowerCase());
      }

      if (policies.getClientCache().getEnablePrefetching() != null) {
        cacheMode.addDetails(
            MESSAGES.semicoloned(ClientCachePolicyWidget.MESSAGES.enablePrefetching().toLowerCase()),
            String.valueOf(policies.getClientCache().getEnablePrefetching().toString()));
      }

      if (cacheMode.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(cacheMode);
      }
    }

    // fsync behavior contributes one lowercased mode line.
    if (policies.getFsyncBehavior() != null) {
      final PolicyDetailsWidget fsyncBehavior =
          new PolicyDetailsWidget(FsyncBehaviorPolicyWidget.MESSAGES.policyTitle());

      if (policies.getFsyncBehavior().getMode() != null) {
        fsyncBehavior.addDetails(
            MESSAGES.semicoloned(FsyncBehaviorPolicyWidget.MESSAGES.behaviorMode().toLowerCase()),
            policies.getFsyncBehavior().getMode().name().toLowerCase());
      }

      if (fsyncBehavior.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(fsyncBehavior);
      }
    }

    // Erasure-coding parity contributes one lowercased mode line under the widget's item title.
    if (policies.getEcParity() != null) {
      final PolicyDetailsWidget fileStorageEcParity = new PolicyDetailsWidget(EcParityPolicyWidget.MESSAGES.policyTitle());

      if (policies.getEcParity().getMode() != null) {
        fileStorageEcParity.addDetails(
            MESSAGES.semicoloned(EcParityPolicyWidget.MESSAGES.itemTitle().toLowerCase()),
            policies.getEcParity().getMode().name().toLowerCase());
      }

      if (fileStorageEcParity.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(fileStorageEcParity);
      }
    }

    // Concurrent append handling contributes one lowercased behavior line.
    if (policies.getConcurrentAppendHandling() != null) {
      final PolicyDetailsWidget concurrentAppendWidget = new PolicyDetailsWidget(ConcurrentAppendHandlingPolicyWidget.MESSAGES.policyTitle());

      if (policies.getConcurrentAppendHandling().getBehavior() != null) {
        concurrentAppendWidget.addDetails(
            MESSAGES.semicoloned(ConcurrentAppendHandlingPolicyWidget.MESSAGES.behaviour().toLowerCase()),
            policies.getConcurrentAppendHandling().getBehavior().name().toLowerCase());
      }

      if (concurrentAppendWidget.hasDetails()) {
        fileIOPolicies.addPolicyDetailsRow(concurrentAppendWidget);
      }
    }

    // The group may be empty; both layout methods test hasPolicyDetails before giving it a table
    // or column.
    return fileIOPolicies;
  }

  /**
   * GWT ClientBundle whose stylesheet is read from css/PolicyDetails.css, relative to this
   * package. Css declares no class accessors, so injecting the sheet is its only effect here.
   */
  public interface Resources extends ClientBundle {

    @Source("css/PolicyDetails.css")
    Css css();

    interface Css extends CssResource {}
  }

  /**
   * Message texts resolved by GWT at compile time. Placeholders such as {0} take the method's
   * argument, and group titles such as "File IO policies" come from here.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Policies")
    String policies();
    @DefaultMessage("Volume metadata policies")
    String volumeMetadataPolicies();
    @DefaultMessage("Volume security policies")
    String volumeSecurityPolicies();
    @DefaultMessage("Volume snapshot policies")
    String volumeSnapshotPolicies();
    @DefaultMessage("File lifecycle policies")
    String filePlacementPolicies();
    @DefaultMessage("File creation policies")
    String fileCreationPolicies();
    @DefaultMessage("File IO policies")
    String fileIoPolicies();
    /**
     * Appends a colon to the argument; every detail label in this class passes through it. For
     * example, "redundancy" becomes "redundancy:".
     */
    @DefaultMessage("{0}:")
    String semicoloned(String format);
    @DefaultMessage("redundancy")
    String redundancy();
    @DefaultMessage("{0} (bytes)")
    String inBytes(String bytes);
    @DefaultMessage("data stripe count")
    String dataStripeCount();
    @DefaultMessage("lifetime")
    String lifetime();
    @DefaultMessage("filename regex")
    String filenameRegex();
    @DefaultMessage("match index")
    String matchIndex();
    @DefaultMessage("enable write-back cache")
    String enableWriteBackCache();
    @DefaultMessage("mode")
    String mode();
    @DefaultMessage("direct write-backs")
    String directWritebacks();
    @DefaultMessage("Preset name")
    String identifier();
    @DefaultMessage("Preset description")
    String description();
    @DefaultMessage("Data + parity")
    String dataParity();
    /**
     * Appended after a space to a formatted zero duration. For example, the snapshot interval,
     * lifetime, deferred writeback and deferred close show "(disabled)" when their value is 0.
     */
    @DefaultMessage("(disabled)")
    String disabled();
  }

}
