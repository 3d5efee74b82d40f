/*
 * Renders license usage as a vertical stack of quota bars, built from a list of Quota objects.
 * setUsage clears the panel and, depending on the table type chosen at construction, builds either
 * a capacity view or an external storage view. In the capacity view each quota becomes one row
 * through createRow, which shows its logical disk space limit or, failing that, its physical one.
 * createRow also adds the figures into the logicalTotal and physicalTotal accumulators and
 * rewrites the shared header label. When two or more rows were made, a synthetic "total" quota is
 * built from those sums and drawn by the same createRow path. The external storage view draws one
 * bar per quota with no identifiers and no total row.
 */
package com.peldavik.ui.webconsole.client.ui.config.license;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Table host to show a simple representation of the usage from its resources.
 */
public class LicenseUsageTable extends Composite {
    // BY_CAPACITY shows logical or physical disk space usage,
    // BY_EXTERNAL_STORAGE shows external storage logical disk space usage.
    public enum TableType {
        BY_CAPACITY, BY_EXTERNAL_STORAGE
    }

    /**
     * Messages interface for translation.  
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("License usage by capacity")
        @Description("Item name")
        String capacityUsage();

        @DefaultMessage("License usage by device capacity")
        @Description("Item name")
        String deviceCapacityUsage();

        @DefaultMessage("License usage by external storage")
        @Description("Item name")
        String externalStorageUsage();

        @DefaultMessage("total")
        @Description("Label")
        String total();
    }

    public interface Resources extends ClientBundle {
        @Source("css/LicenseUsageTable.css")
        Css css();

        interface Css extends CssResource {
            String leftColumn();

            String consumerLabel();

            String totalRow();

            String table();

            String titlePanel();

            String diagramPanel();
        }
    }


    /**
     * Running sum of limits and usage for one kind of disk space. The limit stays null until a
     * limit is added, and createTotalRow reads null as "no quota of this kind was seen".
     */
    static class TotalUsage {
        private Long limit;
        private long usage;

        public TotalUsage() {
        }

        /**
         * A null resource leaves the current limit unchanged; otherwise the limit is replaced, not
         * added to.
         */
        public void setLimit(QuotaResource limit) {
            if (limit != null) {
                this.limit = limit.getValue();
            }
        }

        public void incrementLimit(long limit) {
            // Starts from the first value instead of from zero, so the limit stays null until
            // something is added. Adding 100 and then 50 gives 150.
            this.limit = this.limit == null ? limit : this.limit + limit;
        }

        public void incrementUsage(long usage) {
            this.usage += usage;
        }

        public Long getLimit() {
            return limit;
        }
        public long getUsage() {
            return usage;
        }
    }

    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    /**
     * Css is injected once, in the static block, before any instance adds its style names.
     */
    private static final com.peldavik.ui.webconsole.client.ui.config.license.LicenseUsageTable.Resources.Css CSS = RES
            .css();
    static {
        CSS.ensureInjected();
    }
    
    private static final NumberFormat PERCENTAGE = NumberFormat
            .getPercentFormat();

    /**
     * The two accumulators and the header label are recreated by each capacity build; createRow
     * writes to them, so it may only run after generateByCapacityTable has set them up.
     */
    private TotalUsage logicalTotal;

    private TotalUsage physicalTotal;
    private VerticalPanel table;
    private Label usageDefinitionLabel;
    private TableType tableType;

    public LicenseUsageTable(TableType tableType) {
        this.tableType = tableType;
        table = new VerticalPanel();
        table.addStyleName(CSS.table());
        initWidget(table);
    }

    public void setUsage(List<Quota> quotas) {
        // Clearing first means that a null or empty list leaves an empty widget, and isEmpty then
        // returns true.
        table.clear();
        if (quotas == null || quotas.isEmpty()) {
            return;
        }
        if (tableType == TableType.BY_CAPACITY) {
            generateByCapacityTable(quotas);
        } else if (tableType == TableType.BY_EXTERNAL_STORAGE) {
            generateByExternalStorageTable(quotas);
        }
    }

    public boolean isEmpty() {
        // True when no build added a title, either because there were no quotas or because no
        // quota had a limit above 1.
        return table.getWidgetCount() == 0;
    }

