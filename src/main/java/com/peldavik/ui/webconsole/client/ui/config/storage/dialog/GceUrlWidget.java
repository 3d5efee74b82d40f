/*
 * Collects a storage bucket name, an optional prefix and an HTTP/HTTPS choice, and shows a live
 * preview of the bucket URL they form. Each key-up in either text field and each change of the
 * switch re-renders the preview through generateUrlAsHtml, which reads the current value of all
 * three inputs, so the widget keeps no state beyond the inputs themselves. getUrl builds the plain
 * URL from the same trimmed inputs, while validate checks only that a bucket name was entered.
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

public class GceUrlWidget extends Composite {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Appended straight after the bucket name, so the bucket becomes part of the host name, e.g.
     * bucket "logs" gives the host "logs.storage.googleapis.com".
     */
    public static final String GCE_DOMAIN = ".storage.googleapis.com";

    private TextBox bucketNameField;
    private TextBox prefixField;
    private SwitchEntry httpsSwitch;
    private HTML urlLabel;

    public GceUrlWidget(int widgetWidth, int switchWidth) {
        FlowPanel entries = new FlowPanel();

        bucketNameField = new TextBox();
        bucketNameField.addStyleName(APPStyle.getCss().inputField());
        bucketNameField.getElement().getStyle().setWidth(widgetWidth, Style.Unit.PX);
        // Re-rendering on every key-up keeps the preview in step with typing rather than waiting
        // for the field to lose focus.
        bucketNameField.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });
        entries.add(new DialogBoxEntry(MESSAGES.bucketName(), bucketNameField, switchWidth));

        prefixField = new TextBox();
        prefixField.addStyleName(APPStyle.getCss().inputField());
        prefixField.getElement().getStyle().setWidth(widgetWidth, Style.Unit.PX);
        prefixField.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });
        entries.add(new DialogBoxEntry(MESSAGES.prefix(), prefixField, switchWidth));

        httpsSwitch = new SwitchEntry(MESSAGES.useHttps());
        httpsSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean newValue) {
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });
        // HTTPS is the starting choice, so a fresh widget previews and returns https URLs until
        // the switch is turned off.
        httpsSwitch.setSwitchOn(true);
        entries.add(new DialogBoxEntry("", httpsSwitch, switchWidth));

        urlLabel = new HTML();
        urlLabel.addStyleName(APPStyle.getCss().label14_17_M());
        urlLabel.addStyleName(APPStyle.getCss().wordBreak());
        urlLabel.getElement().getStyle().setProperty("lineHeight", "32px");
        entries.add(new DialogBoxEntry("", urlLabel, switchWidth));

        // Renders once at construction so the placeholder URL is visible before the user types
        // anything.
        urlLabel.setHTML(generateUrlAsHtml());

        initWidget(entries);
    }

    /**
     * Only the bucket name is checked, and a name of only spaces counts as missing because it is
     * trimmed first; on failure focus moves to the bucket field, with the scroll flag passed on to
     * setFocus.
     */
    public ValidationResult validate(boolean scroll) {
        if (Strings.isNullOrEmpty(bucketNameField.getText().trim())) {
            bucketNameField.setFocus(scroll);
            return ValidationResult.createInvalid(MESSAGES.missingBucketName());
        }
        return ValidationResult.createValid();
    }

    /**
     * Returns the full compiled URL with or without the prefix
     * @param omitPrefix - true if the prefix shall be left out of the URL
     */
    public String getUrl(boolean omitPrefix) {
        String protocol = httpsSwitch.getValue() ? "https" : "http";
        String prefix = "";
        if (!omitPrefix) {
            prefix = getPrefix();
            if (!prefix.isEmpty()) {
                prefix = "/" + prefix;
            }
        }
        return protocol + "://" + bucketNameField.getText().trim() + GCE_DOMAIN + prefix;
    }

    @Nonnull
    public String getPrefix() {
        // Trims the raw text and runs it through Tools.sanitizeObjectStoragePrefix, so getUrl and
        // the caller see the same processed value that the preview shows.
        return Tools.sanitizeObjectStoragePrefix(prefixField.getText().trim());
    }

    private SafeHtml generateUrlAsHtml() {
        final String backgroundAndBorder =
                "style=\"background-color: " +
                    APPStyle.getCss().gray2() +
                    "; padding: 1px 3px 1px 3px; border-radius: 3px\"";

        String protocol = httpsSwitch.getValue() ? "https" : "http";
        // An empty bucket name shows a placeholder; a real name is escaped here because
        // appendHtmlConstant below inserts its text unescaped.
        String bucketName = bucketNameField.getText().trim().isEmpty()
                ? "&ltbucket-name&gt"
                : SafeHtmlUtils.htmlEscape(bucketNameField.getText().trim());
        String prefix = Tools.sanitizeObjectStoragePrefix(prefixField.getText().trim());
        // As with the bucket name, an empty prefix shows a "[prefix]" hint and a real one is
        // escaped before being placed inside raw HTML.
        String prefixLabel = prefix.isEmpty() ? "/[prefix]" : "/" + SafeHtmlUtils.htmlEscape(prefix);

        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        // Each variable part gets its own gray rounded span so it stands out from the fixed "://"
        // and domain text; the protocol is only ever "http" or "https", so it needs no escaping.
        sb.appendHtmlConstant(
                "<span " + backgroundAndBorder + ">" + protocol + "</span>");
        sb.appendEscaped("://");
        sb.appendHtmlConstant(
                "<span " + backgroundAndBorder + ">" + bucketName + "</span>");
        sb.appendEscaped(GCE_DOMAIN);
        sb.appendHtmlConstant(
                "<span " + backgroundAndBorder + ">" + prefixLabel + "</span>");
        return sb.toSafeHtml();
    }

    /**
     * GWT.create in MESSAGES generates the implementation, with the default messages as the texts
     * when no translation is supplied.
     */
    public interface WidgetMessages extends Messages {

        @Description("Label")
        @DefaultMessage("Bucket name")
        String bucketName();

        @Description("Label")
        @DefaultMessage("Prefix")
        String prefix();

        @Description("Label")
        @DefaultMessage("Use HTTPS")
        String useHttps();

        @Description("Error message")
        @DefaultMessage("Bucket name is missing")
        String missingBucketName();
    }
}
