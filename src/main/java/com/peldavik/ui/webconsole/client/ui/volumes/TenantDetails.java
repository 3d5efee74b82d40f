/*
 * Builds and fills a GWT panel showing the details of one tenant. The constructor creates every
 * sub-widget and stores it in a field. The top row holds tabbed charts of the top users and groups
 * and a quota summary. Below it are two columns: the first has the policy link, counters, disk
 * usage, failure-domain info and external storage; the second has labels and file errors. The
 * public setters only push data into those stored widgets, so they rely on the constructor having
 * run all three create methods. Clicking the effective-rules label sends a navigation target to
 * the observers registered through addGoToTargetObserver.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Joiner;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.ui.policies.EffectivePolicyQuery;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.TabPanel;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class TenantDetails extends Composite {
    /**
     * This observable is notified when the user navigates to a certain target.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    /**
     * Width of first column with accounting information and failure domain data.
     */
    private static final int WIDTH_OF_COLUMN1 = 504;
    /**
     * Width of second column with label and error information.
     */
    private static final int WIDTH_OF_COLUMN2 = 504;

    /**
     * Decides in createDetailsColumn1 whether the policy-rules row is added, and is passed on to
     * the external storage table.
     */
    private UserPrivileges userPrivileges;
    /**
     * Source of the quota shown by setTenantDetails.
     */
    private QuotaRepository quotaRepository;
    /**
     * Only handed to the external storage table when it is built.
     */
    private ExternalStorageResolver externalStorageResolver;
    /**
     * Fixed at construction and used for the quota lookup, the policy filter target, the
     * failure-domain data and the file-error target.
     */
    private String tenantId;
    // Top usage charts.
    private ConsumerAccountingChart topLogicalUsageUsers;
    /**
     * Each of these six charts is fed by exactly one consumer type and resource type pair in
     * setTenantConsumption; they are assigned in createDetailsAccountingChartsRow.
     */
    private ConsumerAccountingChart topPhysicalUsageUsers;
    private ConsumerAccountingChart topFileCountUsers;
    private ConsumerAccountingChart topLogicalUsageGroups;
    private ConsumerAccountingChart topPhysicalUsageGroups;
    private ConsumerAccountingChart topFileCountGroups;
    /**
     * Created together with the charts and filled by setTenantDetails.
     */
    private QuotaUsageSummaryWidget quotaUsageSummaryWidget;
    // End of Top usage charts.
    private FailureDomainAccountingInfo failureDomainAccountingInfo;
    /**
     * Starts hidden and is shown only when setTenantAccounting receives at least one external
     * storage usage.
     */
    private ExternalStorageTable externalStoragePanel;
    /**
     * Text is set by setTenantLabelNames, with an em dash when there are no labels.
     */
    private Label labels;
    private FileErrorPanel fileErrorPanel;
    /**
     * Both text labels are created in createDetailsColumn1 and rewritten on every
     * setTenantAccounting call.
     */
    private Label counterText;
    private Label usageText;

    /**
     * The create methods assign all widget fields, so each one has to run before any setter is
     * called.
     */
    public TenantDetails(UserPrivileges userPrivileges,
                         QuotaRepository quotaRepository,
                         ExternalStorageResolver externalStorageResolver,
                         String tenantId) {
        this.userPrivileges = userPrivileges;
        this.quotaRepository = quotaRepository;
        this.externalStorageResolver = externalStorageResolver;
        this.tenantId = tenantId;
        // Create composite.
        FlowPanel details = new FlowPanel();
        details.setWidth("100%");
        Widget accountingChartsRow = createDetailsAccountingChartsRow();
        details.add(accountingChartsRow);

        // Outer table that wraps the two-column table, added below the chart row.
        FlexTableExtended container = new FlexTableExtended(0);

        details.add(container);

        // Add containers for sub-widgets.
        FlexTableExtended columns = new FlexTableExtended(0);
        container.setWidget(0, 0, columns);
        columns.setWidget(0, 0, createDetailsColumn1());
        // Top alignment keeps the shorter column from being centred vertically next to the taller
        // one.
        columns.getCellFormatter().setVerticalAlignment(0, 0, HasAlignment.ALIGN_TOP);
        columns.setWidget(0, 1, createDetailsColumn2());
        columns.getCellFormatter().setVerticalAlignment(0, 1, HasAlignment.ALIGN_TOP);

        // Composite needs initWidget before it can be attached, and it is called only after the
        // whole tree is built.
        initWidget(details);
    }

    /**
     * Observers receive the policy-rule navigation target when the effective-rules label is
     * clicked; removing the returned registration stops this.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public void setTenantDetails(TenantDescriptor tenant) {
        // The quota is looked up by the tenantId stored at construction; the fields of the
        // descriptor argument are not read.
        Quota quota = quotaRepository.getQuotaForTenant(tenantId);
        quotaUsageSummaryWidget.setQuota(quota);
    }

    public void setTenantMetrics(SystemMetric metric, MetricContants.TenantMetric type) {
        // Only METADATA_OPERATIONS is accepted, and it does nothing; any other type throws
        // IllegalStateException.
        switch (type) {
            case METADATA_OPERATIONS:
                break;
            default:
                throw new IllegalStateException("Unknown metric name: " + type);
        }
    }

    public void setTenantConsumption(
          Collection<AccountingResource> tenantResources, List<TopConsumer> topConsumers) {
        // Cleared first, so failure-domain data from an earlier call never remains, including when
        // the early return below is taken.
        failureDomainAccountingInfo.clear();

        // With no consumers, all six charts get a null consumer and a total of 0, and the method
        // returns before building the totals map.
        if (topConsumers == null || topConsumers.isEmpty()) {
            // Set the top-consumer charts to empty consumers to show no data.
            topLogicalUsageUsers.setTopConsumer(null, 0L);
            topPhysicalUsageUsers.setTopConsumer(null, 0L);
            topFileCountUsers.setTopConsumer(null, 0L);

            topLogicalUsageGroups.setTopConsumer(null, 0L);
            topPhysicalUsageGroups.setTopConsumer(null, 0L);
            topFileCountGroups.setTopConsumer(null, 0L);

            return;
        }

        // Prepare the tenant-level accounting lookup map.
        Map<AccountingResource.Type, Long> tenantTotals = new HashMap<>();
        if (tenantResources != null) {
            for (AccountingResource resource : tenantResources) {
                tenantTotals.put(resource.getType(), resource.getValue());
            }
        }

        // Loop through potential top consumers.
        for (TopConsumer consumer  : topConsumers) {
            Entity.Type consumerType = consumer.getConsumerType();
            AccountingResource.Type resourceType = consumer.getResourceType();
            if (consumerType == Entity.Type.USER &&
                    resourceType == AccountingResource.Type.LOGICAL_DISK_SPACE) {
                topLogicalUsageUsers.setTopConsumer(
                        consumer, tenantTotals.get(AccountingResource.Type.LOGICAL_DISK_SPACE));
            }
            if (consumerType == Entity.Type.USER &&
                    resourceType == AccountingResource.Type.PHYSICAL_DISK_SPACE) {
                topPhysicalUsageUsers.setTopConsumer(
                        consumer, tenantTotals.get(AccountingResource.Type.PHYSICAL_DISK_SPACE));
            }
            if (consumerType == Entity.Type.USER &&
                    resourceType == AccountingResource.Type.FILE_COUNT) {
                topFileCountUsers.setTopConsumer(
                        consumer, tenantTotals.get(AccountingResource.Type.FILE_COUNT));
            }
            if (consumerType == Entity.Type.GROUP &&
                    resourceType == AccountingResource.Type.LOGICAL_DISK_SPACE) {
                topLogicalUsageGroups.setTopConsumer(
                        consumer, tenantTotals.get(AccountingResource.Type.LOGICAL_DISK_SPACE));
            }
            if (consumerType == Entity.Type.GROUP &&
                    resourceType == AccountingResource.Type.PHYSICAL_DISK_SPACE) {
                topPhysicalUsageGroups.setTopConsumer(
                        consumer, tenantTotals.get(AccountingResource.Type.PHYSICAL_DISK_SPACE));
            }
            if (consumerType == Entity.Type.GROUP &&
                    resourceType == AccountingResource.Type.FILE_COUNT) {
                topFileCountGroups.setTopConsumer(
                        consumer, tenantTotals.get(AccountingResource.Type.FILE_COUNT));
            }
            // Failure-domain info takes only FILE_COUNT entries and gets no tenant total.
            if (consumerType == Entity.Type.FAILURE_DOMAIN &&
                    resourceType == AccountingResource.Type.FILE_COUNT) {
                failureDomainAccountingInfo.setData(consumer, null, tenantId);
            }
        }
    }

    public void setTenantAccounting(List<AccountingResource> tenantResources, List<EntityUsage> externalStorageResourceUsage) {
        // Counts stay 0 and the per-media usages stay null when no tenant resources are given. The
        // texts below are still written, so the old values are replaced by zeros.
        long countOfFiles = 0;
        long countOfDirectories = 0;
        long countOfFilesWithErrors = 0;
        long totalAllocated = 0;
        long totalPhysical = 0;
        Long hddDiskSpaceUsage = null;
        Long ssdDiskSpaceUsage = null;
        Long nvmeDiskSpaceUsage = null;
        if (tenantResources != null && ! tenantResources.isEmpty()) {
            ResourceConsumption consumption =
              ResourceConsumption.convertToResourceConsumption(Entity.Type.TENANT, tenantResources);

            countOfFiles = consumption.getFileCount();
            countOfDirectories = consumption.getDirectoryCount();
            countOfFilesWithErrors = consumption.getFileWithErrorCount();
            totalAllocated = consumption.getTotalAllocated();
            totalPhysical = consumption.getTotalPhysical();

            if (consumption.getPhysical() != null) {
                // Media are matched by exact, case-sensitive identifier: HDD, SSD or NVMe. Other
                // identifiers are skipped, and if one is repeated the last usage wins.
                for (Consumer physicalConsumption : consumption.getPhysical().getConsumers()) {
                    if (physicalConsumption.getEntity().getIdentifier().equals("HDD")) {
                        hddDiskSpaceUsage = physicalConsumption.getUsage();
                    }

                    if (physicalConsumption.getEntity().getIdentifier().equals("SSD")) {
                        ssdDiskSpaceUsage = physicalConsumption.getUsage();
                    }

                    if (physicalConsumption.getEntity().getIdentifier().equals("NVMe")) {
                        nvmeDiskSpaceUsage = physicalConsumption.getUsage();
                    }
                }
            }
        }

        // File and directory counts use the decimal-separator number format, and the allocated
        // total uses the decimal bytes format.
        counterText.setText(VolumeDetails.MESSAGES.counterTextTenant(
            XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(countOfFiles),
            XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(countOfDirectories),
            NumberUnitFormatter.getDecimalBytesFormat().format(totalAllocated)));
        // A medium that was not found is passed as null; the full sentence always ends with a
        // period added here.
        usageText.setText(VolumeUtils.generateDiskUsageText(
          totalPhysical, hddDiskSpaceUsage, ssdDiskSpaceUsage, nvmeDiskSpaceUsage) + ".");
        // The error count is paired with the TENANT target type and this tenant's id.
        fileErrorPanel.setData(countOfFilesWithErrors, GoToTargetObserver.TargetType.TENANT, tenantId);
        // Built fresh on every call, so the panel's data is replaced, not added to.
        UsageExternalStorageLocations externalStorageUsages = new UsageExternalStorageLocations();
        if (externalStorageResourceUsage != null) {
            for (EntityUsage externalStorageUsage : externalStorageResourceUsage) {
                // Each entity becomes one entry with its identifier, its FILE_COUNT usage and its
                // LOGICAL_DISK_SPACE usage.
                externalStorageUsages.addUsage(new UsageExternalStorageLocations.ExternalStorageUsage(
                    externalStorageUsage.getEntity().getIdentifier(),
                    externalStorageUsage.getUsage(AccountingResource.Type.FILE_COUNT),
                    externalStorageUsage.getUsage(AccountingResource.Type.LOGICAL_DISK_SPACE)));
            }
        }

        // A null or empty list leaves no usages, which hides the panel; the data is still passed
        // on.
        externalStoragePanel.setVisible(externalStorageUsages.hasUsages());
        externalStoragePanel.setData(externalStorageUsages);
    }

    public void setTenantLabelNames(@Nullable Collection<String> labelNames) {
        if (labelNames == null || labelNames.isEmpty()) {
            // Shows an em dash for a null or empty collection.
            labels.setText("\u2014");
        } else {
            // Null names are dropped, so ["a", null, "b"] shows as "a, b"; a list holding only
            // nulls shows an empty string.
            labels.setText(Joiner.on(", ").skipNulls().join(labelNames));
        }
    }

    /**
     * Helper method to construct the row with charts for displaying accounting information for this
     * tenant.
     * @return {@link Widget} containing the charts.
     */
    private Widget createDetailsAccountingChartsRow() {
        // Each chart table is registered with the container under its chart type.
        VolumeCharts.VolumeChartsContainer container = new VolumeCharts.VolumeChartsContainer();
        container.addStyleName(APPStyle.getCss().detailsChartContainer());

        // Top-K user usage (with tabs).
        DetailsTable userChartTable =
                VolumeCharts.createChartTable(VolumeCharts.VolumeChartType.ACCOUNTING_USER);
        container.putChartTable(VolumeCharts.VolumeChartType.ACCOUNTING_USER, userChartTable);
        TabPanel userTab = new TabPanel();
        // The user and group tab bars share the same 16 px right padding.
        userTab.getTabBar().setCellPaddingRightPx(16);
        userChartTable.setWidget(userTab);

        topLogicalUsageUsers = new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
        // Each tab title is the shared message with its first letter capitalized; the order
        // logical, physical, files sets the tab indexes.
        userTab.add(topLogicalUsageUsers, Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.logical()));
        topPhysicalUsageUsers = new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
        userTab.add(topPhysicalUsageUsers, Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.physical()));
        topFileCountUsers = new ConsumerAccountingChart(ConsumerAccountingChart.Unit.COUNTS);
        userTab.add(topFileCountUsers, Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.files()));

        // Opens on the logical-usage tab.
        userTab.selectTab(0);

        // Top-K group usage (with tabs).
        DetailsTable groupChartTable =
                VolumeCharts.createChartTable(VolumeCharts.VolumeChartType.ACCOUNTING_GROUP);
        container.putChartTable(VolumeCharts.VolumeChartType.ACCOUNTING_GROUP, groupChartTable);
        TabPanel groupTab = new TabPanel();
        groupTab.getTabBar().setCellPaddingRightPx(16);
        groupChartTable.setWidget(groupTab);

        topLogicalUsageGroups = new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
        groupTab.add(topLogicalUsageGroups, Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.logical()));
        topPhysicalUsageGroups = new ConsumerAccountingChart(ConsumerAccountingChart.Unit.BYTES);
        groupTab.add(topPhysicalUsageGroups, Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.physical()));
        topFileCountGroups = new ConsumerAccountingChart(ConsumerAccountingChart.Unit.COUNTS);
        groupTab.add(topFileCountGroups, Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.files()));

        // The group tabs mirror the user tabs, so index 0 is also logical usage here.
        groupTab.selectTab(0);

        // QuotaUsage.
        DetailsTable quotaChartTable =
                VolumeCharts.createChartTable(VolumeCharts.VolumeChartType.QUOTA_USAGE);
        container.putChartTable(VolumeCharts.VolumeChartType.QUOTA_USAGE, quotaChartTable);

        // Created here so that setTenantDetails can later set its quota.
        quotaUsageSummaryWidget = new QuotaUsageSummaryWidget(QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES);
        // A fixed 150 px height with vertical scrolling keeps a long quota list from growing the
        // chart row.
        quotaUsageSummaryWidget.getElement().getStyle().setHeight(150, Style.Unit.PX);
        quotaUsageSummaryWidget.getElement().getStyle().setOverflowY(Style.Overflow.AUTO);
        quotaChartTable.setWidget(quotaUsageSummaryWidget);

        return container;
    }

    /**
     * Helper method to create the first column in the lower detail area.
     *
     * @return Widget containing the first column.
     */
    private Widget createDetailsColumn1() {
        // Create column widget.
        FlexTableExtended column1 = new FlexTableExtended(0);
        // The policy-rules row is added only for FULL or READONLY access. Without it, every later
        // row moves up one, which is why row indexes come from getRowCount rather than constants.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY)) {
            Label effectiveRulesLabel = new Label(VolumeDetails.MESSAGES.effectiveRules());
            effectiveRulesLabel.addStyleName(APPStyle.getCss().clickableLabel());
            effectiveRulesLabel.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // The target value is the tenant-id prefix with its separator followed by
                    // tenantId, so the effective-rules view opens filtered to this tenant.
                    goToTargetObservable.notifyObservers(
                            new GoToTargetObserver.Target(
                                    GoToTargetObserver.TargetType.POLICY_RULE_EFFECTIVE_FILTER,
                                    EffectivePolicyQuery.Prefix.T_ID.getValueWithSeparator()
                                            + tenantId));
                }
            });
            column1.setWidget(column1.getRowCount(), 0,
                    new DetailsCell(DetailsCell.CellStyle.PLAIN,
                            VolumeDetails.MESSAGES.policyRules(), effectiveRulesLabel, 200));
        }
        // Add Disk Usage header
        FlowPanel diskUsageWrapper = new FlowPanel();
        // Uses the same 504 px column width as the failure-domain info and the external storage
        // table.
        diskUsageWrapper.getElement().getStyle().setWidth(WIDTH_OF_COLUMN1, Style.Unit.PX);
        diskUsageWrapper.getElement().getStyle().setMarginLeft(
                APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        diskUsageWrapper.getElement().getStyle().setMarginTop(
                APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        // Both labels stay empty until setTenantAccounting fills them.
        counterText = new Label();
        counterText.addStyleName(APPStyle.getCss().label12_16_M());
        usageText = new Label();
        usageText.addStyleName(APPStyle.getCss().label12_16_M());
        diskUsageWrapper.add(counterText);
        diskUsageWrapper.add(usageText);
        column1.setWidget(column1.getRowCount(), 0, diskUsageWrapper);

        // Create failure domain info.
        int failureDomainRow = column1.getRowCount();
        failureDomainAccountingInfo = new FailureDomainAccountingInfo(WIDTH_OF_COLUMN1);
        column1.setWidget(failureDomainRow, 0, failureDomainAccountingInfo);

        // Create the external storage disk usage table.
        int externalStoragePanelRow = column1.getRowCount();
        // Receives the privileges and resolver given to the constructor.
        externalStoragePanel = new ExternalStorageTable(userPrivileges, externalStorageResolver);
        externalStoragePanel.getElement().getStyle().setMarginLeft(
                APPStyle.getCss().marginBetweenConfigEntryRows(),Style.Unit.PX);
        externalStoragePanel.getElement().getStyle().setWidth(WIDTH_OF_COLUMN1, Style.Unit.PX);
        externalStoragePanel.getElement().getStyle().setMarginBottom(
                APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        // Hidden until setTenantAccounting finds external storage usage.
        externalStoragePanel.setVisible(false);
        column1.setWidget(externalStoragePanelRow, 0, externalStoragePanel);

        return column1;
    }

    /**
     * Helper method to create the second column in the lower detail area.
     *
     * @return Widget containing the second column.
     */
    private Widget createDetailsColumn2() {
        // Create column widget.
        FlexTableExtended column2 = new FlexTableExtended(0);

        // Add labels.
        int labelsRow = column2.getRowCount();
        // Filled later by setTenantLabelNames.
        labels = new Label();
        column2.setWidget(labelsRow, 0,
                new DetailsCell(DetailsCell.CellStyle.PLAIN, VolumeDetails.MESSAGES.labels(),
                        labels, WIDTH_OF_COLUMN2));

        // Create errors container.
        int errorsRow = column2.getRowCount();
        // Filled by setTenantAccounting with the tenant's count of files with errors.
        fileErrorPanel = new FileErrorPanel();
        column2.setWidget(errorsRow, 0,
                new DetailsCell(DetailsCell.CellStyle.PLAIN, VolumeDetails.MESSAGES.errors(),
                        fileErrorPanel, WIDTH_OF_COLUMN2));

        return column2;
    }

}
