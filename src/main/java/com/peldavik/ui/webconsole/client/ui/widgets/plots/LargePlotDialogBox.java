package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;

/**
 * Dialog showing a scaled-up variant of a chart.
 */
public class LargePlotDialogBox extends OneButtonDialogBoxGeneric {

    /**
     * Constructor, invoked upon user clicks.
     */
    public LargePlotDialogBox(String title, Widget plot) {
        // The title, the plot and the button text are all set here, before the caller shows the
        // dialog.
        super.setText(title);
        super.addDialogEntry(plot);
        super.getButton().setText(SharedMessages.MESSAGES.close());
    }

    /**
     * Processes mouse clicks on the close button by closing the dialog.
     */
    @Override
    protected void processOnClick() {
        // Only hides the dialog; the plot widget passed in stays inside it.
        hide();
    }

    /**
     * No keyboard support yet.
     */
    @Override
    protected boolean hasKeyEventConsumer(int nativeKeyCode) {
        // Returning false means no key code is handled, so only a click on the button closes the
        // dialog.
        return false;
    }
}
