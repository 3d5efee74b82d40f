package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.svg.Arc;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.annotation.Nullable;

/**
 * A donut chart for displaying process (loading for example) or statistics (CPU usage for example).
 * Shows percentage label in the center and donut chart around it (with data and background colors).
 */

public abstract class DonutChartForDashboard extends Composite {

    //region Constants
    private static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    private static final Resources RES =
            GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    /**
     * Chart geometry in pixels
     */
    private static final int DONUT_CHART_WIDTH = 146;   // total width of the chart
    /**
     * Width and height are equal, so the radius is 73 and the ring spans radii 53 to 73.
     */
    private static final int DONUT_CHART_HEIGHT = 146;  // Height of the chart
    private static final int RING_WIDTH = 20;           // Width of the data ring
    /**
     * At 0 the background ring and the data ring cover the same radii, so the data arcs fully
     * cover the gray ones beneath.
     */
    private static final int BORDER_WIDTH = 0;    // Width of the ring behind the data ring

    // Padding on percentValues (in radians)
    private static final double BORDER_PADDING_ANGLE = 0.014;
    //endregion

    private Selection chart;
    private Label percentLabel;
    private HTML percentLabelRight;
    private HTML percentLabelLeft;

    public DonutChartForDashboard() {
        FlowPanel panel = new FlowPanel();

        // Define svg container for donut chart
        this.chart =  D3.select(panel.getElement())
                .append("svg")
                .attr("width", DONUT_CHART_WIDTH)
                .attr("height", DONUT_CHART_HEIGHT)
                .append("g")
                .attr("transform", "translate(" +
                        DONUT_CHART_WIDTH/2 + "," +
                        DONUT_CHART_HEIGHT/2 + ")");

        // region Percentage labels definition
        // Percentage label for one-fraction donut chart
        this.percentLabel = new Label();
        // percentLabel serves the single-value mode; the left and right HTML labels serve the
        // two-value mode, and each redraw shows only one set.
        this.percentLabel.setStyleName(CSS.percentLabel());
        this.percentLabel.addStyleName(APPStyle.getCss().label13_16_M());
        panel.add(this.percentLabel);

        // Percentage label on the right side (for two stats)
        this.percentLabelRight = new HTML();
        this.percentLabelRight.setStyleName(CSS.percentLabelRight());
        this.percentLabelRight.addStyleName(APPStyle.getCss().label13_16_M());
        panel.add(this.percentLabelRight);

        // Percentage label on the left side (for two stats)
        this.percentLabelLeft = new HTML();
        this.percentLabelLeft.setStyleName(CSS.percentLabelLeft());
        this.percentLabelLeft.addStyleName(APPStyle.getCss().label13_16_M());
        panel.add(this.percentLabelLeft);
        //endregion

        initWidget(panel);
    }