    private void generateByCapacityTable(List<Quota> quotas) {
        logicalTotal = new TotalUsage();
        physicalTotal = new TotalUsage();
        usageDefinitionLabel = new Label();
        usageDefinitionLabel.addStyleName(APPStyle.getCss().tableBoxHeader());

        // Rows are collected in a detached container first, so the title and table are only
        // attached if at least one row was produced.
        FlowPanel resourceRowcontainer = new FlowPanel();
        resourceRowcontainer.addStyleName(CSS.diagramPanel());
        for (Quota q : quotas) {
            if (q == null)
                continue;
            Widget resourceRow = createRow(q);
            // createRow returns null for quotas with neither a logical nor a physical limit above
            // 1; those quotas are skipped silently.
            if (resourceRow != null) {
                resourceRowcontainer.add(resourceRow);
            }
        }
        if (resourceRowcontainer.getWidgetCount() > 0) {
            SimplePanel titlePanel = new SimplePanel();
            titlePanel.addStyleName(CSS.titlePanel());
            table.add(titlePanel);
            titlePanel.add(usageDefinitionLabel);

            FlexTableExtended lowerRowTable = new FlexTableExtended();
            lowerRowTable.setCellSpacing(0);
            lowerRowTable.setCellPadding(0);
            table.add(lowerRowTable);
            lowerRowTable.setWidget(0, 0, resourceRowcontainer);

            // A total row is only worth showing for two or more rows. For example, logical limits
            // 100, 200 and 300 with usage 10, 20 and 30 give a total row of 60 against 600.
            if (resourceRowcontainer.getWidgetCount() > 1) {
                Widget totalRow = createTotalRow();
                if (totalRow != null) {
                    totalRow.addStyleName(CSS.totalRow());
                    resourceRowcontainer.add(totalRow);
                }
            }
        }
    }

    /**
     * Shares no totals with the capacity view. Each quota whose external storage limit is above 1
     * gets its own bar, and the header text is set only when at least one bar is made.
     */
    private void generateByExternalStorageTable(List<Quota> quotas) {
        usageDefinitionLabel = new Label();
        usageDefinitionLabel.addStyleName(APPStyle.getCss().tableBoxHeader());

        FlowPanel resourceRowcontainer = new FlowPanel();
        resourceRowcontainer.addStyleName(CSS.diagramPanel());
        for (Quota quota : quotas) {
            if (quota == null)
                continue;
            QuotaResource extsc = quota
                    .getQuota(QuotaResource.Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE);
            // Limits of 0 or 1 are treated as absent here, using the same threshold as createRow.
            if (extsc != null && extsc.getValue() > 1) {
                usageDefinitionLabel.setText(MESSAGES.externalStorageUsage());
                // Simple get the usage of the external storage
                FlexTableExtended extbar = new FlexTableExtended();
                extbar.setWidget(0, 0,
                        createQuotaBar(extsc, quota
                                .getCurrentUsageValue(QuotaResource.Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE)));
                resourceRowcontainer.add(extbar);
            }
        }
        if (resourceRowcontainer.getWidgetCount() > 0) {
            SimplePanel titlePanel = new SimplePanel();
            titlePanel.addStyleName(CSS.titlePanel());
            table.add(titlePanel);
            titlePanel.add(usageDefinitionLabel);

            FlexTableExtended lowerRowTable = new FlexTableExtended();
            lowerRowTable.setCellSpacing(0);
            lowerRowTable.setCellPadding(0);
            table.add(lowerRowTable);
            lowerRowTable.setWidget(0, 0, resourceRowcontainer);
        }
    }

    /**
     * Wraps the accumulated sums in a Quota owned by a SYSTEM entity named with the translated
     * "total" label. It adds only the resource kinds whose limit is non-null. Because createRow
     * prefers logical space, a mix of logical and physical rows produces a total that shows only
     * the logical sum. Rendering the total also runs createRow's increments on the accumulators
     * again.
     */
    private Widget createTotalRow() {
        Quota.Builder builder = new Quota.Builder();
        builder = builder
                .entity(new ConsumingEntity.Builder().identifier(MESSAGES.total())
                        .entityType(ConsumingEntity.Type.SYSTEM).build());
        if (logicalTotal.getLimit() != null) {
            builder = builder
                    .addLimit(new QuotaResource.Builder().type(QuotaResource.Type.LOGICAL_DISK_SPACE)
                            .value(logicalTotal.getLimit()).build())
                    .addCurrentUsage(new QuotaResource.Builder().type(QuotaResource.Type.LOGICAL_DISK_SPACE)
                            .value(logicalTotal.getUsage()).build());
        }
        if (physicalTotal.getLimit() != null) {
            builder = builder
                    .addLimit(new QuotaResource.Builder().type(QuotaResource.Type.PHYSICAL_DISK_SPACE)
                            .value(physicalTotal.getLimit()).build())
                    .addCurrentUsage(new QuotaResource.Builder().type(QuotaResource.Type.PHYSICAL_DISK_SPACE)
                            .value(physicalTotal.getUsage()).build());
        }
        return createRow(builder.build());
    }

