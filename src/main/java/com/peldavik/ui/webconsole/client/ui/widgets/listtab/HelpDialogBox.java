/*
 * Shows a dialog with the given title and message, capped at 470 pixels wide. Its single button is
 * labelled with the shared close text and hides the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;

public class HelpDialogBox extends OneButtonDialogBoxGeneric {

  public HelpDialogBox(String title, String message) {
    super();
    super.setText(title);
    super.setDialogBoxMaxWidthInPx(470);
    super.getButton().setText(SharedMessages.MESSAGES.close());
    super.setDialogMessage(message);
  }

  @Override
  protected void processOnClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }
}