    /**
     * Updates percentages on labels and changes donut chart accordingly
     * @param percentageLeft given left percentage value (0.0 ... 1)
     * @param percentageRight given right percentage value (0.0 ... 1)
     * @param titleLeft title of the left label, also passed on to defineFillerColorByFraction
     * @param titleRight title of the right label, also passed on to defineFillerColorByFraction
     */
    public void redrawChart(double percentageLeft, double percentageRight, String titleLeft, String titleRight) {

        // If any of the values > 1 -> set values to 1
        if (percentageLeft > 1) {
            percentageLeft = 1;
        }
        if (percentageRight > 1) {
            percentageRight = 1;
        }

        // Turn on right and left percentage labels and turn of the center one
        percentLabelLeft.setVisible(true);
        percentLabelRight.setVisible(true);
        percentLabel.setVisible(false);

        // Remove old chart
        chart.selectAll("path").remove();

        // Calculate the chart radius
        final int radius = Math.min(DONUT_CHART_WIDTH, DONUT_CHART_HEIGHT) / 2;

        // Calculate the inner radius taking the border width into account
        final Arc arcRightLeft = D3.svg().arc()
                .innerRadius(radius - RING_WIDTH - BORDER_WIDTH)
                .outerRadius(radius);
        final Arc arcBorder = D3.svg().arc()
                .innerRadius(radius - RING_WIDTH)
                .outerRadius(radius - BORDER_WIDTH);

        // Set right and left percentage labels according to transmitted data
        percentLabelLeft.setHTML(MESSAGES.percentageTitle(titleLeft,
                NumberFormat.getPercentFormat().format(percentageLeft)));
        percentLabelRight.setHTML(MESSAGES.percentageTitle(titleRight,
                NumberFormat.getPercentFormat().format(percentageRight)));

        // Color for percentage circles:
        final String colorForPercentLeft = defineFillerColorByFraction(percentageLeft, titleLeft);
        final String colorForPercentRight = defineFillerColorByFraction(percentageRight, titleRight);

        // Define angles for percents (text "left percent"     [start  [end]]  gap here      [tart]  [end]    "right percent")
        final double donutsStartAngle = 0.003; // start angle for the left circle
        final double donutsEndAngle = 0.4955; // end angle for the left circle (NOT a percentage circle)
        final double donutsBeginRad = donutsStartAngle * 2 * Math.PI;
        final double donutsEndRad = donutsEndAngle * 2 * Math.PI;
        final double startRad = ((1 - donutsEndAngle) * 2 * Math.PI);// start angle for the right circle
        final double endRad = ((1 - donutsStartAngle) * 2 * Math.PI);// end angle for the right circle

        // Define first (most left) background donut chunk (doesn't change)
        Arc firstDonutArc = Arc.constantArc()
                .startAngle(donutsBeginRad)
                .endAngle(donutsEndRad);
        chart.append("path")
                .datum(firstDonutArc)
                .style("fill", APPStyle.getCss().gray2())
                .attr("d", arcRightLeft);

        // Define second (most right) background donut chunk (doesn't change)
        Arc secondDonutArc = Arc.constantArc()
                .startAngle(startRad)
                .endAngle(endRad);
        chart.append("path")
                .datum(secondDonutArc)
                .style("fill", APPStyle.getCss().gray2())
                .attr("d", arcRightLeft);

        // Define first (most left) background percentage border chunk (doesn't change)
        Arc firstPercentageDonutArc = Arc.constantArc()
                .startAngle(donutsBeginRad + BORDER_PADDING_ANGLE)
                .endAngle(donutsEndRad - BORDER_PADDING_ANGLE);
        chart.append("path")
                .datum(firstPercentageDonutArc)
                .style("fill", APPStyle.getCss().gray2())
                .attr("d", arcBorder);

        // Define second (most right) background percentage border chunk (doesn't change)
        Arc secondPercentageDonutArc = Arc.constantArc()
                .startAngle(startRad + BORDER_PADDING_ANGLE)
                .endAngle(endRad - BORDER_PADDING_ANGLE);
        chart.append("path")
                .datum(secondPercentageDonutArc)
                .style("fill", APPStyle.getCss().gray2())
                .attr("d", arcBorder);

        // Define percentage left circles (changes depends on the right percentage) and draw it
        final double endAngLeft = donutsEndRad - BORDER_PADDING_ANGLE;
        final double fullPerLeft = donutsEndRad - donutsBeginRad; //from right side
        // Use percentage of right side to determine border of left circles:
        final double leftPerWidth = percentageRight * fullPerLeft;
        // Example: right value 0.5 makes leftPerWidth about 1.547 rad, so the arc runs from about
        // 1.552 to 3.099 rad.
        final double startAngLeft = donutsEndRad - (BORDER_PADDING_ANGLE + leftPerWidth);
        Arc percentageDonutArcLeft = Arc.constantArc()
                .startAngle(startAngLeft)
                .endAngle(endAngLeft);
        chart.append("path")
                .datum(percentageDonutArcLeft)
                .style("fill", colorForPercentRight)
                .attr("d", arcBorder);

        // Draw percentage right donut circles (changes depends on percentage left value)
        final double beginRad = startRad - BORDER_PADDING_ANGLE;
        final double fullPerRight = endRad - startRad;
        // Use percentage of left side to determine border of right circles:
        final double rightPerWidth = percentageLeft * fullPerRight;
        final double endAngRight = startRad + rightPerWidth - BORDER_PADDING_ANGLE;
        Arc percentageDonutArcRight = Arc.constantArc()
                .startAngle(endAngRight)
                .endAngle(beginRad);
        chart.append("path")
                .datum(percentageDonutArcRight)
                .style("fill", colorForPercentLeft)
                .attr("d", arcBorder);
    }

