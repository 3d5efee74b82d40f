/*
 * Shows a modal dialog that collects input to generate a new certificate authority or import an
 * existing one, and hands a CreateCaRequest to registered observers. The constructor fixes the
 * operation type, sets the title and button labels, then builds the form rows for that type.
 * Generating shows only a name field, while importing adds certificate and key text areas. The
 * confirm button and Enter in the name field both run processOnConfirmation, which validates,
 * builds the request, notifies observers and hides the dialog. Styles come from a client bundle
 * that is injected once when the class is initialised.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CaActionKeys;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithFocus;
import com.peldavik.ui.webconsole.shared.certificates.CreateCaRequest;

public class CreateCaDialogBox extends ConfirmationDialogBoxGeneric {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final CreateCaDialogBox.Resources RES =
      GWT.create(CreateCaDialogBox.Resources.class);
  /**
   * Assigned in the static block near the end of the class, which runs after RES is created
   * because static initialisers run in textual order.
   */
  private static final CreateCaDialogBox.Resources.Css CSS;
  /**
   * Label column width in pixels, passed to every addDialogEntry call so the rows line up.
   */
  private static final int FIRST_COLUMN_WIDTH_PX = 120;
  /**
   * Observers registered through addCreateCaObserver receive the request built on a successful
   * confirmation.
   */
  private final Observable<CreateCaRequest> createCaObservable = Observable.<CreateCaRequest>createObservable();
  private CaActionKeys.OperationTypeCa operationType;
  /**
   * nameField is created for both types, but certificateField and keyField stay null for
   * GENERATE_CA, which is why hasKeyEventConsumer null-checks them.
   */
  private TextBox nameField;
  private TextAreaWithFocus certificateField;
  private TextAreaWithFocus keyField;

  public CreateCaDialogBox(CaActionKeys.OperationTypeCa operationType) {
    // Only these two types pass. Anything else, including null, fails here with
    // IllegalArgumentException before any widget is built.
    Preconditions.checkArgument(operationType == CaActionKeys.OperationTypeCa.GENERATE_CA ||
        operationType == CaActionKeys.OperationTypeCa.IMPORT_CA, "CreateCaDialog: unsupported operation type: " + operationType);
    this.operationType = operationType;

    super.setText(this.selectDialogTitle(operationType));
    // For example, GENERATE_CA labels the button with generate() and IMPORT_CA labels it with
    // importCA().
    super.getConfirmButton()
        .setText(operationType == CaActionKeys.OperationTypeCa.GENERATE_CA ? MESSAGES.generate() : MESSAGES.importCA());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    this.renderDialogBox(operationType);
  }

  /**
   * Returns the registration so callers can remove the observer later. Notifications come only
   * from processOnConfirmation, after validation passes.
   */
  public HandlerRegistration addCreateCaObserver(Observer<CreateCaRequest> observer) {
    return this.createCaObservable.registerObserver(observer);
  }

  /**
   * Both the confirm button and Enter in the name field end in processOnConfirmation, so the
   * validation rules live in one place.
   */
  @Override
  protected void processYesClick() {
    this.processOnConfirmation();
  }
  @Override
  protected void processNoClick() {
    this.hide();
  }
  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // certificate and key fields only exist when importing a CA
    return (this.certificateField != null && this.certificateField.isKeyEventConsumer(keyCode))
        || (this.keyField != null && this.keyField.isKeyEventConsumer(keyCode));
  }

  /**
   * Adds the rows in display order. The fields created here are the ones that validation and
   * confirmation later read.
   */
  private void renderDialogBox(CaActionKeys.OperationTypeCa operationType) {
    switch (operationType) {
      case GENERATE_CA:
        super.setDialogMessage(MESSAGES.generateCaNotice());
        this.addCaNameItem();
        break;
      case IMPORT_CA:
        super.setDialogMessage(MESSAGES.importCaWithKeyNotice());
        this.addCaNameItem();
        this.addCertificateItem();
        this.addKeyItem();
        break;
      default:
        throw new IllegalStateException("Unknown operation type: " + operationType);
    }
  }

  private String selectDialogTitle(CaActionKeys.OperationTypeCa operationType) {
    switch (operationType) {
      case GENERATE_CA:
        return MESSAGES.titlePanelLabelGenerateCa();
      case IMPORT_CA:
        return MESSAGES.titlePanelLabelImportCa();
      default:
        throw new IllegalStateException("Unknown CA operation type: " + operationType);
    }
  }

  private void addCaNameItem() {
    this.nameField = new TextBox();
    this.nameField.addStyleName(APPStyle.getCss().inputField());
    this.nameField.addStyleName(CSS.nameField());
    // Enter in the name field confirms directly, while the text areas get no such handler.
    this.nameField.addKeyDownHandler(new KeyDownHandler() {
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
          CreateCaDialogBox.this.processOnConfirmation();
        }
      }
    });
    this.addDialogEntry(MESSAGES.caName(), this.nameField, FIRST_COLUMN_WIDTH_PX);
  }

  private void addCertificateItem() {
    this.certificateField = new TextAreaWithFocus();
    this.certificateField.addStyleName(APPStyle.getCss().inputField());
    this.certificateField.addStyleName(CSS.certificateField());
    this.addDialogEntry(MESSAGES.certificate(), this.certificateField, FIRST_COLUMN_WIDTH_PX);
  }

  private void addKeyItem() {
    this.keyField = new TextAreaWithFocus();
    this.keyField.addStyleName(APPStyle.getCss().inputField());
    // The key area reuses the certificateField style, so both text areas share the same look.
    this.keyField.addStyleName(CSS.certificateField());
    this.addDialogEntry(MESSAGES.key(), this.keyField, FIRST_COLUMN_WIDTH_PX);
  }

  /**
   * After failed validation it returns silently, leaving the dialog open with the error message
   * and focus set by the failing check. On success it notifies observers and then hides the
   * dialog.
   */
  private void processOnConfirmation() {
    if (!this.checkDialogFields()) {
      return;
    }
    CreateCaRequest.Builder builder = new CreateCaRequest.Builder();
    // GENERATE_CA adds nothing to the builder. IMPORT_CA copies the certificate and key text
    // exactly as entered.
    switch (this.operationType) {
      case GENERATE_CA:
        break;
      case IMPORT_CA:
        builder.certificate(this.certificateField.getText()).key(this.keyField.getText());
        break;
      default:
        throw new IllegalStateException("Unknown CA operation type: " + this.operationType);
    }
    this.createCaObservable.notifyObservers(builder.build());
    this.hide();
  }

  /**
   * Clears any previous error first, then checks fields in order and stops at the first failure,
   * so only one message shows at a time. For IMPORT_CA, an empty name is reported before an empty
   * certificate.
   */
  private boolean checkDialogFields() {
    this.setErrorMessage("");
    switch (this.operationType) {
      case GENERATE_CA:
        return this.checkNameField();
      case IMPORT_CA:
        if (this.checkNameField()) {
          return this.checkCertificateField();
        } else {
          return false;
        }
      default:
        throw new IllegalStateException("Uknown operation type: " + this.operationType);
    }
  }

  private boolean checkNameField() {
    // isNullOrEmpty counts only an empty string as missing, so a name made only of spaces passes.
    if (Strings.isNullOrEmpty(this.nameField.getText())) {
      this.nameField.setFocus(true);
      this.setErrorMessage(MESSAGES.missingCaName());
      return false;
    }
    return true;
  }

  private boolean checkCertificateField() {
    if (Strings.isNullOrEmpty(this.certificateField.getText())) {
      this.certificateField.setFocus(true);
      this.setErrorMessage(MESSAGES.missingCertificate());
      return false;
    }
    return true;
  }

  static {
    // ensureInjected adds the bundle's stylesheet to the page. Without it, the class names
    // returned by CSS would have no rules behind them.
    CSS = RES.css();
    CSS.ensureInjected();
  }

  /**
   * ClientBundle whose Css methods return the class names defined in the referenced stylesheet.
   */
  public interface Resources extends ClientBundle {
    @Source({"css/CreateCaDialogBox.css"})
    CreateCaDialogBox.Resources.Css css();

    public interface Css extends CssResource {
      String nameField();

      String certificateField();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Generate Certificate Authority (CA)")
    @LocalizableResource.Description("Title for the dialog box")
    String titlePanelLabelGenerateCa();

    @DefaultMessage("Import Certificate Authority (CA)")
    @LocalizableResource.Description("Title for the dialog box")
    String titlePanelLabelImportCa();

    @DefaultMessage("Generate")
    @LocalizableResource.Description("Label for confirmation button")
    String generate();

    @DefaultMessage("Import")
    @LocalizableResource.Description("Label for confirmation button")
    String importCA();

    @DefaultMessage("Name")
    @LocalizableResource.Description("Item label")
    String caName();

    @DefaultMessage("Certificate")
    @LocalizableResource.Description("Item label")
    String certificate();

    @DefaultMessage("Private key")
    @LocalizableResource.Description("Item label")
    String key();

    @DefaultMessage("Enter CA name.")
    @LocalizableResource.Description("Error message appearing when CA name field is empty")
    String missingCaName();

    @DefaultMessage("Insert certificate.")
    @LocalizableResource.Description("Error message appearing when certificate field is empty")
    String missingCertificate();

    @DefaultMessage("Generates a certificate authority.")
    @LocalizableResource.Description("Notice")
    String generateCaNotice();

    @DefaultMessage("Import an existing CA for generating certficicates from CSRs.<br>")
    @LocalizableResource.Description("Notice")
    String importCaWithKeyNotice();
  }
}
