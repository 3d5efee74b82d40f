/*
 * Lays out a single-row table: an optional caption in column 0, followed by labels appended one
 * per column. Every appended label gets padding on both sides. Each label after the first also
 * gets a left border that separates it from the previous label.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.scopes;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import javax.annotation.Nullable;

public class AddScopeEntryLabelGrid extends Composite {

    private FlexTableExtended grid = new FlexTableExtended(0);
    private boolean hasEntry;

    public AddScopeEntryLabelGrid(@Nullable String displayName) {
        if (!Strings.isNullOrEmpty(displayName)) {
            grid.setWidget(0, 0, new Label(displayName));
            grid.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_16_R());
            grid.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
        }

        initWidget(grid);
    }

    /**
     * Appends the label at the first free column of row 0.
     */
    public void addLabel(AddScopeEntryLabel label) {
        int colPos = grid.getCellCountOrZero(0);

        grid.setWidget(0, colPos, label);
        grid.getCellFormatter().setVerticalAlignment(0, colPos, HasVerticalAlignment.ALIGN_TOP);

        grid.getCellFormatter().getElement(0, colPos).getStyle().setPaddingLeft(
                APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        grid.getCellFormatter().getElement(0, colPos).getStyle().setPaddingRight(
                APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

        // hasEntry counts labels only, not the caption. With a caption and three labels, the
        // caption sits in column 0, column 1 has no border, and columns 2 and 3 get the blue left
        // border.
        if (hasEntry) {
            grid.getCellFormatter().getElement(0, colPos).getStyle()
                    .setProperty("borderLeft", "1px solid " + APPStyle.getCss().blue1());
        }

        hasEntry = true;
    }

}