    private @Nullable Widget createRow(Quota q) {
        // The identifier is read before any check, so every quota passed in needs a non-null
        // entity.
        String identifier = q.getEntity().getIdentifier();
        Label identifierLabel = new Label();
        identifierLabel.addStyleName(APPStyle.getCss().label12_18_R_g());
        identifierLabel.addStyleName(CSS.consumerLabel());

        QuotaResource logicalDiskSpaceQuota = q
                .getQuota(QuotaResource.Type.LOGICAL_DISK_SPACE);
        QuotaResource physicalDiskSpaceQuota = q
                .getQuota(QuotaResource.Type.PHYSICAL_DISK_SPACE);

        FlexTableExtended usageBar = new FlexTableExtended();

        boolean barSet = false;
        // Logical space wins whenever its limit exceeds 1, and physical space is only the
        // fallback. Each branch overwrites the shared header text, so the header shows whichever
        // kind the last rendered row used.
        if (logicalDiskSpaceQuota != null
                && logicalDiskSpaceQuota.getValue() > 1) {
            // Show only this!
            usageDefinitionLabel.setText(MESSAGES.capacityUsage());
            long usageValue = q
                    .getCurrentUsageValue(QuotaResource.Type.LOGICAL_DISK_SPACE);
            logicalTotal.incrementUsage(usageValue);
            logicalTotal.incrementLimit(logicalDiskSpaceQuota.getValue());
            usageBar.setWidget(0, 0,
                    createQuotaBar(logicalDiskSpaceQuota, usageValue));
            barSet = true;
        } else if (physicalDiskSpaceQuota != null
                && physicalDiskSpaceQuota.getValue() > 1) {
            // Show only this!
            usageDefinitionLabel.setText(MESSAGES.deviceCapacityUsage());
            long usageValue = q
                    .getCurrentUsageValue(QuotaResource.Type.PHYSICAL_DISK_SPACE);
            physicalTotal.incrementUsage(usageValue);
            physicalTotal.incrementLimit(physicalDiskSpaceQuota.getValue());
            usageBar.setWidget(0, 0,
                    createQuotaBar(physicalDiskSpaceQuota, usageValue));
            barSet = true;
        }
        if (barSet) {
            // Rows with a null or empty identifier still get their bar, but no name label in the
            // second column.
            if (!Strings.isNullOrEmpty(identifier)) {
                identifierLabel.setText(identifier);
                usageBar.setWidget(0, 1, identifierLabel);
            }
            return usageBar;
        }
        // Null tells callers that this quota has nothing to draw.
        return null;
    }

    /** Can be used to draw usage bars with generic content. */
    public static Widget createQuotaBar(@Nullable QuotaResource quota,
            long currentUsage) {
        // With a null quota the bar is only colored from null usage, and no text or percentage is
        // set.
        final StatusBarWidget quotaBar = new StatusBarWidget(200, 16);
        if (quota != null) {
            QuotaUtils.checkUsageAndApplyColor(quotaBar, currentUsage,
                    quota.getValue());
            // Text reads as "<usage> of <limit>", with both values in decimal byte units from the
            // same formatter.
            quotaBar.setValueText(NumberUnitFormatter.getDecimalBytesFormat()
                    .format(currentUsage)
                    + " of "
                    + NumberUnitFormatter.getDecimalBytesFormat().format(
                            quota.getValue()));

            Double usageFactor = QuotaUtils.calculateUsageFactor(currentUsage,
                    quota.getValue());
            // A factor above 1 is capped to the text "> 100%". A null factor is shown as 0, and a
            // factor of 0.25 formats as "25%".
            quotaBar.setRightSideValue(usageFactor != null && usageFactor > 1 ? "> 100%" : PERCENTAGE
                    .format(usageFactor == null ? 0 : usageFactor));
        } else {
            QuotaUtils.checkUsageAndApplyColor(quotaBar, null);
        }
        return quotaBar;
    }
}
