/*
 * Builds an Amazon S3 endpoint URL from a bucket name, a region code, an optional prefix and an
 * HTTPS switch, and shows a live highlighted preview of it. Each key-up in the three text boxes
 * and each switch change rebuilds the preview through generateUrlAsHtml. That method reads the
 * current field values directly, so no URL state is cached between events. validate reports the
 * first missing required field, while getUrl and getPrefix assemble whatever text is present,
 * including empty fields.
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

import javax.annotation.Nonnull;

public class AwsUrlWidget extends Composite {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Host suffix placed after the region code in both getUrl and the preview; for example, bucket
   * 'logs' and region 'eu-west-1' give 'logs.s3.eu-west-1.amazonaws.com'.
   */
  public static final String AWS_DOMAIN = ".amazonaws.com";

  private TextBox bucketNameField;
  private TextBox regionCodeField;
  private TextBox prefixField;
  private SwitchEntry httpsSwitch;
  private HTML urlLabel;

  /**
   * fieldWidth sets each text box width in pixels, and labelWidth is passed to every
   * DialogBoxEntry so that the labels line up.
   */
  public AwsUrlWidget(int fieldWidth, int labelWidth) {
    FlowPanel root = new FlowPanel();

    bucketNameField = new TextBox();
    bucketNameField.addStyleName(APPStyle.getCss().inputField());
    bucketNameField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);
    // The handler reads urlLabel only when a key is released, which happens after the constructor
    // has assigned the label further down.
    bucketNameField.addKeyUpHandler(
        new KeyUpHandler() {

          @Override
          public void onKeyUp(KeyUpEvent event) {
            urlLabel.setHTML(generateUrlAsHtml());
          }
        });

    root.add(new DialogBoxEntry(MESSAGES.bucketName(), bucketNameField, labelWidth));

    regionCodeField = new TextBox();
    regionCodeField.addStyleName(APPStyle.getCss().inputField());
    regionCodeField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);
    regionCodeField.addKeyUpHandler(
        new KeyUpHandler() {

          @Override
          public void onKeyUp(KeyUpEvent event) {
            urlLabel.setHTML(generateUrlAsHtml());
          }
        });
    root.add(new DialogBoxEntry(MESSAGES.regionCode(), regionCodeField, labelWidth));

    prefixField = new TextBox();
    prefixField.addStyleName(APPStyle.getCss().inputField());
    prefixField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);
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
    // HTTPS is the default, so getUrl returns an https URL unless the user turns the switch off.
    httpsSwitch.setSwitchOn(true);
    root.add(new DialogBoxEntry("", httpsSwitch, labelWidth));

    urlLabel = new HTML();
    urlLabel.addStyleName(APPStyle.getCss().label14_17_M());
    urlLabel.addStyleName(APPStyle.getCss().wordBreak());
    urlLabel.getElement().getStyle().setProperty("lineHeight", "32px");
    root.add(new DialogBoxEntry("", urlLabel, labelWidth));

    // Renders the first preview with all placeholders, because no input event has fired yet.
    urlLabel.setHTML(generateUrlAsHtml());

    initWidget(root);
  }

  /**
   * Checks the bucket first and then the region, and returns at the first failure, so only one
   * message is reported; the prefix is optional. Whitespace-only input counts as missing because
   * the text is trimmed first. When setFocus is false, the offending field still gets
   * setFocus(false) instead of being focused.
   */
  public ValidationResult validate(boolean setFocus) {
    if (Strings.isNullOrEmpty(bucketNameField.getText().trim())) {
      bucketNameField.setFocus(setFocus);
      return ValidationResult.createInvalid(MESSAGES.missingBucketName());
    }

    if (Strings.isNullOrEmpty(regionCodeField.getText().trim())) {
      regionCodeField.setFocus(setFocus);
      return ValidationResult.createInvalid(MESSAGES.missingRegionCode());
    }

    return ValidationResult.createValid();
  }

  /**
   * Returns the URL composed from it's parts.
   *
   * @param omitPrefix if set to true the prefix will not be included in the returned URL
   * @return The URL composed from it's parts.
   */
  public String getUrl(boolean omitPrefix) {
    String protocol = httpsSwitch.getValue() ? "https" : "http";
    String prefix = omitPrefix ? "" : getPrefix();

    // The slash is added only for a non-empty prefix, so an empty or omitted prefix leaves no
    // trailing slash after the host.
    if (!prefix.isEmpty()) {
      prefix = "/".concat(prefix);
    }

    return protocol
        + "://"
        + bucketNameField.getText().trim()
        + ".s3."
        + regionCodeField.getText().trim()
        + AWS_DOMAIN
        + prefix;
  }

  /**
   * Trims the prefix text and passes it through Tools.sanitizeObjectStoragePrefix; the preview
   * calls the same helper, so the preview and the URL show the same prefix.
   */
  @Nonnull
  public String getPrefix() {
    return Tools.sanitizeObjectStoragePrefix(prefixField.getText().trim());
  }

  /**
   * Builds the preview as highlighted spans for protocol, bucket, region and prefix, joined by
   * escaped literal text; empty fields show placeholder text in place of their values.
   */
  private SafeHtml generateUrlAsHtml() {
    SafeHtmlBuilder builder = new SafeHtmlBuilder();

    String elementStyle =
        "style=\"background-color: "
            + APPStyle.getCss().gray2()
            + "; padding: 1px 3px 1px 3px; border-radius: 3px\"";

    String protocol = httpsSwitch.getValue() ? "https" : "http";
    // User text is HTML-escaped here because it is later inserted through appendHtmlConstant,
    // which does not escape; the placeholder strings are already written as entities.
    String region =
        regionCodeField.getText().trim().isEmpty() ? "&ltregion-code&gt" : SafeHtmlUtils.htmlEscape(regionCodeField.getText().trim());
    String bucket =
        bucketNameField.getText().trim().isEmpty() ? "&ltbucket-name&gt" : SafeHtmlUtils.htmlEscape(bucketNameField.getText().trim());
    String prefix = Tools.sanitizeObjectStoragePrefix(prefixField.getText().trim());
    // The preview always shows a path segment, with '/[prefix]' as a hint when the sanitized
    // prefix is empty, whereas getUrl leaves the path out in that case.
    String prefixUrl = prefix.isEmpty() ? "/[prefix]" : "/" + SafeHtmlUtils.htmlEscape(prefix);

    builder.appendHtmlConstant("<span " + elementStyle + ">" + protocol + "</span>");
    builder.appendEscaped("://");
    builder.appendHtmlConstant("<span " + elementStyle + ">" + bucket + "</span>");
    builder.appendEscaped(".s3.");
    builder.appendHtmlConstant("<span " + elementStyle + ">" + region + "</span>");
    builder.appendEscaped(AWS_DOMAIN);
    builder.appendHtmlConstant("<span " + elementStyle + ">" + prefixUrl + "</span>");
    return builder.toSafeHtml();
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Bucket name")
    @Description("Label")
    String bucketName();

    @DefaultMessage("Region code")
    @Description("Label")
    String regionCode();

    @DefaultMessage("Prefix")
    @Description("Label")
    String prefix();

    @DefaultMessage("Use HTTPS")
    @Description("Label")
    String useHttps();

    @DefaultMessage("Bucket name is missing")
    @Description("Error message")
    String missingBucketName();

    @DefaultMessage("Amazon S3 region code is missing")
    @Description("Error message")
    String missingRegionCode();
  }
}
