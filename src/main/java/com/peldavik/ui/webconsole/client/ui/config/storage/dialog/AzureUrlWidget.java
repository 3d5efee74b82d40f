/*
 * Builds an Azure Blob Storage URL from an account name, an optional container, an optional prefix
 * and an HTTPS switch, and shows a live highlighted preview. Each key-up in the text boxes and
 * each switch change regenerates the preview from the current field values. The container field's
 * handler also enables the prefix box only while the container has text. Both getUrl and
 * generateUrlAsHtml drop the container and prefix path when the container is blank, which matches
 * the hint that an empty container means the root container.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.Tools;

public class AzureUrlWidget extends Composite {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Host suffix placed directly after the account name; for example, account 'acct' gives
   * 'acct.blob.core.windows.net'.
   */
  private static final String AZUR_BLOB_DOMAIN = ".blob.core.windows.net";

  private TextBox accountField;
  private TextBox containerField;
  private TextBox prefixField;
  private SwitchEntry httpsSwitch;
  private HTML urlLabel;

  public AzureUrlWidget(int fieldWidth, int labelWidth) {

    FlowPanel root = new FlowPanel();

    accountField = new TextBox();
    accountField.addStyleName(APPStyle.getCss().inputField());
    accountField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);
    accountField.addKeyUpHandler(
        new KeyUpHandler() {

          @Override
          public void onKeyUp(KeyUpEvent event) {
            urlLabel.setHTML(generateUrlAsHtml());
          }
        });

    root.add(new DialogBoxEntry(MESSAGES.account(), accountField, labelWidth));

    containerField = new TextBox();
    // The placeholder tells the user that an empty container targets the root container, which
    // getUrl expresses by adding no path.
    containerField.getElement().setPropertyString("placeholder", MESSAGES.containerPlaceholderMessage());
    containerField.addStyleName(APPStyle.getCss().inputField());
    containerField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);
    containerField.addKeyUpHandler(
        new KeyUpHandler() {

          @Override
          public void onKeyUp(KeyUpEvent event) {
            urlLabel.setHTML(generateUrlAsHtml());
            // A prefix is only used below a container, so clearing the container disables the
            // prefix box. Any text already in the box stays there, but getUrl ignores it while the
            // container is empty.
            prefixField.setEnabled(!containerField.getText().isEmpty());
          }
        });
    root.add(new DialogBoxEntry(MESSAGES.container(), containerField, labelWidth));

    prefixField = new TextBox();
    prefixField.addStyleName(APPStyle.getCss().inputField());
    prefixField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);
    // The container starts empty, so the prefix box starts disabled.
    prefixField.setEnabled(!containerField.getText().isEmpty());
    prefixField.addKeyUpHandler(
        new KeyUpHandler() {

          @Override
          public void onKeyUp(KeyUpEvent event) {
            urlLabel.setHTML(generateUrlAsHtml());
          }
        });
    root.add(new DialogBoxEntry(MESSAGES.prefix(), prefixField, labelWidth));

    httpsSwitch = new SwitchEntry(MESSAGES.useHttps());
    httpsSwitch
        .getSwitchWidget()
        .addValueChangeHandler(
            new Observer<Boolean>() {

              @Override
              public void update(Boolean arg) {
                urlLabel.setHTML(generateUrlAsHtml());
              }
            });
    httpsSwitch.setSwitchOn(true);
    root.add(new DialogBoxEntry("", httpsSwitch, labelWidth));

    urlLabel = new HTML();
    urlLabel.addStyleName(APPStyle.getCss().label14_17_M());
    urlLabel.addStyleName(APPStyle.getCss().wordBreak());
    urlLabel.getElement().getStyle().setProperty("lineHeight", "32px");
    root.add(new DialogBoxEntry("", urlLabel, labelWidth));

    urlLabel.setHTML(generateUrlAsHtml());

    initWidget(root);
  }

  /**
   * Only the account is required, and an empty container is valid. Whitespace-only account text
   * counts as missing because it is trimmed first.
   */
  public ValidationResult validate(boolean setFocus) {
    if (Strings.isNullOrEmpty(accountField.getText().trim())) {
      accountField.setFocus(setFocus);
      return ValidationResult.createInvalid(MESSAGES.missingAccount());
    }

    return ValidationResult.createValid();
  }

  /**
   * Returns the URL composed from it's parts.
   *
   * @return The URL composed from it's parts.
   */
  public String getUrl() {
    String protocol = httpsSwitch.getValue() ? "https" : "http";
    String container = containerField.getText().trim();

    if (!container.isEmpty()) {
      // Container and prefix are sanitized together as one path, so an empty prefix hands 'data/'
      // to the sanitizer instead of adding a separate segment.
      container =
          Tools.sanitizeObjectStoragePrefix(container + "/" + prefixField.getText().trim());

      // Checked again because the sanitizer's result may be empty; the leading slash is added only
      // to a non-empty path.
      if (!container.isEmpty()) {
        container = "/".concat(container);
      }
    }

    return protocol
        + "://"
        + accountField.getText().trim()
        + AZUR_BLOB_DOMAIN
        + container;
  }

  private SafeHtml generateUrlAsHtml() {
    SafeHtmlBuilder builder = new SafeHtmlBuilder();

    String elementStyle =
        "style=\"background-color: "
            + APPStyle.getCss().gray2()
            + "; padding: 1px 3px 1px 3px; border-radius: 3px\"";

    String protocol = httpsSwitch.getValue() ? "https" : "http";
    // User text is escaped because it is spliced in through appendHtmlConstant; the placeholders
    // are already written as entities.
    String account =
        accountField.getText().trim().isEmpty() ? "&ltaccount&gt" : SafeHtmlUtils.htmlEscape(accountField.getText().trim());
    String containerText = containerField.getText().trim().isEmpty() ? "/[container]" : "/" + SafeHtmlUtils.htmlEscape(containerField.getText().trim());
    String prefix = Tools.sanitizeObjectStoragePrefix(prefixField.getText().trim());
    String prefixText = prefix.isEmpty() ? "/[prefix]" : "/" + SafeHtmlUtils.htmlEscape(prefix);

    builder.appendHtmlConstant("<span " + elementStyle + ">" + protocol + "</span>");
    builder.appendEscaped("://");
    builder.appendHtmlConstant("<span " + elementStyle + ">" + account + "</span>");
    builder.appendEscaped(AZUR_BLOB_DOMAIN);

    // With no container, the preview stops at the host, as getUrl does. The prefix span, showing
    // '/[prefix]' when the prefix is empty, only appears together with the container span.
    if (!containerField.getText().trim().isEmpty()) {
      builder.appendHtmlConstant("<span " + elementStyle + ">" + containerText + "</span>");
      builder.appendHtmlConstant("<span " + elementStyle + ">" + prefixText + "</span>");
    }

    return builder.toSafeHtml();
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Account")
    @Description("Label")
    String account();

    @DefaultMessage("Container")
    @Description("Label")
    String container();

    @DefaultMessage("Prefix")
    @Description("Label")
    String prefix();

    @DefaultMessage("leave empty for root container")
    @Description("Error message")
    String containerPlaceholderMessage();

    @DefaultMessage("Use HTTPS")
    @Description("Label")
    String useHttps();

    @DefaultMessage("Azure account name is missing")
    @Description("Error message")
    String missingAccount();
  }
}
