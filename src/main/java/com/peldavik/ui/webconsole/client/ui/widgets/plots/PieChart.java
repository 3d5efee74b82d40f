/*
 * Renders a list of numbers as a pie chart in an SVG, with percentage labels on the larger slices
 * and a hover tooltip naming each slice. The constructor builds the container, a centered SVG
 * group and a tooltip div on the page body, and keeps them for the widget's life. Each setData
 * call clears that group and redraws the slices into it. Slice sizes come from the PlotData's x
 * values and labels from the points at the same index, and sizes left at zero in the Builder fall
 * back to CSS defaults.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.arrays.Array;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.OrdinalScale;
import com.github.gwtd3.api.svg.Arc;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Tools;

import java.util.List;

/**
 * Generic Pie Chart
 */
public class PieChart extends Composite {
  /**
   * UI messages
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Resources
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    // Runs once when the class loads, so the stylesheet is on the page before any chart uses its
    // classes.
    CSS.ensureInjected();
  }
  private static final double TWO_PI = Math.PI * 2;

  /**
   * Sizes
   */
  private final int chartWidthInPx;
  private final int chartHeightInPx;
  private final int chartMarginInPx;
  private double startingPointShiftInFraction;
  private FlowPanel chartContainer;
  /**
   * Tooltip objects
   */
  private Selection tooltipDiv;
  /**
   * d3js objects
   */
  private Selection chart;

  /**
   * The tooltip div goes on body rather than in the chart container so it can be placed in page
   * coordinates, and it starts invisible; the SVG group is moved to the center because arcs are
   * drawn around the origin.
   */
  private PieChart(final Builder builder) {
    // sizes
    this.chartWidthInPx = builder.chartWidthInPx != 0 ? builder.chartWidthInPx : CSS.chartWidth();
    this.chartHeightInPx = builder.chartHeightInPx != 0 ? builder.chartHeightInPx : CSS.chartHeight();
    this.chartMarginInPx = builder.chartMarginInPx != 0 ? builder.chartMarginInPx : CSS.chartMargin();
    this.startingPointShiftInFraction = builder.startingPointShiftInFraction;

    // Container
    this.chartContainer = new FlowPanel();
    // Tooltip
    this.tooltipDiv = D3.select("body")
        .append("div")
        .attr("class", CSS.tooltip())
        .style("opacity", 0.0);
    // d3
    this.chart = D3.select(chartContainer.getElement())
        .append("svg")
        .attr("width", this.chartWidthInPx)
        .attr("height", this.chartHeightInPx)
        .append("g")
        .attr("transform", Tools.generateSvgTranslateValue(this.chartWidthInPx / 2, this.chartHeightInPx / 2));

    // Display
    initWidget(chartContainer);
  }

  public void setData(PlotData data) {
    redrawChart(data);
  }

  /**
   * Old slices and labels are removed first, so repeated setData calls replace the drawing instead
   * of stacking on it.
   */
  @SuppressWarnings("unchecked")
  private void redrawChart(final PlotData plotData) {
    // Clean old data
    this.chart.selectAll("path").remove();
    this.chart.selectAll("text").remove();
    resetTooltip();

    final Arc arc = getNewPlainArc();

    // Missing points or values draw the gray circle with the no-data text.
    if (plotData == null || plotData.getPoints() == null
        || plotData.getPoints().isEmpty() || plotData.getXs() == null
        || plotData.getXs().isEmpty()) {
      showEmptyChart(arc, true);
      return;
    }

    // Frames colors
    final OrdinalScale colorsFrame = D3.scale.category20b();

    final List<Double> dataList = plotData.getXs();

    final double sum = Tools.calculateSum(dataList);
    // This branch is also reached when values cancel out, such as 2 and -2, not only when all of
    // them are zero.
    if (sum ==  0) {
      // All values are 0, so there is nothing to split into pieces.
      showEmptyChart(arc, false);
      return;
    }
    final double f = sum != 0 ? 1 / sum : 1;

    // D3 measures arc angles in radians clockwise from 12 o'clock; with a shift of 0.25 and values
    // 1 and 3, the slices run from pi/2 to pi and from pi to 5pi/2.
    double starting = startingPointShiftInFraction * TWO_PI;
    for (int i = 0; i < dataList.size(); i++) {
      final double value = dataList.get(i)*f;
      // Set the starting and ending angle of each pie piece
      final double end = value*TWO_PI + starting;
      final Arc pieArc = Arc.constantArc()
          .startAngle(starting)
          .endAngle(end);
      // The color scale is created fresh on each redraw, so slice i always takes the i-th
      // category20b color, repeating after twenty.
      final Selection path = chart.append("path")
          .datum(pieArc)
          .style("fill", colorsFrame.apply(i).asString())
          .attr("d", arc);
      // Points are read at the same index as the values, so the point list must be at least as
      // long as the value list.
      DataPoint point = plotData.getPoints().get(i);
      String valueLabel = point.getPointLabel();
      final String percent = NumberFormat.getPercentFormat().format(value);
      if (value > 0.04) {  // only label pieces larger than 4%
        // For a solid pie the centroid sits halfway out along the slice; tripling it puts the
        // label beyond the outer edge, moved 3 px lower.
        final Array axisColor = arc.centroid(pieArc, 0);
        chart.append("text")
             .text(percent)
             .style("fill", APPStyle.getCss().blue1())
             .style("stroke-width", "1px")
             .style("font-size", "12px")
             .style("font-weight", "normal")
             .style("line-height", "16px")
             .attr("text-anchor", "middle")
             .attr("transform", Tools.generateSvgTranslateValue(
                 (int)(axisColor.getNumber(0) * 3),
                 (int)(axisColor.getNumber(1) * 3) + 3));
      }
      final String tooltip = valueLabel + " (" + percent + ")";
      // Mouse over
      path.on("mouseover", new DatumFunction<Void>() {
        @Override
        public Void apply(Element context, Value d, int index) {
          tooltipDiv.transition()
                 .duration(300)
                 .style("opacity", 0.9)
                 .style("z-index", "10000");
          // The tooltip text is HTML-escaped, and client coordinates plus window scroll give page
          // coordinates for the body-level div.
          tooltipDiv.html(SafeHtmlUtils.htmlEscape(tooltip))
                 .style("left", (D3.event().getClientX() + Tools.getWindowScrollLeft()) + "px")
                 .style("top", (D3.event().getClientY() + Tools.getWindowScrollTop()) + "px");
          // make it transparent so that it highlights the piece on hover
          path.style("opacity", 0.8);
          return null;
        }

      // Mouse out
      }).on("mouseout", new DatumFunction<Void>() {
            @Override
            public Void apply(Element context, Value d, int index) {
                  tooltipDiv.transition()
                        .duration(100)
                        .style("opacity", 0.0);
                  // restore full opacity
                  path.style("opacity", 1.0);
                  return null;
            }
      });
      // Next one starts where the previous ends
      starting = end;
    }
  }

