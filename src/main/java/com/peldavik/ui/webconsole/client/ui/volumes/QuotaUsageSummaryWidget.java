/*
 * Shows one table row per quota resource type that is both listed in the constructor and defined
 * in the given quota. Each row holds a status bar, coloured by comparing usage with the limit and
 * labelled with usage text, plus a resource name of fixed width. A null quota shows a "no quota
 * defined" label instead of a table. Every setQuota call clears and rebuilds the content.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import java.util.List;

/**
 * Widget showing a summary of all quota information
 */
public class QuotaUsageSummaryWidget extends Composite {

    /**
     * Width of each resource name cell, so names line up across rows.
     */
    private static final double LABEL_WIDTH_PX = 100;
    /**
     * Fixes both which types may appear and the row order; types not in this list are never shown.
     */
    private List<QuotaResource.Type> quotaTypesToConsider;
    private FlowPanel container;

    public QuotaUsageSummaryWidget(List<QuotaResource.Type> quotaTypesToConsider) {
        this.quotaTypesToConsider = quotaTypesToConsider;
        this.container = new FlowPanel();

        initWidget(container);
    }

    public void setQuota(Quota quota) {
        // Removes the previous table or label, so repeated calls do not stack content.
        container.clear();

        if (quota == null) {
            Label empty = new Label(SharedMessages.MESSAGES.noQuotaDefined());
            empty.addStyleName(APPStyle.getCss().label12_16_M());
            container.add(empty);

            return;
        }

        FlexTableExtended quotaTable = new FlexTableExtended();
        // Keeps an 8px gap between the status bar column and the name column.
        quotaTable.setCellPaddingRightPx(8);
        container.add(quotaTable);

        for (QuotaResource.Type quotaResourceType : quotaTypesToConsider) {
            QuotaResource quotaResource = quota.getQuota(quotaResourceType);

            // Types the quota does not define are skipped, so a quota defining none of the listed
            // types yields an empty table.
            if (quotaResource == null) {
                continue;
            }

            StatusBarWidget quotaStatusBar = QuotaUtils.createQuotaStatusBar(null);
            final long currentUsageValue = quota.getCurrentUsageValue(quotaResourceType);
            // The current usage and this limit drive both the bar colour and its text.
            final long limitValue = quotaResource.getValue();

            QuotaUtils.checkUsageAndApplyColor(quotaStatusBar, currentUsageValue, limitValue);
            quotaStatusBar.setValueText(QuotaUtils.getQuotaUsageText(currentUsageValue, limitValue, quotaResourceType));

            // The table is new on each call, so the first defined type lands in row 0 and each
            // later one in the next row.
            int row = quotaTable.getRowCount();
            quotaTable.setWidget(row, 0, quotaStatusBar);

            Label quotaResourceName = new Label(QuotaUtils.convertResourceTypeToHm(quotaResourceType));
            quotaTable.setWidget(row, 1, quotaResourceName);
            quotaTable.getCellFormatter().getElement(row, 1).getStyle().setWidth(LABEL_WIDTH_PX, Style.Unit.PX);
        }
    }
}
