/*
 * Renders storage usage as a three-row table, either for one device or for Flash and HDD side by
 * side: a title row, a capacity row split into a number line and a unit line, and a row with used
 * space plus a signed per-second rate. Each setUsageTable variant rebuilds the cells on every call
 * by placing fresh HTML widgets and filling them through the two private builders, which turn
 * formatted strings into SafeHtml. The single-column variant first trims a second cell from each
 * row, so it can follow the two-column variant on the same table. Styles come from a ClientBundle
 * whose CSS is injected once, when the class initializes.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

/**
 * Cells are addressed as (row, column): row 0 holds titles, row 1 capacity and row 2 used space
 * and rate, while column 1 is filled only by the Flash/HDD variant.
 */
public class DeviceUsageTable extends FlexTableExtended {

    public DeviceUsageTable() {
        super(0);
    }
    
    /**
     * Shows a single usage column.
     * 
     * @param usedSpace
     *        in bytes
     * @param totalCapacity
     *        in bytes
     * @param usageRate
     *        in bytes
     * @param title
     */
    public void setUsageTable(long usedSpace, long totalCapacity, double usageRate, String title) {
        // remove extra columns left over from the two-column layout
        if (getCellCountOrZero(0) == 2) {
            // The check is for exactly two cells, the width the two-column variant leaves behind.
            removeCell(0, 1);
        }
        // A null title is shown as an empty label, so the row keeps its height and styling.
        setWidget(0, 0, new Label(title != null ? title : ""));
        getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label12_16_M());
        getCellFormatter().addStyleName(0, 0, CSS.usageTitle());
        getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);

        if (getCellCountOrZero(1) == 2) {
            removeCell(1, 1);
        }
        // A new widget is created on every call, and setWidget replaces whatever the cell held, so
        // panels from an earlier call are dropped rather than reused.
        HTML hddSpacePanel = new HTML();
        hddSpacePanel.addStyleName(CSS.usedSpacePanel());
        hddSpacePanel.addStyleName(APPStyle.getCss().label14_17_M());
        setWidget(1, 0, hddSpacePanel);
        getCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);

        if (getCellCountOrZero(2) == 2) {
            removeCell(2, 1);
        }
        HTML hddUsageRatePanel = new HTML();
        setWidget(2, 0, hddUsageRatePanel);
        getCellFormatter().setHorizontalAlignment(2, 0, HasHorizontalAlignment.ALIGN_CENTER);
        
        // The total is split into a number and a unit so getTotalCapacity can put them on separate
        // lines.
        NumberUnitFormatter.FormatEntity pair = NumberUnitFormatter.getDecimalBytesJoinedShortFormat("0.0")
                .createEntity(totalCapacity);
        hddSpacePanel.setHTML(getTotalCapacity(pair.getFormattedNumber(), pair.getFormattedUnit()));
        // The rate is truncated toward zero by the long cast before it is formatted, so 2047.9
        // becomes 2047 and -0.5 becomes 0, which then gets no plus sign.
        hddUsageRatePanel.setHTML(getUsedSpaceAndRate(NumberUnitFormatter
                .getDecimalBytesJoinedShortFormat("0.0").format(usedSpace), (long) usageRate));
    }

    /**
     * Shows separate Flash and HDD usage columns.
     * 
     * @param usedSpaceFlash
     *        in bytes
     * @param totalCapacityFlash
     *        in bytes
     * @param usageRateFLash
     *        in bytes
     * @param usedSpaceHdd
     *        in bytes
     * @param totalCapacityHdd
     *        in bytes
     * @param usageRateHdd
     *        in bytes
     */
    public void setUsageTable(long usedSpaceFlash, long totalCapacityFlash, double usageRateFLash,
            long usedSpaceHdd, long totalCapacityHdd, double usageRateHdd) {
        // Nothing is removed here because all six cells, rows 0 to 2 in columns 0 and 1, are
        // written; column 0 is Flash and column 1 is HDD.
        setWidget(0, 0, new HTML("Flash"));
        getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label12_16_M());
        getCellFormatter().addStyleName(0, 0, CSS.usageTitle());
        getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
        setWidget(0, 1, new HTML("HDD"));
        getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label12_16_M());
        getCellFormatter().addStyleName(0, 1, CSS.usageTitle());
        getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_CENTER);
        
        HTML ssdSpacePanel = new HTML();
        ssdSpacePanel.addStyleName(CSS.usedSpacePanel());
        ssdSpacePanel.addStyleName(APPStyle.getCss().label14_17_M());
        setWidget(1, 0, ssdSpacePanel);
        getCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER);
        
        HTML hddSpacePanel = new HTML();
        hddSpacePanel.addStyleName(CSS.usedSpacePanel());
        hddSpacePanel.addStyleName(APPStyle.getCss().label14_17_M());
        setWidget(1, 1, hddSpacePanel);
        getCellFormatter().setHorizontalAlignment(1, 1, HasHorizontalAlignment.ALIGN_CENTER);
        
        HTML ssdUsageRatePanel = new HTML();
        setWidget(2, 0, ssdUsageRatePanel);
        getCellFormatter().setHorizontalAlignment(2, 0, HasHorizontalAlignment.ALIGN_CENTER);
        
        HTML hddUsageRatePanel = new HTML();
        setWidget(2, 1, hddUsageRatePanel);
        getCellFormatter().setHorizontalAlignment(2, 1, HasHorizontalAlignment.ALIGN_CENTER);
        
        // Each total is formatted on its own, so each column gets its own number and unit pair.
        NumberUnitFormatter.FormatEntity pairSsd = NumberUnitFormatter.getDecimalBytesJoinedShortFormat("0.0")
                .createEntity(totalCapacityFlash);
        ssdSpacePanel.setHTML(getTotalCapacity(pairSsd.getFormattedNumber(), pairSsd.getFormattedUnit()));
        
        NumberUnitFormatter.FormatEntity pairHdd = NumberUnitFormatter.getDecimalBytesJoinedShortFormat("0.0")
                .createEntity(totalCapacityHdd);
        hddSpacePanel.setHTML(getTotalCapacity(pairHdd.getFormattedNumber(), 
                pairHdd.getFormattedUnit()));
        
        // Both rates are cast to long just as in the single-column variant, so fractions per
        // second are dropped.
        ssdUsageRatePanel.setHTML(getUsedSpaceAndRate(NumberUnitFormatter
                .getDecimalBytesJoinedShortFormat("0.0").format(usedSpaceFlash), 
                (long) usageRateFLash));
        hddUsageRatePanel.setHTML(getUsedSpaceAndRate(NumberUnitFormatter
                .getDecimalBytesJoinedShortFormat("0.0").format(usedSpaceHdd), (long) usageRateHdd));
    }

    /**
     * Builds two stacked divs: the number with a 20px line height, then the unit in smaller 11px
     * text in the app's gray2 color.
     */
    private static SafeHtml getTotalCapacity(String capacity, String unit) {
        return new SafeHtmlBuilder().appendHtmlConstant("<div style='line-height:20px;padding-top:2px;'>" + capacity
                + "</div>")
                .appendHtmlConstant("<div style='font-size:11px;line-height:16px;color:" + APPStyle.getCss().gray2() + ";'>"
                        + unit + "</div>").toSafeHtml();
    }

    /**
     * Only a strictly positive rate gets an explicit '+'. For example, 1500 yields '+' followed by
     * the formatted 1500, while zero and negative values are passed to the formatter as they are.
     */
    private static SafeHtml getUsedSpaceAndRate(String usedCapacity, long usageRate) {
        String rateString = "";
        if (usageRate > 0) {
            rateString = "+"
                    + NumberUnitFormatter.getDecimalBytesJoinedShortFormat("0.0").format(usageRate);
        } else {
            rateString = NumberUnitFormatter.getDecimalBytesJoinedShortFormat("0.0").format(
                    usageRate);
        }
        // The first div shows a symbol and the used space in blue2, with 36px top padding above
        // it. The second div shows the rate in gray1 with a "/s" suffix.
        return new SafeHtmlBuilder()
                .appendHtmlConstant("<div style='font-size:14px;line-height:21px;"
                        + "padding-top:36px;color:" + APPStyle.getCss().blue2() + ";'>&#x25D4;&nbsp"
                        + "<span style='font-size:12px;'>" + usedCapacity + "</span></div>")
                .appendHtmlConstant("<div style='font-size:11px;line-height:16px;color:" + APPStyle.getCss().gray1()
                        + ";'>" + rateString + "/s</div>").toSafeHtml();
    }

    // **********************CSS STYLE*****************************************//
    /** Create a {@link CssResource} that specifies the styles for this table. */
    private static final Resources RES = GWT.create(Resources.class);
    /**
     * Static fields and blocks initialize in textual order, so RES and CSS must stay above the
     * static block, or ensureInjected would run on a null CSS.
     */
    private static final Resources.Css CSS = RES.css();

    static {
        // Inject the styles into the DOM.
        CSS.ensureInjected();
    }

    /**
     * The Source path is resolved relative to this interface's package when GWT compiles the
     * bundle, and each Css method returns the class name applied to the cells and panels above.
     */
    public interface Resources extends ClientBundle {

        @ClientBundle.Source("css/DeviceUsageTable.css")
        Css css();

        public interface Css extends CssResource {
            String usedSpacePanel();

            String usageTitle();
        }
    }

}
