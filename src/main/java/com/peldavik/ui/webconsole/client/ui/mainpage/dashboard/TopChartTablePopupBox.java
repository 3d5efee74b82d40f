/*
 * Shows an already built TopChartTable in a one-button dialog with the given title. The button
 * carries the shared close text and hides the dialog when clicked.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;

/**
 * Dialog displayed when a {@link TopChartTable} is clicked.
 */
public class TopChartTablePopupBox extends OneButtonDialogBoxGeneric {

  public TopChartTablePopupBox(TopChartTable topChartTable, String title) {
    super.setText(title);
    super.getButton().setText(SharedMessages.MESSAGES.close());
    FlowPanel wrapper = new FlowPanel();
    // Limits the content to 400 px high and 700 px wide; overflow AUTO adds scroll bars when the
    // table is larger.
    wrapper.getElement().getStyle().setPropertyPx("maxHeight", 400);
    wrapper.getElement().getStyle().setPropertyPx("maxWidth", 700);
    wrapper.getElement().getStyle().setOverflow(Style.Overflow.AUTO);
    wrapper.add(topChartTable);

    super.addDialogEntry(wrapper);
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }

  @Override
  protected void processOnClick() {
    hide();
  }

}
