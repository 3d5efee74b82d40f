/*
 * Destination panel for a pull copy. It holds only a copy-file flag widget in a vertical panel,
 * pushed down by the configuration-row top margin.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class PullDataDestinationWidget extends Composite {

   private CopyFileFlagWidget flagWidget;

   public PullDataDestinationWidget() {
      VerticalPanel content = new VerticalPanel();

      flagWidget = new CopyFileFlagWidget();
      flagWidget.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
      content.add(flagWidget);

      initWidget(content);
   }

}
