/*
 * Read-only dialog listing connection details taken from a LinksToServices: API URL, a CLI command
 * line, registry addresses, an optional QNS ID and an optional list of S3 URLs. Each value is
 * shown as a bordered label, and a copy-to-clipboard icon is added when there is real text to
 * copy. A null LinksToServices is treated like one with every value absent. The API URL, CLI and
 * registry rows always appear, showing the "unknown" message when a value is empty, while the QNS
 * ID and S3 rows are left out entirely when empty. The single Close button hides the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.LinksToServices;

import java.util.Iterator;
import java.util.List;

public class CliAndApiDialogBox extends OneButtonDialogBoxGeneric {
  public interface WidgetMessages extends Messages {
    @DefaultMessage("API URL")
    @Description("Item label")
    String apiUrlTitle();

    @DefaultMessage("CLI usage")
    @Description("Item label")
    String qmgmtTitle();

    @DefaultMessage("unknown")
    @Description("Item label")
    String unknown();

    @DefaultMessage("Registries")
    @Description("Item label")
    String registryAddressesTitle();

    @DefaultMessage("QNS ID")
    @Description("Item label")
    String qnsId();

    @DefaultMessage("S3 URLs")
    @Description("Item label")
    String s3Urls();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Prefix of the CLI example built in the second row.
   */
  private static final String QMGMT_COMMAND = "qmgmt -u";
  private static final int FIRST_COLUMN_WIDTH_PX  = 120;

  public CliAndApiDialogBox(LinksToServices linkToServices) {
    super.setText(SidebarMenuProcessor.MESSAGES.cliUndApi());
    super.getButton().setText(SharedMessages.MESSAGES.close());
    super.setDialogBoxMaxWidthInPx(500);

    // Each lookup is null-guarded on its own, so a null LinksToServices gives null for every
    // value.
    String apiUrl = linkToServices == null ? null : linkToServices.getApiUrl();
    String apiUrlLabel = (Strings.isNullOrEmpty(apiUrl) ? MESSAGES.unknown() : apiUrl);
    EntryRow.Builder entry = new EntryRow.Builder();
    Label apiUrlLabelWidget = createEntry(apiUrlLabel);
    entry.addWidget(apiUrlLabelWidget, 500, 0, 4);
    // The copy icon is added only for a real URL, so the "unknown" placeholder is never offered
    // for copying; the icon copies the label element's text.
    if (!Strings.isNullOrEmpty(apiUrl)) {
      entry.addWidget(
          Tools.createCopyToClipboardIcon(apiUrlLabelWidget.getElement(),
              APPStyle.getCss().label14_16_R()), null, 0, 0);
    }
    super.addDialogEntry(MESSAGES.apiUrlTitle(), entry.build(),
        FIRST_COLUMN_WIDTH_PX);

    entry = new EntryRow.Builder();
    // Built even when the URL is unknown, so the text can read "qmgmt -u unknown help"; with a URL
    // it reads "qmgmt -u " followed by the URL and " help", and the copy icon is added in both
    // cases.
    apiUrlLabelWidget = createEntry(QMGMT_COMMAND + " " + apiUrlLabel + " help");
    entry.addWidget(apiUrlLabelWidget, 500, 0, 4);
    entry.addWidget((Tools.createCopyToClipboardIcon(apiUrlLabelWidget.getElement(),
        APPStyle.getCss().label14_16_R())), null, 0, 4);

    super.addDialogEntry(MESSAGES.qmgmtTitle(), entry.build(),
        FIRST_COLUMN_WIDTH_PX);

    String registryAddresses = linkToServices == null ? null : linkToServices.getRegistryAddresses();
    entry = new EntryRow.Builder();
    // Same rule as the API URL: the "unknown" message when empty, and a copy icon only for a real
    // value.
    apiUrlLabelWidget = createEntry(Strings.isNullOrEmpty(registryAddresses) ?
        MESSAGES.unknown() : registryAddresses);
    entry.addWidget(apiUrlLabelWidget, 500, 0, 4);
    if (!Strings.isNullOrEmpty(registryAddresses)) {
      entry.addWidget(
          Tools.createCopyToClipboardIcon(apiUrlLabelWidget.getElement(),
              APPStyle.getCss().label14_16_R()), null, 0, 4);
    }
    super.addDialogEntry(MESSAGES.registryAddressesTitle(), entry.build(),
        FIRST_COLUMN_WIDTH_PX);

    String qnsId = linkToServices == null ? null : linkToServices.getQnsId();
    // The QNS ID row appears only for a non-empty value, unlike the rows above, which always
    // appear.
    if (!Strings.isNullOrEmpty(qnsId)) {
      entry = new EntryRow.Builder();
      Label quorumIdLabelWidget = createEntry(qnsId);
      entry.addWidget(quorumIdLabelWidget, 500, 0, 4);
      entry.addWidget(
          Tools.createCopyToClipboardIcon(quorumIdLabelWidget.getElement(),
              APPStyle.getCss().label14_16_R()), null, 0, 4);
      super.addDialogEntry(MESSAGES.qnsId(), entry.build(),
          FIRST_COLUMN_WIDTH_PX);
    }

    List<String> s3urls = linkToServices == null ? null : linkToServices.getS3Proxies();
    // A null or empty list leaves out the S3 row entirely.
    if (s3urls != null && !s3urls.isEmpty()) {
      final VerticalPanel container = new VerticalPanel();
      Iterator<String> iterator = s3urls.iterator();
      while (iterator.hasNext()) {
        entry = new EntryRow.Builder();
        Label s3UrlLabel = createEntry(iterator.next());
        entry.addWidget(s3UrlLabel, 500, 0, 4);
        entry.addWidget(
            Tools.createCopyToClipboardIcon(s3UrlLabel.getElement(),
                APPStyle.getCss().label14_16_R()), null, 0, 4);
        EntryRow dialogEntry = entry.build();
        // Only entries followed by another entry get a bottom margin, so with three URLs the first
        // two have spacing and the last has none.
        if (iterator.hasNext()) {
          dialogEntry.getElement().getStyle().setMarginBottom(APPStyle.getCss().
              marginBetweenConfigEntryRows(), Style.Unit.PX);
        }
        container.add(dialogEntry);
      }
      // All S3 entries sit in one vertical panel under a single label.
      super.addDialogEntry(MESSAGES.s3Urls(), container,
          FIRST_COLUMN_WIDTH_PX);
    }
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }

  @Override
  protected void processOnClick() {
    hide();
  }

  /**
   * Shared label styling for every value row; left and right padding both use the same margin
   * value.
   */
  private static Label createEntry(String value) {
    Label label = new Label(value);
    label.addStyleName(APPStyle.getCss().label14_16_M());
    label.addStyleName(APPStyle.getCss().rowElementLabel());
    label.addStyleName(APPStyle.getCss().labelLineHeight32());
    label.addStyleName(APPStyle.getCss().borderedContainer());
    label.getElement().getStyle().setPaddingLeft( APPStyle.getCss().marginItemAndTopLabel(),
        Style.Unit.PX);
    label.getElement().getStyle().setPaddingRight( APPStyle.getCss().marginItemAndTopLabel(),
        Style.Unit.PX);
    return label;
  }
}
