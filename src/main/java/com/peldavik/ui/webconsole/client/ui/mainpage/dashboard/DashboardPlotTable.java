/*
 * Abstract framed panel with a header row, a content area and a footer, each filled in the
 * constructor from a subclass hook. Because the hooks run during the base constructor, subclass
 * field initializers have not run yet when they are called. The header is a one-row table: an
 * optional left widget and a right-aligned HTML label that setRightHeaderLabel can change later.
 * setFooter replaces the footer content with a legend bar.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTableLegendBar;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public abstract class DashboardPlotTable extends Composite {
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    private HTML rightHeaderLabel;
    private FlowPanel footerPanel;

    public DashboardPlotTable() {
        FlowPanel container = new FlowPanel();
        container.addStyleName(CSS.container());

        FlowPanel headerPanel = new FlowPanel();
        headerPanel.addStyleName(CSS.headerPanel());
        container.add(headerPanel);

        FlexTableExtended headerLayout = new FlexTableExtended(0);
        // The header table fills the header panel in both directions, so the right-aligned cell
        // sits at the panel's right edge.
        headerLayout.getElement().getStyle().setWidth(100, Style.Unit.PCT);
        headerLayout.getElement().getStyle().setHeight(100, Style.Unit.PCT);
        headerPanel.add(headerLayout);

        Widget leftWidget = createHeader();
        if (leftWidget != null) {
            headerLayout.setWidget(0, 0, leftWidget);
            headerLayout.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label11_16_M());
        }

        // The label goes into the next free column of row 0 as counted by the table, so its
        // position depends on whether a left widget was set.
        int column = headerLayout.getCellCountOrZero(0);
        rightHeaderLabel = new HTML();
        headerLayout.setWidget(0, column, rightHeaderLabel);
        headerLayout.getCellFormatter().setHorizontalAlignment(0, column, HasHorizontalAlignment.ALIGN_RIGHT);

        FlowPanel contentPanel = new FlowPanel();
        contentPanel.addStyleName(CSS.contentPanel());
        container.add(contentPanel);

        // A null content or footer hook result leaves that panel empty but still in the layout.
        Widget content = createContent();
        if (content != null) {
            contentPanel.add(content);
        }

        footerPanel = new FlowPanel();
        footerPanel.addStyleName(CSS.footerPanel());
        footerPanel.getElement().getStyle().setBorderColor(APPStyle.getCss().gray2());
        container.add(footerPanel);

        Widget footer = createFooter();
        if (footer != null) {
            footerPanel.add(footer);
        }

        initWidget(container);
    }

    /**
     * The three hooks may return null; the constructor skips null results.
     */
    protected abstract Widget createHeader();
    protected abstract Widget createContent();
    protected abstract Widget createFooter();

    /**
     * Null or empty input clears the label with empty HTML. Any other text is escaped and wrapped
     * in a span whose inline style uses only constant fragments and the stylesheet gray.
     */
    public void setRightHeaderLabel(String label) {
        if (Strings.isNullOrEmpty(label)) {
            rightHeaderLabel.setHTML(new SafeHtmlBuilder().toSafeHtml());
        } else {
            SafeHtmlBuilder builder = new SafeHtmlBuilder();
            rightHeaderLabel.setHTML(builder.appendHtmlConstant("<span style='font-weight: 600; font-size: 11px;" +
                    " line-height: 16px; color: " + APPStyle.getCss().gray1() + "'>")
                    .appendEscaped(label).appendHtmlConstant("</span>").toSafeHtml());
        }
    }

    /**
     * Clearing first means the footer then holds only this legend bar, replacing whatever
     * createFooter added.
     */
    public void setFooter(ChartTableLegendBar legendBar) {
        footerPanel.clear();
        footerPanel.add(legendBar);
    }

    public interface Resources extends ClientBundle {
        @Source("css/DashboardPlotTable.css")
        Css css();

        interface Css extends CssResource {
            String container();
            String headerPanel();
            String contentPanel();
            String footerPanel();
        }
    }
}
