/*
 * Lays out a two-cell table with a pie chart on the left, a "Total" row beneath it and a list of
 * name–id entries on the right. Subclasses fill these parts through the protected setters.
 * setPlotData, setDetails and setTotalLabel each replace only their own part, so they can be
 * called in any order and more than once. The static block injects the stylesheet once, when the
 * class loads, and builds TOP_ORDER, the comparator subclasses can sort consumers with.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PieChart;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;

import java.util.Comparator;
import java.util.List;

/**
 * Base widget showing a {@link PieChart} with a total label below it and a details list next
 * to it.
 */
public class AccountingChart extends Composite {
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS;

  protected static final Comparator<Consumer> TOP_ORDER;

  static {
    CSS = RES.css();
    // Injection has to happen before any instance adds the CSS class names, or those names would
    // match no rules on the page.
    CSS.ensureInjected();

    // Orders consumers by descending usage.
    TOP_ORDER = new Comparator<Consumer>() {
      @Override
      public int compare(Consumer consumer1, Consumer consumer2) {
        // The operands are swapped (consumer2 against consumer1), so a larger usage sorts first:
        // usages 5 and 9 compare as 9 against 5, which is positive, and the consumer with 9 goes
        // ahead.
        return ((Long) consumer2.getUsage()).compareTo(consumer1.getUsage());
      }
    };
  }

  /**
   * A table containing the {@link PieChart} on its left cell and a simple list table on the right
   * to provide details of consumer name and consumer id for the given chart.
   */
  private PieChart pieChart;

  private FlowPanel listContainer;
  private Label totalLabel;

  public AccountingChart() {
    FlowPanel container = new FlowPanel();

    FlexTableExtended table = new FlexTableExtended(0);
    container.add(table);

    FlowPanel chartContainer = new FlowPanel();
    chartContainer.addStyleName(APPStyle.getCss().label11_16_R_g());
    chartContainer.addStyleName(CSS.chartColumn());
    // The chart column takes cell (0,0), and the details list takes cell (0,1) further down.
    table.setWidget(0, 0, chartContainer);

    pieChart = new PieChart.Builder()
                   .chartHeightInPx(132)
                   .chartWidthInPx(132)
                   .chartMarginInPx(31)
                   .startingPointShiftInFraction(0.3)
                   .build();
    // This shifts only the pie chart, not the total row under it.
    pieChart.getElement().getStyle().setMarginLeft(7, Style.Unit.PX);

    chartContainer.add(pieChart);

    // Add total table under the chart.
    FlexTableExtended totalTable = new FlexTableExtended(0);
    // The full width lets the "Total" caption sit at the left and the right-aligned value sit at
    // the right edge of the chart column.
    totalTable.setWidth("100%");
    chartContainer.add(totalTable);

    totalTable.setWidget(0, 0, new Label("Total"));
    totalTable.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label12_16_R_g());

    // An em dash stands in until a subclass calls setTotalLabel. Clearing the plot or the details
    // leaves this text as it was.
    totalLabel = new Label("\u2014");
    totalLabel.addStyleName(CSS.totalLabel());
    totalLabel.addStyleName(APPStyle.getCss().label12_16_M());
    totalTable.setWidget(0, 1, totalLabel);
    totalTable.getCellFormatter().setHorizontalAlignment(0, 1,
        HasHorizontalAlignment.ALIGN_RIGHT);

    listContainer = new FlowPanel();
    listContainer.addStyleName(CSS.detailsContainer());
    listContainer.addStyleName(APPStyle.getCss().label11_16_R_g());
    table.setWidget(0, 1, listContainer);

    // initWidget must run once, with the root panel, before the composite is attached or used.
    initWidget(container);
  }

  protected void setPlotData(PlotData plotData) {
    pieChart.setData(plotData);
  }

  protected void setDetails(List<IdNamePair> details) {
    // Clearing first makes each call replace the list instead of adding to it. A null list leaves
    // the panel empty.
    listContainer.clear();
    if (details == null) {
      // If details are not available we don't show anything.
      return;
    }

    for (IdNamePair pair : details) {
      // Each entry renders as a bold blue name followed by a gray " – id", for example "vol1 – 12
      // GB". The name and id pass through appendEscaped, so markup in them shows as text. Only the
      // color strings from APPStyle are joined into the constant HTML.
      SafeHtml entryText =
          new SafeHtmlBuilder()
              .appendHtmlConstant(
                  "<span style='font-weight: 600; font-size: 11px; line-height: 16px; color: "
                  + APPStyle.getCss().blue1() + "'>")
              .appendEscaped(pair.getName())
              .appendHtmlConstant("</span>")
              .appendHtmlConstant(
                  "<span style='font-weight: 500; font-size: 11px; line-height: 16px; color: "
                  + APPStyle.getCss().gray1() + "'>")
              .appendEscaped(" \u2013 " + pair.getId())
              .appendHtmlConstant("</span>")
              .toSafeHtml();
      HTML label = new HTML(entryText);
      listContainer.add(label);
    }
  }

  protected void setTotalLabel(String total) {
    totalLabel.setText(total);
    // The title gets the same text, so hovering over the label shows the total as a tooltip.
    totalLabel.setTitle(total);
  }

  /**
   * GWT generates this bundle from css/AccountingChart.css. Each Css method returns the class name
   * for the matching rule.
   */
  public interface Resources extends ClientBundle {
    @Source("css/AccountingChart.css")
    Css css();

    public interface Css extends CssResource {
      String detailsContainer();
      String chartColumn();
      String totalLabel();
    }

  }

}
