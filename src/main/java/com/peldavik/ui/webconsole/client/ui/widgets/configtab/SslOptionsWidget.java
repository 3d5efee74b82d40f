/*
 * Lets the user pick one of four SSL modes and enter the matching CA, client certificate, private
 * key or PKCS#12 values, each as PEM text or as a file path. setData stores the loaded
 * SslCertificates, selects the mode implied by which values are set and rebuilds the text areas
 * for that mode; extractData reads back only the fields the selected mode shows.
 * validateAndGetMessage compares against the same stored data, because a field still holding its
 * original file path is accepted without a PEM check. PEM secrets are masked with a placeholder
 * that is mapped back to the stored value on read, and every mode or text change notifies the
 * registered observers.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEventHandler;

import javax.annotation.Nullable;

public class SslOptionsWidget extends Composite {
  /**
   * Holder for the four SSL inputs, each either PEM text or a file path. Any of them may be null,
   * and the getters turn null into an empty string so callers can test with isEmpty.
   */
  public static class SslCertificates {
    private String caContainerOrFile;
    private String certContainerOrFile;
    private String keyContainerOrFile;
    private String pkcs12ContainerOrFile;

    public static class Builder {
      private String caContainerOrFile;
      private String certContainerOrFile;
      private String keyContainerOrFile;
      private String pkcs12ContainerOrFile;

      public Builder caContainerOrFile(String caContainerOrFile) {
        this.caContainerOrFile = caContainerOrFile;
        return this;
      }

      public Builder certContainerOrFile(String certContainerOrFile) {
        this.certContainerOrFile = certContainerOrFile;
        return this;
      }

      public Builder keyContainerOrFile(String keyContainerOrFile) {
        this.keyContainerOrFile = keyContainerOrFile;
        return this;
      }

      public Builder pkcs12ContainerOrFile(String pkcs12ContainerOrFile) {
        this.pkcs12ContainerOrFile = pkcs12ContainerOrFile;
        return this;
      }

      public SslCertificates build() {
        return new SslCertificates(this);
      }
    }

    private SslCertificates(Builder builder) {
      this.caContainerOrFile = builder.caContainerOrFile;
      this.certContainerOrFile = builder.certContainerOrFile;
      this.keyContainerOrFile = builder.keyContainerOrFile;
      this.pkcs12ContainerOrFile = builder.pkcs12ContainerOrFile;
    }

    public String getCaContainerOrEmpty() {
      return caContainerOrFile == null ? "" : caContainerOrFile;
    }

    public String getCertContainerOrEmpty() {
      return certContainerOrFile == null ? "" : certContainerOrFile;
    }

    public String getKeyContainerOrEmpty() {
      return keyContainerOrFile == null ? "" : keyContainerOrFile;
    }

    public String getPkcs12ContainerOrEmpty() {
      return pkcs12ContainerOrFile == null ? "" : pkcs12ContainerOrFile;
    }

    /**
     * Treats a value as PEM only when both the BEGIN and END marker prefixes appear somewhere in
     * it; any other non-empty value is handled in this widget as a file path. The value must not
     * be null, since contains is called on it directly.
     */
    public static boolean isPemCertificate(String value) {
      return value.contains("-----BEGIN ") && value.contains("-----END ");
    }

    /**
     * True only when all four values are null or empty. setData uses this to drop an all-empty
     * set, so the widget then behaves as if no data were stored.
     */
    public boolean isEmpty() {
      return Strings.isNullOrEmpty(caContainerOrFile)
          && Strings.isNullOrEmpty(certContainerOrFile)
          && Strings.isNullOrEmpty(keyContainerOrFile)
          && Strings.isNullOrEmpty(pkcs12ContainerOrFile);
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("SSL certificates")
    String sslMode();

    @DefaultMessage("Server authentication with system CA")
    String systemCa();

    @DefaultMessage("Server authentication with custom CA")
    String customCa();

    @DefaultMessage("Certificate-based client authentication (archive file format)")
    String clientBasedArchivedCertificate();

    @DefaultMessage("Certificate-based client authentication")
    String clientBasedCertificate();

    @DefaultMessage("CA (PEM format)")
    String caTitle();

    @DefaultMessage("Certificate (PKCS#12 converted to PEM format)")
    String pkcs12Title();

    @DefaultMessage("Certificate (PEM format)")
    String certificateTitle();

    @DefaultMessage("Private key (PEM format)")
    String privateKeyTitle();

    @DefaultMessage("CA file path")
    String caPathTitle();

    @DefaultMessage("PKCS#12 certificate file path")
    String pkcs12PathTitle();

    @DefaultMessage("Certificate file path")
    String certificatePathTitle();

    @DefaultMessage("Private key file path")
    String privateKeyPathTitle();

    @DefaultMessage("Invalid PEM format for {0}")
    String invalidPemFormat(String fieldName);
  }

  public interface Resources extends ClientBundle {
    @Source("css/SslOptionsWidget.css")
    Css css();

    public interface Css extends CssResource {
      String sslModeListBox();

      String formTextArea();
    }
  }

  /**
   * The order of the constants fixes the order of the list box entries, and each name is stored as
   * the item value that valueOf later reads back.
   */
  public enum SslMode {
    SYSTEM_CA,
    CUSTOM_CA,
    CLIENT_BASED_ARCHIVED_CERTIFICATE,
    CLIENT_BASED_CERTIFICATE
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  public static final Resources.Css CSS = RES.css();

  // Shown in place of PEM contents of the secret fields.
  private static final String SECRET_PLACEHOLDER = "*******";

  static {
    // Injects the stylesheet once, when the class loads, so the CSS class names work before any
    // widget is built.
    CSS.ensureInjected();
  }

  /**
   * Fires with a null payload whenever the mode selection or the text of any field changes.
   */
  private final Observable<Void> changeEntriesObservable = Observable.createObservable();
  private ListBoxExtended sslModeListBox;
  private VerticalPanel sslModeContainer;
  private TextAreaWithEvent caField;
  private TextAreaWithEvent pkcs12CertField;
  private TextAreaWithEvent certField;
  private TextAreaWithEvent privateKeyField;
  /**
   * Last data passed to setData, or null when that data was empty. It is used to refill fields, to
   * unmask secrets and to accept file paths the user left unchanged.
   */
  private SslCertificates sslCertificates;

  public SslOptionsWidget() {
    VerticalPanel panel = new VerticalPanel();

    sslModeListBox = new ListBoxExtended();
    sslModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    sslModeListBox.addStyleName(CSS.sslModeListBox());
    for (SslMode sslMode : SslMode.values()) {
      sslModeListBox.addItem(convertToText(sslMode), sslMode.name());
    }
    // The fields are rebuilt before observers are notified, so observers already see the fields of
    // the new mode.
    sslModeListBox.addChangeHandler(
        new ChangeHandler() {
          @Override
          public void onChange(ChangeEvent event) {
            setupModeContainer();
            changeEntriesObservable.notifyObservers(null);
          }
        });
    panel.add(
        new ConfigEntry(
            MESSAGES.sslMode(), sslModeListBox, APPStyle.getCss().marginBetweenConfigEntryRows()));

    sslModeContainer = new VerticalPanel();
    panel.add(sslModeContainer);

    initWidget(panel);
  }

  public HandlerRegistration addChangeEntriesObserver(Observer<Void> observer) {
    return changeEntriesObservable.registerObserver(observer);
  }

  /**
   * Takes a non-null value. The mode is derived from the argument rather than the nulled field; an
   * empty set has no CA and so selects SYSTEM_CA. setupModeContainer runs after the selection is
   * set, so it builds the fields for that mode.
   */
  public void setData(SslCertificates sslCertificates) {
    this.sslCertificates = sslCertificates.isEmpty() ? null : sslCertificates;
    sslModeListBox.setSelectedValue(determineSslMode(sslCertificates).name());

    setupModeContainer();
  }

  /**
   * First works out, for each field, whether it still holds the stored file path unchanged; such a
   * field skips the PEM check, so an untouched path passes. Then it checks the fields of the
   * selected mode in display order, focuses the first one that fails and returns its message.
   * Example: the stored key is PEM and the field shows the placeholder, so getHiddenKeyValue
   * returns the stored PEM and the check passes.
   */
  public ValidationResult validateAndGetMessage() {
    boolean caFieldPathUnchanged =
        sslCertificates != null
            && !sslCertificates.getCaContainerOrEmpty().isEmpty()
            && !SslCertificates.isPemCertificate(sslCertificates.getCaContainerOrEmpty())
            && caField != null
            && caField.getText().trim().equals(sslCertificates.getCaContainerOrEmpty());
    boolean pkcs12FieldPathUnchanged =
        sslCertificates != null
            && !sslCertificates.getPkcs12ContainerOrEmpty().isEmpty()
            && !SslCertificates.isPemCertificate(sslCertificates.getPkcs12ContainerOrEmpty())
            && pkcs12CertField != null
            && pkcs12CertField.getText().trim().equals(sslCertificates.getPkcs12ContainerOrEmpty());
    boolean certFieldPathUnchanged =
        sslCertificates != null
            && !sslCertificates.getCertContainerOrEmpty().isEmpty()
            && !SslCertificates.isPemCertificate(sslCertificates.getCertContainerOrEmpty())
            && certField != null
            && certField.getText().trim().equals(sslCertificates.getCertContainerOrEmpty());
    boolean keyFieldPathUnchanged =
        sslCertificates != null
            && !sslCertificates.getKeyContainerOrEmpty().isEmpty()
            && !SslCertificates.isPemCertificate(sslCertificates.getKeyContainerOrEmpty())
            && privateKeyField != null
            && privateKeyField.getText().trim().equals(sslCertificates.getKeyContainerOrEmpty());

    SslMode sslMode = SslMode.valueOf(sslModeListBox.getSelectedValueAsString());
    switch (sslMode) {
      case SYSTEM_CA:
        break;
      case CUSTOM_CA:
        if (!caFieldPathUnchanged
            && (Strings.isNullOrEmpty(caField.getText().trim())
                || !SslCertificates.isPemCertificate(caField.getText().trim()))) {
          caField.setFocus(true);
          return ValidationResult.createInvalid(MESSAGES.invalidPemFormat("CA"));
        }
        break;
      case CLIENT_BASED_ARCHIVED_CERTIFICATE:
        if (!caFieldPathUnchanged
            && (Strings.isNullOrEmpty(caField.getText().trim())
                || !SslCertificates.isPemCertificate(caField.getText().trim()))) {
          caField.setFocus(true);
          return ValidationResult.createInvalid(MESSAGES.invalidPemFormat("CA"));
        }

        // The PEM check runs on the unmasked value, so an unedited placeholder is valid whenever
        // the stored PKCS#12 value is PEM.
        if (!pkcs12FieldPathUnchanged
            && (Strings.isNullOrEmpty(pkcs12CertField.getText().trim())
                || !SslCertificates.isPemCertificate(getHiddenPkcs12Value()))) {
          pkcs12CertField.setFocus(true);
          return ValidationResult.createInvalid(MESSAGES.invalidPemFormat("certificate"));
        }
        break;
      case CLIENT_BASED_CERTIFICATE:
        if (!caFieldPathUnchanged
            && (Strings.isNullOrEmpty(caField.getText().trim())
                || !SslCertificates.isPemCertificate(caField.getText().trim()))) {
          caField.setFocus(true);
          return ValidationResult.createInvalid(MESSAGES.invalidPemFormat("CA"));
        }
        if (!certFieldPathUnchanged
            && (Strings.isNullOrEmpty(certField.getText().trim())
                || !SslCertificates.isPemCertificate(certField.getText().trim()))) {
          certField.setFocus(true);
          return ValidationResult.createInvalid(MESSAGES.invalidPemFormat("certificate"));
        }

        // Same unmasking as for PKCS#12: an unedited placeholder stands for the stored key.
        if (!keyFieldPathUnchanged
            && (Strings.isNullOrEmpty(privateKeyField.getText().trim())
                || !SslCertificates.isPemCertificate(getHiddenKeyValue()))) {
          privateKeyField.setFocus(true);
          return ValidationResult.createInvalid(MESSAGES.invalidPemFormat("private key"));
        }
        break;
      default:
        throw new IllegalStateException("Unknown SSL mode: " + sslMode.name());
    }

    return ValidationResult.createValid();
  }

  /**
   * Only the fields of the selected mode are copied. Choosing SYSTEM_CA therefore yields an
   * all-null set that isEmpty reports as empty, and masked secrets come back as their stored
   * values.
   */
  public SslCertificates extractData() {
    SslCertificates.Builder builder = new SslCertificates.Builder();

    SslMode sslMode = SslMode.valueOf(sslModeListBox.getSelectedValueAsString());
    switch (sslMode) {
      case SYSTEM_CA:
        break;
      case CUSTOM_CA:
        builder.caContainerOrFile(caField == null ? null : caField.getText().trim());
        break;
      case CLIENT_BASED_ARCHIVED_CERTIFICATE:
        builder.caContainerOrFile(caField == null ? null : caField.getText().trim());
        builder.pkcs12ContainerOrFile(getHiddenPkcs12Value());
        break;
      case CLIENT_BASED_CERTIFICATE:
        builder.caContainerOrFile(caField == null ? null : caField.getText().trim());
        builder.certContainerOrFile(certField == null ? null : certField.getText().trim());
        builder.keyContainerOrFile(getHiddenKeyValue());
        break;
      default:
        throw new IllegalStateException("Unknown SSL mode: " + sslMode.name());
    }

    return builder.build();
  }

  /**
   * Applies to the list box and to whichever fields exist at the moment of the call.
   */
  public void setEnabled(boolean enabled) {
    sslModeListBox.setEnabled(enabled);
    if (caField != null) {
      caField.setEnabled(enabled);
    }
    if (pkcs12CertField != null) {
      pkcs12CertField.setEnabled(enabled);
    }
    if (certField != null) {
      certField.setEnabled(enabled);
    }
    if (privateKeyField != null) {
      privateKeyField.setEnabled(enabled);
    }
  }

  /**
   * A missing CA gives SYSTEM_CA regardless of the other values. With a CA set, a certificate and
   * key pair wins over PKCS#12, and a CA alone gives CUSTOM_CA. Example: CA, cert, key and PKCS#12
   * all set gives CLIENT_BASED_CERTIFICATE, while CA plus PKCS#12 only gives
   * CLIENT_BASED_ARCHIVED_CERTIFICATE.
   */
  private SslMode determineSslMode(SslCertificates sslCertificates) {
    if (sslCertificates == null || Strings.isNullOrEmpty(sslCertificates.getCaContainerOrEmpty())) {
      return SslMode.SYSTEM_CA;
    } else {
      if (!Strings.isNullOrEmpty(sslCertificates.getKeyContainerOrEmpty())
          && !Strings.isNullOrEmpty(sslCertificates.getCertContainerOrEmpty())) {
        return SslMode.CLIENT_BASED_CERTIFICATE;
      }

      if (!Strings.isNullOrEmpty(sslCertificates.getPkcs12ContainerOrEmpty())) {
        return SslMode.CLIENT_BASED_ARCHIVED_CERTIFICATE;
      }

      return SslMode.CUSTOM_CA;
    }
  }

  /**
   * Clears and rebuilds the fields for the selected mode. SYSTEM_CA has no case here, so its
   * container stays empty.
   */
  private void setupModeContainer() {
    sslModeContainer.clear();

    String caValue = null;
    String certValue = null;
    String pkcs12Value = null;
    String keyValue = null;

    SslMode mode = determineSslMode(sslCertificates);
    SslMode selectedMode = SslMode.valueOf(sslModeListBox.getSelectedValueAsString());

    // Stored values are shown only when the selected mode is the one the stored data implies.
    // Picking another mode in the list shows empty fields, and picking the original mode again
    // restores the stored values.
    if (sslCertificates != null && mode == selectedMode) {
      caValue = sslCertificates.getCaContainerOrEmpty();
      pkcs12Value = sslCertificates.getPkcs12ContainerOrEmpty();
      certValue = sslCertificates.getCertContainerOrEmpty();
      keyValue = sslCertificates.getKeyContainerOrEmpty();
    }

    switch (selectedMode) {
      case CUSTOM_CA:
        caField =
            createFieldAndAddConfigEntryToContainer(
                MESSAGES.caTitle(), MESSAGES.caPathTitle(), caValue, sslModeContainer);
        caField.setText(caValue);
        break;
      case CLIENT_BASED_ARCHIVED_CERTIFICATE:
        caField =
            createFieldAndAddConfigEntryToContainer(
                MESSAGES.caTitle(), MESSAGES.caPathTitle(), caValue, sslModeContainer);
        caField.setText(caValue);
        pkcs12CertField =
            createFieldAndAddConfigEntryToContainer(
                MESSAGES.pkcs12Title(), MESSAGES.pkcs12PathTitle(), pkcs12Value, sslModeContainer);
        // A PEM value is shown as the placeholder so the secret is not displayed, while a file
        // path is shown as it is.
        pkcs12CertField.setText(
            Strings.isNullOrEmpty(pkcs12Value)
                ? ""
                : SslCertificates.isPemCertificate(pkcs12Value) ? SECRET_PLACEHOLDER : pkcs12Value);
        break;
      case CLIENT_BASED_CERTIFICATE:
        caField =
            createFieldAndAddConfigEntryToContainer(
                MESSAGES.caTitle(), MESSAGES.caPathTitle(), caValue, sslModeContainer);
        caField.setText(caValue);
        certField =
            createFieldAndAddConfigEntryToContainer(
                MESSAGES.certificateTitle(),
                MESSAGES.certificatePathTitle(),
                certValue,
                sslModeContainer);
        certField.setText(certValue);
        privateKeyField =
            createFieldAndAddConfigEntryToContainer(
                MESSAGES.privateKeyTitle(),
                MESSAGES.privateKeyPathTitle(),
                keyValue,
                sslModeContainer);
        privateKeyField.setText(
            Strings.isNullOrEmpty(keyValue)
                ? ""
                : SslCertificates.isPemCertificate(keyValue) ? SECRET_PLACEHOLDER : keyValue);
        break;
    }
  }

  private String convertToText(SslMode sslMode) {
    switch (sslMode) {
      case SYSTEM_CA:
        return MESSAGES.systemCa();
      case CUSTOM_CA:
        return MESSAGES.customCa();
      case CLIENT_BASED_ARCHIVED_CERTIFICATE:
        return MESSAGES.clientBasedArchivedCertificate();
      case CLIENT_BASED_CERTIFICATE:
        return MESSAGES.clientBasedCertificate();
      default:
        throw new IllegalStateException("Unknown SSL mode: " + sslMode);
    }
  }

  /**
   * Returns the stored PKCS#12 value when the field holds only the placeholder and data is stored,
   * and otherwise the trimmed field text. Returns null when the field was never created.
   */
  @Nullable
  private String getHiddenPkcs12Value() {
    return pkcs12CertField == null
        ? null
        : pkcs12CertField.getText().trim().equals(SECRET_PLACEHOLDER) && sslCertificates != null
            ? sslCertificates.getPkcs12ContainerOrEmpty()
            : pkcs12CertField.getText().trim();
  }

  /**
   * Same unmasking as getHiddenPkcs12Value, applied to the private key field.
   */
  @Nullable
  private String getHiddenKeyValue() {
    return privateKeyField == null
        ? null
        : privateKeyField.getText().trim().equals(SECRET_PLACEHOLDER) && sslCertificates != null
            ? sslCertificates.getKeyContainerOrEmpty()
            : privateKeyField.getText().trim();
  }

  /**
   * Builds a text area and wraps it in a ConfigEntry, which is titled as a file path when the
   * initial value is non-empty and not PEM; the entry is added to the panel. The caller sets the
   * field text afterwards.
   */
  private TextAreaWithEvent createFieldAndAddConfigEntryToContainer(
      String title, String pathTitle, String value, VerticalPanel panel) {
    TextAreaWithEvent field = new TextAreaWithEvent();
    field.addStyleName(APPStyle.getCss().inputField());
    field.addStyleName(CSS.formTextArea());
    // Turns off browser spell checking, which would otherwise underline PEM and path text.
    field.getElement().setAttribute("spellcheck", "false");

    ConfigEntry configEntry =
        new ConfigEntry(
            (!Strings.isNullOrEmpty(value) && !SslCertificates.isPemCertificate(value))
                ? pathTitle
                : title,
            field,
            APPStyle.getCss().marginBetweenConfigEntryRows());
    // On each edit the path title stays only while the text still equals the initial path, and any
    // other text switches to the PEM title. The value used here is captured for each field when
    // that field is created.
    field.addTextChangeEventHandler(
        new TextChangeEventHandler() {
          @Override
          public void onTextChange(TextChangeEvent event) {
            boolean isPathUnchanged =
                !Strings.isNullOrEmpty(value)
                    && !SslCertificates.isPemCertificate(value)
                    && field.getText().trim().equals(value);
            configEntry.setTitle(isPathUnchanged ? pathTitle : title);
            changeEntriesObservable.notifyObservers(null);
          }
        });
    panel.add(configEntry);
    return field;
  }
}