    /**
     * Updates percentage on label and changes donut chart accordingly
     * @param percentage given percentage value (0.0 ... 1)
     * @param color passed on to defineFillerColorByFraction, may be null
     */
    public void redrawChart(double percentage, @Nullable String color) {

        // If percentage > 1 -> set it to 1
        if (percentage > 1) {
            percentage = 1;
        }

        // Turn off the right and left percentage labels and turn on the center one
        percentLabelLeft.setVisible(false);
        percentLabelRight.setVisible(false);
        percentLabel.setVisible(true);

        // Remove old chart
        chart.selectAll("path").remove();

        // Calculate the chart radius
        final int radius = Math.min(DONUT_CHART_WIDTH, DONUT_CHART_HEIGHT) / 2;

        // Calculate the inner radius taking the border width into account
        final Arc arcPercent = D3.svg().arc()
                .innerRadius(radius - RING_WIDTH - BORDER_WIDTH)
                .outerRadius(radius);
        final Arc arcBorder = D3.svg().arc()
                .innerRadius(radius - RING_WIDTH)
                .outerRadius(radius - BORDER_WIDTH);

        // Set percentage label according to transmitted percentage
        percentLabel.setText(NumberFormat.getPercentFormat().format(percentage));

        // color for the percentage circles:
        String colorForPercent = defineFillerColorByFraction(percentage, color);

        // Define background donut chunk (doesn't change)
        Arc donutArc = Arc.constantArc()
                .startAngle(0)
                .endAngle(2 * Math.PI);
        chart.append("path")
                .datum(donutArc)
                .style("fill", APPStyle.getCss().gray2())
                .attr("d", arcPercent);

        // Define the filled percentage chunk
        Arc percentageDonutArc = Arc.constantArc()
                .endAngle(2 * Math.PI * percentage);
        chart.append("path")
                .datum(percentageDonutArc)
                .style("fill", colorForPercent)
                .attr("d", arcBorder);

        // Define the background chunk after the percentage (changes depends on the percentage)
        Arc percentageDonutArcBorder = Arc.constantArc()
                .startAngle(2 * Math.PI * (percentage + 0.0001))
                .endAngle(2 * Math.PI);
        chart.append("path")
                .datum(percentageDonutArcBorder)
                .style("fill", APPStyle.getCss().gray2())
                .attr("d", arcBorder);
    }

    /**
     * Define color of the filler (percentages) relating to passed arguments
     * @param fraction percentage to define color looks on
     * @param color color to define
     * @return filler color
     */
    protected abstract String defineFillerColorByFraction(double fraction, @Nullable String color);

    public interface WidgetMessages extends Messages {
        /**
         * Doubled single quotes are the Messages escape for a literal quote; {0} is the title and
         * {1} the formatted percent.
         */
        @DefaultMessage("<div style=''color:#6C7688; font-size:11px''>{0}</div>{1}")
        String percentageTitle(String title, String percentage);
    }

    public interface Resources extends ClientBundle {
        @Source("css/DonutChartForDashboard.css")
        Css css();

        interface Css extends CssResource {
            String percentLabel();
            String percentLabelRight();
            String percentLabelLeft();
        }
    }
}
