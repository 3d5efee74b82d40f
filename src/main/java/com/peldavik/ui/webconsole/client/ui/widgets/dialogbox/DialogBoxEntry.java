/*
 * Builds one row of a dialog form: a title label in the left cell and the given contents in the
 * right cell, both aligned to the top. A top margin is added unless skipTopMargin is set, and the
 * title label can be given a fixed width so titles line up across entries.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public class DialogBoxEntry extends Composite {

  private Label titleLabel;

  public DialogBoxEntry(String title, final Widget contents, int widthInPx) {
    this(title, contents, widthInPx, false);
  }

  public DialogBoxEntry(String title, final Widget contents, int widthInPx,
      boolean skipTopMargin) {
    FlexTableExtended content = new FlexTableExtended(0);
    // The default constructor passes false here, so entries get the top margin unless a caller
    // asks to skip it.
    if (!skipTopMargin) {
      content.getElement().getStyle()
          .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(),
              Style.Unit.PX);
    }
    titleLabel = new Label(title);
    titleLabel.addStyleName(APPStyle.getCss().label14_17_M());
    // The 32px line height applies only to a non-empty title; an empty one leaves the label at its
    // natural height.
    if (!Strings.isNullOrEmpty(title)) {
      titleLabel.getElement().getStyle().setProperty("lineHeight", 32 + "px");
    }
    // A width of 0 or less leaves the title label at its natural width.
    if (widthInPx > 0) {
      titleLabel.getElement().getStyle().setWidth(widthInPx, Style.Unit.PX);
    }
    content.setWidget(0, 0, titleLabel);
    content.getCellFormatter().setVerticalAlignment(0, 0,
        HasVerticalAlignment.ALIGN_TOP);
    content.setWidget(0, 1, contents);
    content.getCellFormatter().setVerticalAlignment(0, 1,
        HasVerticalAlignment.ALIGN_TOP);
    initWidget(content);
  }

  /**
   * Exposes the label so callers can change its text or style after construction.
   */
  public Label getTitleLabel() {
    return titleLabel;
  }
}
