/*
 * Lays out a titled block as a two-row table: a grey title label in the top cell and the given
 * widget, wrapped in a FlowPanel, in the cell below. Both cells get the shared config-entry margin
 * as left and right padding; the title cell also gets a small top padding and the widget cell a
 * bottom padding.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.details;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public class DetailsEntry extends Composite {

  public DetailsEntry(String title, Widget widget, int width) {

    FlexTableExtended content = new FlexTableExtended(0);
    content.getElement().getStyle().setWidth(width, Style.Unit.PX);
    Label label = new Label();
    label.addStyleName(APPStyle.getCss().label12_16_R_g());
    // The line height and text are set only for a non-empty title; an empty or null title still
    // leaves an empty label in the top cell.
    if (!Strings.isNullOrEmpty(title)) {
      label.getElement().getStyle().setProperty("lineHeight", 24 + "px");
      label.setText(title);
    }
    content.setWidget(0, 0, label);
    content.getCellFormatter().getElement(0, 0).getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(),
            Style.Unit.PX);
    content.getCellFormatter().getElement(0, 0).getStyle()
        .setPaddingRight(APPStyle.getCss().marginBetweenConfigEntryRows(),
            Style.Unit.PX);
    // Only the title cell gets this 2px top padding.
    content.getCellFormatter().getElement(0, 0).getStyle().setPaddingTop(2,
        Style.Unit.PX);

    FlowPanel resultWidget = new FlowPanel();
    resultWidget.add(widget);

    content.setWidget(1, 0, resultWidget);
    content.getCellFormatter().getElement(1, 0).getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(),
            Style.Unit.PX);
    content.getCellFormatter().getElement(1, 0).getStyle()
        .setPaddingRight(APPStyle.getCss().marginBetweenConfigEntryRows(),
            Style.Unit.PX);
    // Bottom padding on the widget cell separates this entry from whatever follows it.
    content.getCellFormatter().getElement(1, 0).getStyle()
        .setPaddingBottom(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

    initWidget(content);
  }

}
