package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * Creates a table with a header, a content container and a footer.
 * The table contains a title and several Details. The Details are added by using the
 * setRightHeaderLabel(...)
 * and setWidget(...)methods.
 */
public class DetailsTable extends Composite {

    /** Container for the details */
    private FlowPanel contentContainer;

    /** Contain warnings and links **/
    private FlowPanel footerPanel;

    /** Label in the top right corner of the table **/
    private HTML rightHeaderLabel;

    /**
     * Builder for the DetailsTable.
     */
    public static class Builder {

        /** Table title. **/
        private String title;

        /** Optional values for the table styling. **/
        private String tableCssStyle;
        /**
         * Null means the default content style is used.
         */
        private String contentCssStyle;
        /**
         * Defaults to false, so the header line is shown unless requested otherwise.
         */
        private boolean hideHeaderLine;

        /**
         * Title String of the table.
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * In some cases the default css Style of the content container is not wanted.
         * By calling this method a custom css style can be set.
         */
        public Builder contentCssStyle(String contentCssStyle) {
            this.contentCssStyle = contentCssStyle;
            return this;
        }

        /**
         * In some cases the default css Style of the table is not wanted.
         * By calling this method a custom css style can be set.
         */
        public Builder tableCssStyle(String tableCssStyle) {
            this.tableCssStyle = tableCssStyle;
            return this;
        }

        /**
         * By default the table has a header line to divide the title from the content.
         * If set to true, that line will be made invisible.
         * By default this is false.
         */
        public Builder hideHeaderLine(boolean hideHeaderLine) {
            this.hideHeaderLine = hideHeaderLine;
            return this;
        }

        public DetailsTable build() {
            return new DetailsTable(this);
        }
    }

    /**
     * Private, so tables are created only through Builder.build.
     */
    private DetailsTable(Builder builder) {
        // Complete table. Header and content.
        FlowPanel tablePanel = new FlowPanel();
        // A custom table style replaces the default one; the two are never combined.
        if (builder.tableCssStyle == null) {
            tablePanel.addStyleName(APPStyle.getCss().detailsTable());
        } else {
            tablePanel.addStyleName(builder.tableCssStyle);
        }

        // The table Header contains a title and a right aligned Label
        final FlowPanel headerContainer = new FlowPanel();
        headerContainer.addStyleName(APPStyle.getCss().detailsTableHeaderContainer());
        if (builder.hideHeaderLine) {
            // The Header has a line underneath separating it from the content.
            // Hide this line, when told to do so.
            headerContainer.getElement().getStyle().setProperty("borderBottom", "none");
        }
        tablePanel.add(headerContainer);
        // The header table is forced to full width so column 1 can align right against the table
        // edge.
        final FlexTableExtended headerTable = new FlexTableExtended(0);
        headerTable.getElement().getStyle().setWidth(100, Style.Unit.PCT);

        headerContainer.add(headerTable);
        // A null title becomes an empty label, so the header row keeps its layout.
        Label titleLabel = new Label(builder.title != null ? builder.title : "");
        titleLabel.addStyleName(APPStyle.getCss().labelTableBoxHeader_x());
        titleLabel.addStyleName(APPStyle.getCss().rowElementLabel());
        headerTable.setWidget(0, 0, titleLabel);
        rightHeaderLabel = new HTML();
        headerTable.setWidget(0, 1, rightHeaderLabel);
        headerTable.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_RIGHT);

        // The content has the main information. It will be added by using the setWidget() method
        contentContainer = new FlowPanel();
        if (builder.contentCssStyle == null) {
            contentContainer.addStyleName(APPStyle.getCss().detailsTableContent());
        } else {
            contentContainer.addStyleName(builder.contentCssStyle);
        }
        tablePanel.add(contentContainer);

        // The footer panel holds the widgets added by setFooter().
        // The footer is hidden by default
        footerPanel = new FlowPanel();
        // Hidden until setFooter receives a non-null widget.
        footerPanel.setVisible(false);
        footerPanel.addStyleName(APPStyle.getCss().detailsTableFooterPanel());
        tablePanel.add(footerPanel);

        initWidget(tablePanel);
    }

    /**
     * Add Widgets like Details or links to the content container.
     * Doesn't have an effect, when null is provided.
     */
    public void setWidget(Widget widget) {
        if (widget != null) {
            // Widgets are appended, never replaced, despite the method name.
            contentContainer.add(widget);
        }
    }

    /**
     * Add info boxes like warning or error to the footer.
     * Clears and hides the footer, when null is provided.
     */
    public void setFooter(Widget infoBox) {
        // Clear the Footer when nothing shall be displayed.
        if (infoBox == null) {
            // Passing null is the only way to remove footer widgets; non-null calls append.
            footerPanel.clear();
            // Hide the footer
            footerPanel.setVisible(false);
            return;
        }
        // Add Widgets and show the footer
        footerPanel.setVisible(true);
        footerPanel.add(infoBox);
    }

    /**
     * Add Content to the top right corner of the table.
     */
    public void setRightHeaderLabel(SafeHtml rightHeaderLabel) {
        // Replaces the previous header content rather than appending.
        this.rightHeaderLabel.setHTML(rightHeaderLabel);
    }
}
