/*
 * A GWT form for S3-compatible storage settings, used either to create a new location or to edit
 * an existing one. In NEW mode the user picks a provider in a list box, and that choice decides
 * which one of three URL sub-widgets is visible, validated and read. In EDIT mode the provider
 * controls are hidden, and a read-only label shows the URL from the data passed to
 * setExternalStorageLocationS3Data. Each visibility change notifies observers registered through
 * addShowCenteredObserver, so the host dialog can re-center. validate, extractS3Bucket and
 * extractExternalStorageS3 read the current field contents, and in EDIT mode the setter must be
 * called before extractExternalStorageS3.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationS3;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.S3Bucket;

public class S3BucketWidget extends Composite {

  /**
   * The constant names are stored as list box item values and parsed back with valueOf. A new
   * constant needs a case in convertToMenuText and in every switch here, or those switches throw
   * IllegalStateException.
   */
  public enum S3CompatibleStorageType {
    CUSTOM,
    AWS,
    GCS
  }

  /**
   * GWT generates the implementation through GWT.create, and the DefaultMessage text is used when
   * a locale has no translation.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Bucket URL")
    @Description("Label")
    String s3Url();

    @DefaultMessage("Access key")
    @Description("Label")
    String s3AccessKeyId();

    @DefaultMessage("Secret key")
    @Description("Label")
    String s3AccessKeySecret();

    @DefaultMessage("Location name is missing")
    @Description("Error message")
    String missingName();

    @DefaultMessage("Invalid name, must not contain empty spaces")
    @Description("Error message")
    String invalidName();

    @DefaultMessage("Bucket URL is missing")
    @Description("Error message")
    String missingS3Url();

    @DefaultMessage("Invalid URL address")
    @Description("Error message")
    String invalidS3Url();

    @DefaultMessage("Access key is missing")
    @Description("Error message")
    String missingAccessKeyId();

    @DefaultMessage("Secret key is missing")
    @Description("Error message")
    String missingAccessKeySecret();

    @DefaultMessage("Storage provider")
    @Description("Error message")
    String storageProvider();

    @DefaultMessage("Amazon S3")
    @Description("Menu item")
    String aws();

    @DefaultMessage("Google Cloud Storage")
    @Description("Menu item")
    String gcs();

    @DefaultMessage("Custom")
    @Description("Menu item")
    String custom();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Fires with a null payload whenever the set of visible entries may have changed, so the form
   * may have changed size.
   */
  private final Observable<Void> showCenteredObservable = Observable.<Void>createObservable();

  private ListBoxExtended storageProviderListBox;
  private DialogBoxEntry storageProviderEntry;
  private CustomS3UrlWidget customS3ServiceEntry;
  private AwsUrlWidget awsServiceEntry;
  private GceUrlWidget gceServiceEntry;
  private HTML objectStorageUrlLabel;
  private DialogBoxEntry objectStorageUrlEntry;
  private TextBox s3AccessKeyIdField;
  /**
   * Holds the secret key in a password box. It is compared and read the same way as the access key
   * field.
   */
  private PasswordTextBoxSecuredWithFocus S3AccessKeySecretField;

  // mode the widget is used in: NEW or EDIT
  private OperationType mode;
  /**
   * Only read in EDIT mode, where it supplies the URL. It stays null until
   * setExternalStorageLocationS3Data is called.
   */
  private ExternalStorageLocationS3 externalStorageLocationS3Data;

  public S3BucketWidget(int width,
                        int entryWidth,
                        // mode can be: NEW or EDIT
                        OperationType mode) {

    // setVisibilities only handles these two modes, so any other mode is rejected here instead of
    // leaving every entry in an undefined visibility state.
    Preconditions.checkArgument(mode == OperationType.NEW || mode == OperationType.EDIT,
                  "Unsupported S3BucketWidget mode: " + mode);
    this.mode = mode;

    FlowPanel panel = new FlowPanel();

    storageProviderListBox = new ListBoxExtended();
    storageProviderListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    storageProviderListBox.getElement().getStyle().setWidth(width, Style.Unit.PX);
    // The item value is the enum name, which every valueOf call in this class turns back into a
    // constant. The visible text comes from convertToMenuText and can be localized freely.
    storageProviderListBox.addItem(convertToMenuText(S3CompatibleStorageType.CUSTOM),
                                   S3CompatibleStorageType.CUSTOM.name());
    storageProviderListBox.addItem(convertToMenuText(S3CompatibleStorageType.AWS),
                                   S3CompatibleStorageType.AWS.name());
    storageProviderListBox.addItem(convertToMenuText(S3CompatibleStorageType.GCS),
                                   S3CompatibleStorageType.GCS.name());
    // Switching provider swaps which URL sub-widget is shown. setVisibilities already notifies
    // observers, and this handler notifies them again, so each change produces two notifications.
    storageProviderListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        setVisibilities(mode);
        showCenteredObservable.notifyObservers(null);
      }
    });
    storageProviderEntry =
        new DialogBoxEntry(MESSAGES.storageProvider(), storageProviderListBox, entryWidth);
    panel.add(storageProviderEntry);

    customS3ServiceEntry = new CustomS3UrlWidget(width, entryWidth);
    panel.add(customS3ServiceEntry);

    awsServiceEntry = new AwsUrlWidget(width, entryWidth);
    panel.add(awsServiceEntry);

    gceServiceEntry = new GceUrlWidget(width, entryWidth);
    panel.add(gceServiceEntry);

    objectStorageUrlLabel = new HTML();
    objectStorageUrlLabel.addStyleName(APPStyle.getCss().label14_17_M());
    objectStorageUrlLabel.addStyleName(APPStyle.getCss().wordBreak());
    objectStorageUrlLabel.getElement().getStyle().setMarginTop(7, Style.Unit.PX);
    // The URL label is visible only in EDIT mode, where the URL cannot be changed.
    objectStorageUrlEntry =
        new DialogBoxEntry("Storage URL", objectStorageUrlLabel, entryWidth);
    panel.add(objectStorageUrlEntry);

    s3AccessKeyIdField = new TextBox();
    s3AccessKeyIdField.addStyleName(APPStyle.getCss().inputField());
    s3AccessKeyIdField.getElement().getStyle().setWidth(width, Style.Unit.PX);
    panel.add(new DialogBoxEntry(MESSAGES.s3AccessKeyId(), s3AccessKeyIdField, entryWidth));

    S3AccessKeySecretField = new PasswordTextBoxSecuredWithFocus();
    S3AccessKeySecretField.addStyleName(APPStyle.getCss().inputField());
    S3AccessKeySecretField.getElement().getStyle().setWidth(width, Style.Unit.PX);
    panel.add(new DialogBoxEntry(MESSAGES.s3AccessKeySecret(), S3AccessKeySecretField, entryWidth));

    initWidget(panel);

    // Sets the starting layout for the mode. No observer can be registered yet, because the
    // observable is private and newly created, so this notification reaches nobody.
    setVisibilities(mode);
  }

  public HandlerRegistration addShowCenteredObserver(Observer<Void> observer) {
    return showCenteredObservable.registerObserver(observer);
  }

  /**
   * @param externalStorageLocationS3Data stored by reference, not copied
   */
  public void setExternalStorageLocationS3Data(ExternalStorageLocationS3 externalStorageLocationS3Data) {
    // Kept by reference, so later changes to the object show up in getExternalStorageLocationS3Url
    // in EDIT mode.
    this.externalStorageLocationS3Data = externalStorageLocationS3Data;

    setVisibilities(mode);

    // A null URL or access key is shown as an empty string. The secret on the following line is
    // passed to its box as is.
    objectStorageUrlLabel.setText(externalStorageLocationS3Data.getUrl() != null ?
                                  externalStorageLocationS3Data.getUrl() : "");
    s3AccessKeyIdField.setText(externalStorageLocationS3Data.getAccessKeyId() != null ?
                               externalStorageLocationS3Data.getAccessKeyId() : "");
    S3AccessKeySecretField.setText(externalStorageLocationS3Data.getAccessKeySecret());
  }

  /**
   * Returns the first failure found. The focus flag is forwarded so the failing field can take
   * focus. Example: in NEW mode with AWS selected, if the AWS URL is valid but the access key is
   * empty, the key field gets focus and missingAccessKeyId is returned.
   */
  public ValidationResult validate(boolean focus) {
    // In EDIT mode the URL comes fixed from the stored data, so only the two key fields are
    // checked.
    if (mode == OperationType.NEW) {
      S3CompatibleStorageType type =
          S3CompatibleStorageType.valueOf(storageProviderListBox.getSelectedValueAsString());
      switch (type) {
        case CUSTOM:
          ValidationResult urlValidation = customS3ServiceEntry.validate(focus);
          if (!urlValidation.isValid()) {
            return urlValidation;
          }
          break;
        case AWS:
          urlValidation = awsServiceEntry.validate(focus);
          if (!urlValidation.isValid()) {
            return urlValidation;
          }
          break;
        case GCS:
          urlValidation = gceServiceEntry.validate(focus);
          if (!urlValidation.isValid()) {
            return urlValidation;
          }
          break;
          default:
            throw new IllegalStateException("Unknown bucket service type: " + type);
      }
    }
    // Only null or empty fails here, so a key made of spaces passes.
    if (Strings.isNullOrEmpty(s3AccessKeyIdField.getText())) {
      // The flag goes straight to setFocus. For a GWT TextBox, false blurs the field instead of
      // leaving its focus alone.
      s3AccessKeyIdField.setFocus(focus);
      return ValidationResult.createInvalid(MESSAGES.missingAccessKeyId());
    }
    if (Strings.isNullOrEmpty(S3AccessKeySecretField.getText())) {
      S3AccessKeySecretField.setFocus(focus);
      return ValidationResult.createInvalid(MESSAGES.missingAccessKeySecret());
    }

    return ValidationResult.createValid();
  }

  public String getAccessKeyId() {
    return s3AccessKeyIdField.getText();
  }

  public String getAccessKeySecret() {
    return S3AccessKeySecretField.getText();
  }

  /**
   * Builds the bucket with the URL variant from getUrl(true) plus the provider prefix. It does not
   * run validate first.
   */
  public S3Bucket extractS3Bucket() {
    return new S3Bucket.Builder()
        .url(getS3BucketUrl())
        .accessKeyId(getAccessKeyId())
        .accessKeySecret(getAccessKeySecret())
        .prefix(getPrefix())
        .build();
  }

  /**
   * Uses getExternalStorageLocationS3Url, which calls getUrl(false) in NEW mode, and sets no
   * prefix, unlike extractS3Bucket.
   */
  public ExternalStorageLocationS3 extractExternalStorageS3() {
    return new ExternalStorageLocationS3.Builder()
        .url(getExternalStorageLocationS3Url())
        .accessKeyId(getAccessKeyId())
        .accessKeySecret(getAccessKeySecret())
        .build();
  }

  /**
   * In EDIT mode the URL is taken from the stored data, so setExternalStorageLocationS3Data must
   * have been called before this.
   */
  private String getExternalStorageLocationS3Url() {
    if (mode == OperationType.NEW) {
      S3CompatibleStorageType type =
          S3CompatibleStorageType.valueOf(storageProviderListBox.getSelectedValueAsString());
      switch (type) {
        case CUSTOM:
          return customS3ServiceEntry.getUrl(false);
        case AWS:
          return awsServiceEntry.getUrl(false);
        case GCS:
          return gceServiceEntry.getUrl(false);
        default:
          throw new IllegalStateException("Unknown bucket service type: " + type);
      }
    }
    return externalStorageLocationS3Data.getUrl();
  }

  /**
   * Reads the provider selection in both modes, including EDIT, where the list box is hidden but
   * still has its selection.
   */
  private String getS3BucketUrl() {
    S3CompatibleStorageType type =
        S3CompatibleStorageType.valueOf(storageProviderListBox.getSelectedValueAsString());
    switch (type) {
      case CUSTOM:
        return customS3ServiceEntry.getUrl(true);
      case AWS:
        return awsServiceEntry.getUrl(true);
      case GCS:
        return gceServiceEntry.getUrl(true);
      default:
        throw new IllegalStateException("Unknown bucket service type: " + type);
    }
  }

  /**
   * Delegates to whichever URL sub-widget matches the current list box selection.
   */
  private String getPrefix() {
    S3CompatibleStorageType type =
        S3CompatibleStorageType.valueOf(storageProviderListBox.getSelectedValueAsString());
    switch (type) {
      case CUSTOM:
        return customS3ServiceEntry.getPrefix();
      case AWS:
        return awsServiceEntry.getPrefix();
      case GCS:
        return gceServiceEntry.getPrefix();
      default:
        throw new IllegalStateException("Unknown bucket service type: " + type);
    }
  }

  // Helpers
  private void setVisibilities(OperationType type) {
    // Shows exactly one of two layouts: the URL label alone in EDIT mode, or the provider list and
    // the matching sub-widget in NEW mode. Example: in NEW mode with GCS selected, only
    // gceServiceEntry among the three URL widgets is visible.
    if (type == OperationType.EDIT) {
      objectStorageUrlEntry.setVisible(true);

      storageProviderEntry.setVisible(false);
      customS3ServiceEntry.setVisible(false);
      awsServiceEntry.setVisible(false);
      gceServiceEntry.setVisible(false);
    } else if (type == OperationType.NEW) {
      objectStorageUrlEntry.setVisible(false);

      storageProviderEntry.setVisible(true);
      // Parsed from the stored item value, so it always names a constant as long as the items come
      // from the constructor.
      S3CompatibleStorageType storageType =
          S3CompatibleStorageType.valueOf(storageProviderListBox.getSelectedValueAsString());
      customS3ServiceEntry.setVisible(storageType == S3CompatibleStorageType.CUSTOM);
      awsServiceEntry.setVisible(storageType == S3CompatibleStorageType.AWS);
      gceServiceEntry.setVisible(storageType == S3CompatibleStorageType.GCS);
    }
    // Runs after both branches, so observers hear about every layout refresh, including calls from
    // the constructor and the data setter.
    showCenteredObservable.notifyObservers(null);
  }

  /**
   * Maps each provider to its localized list box label. The three items added in the constructor
   * are the only callers.
   */
  private static String convertToMenuText(S3CompatibleStorageType type) {
    switch (type) {
      case CUSTOM:
        return MESSAGES.custom();
      case AWS:
        return MESSAGES.aws();
      case GCS:
        return MESSAGES.gcs();
      default:
        throw new IllegalStateException("Unknown storage provider: " + type);
    }
  }

}
