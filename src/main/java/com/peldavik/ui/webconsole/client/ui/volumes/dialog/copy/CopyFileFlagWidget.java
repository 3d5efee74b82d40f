/*
 * Shows a warning note and an on/off switch in a copy dialog, and exposes whether recently
 * modified files should be skipped instead of counted as errors.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;

public class CopyFileFlagWidget extends Composite {

  public interface WidgetMessages extends Messages {
    @DefaultMessage(
        "When enabled, files that were recently modified are not counted as errors and instead are just skipped")
    @Description("Notice")
    String doNotFailOnModifiedFilesSwitchNote();

    @DefaultMessage("Ignore errors on recently modified files")
    @Description("Item")
    String doNotFailOnModifiedFilesSwitch();
  }

  /**
   * Public, so other widgets can reuse these texts.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private SwitchEntry doNotFailOnModifiedFilesSwitch;

  public CopyFileFlagWidget() {
    VerticalPanel mainPanel = new VerticalPanel();

    // Icon, then a non-breaking space entity, then the message; the message goes in through
    // appendHtmlConstant, so it is inserted as HTML without escaping.
    HTML warningNote = new HTML(
        new SafeHtmlBuilder().append(SharedIcons.WARNING_SQUARE_ICON).appendHtmlConstant("&nbsp")
            .appendHtmlConstant(MESSAGES.doNotFailOnModifiedFilesSwitchNote()).toSafeHtml());
    warningNote.addStyleName(APPStyle.getCss().label12_18_M_g());
    mainPanel.add(new DialogBoxEntry("", warningNote, 0));

    doNotFailOnModifiedFilesSwitch = new SwitchEntry(MESSAGES.doNotFailOnModifiedFilesSwitch());
    // A top margin from the shared style keeps the switch apart from the note.
    doNotFailOnModifiedFilesSwitch.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    mainPanel.add(doNotFailOnModifiedFilesSwitch);

    initWidget(mainPanel);
  }

  /**
   * Reads the switch on each call; true means recently modified files are to be skipped, not
   * counted as errors.
   */
  public boolean getDoNotFailOnModifiedFiles() {
    return doNotFailOnModifiedFilesSwitch.getValue();
  }
}
