/*
 * Renders a list of failure domain records as a grid of label pairs, each pair being the domain
 * type and its name. The constructor fixes the layout and a total pixel width, and setTable
 * rebuilds the grid from scratch on each call. In HORIZONTAL mode each domain gets a column (type
 * in row 0, name in row 1). In VERTICAL mode each domain gets a row (type in column 0, name in
 * column 1). A missing or "none" name, or an empty list, is shown as a dash.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.FailureDomain;
import com.peldavik.ui.webconsole.shared.FailureDomainInfo;

import java.util.List;

/**
 * Allows to display failure domain type and name information.
 *
 */
public class FailureDomainInfoTable extends Composite {

    /**
     * The layout is fixed at construction time and is read by setTable on every rebuild.
     */
    public static enum Alignment {
        /**
         * One row per failure domain, holding its type and its name.
         */
        VERTICAL, 
        /**
         * One column per failure domain, types in the first row and names in the second row.
         */
        HORIZONTAL
    }

    /**
     * GWT.create generates the implementation from the default message, filling {0} with the given
     * type.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Failure domain type: {0}")
        @Description("Tooltip message for failure domain type")
        String domainType(FailureDomain.FailureDomainType type);

    }

    public static interface Resources extends ClientBundle {
        @Source("css/FailureDomainInfoTable.css")
        Css css();

        public static interface Css extends CssResource {
            String domainNameLabel();
        }

    }

    /**
     * Static, so the generated messages and CSS bundle are created once and shared by every table
     * instance.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Fixed pixel width of every type label, and also the minimum width of a name label.
     */
    private static final double FIRST_COLUMN_WIDTH = 110.0;

    private FlexTableExtended table;
    private Alignment alignment;
    /**
     * Total width in pixels for one type and name pair; the name label gets whatever remains after
     * the type label.
     */
    private int widthInPx;

    static {
        // Injects the stylesheet once per class load so the domainNameLabel class has rules before
        // any label uses it.
        CSS.ensureInjected();
    }

    public FailureDomainInfoTable(Alignment alignment, int widthInPx) {
        this.alignment = alignment;
        this.widthInPx = widthInPx;
        table = new FlexTableExtended(0);
        initWidget(table);
    }

    public void setTable(List<FailureDomainInfo> domain) {
        // Empties the table first, so a shorter list does not leave labels from the previous call
        // behind.
        table.clear();
        if (domain == null || domain.isEmpty()) {
            Label emptyLabel = new Label("\u2014");
            // An empty or null list shows a single dash in row 1, column 0, which in HORIZONTAL
            // mode is where a name would appear.
            table.setWidget(1, 0, emptyLabel);
        } else {
            int column = 0;
            for (FailureDomainInfo singleDomain : domain) {
                Label typeLabel = new Label(singleDomain.getDomainType().name());
                typeLabel.setTitle(MESSAGES.domainType(singleDomain.getDomainType()));
                typeLabel.addStyleName(APPStyle.getCss().label12_16_M());
                typeLabel.getElement().getStyle().setWidth(FIRST_COLUMN_WIDTH, Style.Unit.PX);
                Label nameLabel = null;
                // A literal "none" name is treated the same as a null or empty one.
                if (Strings.isNullOrEmpty(singleDomain.getName())
                        || singleDomain.getName().equals("none")) {
                    nameLabel = new Label("\u2014");
                } else {
                    nameLabel = new Label(singleDomain.getName());
                }
                nameLabel.addStyleName(CSS.domainNameLabel());
                nameLabel.addStyleName(APPStyle.getCss().label12_16_M());
                // The tooltip repeats the label text so a name cut off by the fixed width can
                // still be read.
                nameLabel.setTitle(nameLabel.getText());
                // Example: widthInPx 300 gives a name width of 300 - 110 = 190 px; widthInPx 100
                // falls back to 110 px.
                if (widthInPx > FIRST_COLUMN_WIDTH) {
                    nameLabel.getElement().getStyle()
                            .setWidth(widthInPx - FIRST_COLUMN_WIDTH, Style.Unit.PX);
                } else {
                    nameLabel.getElement().getStyle().setWidth(FIRST_COLUMN_WIDTH, Style.Unit.PX);
                }
                if (alignment == Alignment.HORIZONTAL) {
                    table.setWidget(0, column, typeLabel);
                    table.setWidget(1, column, nameLabel);
                } else if (alignment == Alignment.VERTICAL) {
                    // In VERTICAL mode the counter named column is used as the row index.
                    table.setWidget(column, 0, typeLabel);
                    table.setWidget(column, 1, nameLabel);
                }

                column++;
            }
        }

    }
}
