/*
 * Builds the titled detail tables for the volume view's five usage charts and assigns each chart a
 * slot in a one-row chart container. A chart type drives both steps: createChartTable looks up its
 * localized title and content style, and VolumeChartsContainer maps it to a position. The
 * stylesheet is injected once when the class loads, so the style names it hands out apply as soon
 * as any table is built.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OneRowChartsContainer;

public class VolumeCharts {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Users")
        @Description("Chart title")
        String users();

        @DefaultMessage("Groups")
        @Description("Chart title")
        String groups();

        @DefaultMessage("External storage usage")
        @Description("Chart title")
        String externalStorage();

        @DefaultMessage("Device usage")
        @Description("Chart title")
        String hardwareUsage();

        @DefaultMessage("Quota usage")
        @Description("Title")
        String quotas();
    }

    public interface Resources extends ClientBundle {
        @Source("css/VolumeCharts.css")
        public Css css();

        /**
         * Each method returns the class name for the matching selector in css/VolumeCharts.css,
         * and GWT checks at compile time that those selectors exist.
         */
        public interface Css extends CssResource {
            public String quotasTabPanel();
            public String accountingContent();
            public String detailsTable();
        }
    }

    public enum VolumeChartType {
        ACCOUNTING_USER,
        ACCOUNTING_GROUP,
        EXTERNAL_STORAGE,
        DEVICE_USAGE,
        QUOTA_USAGE
    }

    public static class VolumeChartsContainer extends OneRowChartsContainer<VolumeCharts.VolumeChartType, DetailsContainer> {

        @Override
        protected int getChartPosition(VolumeCharts.VolumeChartType type) {
            // Positions are distinct and contiguous from 0 to 4, in the enum's declaration order.
            // A new chart type needs a case here, in getTableTitle and in createChartTable, or
            // each default branch throws. A null type fails at the switch with
            // NullPointerException before reaching default.
            switch (type) {
                case ACCOUNTING_USER:
                    return 0;
                case ACCOUNTING_GROUP:
                    return 1;
                case EXTERNAL_STORAGE:
                    return 2;
                case DEVICE_USAGE:
                    return 3;
                case QUOTA_USAGE:
                    return 4;
                default:
                    throw new IllegalStateException("Unsupported chart type: " + type);
            }
        }

    }

    private static final Resources RES = GWT.create(Resources.class);
    public static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }

    public static DetailsTable createChartTable(VolumeChartType type) {
        DetailsTable.Builder builder = new DetailsTable.Builder()
                .title(getTableTitle(type))
                .hideHeaderLine(true);

        // The four accounting and usage charts share one content style, and only QUOTA_USAGE uses
        // quotasTabPanel.
        switch (type) {
            case ACCOUNTING_USER:
            case ACCOUNTING_GROUP:
            case EXTERNAL_STORAGE:
            case DEVICE_USAGE:
                builder.contentCssStyle(CSS.accountingContent());
                break;
            case QUOTA_USAGE:
                builder.contentCssStyle(CSS.quotasTabPanel());
                break;
            default:
                throw new IllegalStateException("Unsupported chart type: " + type);
        }
        DetailsTable table = builder.build();
        // The detailsTable style goes on the built widget itself, separate from the content style
        // that was set through the builder.
        table.addStyleName(CSS.detailsTable());
        return table;
    }

    private static String getTableTitle(VolumeChartType type) {
        switch (type) {
            case ACCOUNTING_USER:
                return MESSAGES.users();
            case ACCOUNTING_GROUP:
                return MESSAGES.groups();
            case EXTERNAL_STORAGE:
                return MESSAGES.externalStorage();
            case DEVICE_USAGE:
                return MESSAGES.hardwareUsage();
            case QUOTA_USAGE:
                return MESSAGES.quotas();
            default:
                throw new IllegalStateException("Unsupported chart type: " + type);
        }
    }

}
