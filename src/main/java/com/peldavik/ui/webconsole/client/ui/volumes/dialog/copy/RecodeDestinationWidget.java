/*
 * Wraps a single CopyFileFlagWidget as the destination form for a recode job and reports its "do
 * not fail on modified files" choice.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/** Allows the user to setup a destination for the recode job. */
public class RecodeDestinationWidget extends Composite {
  private CopyFileFlagWidget flagWidget;

  public RecodeDestinationWidget() {
    VerticalPanel basePanel = new VerticalPanel();

    flagWidget = new CopyFileFlagWidget();
    // The top margin comes from the shared config-row spacing, in pixels.
    flagWidget.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    basePanel.add(flagWidget);

    initWidget(basePanel);
  }

  /**
   * Reads the flag at call time, so it reflects the current state of the checkbox widget.
   */
  public boolean getDoNotFailOnModifiedFiles() {
    return flagWidget.getDoNotFailOnModifiedFiles();
  }
}
