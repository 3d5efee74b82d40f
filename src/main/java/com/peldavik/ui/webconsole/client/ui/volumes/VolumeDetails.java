/*
 * Builds a GWT widget that shows the details of a single volume: three top charts for user and
 * group consumption and quota usage, then a three-column table of volume facts such as UUID,
 * labels, counts, disk usage, mount command and mounting clients, buckets, mirror source and
 * state, device lists, scrub time, snapshots and file errors. The constructor creates every child
 * widget once, and the public setters later fill them from data fetched elsewhere, each setter
 * overwriting what the previous call showed. setVolumeDetails stores the descriptor that
 * setVolumeConsumption reads for chart totals, so it has to run first. Clicks on devices, clients,
 * policy rules and forwarded child events all go out as targets through one observable, and mirror
 * unregister requests through another.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.policies.EffectivePolicyQuery;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.VolumeCharts.VolumeChartsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell.CellStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.LatestAuditLogCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.TabPanel;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.Units;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.VolumeMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.volumes.AsyncReplicationProgress;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

public class VolumeDetails extends Composite {
  public static interface WidgetMessages extends Messages {

    @DefaultMessage("Uuid")
    @Description("Title for uuid")
    String uuidCellTitleLabel();

    @DefaultMessage("Data devices")
    @Description("Title for device spread")
    String deviceSpreadLabel();

    @DefaultMessage("Metadata devices")
    @Description("Title for replicaDeviceIdField")
    String replicaDeviceIdFieldTitleLabel();

    @DefaultMessage("Volume configuration")
    @Description("Title for volume configuration name")
    String configurationCellTitleLabel();

    @DefaultMessage("mount.peldavik {0}/{1} /mnt")
    @Description("Command string to mount volume")
    String mountCommand(String volumeName, String volumeDirectory);

    @DefaultMessage("Mount command")
    @Description("Title for mount command label")
    String mountCommandCellTitleLabel();

    @DefaultMessage("Last successful scrub at")
    @Description("Title for the cell showing the last successful scrub task time")
    String lastSuccessfulScrub();

    @DefaultMessage("Mounted by")
    @Description("Title for the cell showing the mount information")
    String mountPointCellTitleLabel();


    @DefaultMessage("★")
    @Description("Filled star character")
    String filledStar();

    @DefaultMessage("Additional access from")
    @Description("Ratio label")
    String restrictedToNetworks();

    @DefaultMessage("S3 buckets")
    @Description("Buckets label")
    String buckets();

    @DefaultMessage("{0} snapshots")
    @Description("Snapshot amount label")
    @AlternateMessage({ "=1", "1 snapshot", "=0", "no snapshots" })
    String snapshotsAmountLabel(@PluralCount int num);

    @DefaultMessage("Mirror state")
    @Description("Mirror state label")
    String mirrorState();

    @DefaultMessage("Mirror source")
    @Description("Mirror source label")
    String mirrorSource();

    @DefaultMessage("{0} at {1}.")
    @Description("Mirror source label")
    String mirrorSourceLabel(String remoteVolume, String source);

    @DefaultMessage("This mirror is connecting to the source volume")
    @Description("Mirror state label")
    String connecting();

    @DefaultMessage("Mirror is initializing")
    @Description("Mirror state label")
    String startUp();

    @DefaultMessage("In sync up to {0}, files in progress: {1}")
    @Description("Mirror state label")
    String inSyncUntil(String inSyncUpTo, String filesInProgress);

    @DefaultMessage("This mirror is in sync")
    @Description("Mirror state label")
    String inSync();

    @DefaultMessage("This mirror is not in sync, files in progress: {0}")
    @Description("Mirror state label")
    String notInSync(String filesInProgress);

    @DefaultMessage("Policy rules")
    @Description("Policy rules label")
    String policyRules();

    @DefaultMessage("show effective policy rules")
    @Description("Policy rules label")
    String effectiveRules();

    @DefaultMessage("Labels")
    @Description("Title")
    String labels();

    @DefaultMessage("The volume contains {0} files and {1} directories, with a total size of {2}.")
    @Description("Counter text")
    String counterText(String fileCount, String directoryCount, String size);

    @DefaultMessage("The tenant contains {0} files and {1} directories, with a total size of {2}.")
    @Description("Counter text")
    String counterTextTenant(String fileCount, String directoryCount, String size);

    @DefaultMessage("this is a redundancy overhead of 1 : {0}.")
    @Description("Ratio label")
    String ratio(String ratio);

    @DefaultMessage("Of these, {0} files with {1} are in snapshots or are unlinked files (which will be deleted by tasks eventually). They consume {2} on disk.")
    @Description("Composed text")
    String snapshotUsage(String fileCount, String logicalSize, String physicalSize);

    @DefaultMessage("Errors")
    @Description("Label")
    String errors();

    @DefaultMessage("Snapshots")
    @Description("Label")
    String snapshots();

        @DefaultMessage("Mirror targets")
        @Description("Label")
        String mirrorVolumes();
  }

  /**
   * One generated message instance shared by all widgets of this class and by the static helpers
   * below.
   */
  public static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  public static final Resources.Css CSS = RES.css();

  static {
    // Injecting in a static block puts the stylesheet into the page once, when the class loads and
    // before any instance is built.
    CSS.ensureInjected();
  }

  /**
   * Client bundle whose only resource is the stylesheet; its Css interface declares no accessors,
   * so it is used only for injection.
   */
  public static interface Resources extends ClientBundle {
    public interface Css extends CssResource {
    }

    @Source("css/VolumeDetails.css")
    Css css();
  }

  /**
   * Single outlet for navigation: this widget's own clickable labels and anchors, plus the
   * external storage table and the audit log cell, all publish their targets here.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable
      .createObservable();

  /**
   * Relays unregister requests coming from the mirror targets cell to whoever registered through
   * addUnregisterVolumeMirrorsObserver.
   */
  private final Observable<List<UnregisterVolumeMirrorRequest>> unregisterVolumeMirrorsObservable =
      Observable.createObservable();

  /**
   * Pixel widths of the three detail columns, passed to the DetailsCell and panel constructors.
   */
  private static final int WIDTH_OF_COLUMN1 = 504;
  private static final int WIDTH_OF_COLUMN2 = 495;
  private static final int WIDTH_OF_COLUMN3 = 400;

  private UserPrivileges userPrivileges;
  private QuotaRepository quotaRepository;
  private ExternalStorageResolver externalStorageResolver;

  private Label uuidCellValueLabel;
  private Label lastSuccessfulScrubLabel;
  private Label mountLabel;
  private FlowPanel replicaDeviceIdField;
  private FlowPanel deviceSpreadField;
  private FlowPanel mountPointField;
  private Label restrictedToNetworksLabel;
  private Label bucketsLabel;
  private Label counterText;
  private VolumeDescriptorDetails details;

  private ConsumerAccountingChart topLogicalUsageUsers;
  private ConsumerAccountingChart topPhysicalUsageUsers;
  private ConsumerAccountingChart topFileCountUsers;
  private ConsumerAccountingChart topLogicalUsageGroups;
  private ConsumerAccountingChart topPhysicalUsageGroups;
  private ConsumerAccountingChart topFileCountGroups;
  private QuotaUsageSummaryWidget quotaUsageSummaryWidget;

  private Label mirrorStateLabel;
  private Label mirrorSourceLabel;
  private DetailsCell mirrorSourceCell;
  private LatestAuditLogCell latestLogEvent;

  private Label labels;

  private Label usageText;
  private Label snapshotLabel;
  private Label snapshotUsage;
  private FailureDomainAccountingInfo failureDomainAccountingInfo;
  private ExternalStorageTable externalStoragePanel;
  private FileErrorPanel fileErrorPanel;

  /**
   * Per-media-class physical usage from the last setVolumeAccounting call; null means no consumer
   * with that identifier was reported.
   */
  private Long physicalDiskHddUsage;
  private Long physicalDiskSsdUsage;
  private Long physicalDiskNvmeUsage;
  private VolumeMirrorsCell volumeMirrorsCell;
  private VolumeResolver volumeResolver;

  /**
   * All child widgets, and the fields that point to them, are created here through the
   * createDetails* helpers, so any setter may be called right after construction.
   */
  public VolumeDetails(final UserPrivileges userPrivileges,
      QuotaRepository quotaRepository,
      ExternalStorageResolver externalStorageResolver,
      VolumeResolver volumeResolver) {
    this.userPrivileges = userPrivileges;
    this.quotaRepository = quotaRepository;
    this.externalStorageResolver = externalStorageResolver;
    this.volumeResolver = volumeResolver;
    // Charts row first, then one outer table whose single cell holds the three-column layout
    // table.
    VerticalPanel verticalPanel = new VerticalPanel();
    verticalPanel.setWidth("100%");
    verticalPanel.add(createDetailsAccountingChartsRow());

    FlexTableExtended generalDetails = new FlexTableExtended(0);
    verticalPanel.add(generalDetails);

    FlexTableExtended generalDetailsLayout = new FlexTableExtended(0);
    generalDetails.setWidget(0, 0, generalDetailsLayout);

    generalDetailsLayout.setWidget(0, 0, createDetailsColumn1());
    // Top alignment keeps the three columns level even though they have different numbers of rows.
    generalDetailsLayout.getCellFormatter().setVerticalAlignment(0, 0,
        HasAlignment.ALIGN_TOP);
    generalDetailsLayout.setWidget(0, 1, createDetailsColumn2());
    generalDetailsLayout.getCellFormatter().setVerticalAlignment(0, 1,
        HasAlignment.ALIGN_TOP);
    generalDetailsLayout.setWidget(0, 2, createDetailsColumn3());
    generalDetailsLayout.getCellFormatter().setVerticalAlignment(0, 2,
        HasAlignment.ALIGN_TOP);

    initWidget(verticalPanel);
  }

  /**
   * Returns the registration so the caller can detach its observer later.
   */
  public HandlerRegistration addGoToTargetObserver(
      Observer<GoToTargetObserver.Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  public HandlerRegistration
      addUnregisterVolumeMirrorsObserver(
          Observer<List<UnregisterVolumeMirrorRequest>> observer) {
    return unregisterVolumeMirrorsObservable.registerObserver(observer);
  }

  /**
   * An empty or null filesystem name leaves the label unchanged, so a previously set command stays
   * on screen.
   */
  public void setMountCommand(String filesystemName, String volumeUuid) {
    if (!Strings.isNullOrEmpty(filesystemName)) {
      // The first argument fills {0} and the UUID fills {1} of the mount command message.
      mountLabel.setText(
          MESSAGES.mountCommand(filesystemName, volumeUuid));
    }
  }

  public void setVolumeMountPoints(List<Client> mountPoints) {
    generateMountPointField(mountPoints);
  }

  /**
   * Expects newest first: the last element gives the oldest timestamp and the first the latest.
   */
  public void setSnapshotsForVolume(List<VolumeSnapshot> snapshots) {
    if (snapshots != null && !snapshots.isEmpty()) {
      List<String> desc = Lists.newArrayList();
      // Example: three snapshots give "3 (oldest: <time gone>, latest: <time gone>)"; a single
      // snapshot gives "1 (oldest: <time gone>)" because latest is only added when there are at
      // least two.
      desc.add("oldest: "
          + Tools
          .evaluateTimestampForTimeGone(snapshots.get(snapshots.size() - 1)
              .getCreatedAtTimestampMillis()));
      if (snapshots.size() > 1) {
        desc.add("latest: "
            + Tools.evaluateTimestampForTimeGone(
                snapshots.get(0).getCreatedAtTimestampMillis()));
      }
      snapshotLabel.setText(snapshots.size()
          + ((desc.isEmpty()) ? "" : (" (" + Joiner.on(", ").join(desc) + ")")));
    } else {
      // Null and empty lists both produce the zero plural form, "no snapshots".
      snapshotLabel.setText(MESSAGES.snapshotsAmountLabel(0));
    }
  }

  public void setMirrorsForVolume(List<VolumeMirror> mirrorDescriptors) {
    // The cell is shown only for a non-empty list, but the data is passed on even when it is null
    // or empty.
    volumeMirrorsCell.setVisible(
        mirrorDescriptors != null && !mirrorDescriptors.isEmpty());
    volumeMirrorsCell.setData(mirrorDescriptors);
  }

  /**
   * Null or empty shows an em dash; null entries are skipped when the names are joined with ", ".
   */
  public void setVolumeLabelNames(@Nullable Collection<String> labelNames) {
    if (labelNames == null || labelNames.isEmpty()) {
      labels.setText("\u2014");
    } else {
      labels.setText(Joiner.on(", ").skipNulls().join(labelNames));
    }
  }

  /**
   * Stores the descriptor first because setVolumeConsumption reads its totals later; the file
   * count read here is reused below to cap the files-in-progress numbers.
   */
  public void setVolumeDetails(VolumeDescriptorDetails details) {
    this.details = details;
    uuidCellValueLabel.setText(details.getVolumeUuid());
    long count = details.getDynamicVolumeInfo().getFileCount();
    long directories = details.getDynamicVolumeInfo().getDirectoryCount();
    // File and directory counts use the shared separator number format and the size is formatted
    // as decimal bytes.
    counterText.setText(MESSAGES.counterText(
        XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(count),
        XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(directories),
        NumberUnitFormatter.getDecimalBytesFormat()
            .format(
                details.getDynamicVolumeInfo().getUsedAllocatedSpaceInBytes())));

    // Quota is looked up by volume UUID and tenant ID in the local repository, so it shows what
    // the repository holds at this moment.
    Quota quota = quotaRepository.getQuotaForVolume(details.getVolumeUuid(),
        details.getTenantId());
    quotaUsageSummaryWidget.setQuota(quota);

    // A primary device ID of 0 keeps the em dash, which setAnchorLabelsForField treats as "no
    // marked device".
    String leader = "\u2014";
    if (details.getDynamicVolumeInfo().getPrimaryDeviceId() != 0L) {
      leader = "" + details.getDynamicVolumeInfo().getPrimaryDeviceId();
    }

    // Device spread is always passed the em dash as marked ID, so none of its entries gets the
    // star.
    setAnchorLabelsForField(deviceSpreadField,
        presortAsNumber(
            details.getDynamicVolumeInfo().getDeviceSpread()),
        TargetType.DEVICE,
        "\u2014");
    // Metadata devices are sorted numerically and the primary device is starred and moved to the
    // front; the field is filled even when the user lacks device access and the cell was never
    // added.
    setAnchorLabelsForField(replicaDeviceIdField,
        presortAsNumber(details.getReplicaDeviceUuid()), TargetType.DEVICE,
        leader);
    lastSuccessfulScrubLabel
        .setText(Tools.formatToDateMedium(details.getLastSuccessfulScrubMs()));
    // Bucket names joined by ", "; null or empty shows an em dash.
    bucketsLabel.setText(details.getBucketNames() != null
        && !details.getBucketNames().isEmpty()
            ? Joiner.on(", ").join(details.getBucketNames())
            : "\u2014");

    // The audit log cell exists only when the user had LATEST_AUDIT_LOG access at construction,
    // hence the null check before the AUDIT_LOG access check.
    if (latestLogEvent != null
        && userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.AUDIT_LOG,
        AccessType.FULL, AccessType.READONLY)) {
      latestLogEvent.setLatestLogEventTitleHtml(
          AuditEvent.SubjectType.VOLUME, details.getVolumeUuid());
    }

    // The error panel gets the error count and the volume as navigation target.
    fileErrorPanel.setData(details.getFileWithErrorCount(),
        TargetType.VOLUME, details.getVolumeUuid());

    // For non-mirrored volumes the cell is hidden and its labels keep whatever text they had.
    mirrorSourceCell.setVisible(details.isMirroredVolume());
    if (details.isMirroredVolume()) {
      // Source text is chosen in this order: external storage location, then registry targets,
      // then a volume on this cluster, and finally "unknown target".
      String esLoc =
          details.getAsyncReplicationSource().getExternalStorageLocationUuid();
      String remoteVolume =
          details.getAsyncReplicationSource().getRemoteVolumeUuid();
      if (!Strings.isNullOrEmpty(esLoc)) {
        String hostName = externalStorageResolver.getStorageName(esLoc);
        // When the resolver has no name for the location, its UUID is shown instead.
        if (hostName == null) {
          hostName = esLoc;
        }
        mirrorSourceLabel.setText(MESSAGES.mirrorSourceLabel(remoteVolume,
            "external storage location \"" + hostName + "\""));
      } else {
        // Registry targets are joined with ", ", skipping null entries.
        List<String> registeTarget =
            details.getAsyncReplicationSource().getRemoteRegistryTarget();
        if (registeTarget != null && !registeTarget.isEmpty()) {
          mirrorSourceLabel.setText(MESSAGES.mirrorSourceLabel(remoteVolume,
              Joiner.on(", ").skipNulls().join(registeTarget)));
        } else {
          // A remote volume UUID the local resolver knows is shown by name as a volume on this
          // cluster.
          String localVolumeName = volumeResolver.getVolumeName(remoteVolume);
          mirrorSourceLabel
              .setText((localVolumeName != null)
                  ? ("Volume \"" + localVolumeName + "\""
                      + " on this cluster")
                  : MESSAGES.mirrorSourceLabel(remoteVolume,
                      "\"unknown target\""));
        }

      }

      // Missing progress is shown the same as a disconnected mirror: "connecting".
      if (details.getAsyncReplicationProgress() != null) {
        AsyncReplicationProgress progress =
            details.getAsyncReplicationProgress();
        // States are tested in this order: not connected, then no directories yet (initializing),
        // then files in progress.
        if (!progress.getConnected()) {
          mirrorStateLabel.setText(MESSAGES.connecting());
        } else if (details.getDynamicVolumeInfo().getDirectoryCount() == 0) {
          mirrorStateLabel.setText(MESSAGES.startUp());
        } else {
          // Zero files in progress means in sync; more than zero with a non-zero in-sync timestamp
          // shows that time; anything else, including negative counts, falls to "not in sync".
          if (progress.getFilesInProgress() == 0) {
            mirrorStateLabel.setText(MESSAGES.inSync());
          } else if (progress.getFilesInProgress() > 0
              && progress.getInSyncUpToTimestampS() != 0) {
            // The timestamp is in seconds and is scaled to the milliseconds formatToDateMedium
            // takes; files in progress are capped at the volume file count, e.g. 120 in progress
            // with 100 files shows 100.
            mirrorStateLabel.setText(MESSAGES.inSyncUntil(
                Tools
                    .formatToDateMedium(progress.getInSyncUpToTimestampS() * Units.SECONDS_IN_MILLISECONDS),
                XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                    .format(Math.min(progress.getFilesInProgress(), count))));
          } else {
            mirrorStateLabel.setText(MESSAGES.notInSync(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                .format(Math.min(progress.getFilesInProgress(), count))));
          }
        }

      } else {
        mirrorStateLabel.setText(MESSAGES.connecting());
      }

    }

  }

  /**
   * Null or empty shows an em dash, matching the label's initial text.
   */
  public void setRestrictsToNetworks(String network) {
    restrictedToNetworksLabel
        .setText(Strings.isNullOrEmpty(network) ? "\u2014" : network);
  }

  /**
   * Each chart is matched by entity type (user or group) and resource type (logical, physical,
   * file count) and receives the matching volume total, so it can relate the top consumers to the
   * whole volume.
   */
  public void setVolumeConsumption(List<TopConsumer> topConsumers) {
    // Failure domain info is cleared on every call, even when the method returns early below.
    failureDomainAccountingInfo.clear();
    // No consumers resets all six charts to empty with a total of 0.
    if (topConsumers == null || topConsumers.isEmpty()) {
      topLogicalUsageUsers.setTopConsumer(null, 0L);
      topPhysicalUsageUsers.setTopConsumer(null, 0L);
      topFileCountUsers.setTopConsumer(null, 0L);
      topLogicalUsageGroups.setTopConsumer(null, 0L);
      topPhysicalUsageGroups.setTopConsumer(null, 0L);
      topFileCountGroups.setTopConsumer(null, 0L);
      return;
    }
    // Without a stored descriptor there are no totals, so the charts keep their previous content.
    if (details == null) {
      return;
    }
    // Consumers of other type combinations are ignored; if several match the same chart, the last
    // one wins.
    for (TopConsumer topConsumer : topConsumers) {
      Entity.Type entityType = topConsumer.getConsumerType();
      AccountingResource.Type resourceType =
          topConsumer.getResourceType();
      if (entityType == Entity.Type.USER
          && resourceType == AccountingResource.Type.LOGICAL_DISK_SPACE) {
        topLogicalUsageUsers.setTopConsumer(topConsumer,
            details.getDynamicVolumeInfo().getUsedLogicalSpaceInBytes());
      }
      if (entityType == Entity.Type.USER
          && resourceType == AccountingResource.Type.PHYSICAL_DISK_SPACE) {
        topPhysicalUsageUsers.setTopConsumer(topConsumer,
            details.getDynamicVolumeInfo().getUsedDiskSpaceBytes());
      }

      if (entityType == Entity.Type.USER
          && resourceType == AccountingResource.Type.FILE_COUNT) {
        topFileCountUsers.setTopConsumer(topConsumer,
            details.getDynamicVolumeInfo().getFileCount());
      }
      if (entityType == Entity.Type.GROUP
          && resourceType == AccountingResource.Type.LOGICAL_DISK_SPACE) {
        topLogicalUsageGroups.setTopConsumer(topConsumer,
            details.getDynamicVolumeInfo().getUsedLogicalSpaceInBytes());
      }
      if (entityType == Entity.Type.GROUP
          && resourceType == AccountingResource.Type.PHYSICAL_DISK_SPACE) {
        topPhysicalUsageGroups.setTopConsumer(topConsumer,
            details.getDynamicVolumeInfo().getUsedDiskSpaceBytes());
      }

      if (entityType == Entity.Type.GROUP
          && resourceType == AccountingResource.Type.FILE_COUNT) {
        topFileCountGroups.setTopConsumer(topConsumer,
            details.getDynamicVolumeInfo().getFileCount());
      }

      // Only file-count consumers of the failure-domain type feed the failure domain section.
      if (entityType == Entity.Type.FAILURE_DOMAIN
          && resourceType == AccountingResource.Type.FILE_COUNT) {
        failureDomainAccountingInfo.setData(topConsumer,
            details.getVolumeUuid(), null);
      }

    }
  }

  /**
   * Rebuilds the usage sentence, snapshot usage sentence and external storage table from scratch;
   * entities of other types are ignored.
   */
  public void setVolumeAccounting(Collection<EntityUsage> usages) {
    // Cleared first so a call with no snapshot entry does not leave the previous text on screen.
    snapshotUsage.setText("");
    long logicalDiskSpace = 0;
    long physicalDiskSpace = 0;
    // Reset so media classes missing from this call are not shown with values from an earlier
    // call.
    physicalDiskHddUsage = null;
    physicalDiskSsdUsage = null;
        physicalDiskNvmeUsage = null;

    // A fresh collector for each call, so external storage usages never pile up across calls.
    UsageExternalStorageLocations usageExternalStorageLocation =
        new UsageExternalStorageLocations();
    if (usages != null) {
      for (EntityUsage entityUsage : usages) {
        if (entityUsage.getEntity().getType() == Entity.Type.VOLUME) {
          ResourceConsumption resourceConsumption =
              ResourceConsumption.convertToResourceConsumption(
                  Entity.Type.VOLUME,
                  entityUsage.getUsages());

          // If several volume entries are present, the totals come from the last one.
          logicalDiskSpace = resourceConsumption.getTotalAllocated();
          physicalDiskSpace = resourceConsumption.getTotalPhysical();

          if (resourceConsumption.getPhysical() != null) {

            // Physical consumers are matched by exact identifier text; other identifiers are
            // ignored.
            for (Consumer c : resourceConsumption.getPhysical().getConsumers()) {
              if (c.getEntity().getIdentifier().equals("HDD")) {
                physicalDiskHddUsage = c.getUsage();
              }
              if (c.getEntity().getIdentifier().equals("SSD")) {
                physicalDiskSsdUsage = c.getUsage();
              }
                            if (c.getEntity().getIdentifier().equals("NVMe")) {
                                physicalDiskNvmeUsage = c.getUsage();
                            }
            }

          }

        } else if (entityUsage.getEntity()
            .getType() == Entity.Type.VOLUME_SNAPSHOT) {
          // A snapshot entry with a file count of 0 or less clears the sentence instead of showing
          // zeros.
          long fileCount =
              entityUsage.getUsage(AccountingResource.Type.FILE_COUNT);
          if (fileCount > 0) {
            snapshotUsage.setText(
                MESSAGES
                    .snapshotUsage(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                        .format(fileCount),
                        NumberUnitFormatter.getDecimalBytesFormat()
                            .format(entityUsage.getUsage(
                                AccountingResource.Type.LOGICAL_DISK_SPACE)),
                        NumberUnitFormatter.getDecimalBytesFormat()
                            .format(entityUsage.getUsage(
                                AccountingResource.Type.PHYSICAL_DISK_SPACE))));
          } else {
            snapshotUsage.setText("");
          }
        } else if (entityUsage.getEntity()
            .getType() == Entity.Type.EXTERNAL_STORAGE) {
          // Each external storage entity adds its identifier together with its file count and
          // logical size.
          usageExternalStorageLocation
              .addUsage(new UsageExternalStorageLocations.ExternalStorageUsage(
                  entityUsage.getEntity().getIdentifier(),
                  entityUsage.getUsage(AccountingResource.Type.FILE_COUNT),
                  entityUsage.getUsage(
                      AccountingResource.Type.LOGICAL_DISK_SPACE)));

        }
      }
    }

    // Both totals stay 0 when no volume entry was present, which drops the redundancy ratio from
    // the text.
    usageText.setText(generateDiskUsageText(logicalDiskSpace, physicalDiskSpace,
        physicalDiskHddUsage, physicalDiskSsdUsage, physicalDiskNvmeUsage));

    // The table is shown only when at least one external storage usage was collected, and gets the
    // new data either way.
    externalStoragePanel.setVisible(usageExternalStorageLocation.hasUsages());
    externalStoragePanel.setData(usageExternalStorageLocation);
  }

  /**
   * Does nothing without an event or when the audit log cell was not created for this user.
   */
  public void setLatestLog(@Nullable AuditEvent event) {
    if (event == null || latestLogEvent == null) {
      return;
    }

    // The action becomes a sentence before the comment: "Created" gives "Created. ", "Done." gives
    // "Done. ", and an empty or null action adds nothing.
    String text =
        Strings.isNullOrEmpty(event.getAction()) ? ""
            : event.getAction()
                + (event.getAction().endsWith(".") ? " " : ". ");
    latestLogEvent.setLatestLogEvent(text.concat(event.getComment()));
  }

  /**
   * Only METADATA_OPERATIONS is accepted, and it returns without changing anything.
   */
  public void setVolumeMetrics(SystemMetric metric, VolumeMetric volumeMetric) {
    // Metadata operation metrics are accepted but not displayed.
    switch (volumeMetric) {
      case METADATA_OPERATIONS:
        return;

    }
    // Any other metric value reaches this line and throws.
    throw new IllegalStateException("Unknown metric name: " + volumeMetric);
  }

  /**
   * Rows are appended at getRowCount(), so the optional policy rules row shifts the later rows
   * down instead of leaving a gap.
   */
  private Widget createDetailsColumn1() {
    FlexTableExtended ret = new FlexTableExtended(0);

    uuidCellValueLabel = new Label();
    ret.setWidget(ret.getRowCount(), 0, new DetailsCell(CellStyle.PLAIN,
        MESSAGES.uuidCellTitleLabel(), uuidCellValueLabel, WIDTH_OF_COLUMN1));

    // The policy rules row is added only for users with full or read-only access to policy rules.
    if (userPrivileges.hasAccessToFeature(UiFeature.POLICY_RULES,
        AccessType.FULL, AccessType.READONLY)) {
      Label l = new Label(MESSAGES.effectiveRules());
      l.addStyleName(APPStyle.getCss().clickableLabel());
      l.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // The filter is the V_ID prefix with its separator plus the UUID label text, so before
          // setVolumeDetails runs it carries an empty UUID.
          goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
              GoToTargetObserver.TargetType.POLICY_RULE_EFFECTIVE_FILTER,
              EffectivePolicyQuery.Prefix.V_ID.getValueWithSeparator()
                  + uuidCellValueLabel.getText()));
        }
      });
      ret.setWidget(ret.getRowCount(), 0,
          new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.policyRules(),
              l, 250));
    }

    // Labels row is created empty and filled by setVolumeLabelNames.
    labels = new Label();
    ret.setWidget(ret.getRowCount(), 0,
        new DetailsCell(CellStyle.PLAIN, MESSAGES.labels(), labels,
            WIDTH_OF_COLUMN1));

    // Holds three stacked sentences, filled by setVolumeDetails (counts) and setVolumeAccounting
    // (usage and snapshot usage).
    FlowPanel counterPanel = new FlowPanel();
    counterPanel.getElement().getStyle().setWidth(WIDTH_OF_COLUMN1, Unit.PX);
    counterPanel.getElement().getStyle()
        .setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryRows(),
            Unit.PX);
    counterPanel.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
    counterText = new Label();
    counterText.addStyleName(APPStyle.getCss().label12_16_M());
    usageText = new Label();
    usageText.addStyleName(APPStyle.getCss().label12_16_M());
    snapshotUsage = new Label();
    snapshotUsage.addStyleName(APPStyle.getCss().label12_16_M());
    counterPanel.add(counterText);
    counterPanel.add(usageText);
    counterPanel.add(snapshotUsage);
    ret.setWidget(ret.getRowCount(), 0, counterPanel);

    failureDomainAccountingInfo = new FailureDomainAccountingInfo(WIDTH_OF_COLUMN1);
    ret.setWidget(ret.getRowCount(), 0, failureDomainAccountingInfo);

    // The row index is taken before the table is built; nothing is added in between, so it is the
    // next free row.
    int row = ret.getRowCount();
    externalStoragePanel = new ExternalStorageTable(userPrivileges,
        externalStorageResolver);
    // Navigation events from the external storage table are forwarded unchanged to this widget's
    // observers.
    externalStoragePanel.addGoToTargetObserver(

        new Observer<GoToTargetObserver.Target>() {

          @Override
          public void update(GoToTargetObserver.Target data) {
            goToTargetObservable.notifyObservers(data);

          }

        });
    externalStoragePanel.getElement().getStyle()
        .setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryRows(),
            Unit.PX);
    externalStoragePanel.getElement().getStyle().setWidth(WIDTH_OF_COLUMN1,
        Unit.PX);
    externalStoragePanel.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);

    // Hidden until setVolumeAccounting finds external storage usage.
    externalStoragePanel.setVisible(false);
    ret.setWidget(row, 0, externalStoragePanel);

    return ret;
  }

  /**
   * Rows 0 to 3 use fixed indices; the two mirror cells are appended after them.
   */
  private Widget createDetailsColumn2() {
    FlexTableExtended ret = new FlexTableExtended(0);

    mountPointField = new FlowPanel();
    ret.setWidget(0, 0, new DetailsCell(CellStyle.PLAIN,
        MESSAGES.mountPointCellTitleLabel(), mountPointField, WIDTH_OF_COLUMN2));

    bucketsLabel = new Label();
    ret.setWidget(1, 0,
        new DetailsCell(CellStyle.PLAIN, MESSAGES.buckets(), bucketsLabel,
            WIDTH_OF_COLUMN2));

    // Starts as an em dash so the row is not blank before setRestrictsToNetworks is called.
    restrictedToNetworksLabel = new Label("\u2014");
    ret.setWidget(2, 0, new DetailsCell(CellStyle.PLAIN,
        MESSAGES.restrictedToNetworks(), restrictedToNetworksLabel,
        WIDTH_OF_COLUMN2));

    FlexTableExtended mountLabelLayout = new FlexTableExtended(0);
    mountLabel = new Label();
    mountLabel.addStyleName(APPStyle.getCss().label12_16_M());
    mountLabelLayout.setWidget(0, 0, mountLabel);
    // The copy icon is given the label's element, so it copies the mount command text as currently
    // shown.
    mountLabelLayout.setWidget(0, 1, Tools
        .createCopyToClipboardIcon(mountLabel.getElement(),
            APPStyle.getCss().label12_16_M()));

    ret.setWidget(3, 0, new DetailsCell(CellStyle.PLAIN,
        MESSAGES.mountCommandCellTitleLabel(), mountLabelLayout,
        WIDTH_OF_COLUMN2));

    // Source on top and state below, both set by setVolumeDetails.
    FlexTableExtended mirrorLabelLayout = new FlexTableExtended(0);
    mirrorSourceLabel = new Label();
    mirrorSourceLabel.addStyleName(APPStyle.getCss().label12_16_M());
    mirrorStateLabel = new Label();
    mirrorStateLabel.addStyleName(APPStyle.getCss().label12_16_M());

    mirrorLabelLayout.setWidget(0, 0, mirrorSourceLabel);
    mirrorLabelLayout.setWidget(1, 0, mirrorStateLabel);
    mirrorSourceCell = new DetailsCell(CellStyle.PLAIN, MESSAGES.mirrorSource(),
        mirrorLabelLayout, WIDTH_OF_COLUMN2, 58, 16);
    // Hidden until setVolumeDetails reports a mirrored volume.
    mirrorSourceCell.setVisible(false);
    ret.setWidget(ret.getRowCount(), 0, mirrorSourceCell);

    volumeMirrorsCell = new VolumeMirrorsCell(MESSAGES.mirrorVolumes(),
        WIDTH_OF_COLUMN2, 58, 16, volumeResolver);
    // Unregister requests from the mirrors cell go through this widget's own observable, so
    // callers subscribe here and not on the cell.
    volumeMirrorsCell.addUnregisterVolumeMirrorsObserver(
        new Observer<List<UnregisterVolumeMirrorRequest>>() {
          @Override
          public void update(@Nullable
          List<UnregisterVolumeMirrorRequest> data) {
            unregisterVolumeMirrorsObservable.notifyObservers(data);
          }
        });
    // Hidden until setMirrorsForVolume receives a non-empty list.
    volumeMirrorsCell.setVisible(false);
    ret.setWidget(ret.getRowCount(), 0, volumeMirrorsCell);

    return ret;
  }

  /**
   * Optional rows depend on privileges checked once here; changes in privileges later do not add
   * or remove them.
   */
  private Widget createDetailsColumn3() {
    FlexTableExtended ret = new FlexTableExtended(0);

    deviceSpreadField = new FlowPanel();
    replicaDeviceIdField = new FlowPanel();

    // The metadata devices row is shown to users with full, read-only or limited-action device
    // access; the device spread panel is created but never added to this table.
    if (userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL,
        AccessType.READONLY, AccessType.LIMITED_ACTIONS)) {
      ret.setWidget(ret.getRowCount(), 0,
          new DetailsCell(CellStyle.PLAIN, MESSAGES.replicaDeviceIdFieldTitleLabel(),
              replicaDeviceIdField, WIDTH_OF_COLUMN3));
    }

    lastSuccessfulScrubLabel = new Label();
    ret.setWidget(ret.getRowCount(), 0, new DetailsCell(CellStyle.PLAIN,
        MESSAGES.lastSuccessfulScrub(), lastSuccessfulScrubLabel, WIDTH_OF_COLUMN3));

    // When this check fails latestLogEvent stays null, which setLatestLog and setVolumeDetails
    // check for.
    if (userPrivileges.hasAccessToFeature(UiFeature.LATEST_AUDIT_LOG,
        AccessType.FULL, AccessType.READONLY)) {
      latestLogEvent = new LatestAuditLogCell(userPrivileges, WIDTH_OF_COLUMN3);
      latestLogEvent.addGoToTargetObserver(
          new Observer<GoToTargetObserver.Target>() {

            @Override
            public void update(GoToTargetObserver.Target data) {
              goToTargetObservable.notifyObservers(data);
            }
          });
      ret.setWidget(ret.getRowCount(), 0, latestLogEvent);
    }

    // Snapshot summary text is set by setSnapshotsForVolume.
    snapshotLabel = new Label();
    ret.setWidget(ret.getRowCount(), 0, new DetailsCell(CellStyle.PLAIN,
        MESSAGES.snapshots(), snapshotLabel, WIDTH_OF_COLUMN3));

    fileErrorPanel = new FileErrorPanel();
    ret.setWidget(ret.getRowCount(), 0, new DetailsCell(CellStyle.PLAIN,
        MESSAGES.errors(), fileErrorPanel, WIDTH_OF_COLUMN1));

    return ret;
  }

  /**
   * Builds three chart tables (user accounting, group accounting, quota usage) and registers each
   * with the container under its chart type.
   */
  private Widget createDetailsAccountingChartsRow() {

    VolumeChartsContainer volumeChartsContainer =
        new VolumeChartsContainer();

    volumeChartsContainer.addStyleName(APPStyle.getCss().detailsChartContainer());

    DetailsTable userTable = VolumeCharts
        .createChartTable(VolumeCharts.VolumeChartType.ACCOUNTING_USER);
    volumeChartsContainer.putChartTable(
        VolumeCharts.VolumeChartType.ACCOUNTING_USER, userTable);

    // Users get logical, physical and file-count tabs; byte charts use BYTES units and the file
    // chart COUNTS.
    TabPanel usersTabPanel = new TabPanel();
    usersTabPanel.getTabBar().setCellPaddingRightPx(16);
    userTable.setWidget(usersTabPanel);

    topLogicalUsageUsers =
        new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
    usersTabPanel.add(topLogicalUsageUsers,
        Tools.capitalizeFirstLetter(
            SharedMessages.MESSAGES.logical()));
    topPhysicalUsageUsers =
        new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
    usersTabPanel.add(topPhysicalUsageUsers, Tools.capitalizeFirstLetter(
        SharedMessages.MESSAGES.physical()));

    topFileCountUsers =
        new ConsumerAccountingChart(ConsumerAccountingChart.Unit.COUNTS);
    usersTabPanel.add(topFileCountUsers,
        Tools.capitalizeFirstLetter(
            SharedMessages.MESSAGES.files()));

    // Opens on the first (logical) tab; the group panel below does the same.
    usersTabPanel.selectTab(0);

    DetailsTable groupTable = VolumeCharts
        .createChartTable(VolumeCharts.VolumeChartType.ACCOUNTING_GROUP);
    volumeChartsContainer.putChartTable(
        VolumeCharts.VolumeChartType.ACCOUNTING_GROUP, groupTable);

    TabPanel groupsTabPanel = new TabPanel();
    groupsTabPanel.getTabBar().setCellPaddingRightPx(16);
    groupTable.setWidget(groupsTabPanel);

    topLogicalUsageGroups =
        new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
    groupsTabPanel.add(topLogicalUsageGroups, Tools.capitalizeFirstLetter(
        SharedMessages.MESSAGES.logical()));
    topPhysicalUsageGroups =
        new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
    groupsTabPanel.add(topPhysicalUsageGroups, Tools.capitalizeFirstLetter(
        SharedMessages.MESSAGES.physical()));
    topFileCountGroups =
        new ConsumerAccountingChart(ConsumerAccountingChart.Unit.COUNTS);
    groupsTabPanel.add(topFileCountGroups,
        Tools.capitalizeFirstLetter(
            SharedMessages.MESSAGES.files()));

    groupsTabPanel.selectTab(0);

    DetailsTable quotaTable = VolumeCharts
        .createChartTable(VolumeCharts.VolumeChartType.QUOTA_USAGE);
    volumeChartsContainer.putChartTable(
        VolumeCharts.VolumeChartType.QUOTA_USAGE, quotaTable);

    quotaUsageSummaryWidget =
        new QuotaUsageSummaryWidget(QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES);
    // Fixed height with vertical auto overflow makes long quota summaries scroll inside the chart
    // area.
    quotaUsageSummaryWidget.getElement().getStyle()
        .setHeight(150, Unit.PX);
    quotaUsageSummaryWidget.getElement().getStyle()
        .setOverflowY(Overflow.AUTO);
    quotaTable.setWidget(quotaUsageSummaryWidget);

    return volumeChartsContainer;
  }

  /**
   * Renders IDs as comma-separated clickable anchors; the ID equal to filledId gets the star
   * prefix and is moved first, and an em dash filledId marks none.
   */
  private void setAnchorLabelsForField(FlowPanel parentWidget, List<String> ids,
      final GoToTargetObserver.TargetType targetType, String filledId) {
    // Cleared first so repeated calls replace the anchors instead of adding to them.
    parentWidget.clear();
    Label emptyLabel = new Label("\u2014");
    emptyLabel.addStyleName(APPStyle.getCss().label12_16_M());
    // Null or empty IDs show a single em dash.
    if (ids == null || ids.isEmpty()) {
      parentWidget.add(emptyLabel);
      return;
    }
    // Move the marked id to the front of the list.
    if (!filledId.equals("\u2014")) {
      // Moves the entry within the same list: with ["3","7","12"] and "7" the list becomes
      // ["7","3","12"], shown as "★7, 3, 12".
      int index = ids.indexOf(filledId);
      if (index >= 0) {
        ids.add(0, ids.remove(index));
      }
    }
    int num = 0;
    for (final String name : ids) {
      num++;
      String prefix = "";
      if (name.equals(filledId)) {
        prefix = MESSAGES.filledStar();
      }
      Anchor anchor = new Anchor(prefix + name + ", ");
      anchor.addStyleName(APPStyle.getCss().label12_16_M());
      anchor.addStyleName(APPStyle.getCss().clickableLabel());
      // The last anchor's text is reset without the trailing ", ", so the list ends cleanly.
      if (num == ids.size()) {
        anchor.setText(prefix + name);
      }
      parentWidget.add(anchor);
      // Each click sends a DEVICE target with the ID captured for that anchor.
      anchor.addClickHandler(new ClickHandler() {

        @Override
        public void onClick(ClickEvent event) {
          goToTargetObservable.notifyObservers(
              new GoToTargetObserver.Target(TargetType.DEVICE, name));
        }
      });
    }
  }

  /**
   * Same layout as the device anchors: clears the panel, shows an em dash for null or empty input,
   * else one anchor per client.
   */
  private final void generateMountPointField(List<Client> mountPoints) {
    mountPointField.clear();
    if (mountPoints == null || mountPoints.isEmpty()) {
      Label label = new Label("\u2014");
      label.addStyleName(APPStyle.getCss().label12_16_M());
      mountPointField.add(label);
      return;
    }
    int num = 0;
    for (final Client c : mountPoints) {
      num++;
      // Text is mount user "@" hostname, with the mount point as hover title.
      Anchor anchor =
          new Anchor(c.getMountUser() + "@" + c.getHostname() + ", ");
      anchor.addStyleName(APPStyle.getCss().label12_16_M());
      anchor.setTitle(c.getMountPoint());
      // Only the last anchor drops the trailing separator.
      if (num == mountPoints.size()) {
        anchor.setText(c.getMountUser() + "@" + c.getHostname());
      }
      mountPointField.add(anchor);
      // The click navigates to the client by its UUID, not by the shown hostname.
      anchor.addClickHandler(new ClickHandler() {

        @Override
        public void onClick(ClickEvent event) {
          goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
              TargetType.CLIENT, c.getClientUuid()));
        }
      });
    }
  }

  /**
   * Sorts the given list in place by integer value and returns the same list, so "10" comes after
   * "9"; a null list or an entry that is not an integer makes this throw.
   */
  private static List<String> presortAsNumber(List<String> names) {
    Collections.sort(names, new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
      }
    });
    return names;
  }

  /**
   * Combines the media breakdown from VolumeUtils with the physical-to-logical ratio when both
   * totals are non-zero.
   */
  private static String generateDiskUsageText(long logical, long physical,
      Long hddUsage, Long ssdUsage,
      Long nvmeUsage) {
    String usage = VolumeUtils
            .generateDiskUsageText(physical, hddUsage, ssdUsage, nvmeUsage);
    // Example: logical 100 and physical 150 give 1.5; a zero on either side gives null, so no
    // ratio is shown.
    Double ratio = (physical == 0 || logical == 0) ? null
        : (Double.valueOf(physical) / Double.valueOf(logical));
    // "0.##" keeps up to two decimals, e.g. 1.3333 shows as "1.33"; without a ratio the sentence
    // just ends with a period.
    return usage + ((ratio != null)
        ? ", " + MESSAGES
            .ratio(NumberFormat.getFormat("0.##").format(ratio))
        : ".");
  }
}
