/*
 * Collects an Azure Blob Storage container URL and an account access key, with a layout that
 * depends on the operation mode. In NEW mode the embedded AzureUrlWidget builds the URL from its
 * parts. In EDIT mode the stored URL is shown read-only. Both validate and getUrl use the
 * visibility of the read-only entry to decide where the URL comes from, so that visibility must
 * stay in step with the mode.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;

public class AzureStorageWidget extends Composite {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private HTML azureUrl;
  private DialogBoxEntry azureUrlDisplayEntry;
  private AzureUrlWidget azureSetupWidget;
  private PasswordTextBoxSecuredWithFocus accessKeyField;

  /**
   * Set once in the constructor; setData reapplies the visibility that this mode implies.
   */
  private OperationType mode;

  public AzureStorageWidget(int fieldWidth, int labelWidth, OperationType mode) {
    // Any other mode fails at once with IllegalArgumentException; otherwise setVisibilities would
    // hide both URL views.
    Preconditions.checkArgument(
        mode == OperationType.NEW || mode == OperationType.EDIT,
        "Unsupported AzureStorageWidget mode: " + mode);
    this.mode = mode;

    FlowPanel root = new FlowPanel();

    azureUrl = new HTML();
    azureUrl.addStyleName(APPStyle.getCss().label14_17_M());
    azureUrl.addStyleName(APPStyle.getCss().wordBreak());
    azureUrl.getElement().getStyle().setMarginTop(7.0, Style.Unit.PX);

    azureUrlDisplayEntry = new DialogBoxEntry(MESSAGES.containerUrl(), azureUrl, labelWidth);

    root.add(azureUrlDisplayEntry);

    azureSetupWidget = new AzureUrlWidget(fieldWidth, labelWidth);
    root.add(azureSetupWidget);

    accessKeyField = new PasswordTextBoxSecuredWithFocus();
    accessKeyField.addStyleName(APPStyle.getCss().inputField());
    accessKeyField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);

    root.add(new DialogBoxEntry(MESSAGES.accessKey(), accessKeyField, labelWidth));

    initWidget(root);

    setVisibilities(mode);
  }

  /**
   * In NEW mode the url only goes into the hidden label, so getUrl still returns the URL built by
   * the setup widget. A null or empty url is shown as an empty string.
   */
  public void setData(String url, String accessKey) {
    setVisibilities(mode);
    azureUrl.setText(!Strings.isNullOrEmpty(url) ? url : "");
    accessKeyField.setText(accessKey);
  }

  /**
   * The URL parts are validated only while the setup widget is in use; a read-only EDIT URL is
   * accepted as it is. The access key is then checked for being missing before the ':' check, and
   * the first failure is returned.
   */
  public ValidationResult validate(boolean setFocus) {
    if (!azureUrlDisplayEntry.isVisible()) {
      ValidationResult result = azureSetupWidget.validate(setFocus);

      if (!result.isValid()) {
        return result;
      }
    }

    if (Strings.isNullOrEmpty(accessKeyField.getText())) {
      accessKeyField.setFocus(setFocus);
      return ValidationResult.createInvalid(MESSAGES.missingAccessKey());
    }

    if (accessKeyField.getText().contains(":")) {
      accessKeyField.setFocus(setFocus);
      return ValidationResult.createInvalid(MESSAGES.invalidAccessKey());
    }

    return ValidationResult.createValid();
  }

  /**
   * In EDIT mode this returns exactly the text last passed to setData; in NEW mode it delegates to
   * AzureUrlWidget.getUrl.
   */
  public String getUrl() {
    if (azureUrlDisplayEntry.isVisible()) {
      return azureUrl.getText();
    }
    return azureSetupWidget.getUrl();
  }

  public String getAccessKey() {
    return accessKeyField.getText();
  }

  /**
   * For NEW and EDIT, exactly one of the two URL views is visible, and the constructor admits no
   * other mode.
   */
  private void setVisibilities(OperationType mode) {
    azureUrlDisplayEntry.setVisible(mode == OperationType.EDIT);
    azureSetupWidget.setVisible(mode == OperationType.NEW);
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Container URL")
    @Description("Label")
    String containerUrl();

    @DefaultMessage("Access key")
    @Description("Label")
    String accessKey();

    @DefaultMessage("Azure account access key is missing")
    @Description("Error message")
    String missingAccessKey();

    @DefaultMessage(
        "Invalid azure account shared access key. Shared access key must not contain a : character")
    @Description("Error message")
    String invalidAccessKey();
  }
}
