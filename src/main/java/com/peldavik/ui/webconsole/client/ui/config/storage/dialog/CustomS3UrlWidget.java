/*
 * Builds a small form for bucket name, hostname and prefix, with HTTPS and path-style switches,
 * and keeps a highlighted HTML preview of the resulting S3 URL beneath it. Every key-up in the
 * three text boxes and every change of either switch rebuilds the whole preview through
 * generateUrlAsHtml, so the preview always reads the current state of all five inputs. getUrl
 * assembles the plain URL string from that same state, and getPrefix exposes the prefix on its
 * own. validate only checks that bucket and hostname are not blank; it does not check the URL
 * format.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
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
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;

import javax.annotation.Nonnull;

/**
 * Widget to generate custom S3 URL based on the S3 hostname, the bucket name and
 * if HTTPS or HTTP shall be applied and to switch between path-style URLs and regular URL.
 * Has an optional prefix to append at the end of the URL (e.g. for Push tasks).
 * Validates if settings are not empty. Otherwise {@link CustomS3UrlWidget#validate(boolean)}
 * returns invalid. Will not validate the format of the URL itself.
 */
public class CustomS3UrlWidget extends Composite {

    /**
     * Created through GWT deferred binding, so the texts come from the annotated WidgetMessages
     * interface below, with the default messages used where no locale-specific text exists.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private TextBox bucketNameField;
    private TextBox hostnameField;
    private TextBox prefixField;
    private SwitchEntry httpsSwitch;
    private SwitchEntry pathStyleUrlSwitch;

    /**
     * Preview label. The change handlers above dereference it when they fire, and it is assigned
     * later in the constructor, before initWidget.
     */
    private HTML urlLabel;