  /**
   * Draw an empty piechart as a gray circle. If "display" is set to true,
   * a "no data" text is shown in the center.
   */
  private void showEmptyChart(Arc arc, boolean display) {
    // A full turn of 2 pi radians, drawn in translucent gray with the same radii as the slices.
    final Arc full = Arc.constantArc()
        .startAngle(0)
        .endAngle(6.283185307179586);
    chart.append("path")
        .datum(full)
        .style("fill", APPStyle.getCss().gray1())
        .style("stroke", APPStyle.getCss().gray1())
        .style("opacity", "0.5")
        .attr("d", arc);

    // Description
    if (display) {
      // Moved left by half its measured width so the text is centered on the circle, and 3 px
      // down.
      chart.append("text")
          .text(MESSAGES.noData())
          .datum(full)
          .style("fill", "#FFFFFF")
          .style("font-size", "12px")
          .style("font-weight", "600")
          .style("font-family", "Ninito Sans !important")
          .attr("d", arc)
          .attr("transform",
              Tools.generateSvgTranslateValue(
                  -1 * (Tools.getTextWidth(MESSAGES.noData(), "600 12px Ninito Sans") / 2), 3));
    }
  }

  /**
   * Creates the arc generator used to draw the pie pieces.
   */
  private Arc getNewPlainArc() {
    // For example, a 200x300 chart with a 10 px margin gives r = 90, and the outer radius is 90
    // minus the CSS border width; inner radius 0 makes solid slices rather than a ring.
    int r = Math.min(chartHeightInPx, chartWidthInPx) / 2 - chartMarginInPx;
    return D3.svg().arc()
        .innerRadius(0)
        .outerRadius(r - CSS.borderWidth());
  }

  private void resetTooltip() {
    // Only fades the shared tooltip out; the div itself stays on the page for reuse.
    tooltipDiv.transition()
        .duration(100)
        .style("opacity", 0.0);
  }

  /**
   * Interface to access widget messages.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("no data")
    @Description("Label for the chart with no data")
    String noData();
  }

  /**
   * Constants and css namespace.
   */
  public interface Resources extends ClientBundle {
    @Source("css/PieChart.css")
    Css css();

    /**
     * Classname.
     */
    public interface Css extends CssResource {

      int chartWidth();

      int chartHeight();

      int chartMargin();

      int borderWidth();

      String tooltip();
    }
  }

  /**
   * Builder for PieChart.
   */
  public static class Builder {
    /**
     * Sizes
     */
    private int chartWidthInPx;
    private int chartHeightInPx;
    private int chartMarginInPx;
    private double startingPointShiftInFraction;

    public Builder chartWidthInPx(final int chartWidthInPx) {
      this.chartWidthInPx = chartWidthInPx;
      return this;
    }

    public Builder chartHeightInPx(final int chartHeightInPx) {
      this.chartHeightInPx = chartHeightInPx;
      return this;
    }

    public Builder chartMarginInPx(final int chartMarginInPx) {
      this.chartMarginInPx = chartMarginInPx;
      return this;
    }

    public Builder startingPointShiftInFraction(final double startingPointShiftInFraction) {
      this.startingPointShiftInFraction = startingPointShiftInFraction;
      return this;
    }

    public PieChart build() {
      return new PieChart(this);
    }
  }

}