    /**
     * fieldWidth sets the pixel width of each of the three text boxes. labelWidth is passed to
     * every DialogBoxEntry so the label column lines up.
     */
    public CustomS3UrlWidget(int fieldWidth, int labelWidth) {
        FlowPanel basePanel = new FlowPanel();

        bucketNameField = new TextBox();
        bucketNameField.addStyleName(APPStyle.getCss().inputField());
        bucketNameField.getElement().getStyle().setWidth(fieldWidth, Unit.PX);
        bucketNameField.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                // The whole preview is regenerated, not just this field's part, because
                // generateUrlAsHtml reads every input each time.
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });
        basePanel.add(new DialogBoxEntry(MESSAGES.bucketName(), bucketNameField, labelWidth));

        hostnameField = new TextBox();
        hostnameField.addStyleName(APPStyle.getCss().inputField());
        hostnameField.getElement().getStyle().setWidth(fieldWidth, Unit.PX);
        hostnameField.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });
        basePanel.add(new DialogBoxEntry(MESSAGES.hostname(), hostnameField, labelWidth));

        prefixField = new TextBox();
        prefixField.addStyleName(APPStyle.getCss().inputField());
        prefixField.getElement().getStyle().setWidth(fieldWidth, Unit.PX);
        prefixField.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });
        basePanel.add(new DialogBoxEntry(MESSAGES.prefix(), prefixField, labelWidth));

        httpsSwitch = new SwitchEntry(MESSAGES.useHttps());
        httpsSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });
        // The HTTPS default comes from the dialog's shared constant, so a fresh widget and the
        // dialog agree. The path-style switch keeps whatever initial state SwitchEntry gives it.
        httpsSwitch.setSwitchOn(EditExternalStorageLocationDialogBox.IS_EXTERNAL_URL_HTTPS_DEFAULT);
        pathStyleUrlSwitch = new SwitchEntry(MESSAGES.usePathStyle());
        pathStyleUrlSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                urlLabel.setHTML(generateUrlAsHtml());
            }
        });

        // Both switches sit side by side in one table row. The right padding on the first cell
        // keeps them apart.
        FlexTableExtended switchTable = new FlexTableExtended(0);

        switchTable.setWidget(0, 0, httpsSwitch);
        switchTable.getCellFormatter().getElement(0, 0).getStyle().setPaddingRight(
                APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);

        switchTable.setWidget(0, 1, pathStyleUrlSwitch);

        // An empty label keeps the switch row aligned with the labelled entries above it. The same
        // is done for the preview below.
        basePanel.add(new DialogBoxEntry("", switchTable, labelWidth));

        urlLabel = new HTML();
        urlLabel.addStyleName(APPStyle.getCss().label14_17_M());
        urlLabel.addStyleName(APPStyle.getCss().wordBreak());
        urlLabel.getElement().getStyle().setProperty("lineHeight", "32px");

        basePanel.add(new DialogBoxEntry("", urlLabel, labelWidth));

        // Renders the initial preview so placeholders show before any input. The handlers only run
        // on later key-ups or switch changes.
        urlLabel.setHTML(generateUrlAsHtml());

        initWidget(basePanel);
    }

    /**
     * @return valid if bucket and hostname is filled in. Prefix can be empty.
     */
    public ValidationResult validate(boolean takeFocus) {
        // Trimming makes whitespace-only input count as missing. The bucket is checked before the
        // hostname, so only the first missing field is reported and focused. With takeFocus false,
        // setFocus(false) blurs that field instead.
        if (Strings.isNullOrEmpty(bucketNameField.getText().trim())) {
            bucketNameField.setFocus(takeFocus);
            return ValidationResult.createInvalid(MESSAGES.missingBucketName());
        }

        if (Strings.isNullOrEmpty(hostnameField.getText().trim())) {
            hostnameField.setFocus(takeFocus);
            return ValidationResult.createInvalid(MESSAGES.missingHostname());
        }

        return ValidationResult.createValid();
    }

    /**
     *
     * @param withoutPrefix if set to true then the prefix is not appended to the URL string
     * @return the custom S3 URL based on the settings of this widget
     */
    public String getUrl(boolean withoutPrefix) {
        String protocol = httpsSwitch.getValue() ? "https" : "http";
        String prefix = withoutPrefix ? "" : getPrefix();
        // The slash is added only for a non-empty prefix, so an empty or omitted prefix leaves no
        // trailing slash.
        if (!prefix.isEmpty()) {
            prefix = "/".concat(prefix);
        }
        if (pathStyleUrlSwitch.getValue()) {
            return protocol + "://" + hostnameField.getText().trim() + "/" +
                    bucketNameField.getText().trim() + prefix;
        }
        return protocol + "://" + bucketNameField.getText().trim() + "." +
                 hostnameField.getText().trim() + prefix;
    }

    @Nonnull
    public String getPrefix() {
        // The prefix is trimmed before sanitizing. getUrl and generateUrlAsHtml both go through
        // the same sanitizing call.
        return Tools.sanitizeObjectStoragePrefix(prefixField.getText().trim());
    }

    /**
     * @return Generates a HTML formatted URL string with some highlighted words
     */
    private SafeHtml generateUrlAsHtml() {
        // Inline style attribute placed on every highlighted span, giving each URL part a gray
        // rounded background.
        String cssClasses = "style=\"background-color: " + APPStyle.getCss().gray2() +
                "; padding: 1px 3px 1px 3px; border-radius: 3px\"";

        String protocol = httpsSwitch.getValue() ? "https" : "http";
        // A blank field shows a placeholder instead. User text is escaped here because
        // appendHtmlConstant below inserts strings without escaping.
        String hostname = hostnameField.getText().trim().isEmpty() ?
                "&lthostname&gt" : SafeHtmlUtils.htmlEscape(hostnameField.getText().trim());
        String bucketName = bucketNameField.getText().trim().isEmpty() ?
                "&ltbucket-name&gt" : SafeHtmlUtils.htmlEscape(bucketNameField.getText().trim());
        // Unlike getUrl, the preview always shows a prefix segment. When the sanitized prefix is
        // empty it shows "/[prefix]".
        String prefix = Tools.sanitizeObjectStoragePrefix(prefixField.getText().trim());
        prefix = prefix.isEmpty() ? "/[prefix]" : "/".concat(SafeHtmlUtils.htmlEscape(prefix));

        SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();
        // The protocol is one of two fixed literals, so it goes into the HTML constant unescaped.
        htmlBuilder.appendHtmlConstant("<span " + cssClasses + ">" + protocol + "</span>");
        htmlBuilder.appendEscaped("://");
        if (pathStyleUrlSwitch.getValue()) {
            // path-style URL can be http(s)://{hostname}/{bucketname}
            htmlBuilder.appendHtmlConstant("<span " + cssClasses + ">" + hostname + "</span>");
            htmlBuilder.appendEscaped("/");
            htmlBuilder.appendHtmlConstant("<span " + cssClasses + ">" + bucketName + "</span>");
        } else {
            // regular URL can be http(s)://{bucketname}.{hostname})
            htmlBuilder.appendHtmlConstant("<span " + cssClasses + ">" + bucketName + "</span>");
            htmlBuilder.appendEscaped(".");
            htmlBuilder.appendHtmlConstant("<span " + cssClasses + ">" + hostname + "</span>");
        }
        htmlBuilder.appendHtmlConstant("<span " + cssClasses + ">" + prefix + "</span>");

        return htmlBuilder.toSafeHtml();
    }



    /**
     * Localizable texts. Each default message applies unless a locale-specific translation
     * overrides it.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Bucket name")
        @Description("Label")
        String bucketName();

        @DefaultMessage("S3 Hostname")
        @Description("Label")
        String hostname();

        @DefaultMessage("Prefix")
        @Description("Label")
        String prefix();

        @DefaultMessage("Use HTTPS")
        @Description("Label")
        String useHttps();

        @DefaultMessage("Use path-style URL")
        @Description("Label")
        String usePathStyle();

        @DefaultMessage("Bucket name is missing")
        @Description("Error message")
        String missingBucketName();

        @DefaultMessage("S3 hostname is missing")
        @Description("Error message")
        String missingHostname();
    }
}
