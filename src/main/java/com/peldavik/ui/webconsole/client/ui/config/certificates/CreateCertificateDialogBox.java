/*
 * Shows a modal dialog for importing a signed certificate, optionally tied to a certificate
 * signing request chosen from a suggestion box, and hands an AddCertificateRequest to registered
 * observers. IMPORT_CERTIFICATE is the only type handled, and any other type throws while the
 * title is chosen. Callers supply known CSRs through setCsrData, which fills the suggestion oracle
 * with entries of the form id:subject. Typing in the CSR box restarts a timer; when it fires, the
 * typed id is checked against that list and an error line may appear, but this does not block
 * confirmation. Confirming requires only a non-empty certificate.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CertificateActionsKey;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithFocus;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateRequest;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;

import java.util.List;

public class CreateCertificateDialogBox extends ConfirmationDialogBoxGeneric {
  /**
   * GWT.create binds these interfaces to generated implementations at compile time.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final CreateCertificateDialogBox.Resources RES =
      GWT.create(CreateCertificateDialogBox.Resources.class);
  private static final CreateCertificateDialogBox.Resources.Css CSS;
  /**
   * Splits an entry such as 42:CN=host into the id 42 and the subject. Only the part before the
   * first colon is parsed as the id.
   */
  private static final String SEPARATOR = ":";
  /**
   * DOM property name used to show hint text inside the empty CSR input.
   */
  private static final String PLACEHOLDER = "placeholder";
  /**
   * Debounce delay: the CSR check runs 800 ms after the last key release, not on every keystroke.
   */
  protected static final int DELAY_MS = 800;
  private static final int FIRST_COLUMN_WIDTH_PX = 220;
  private final Observable<AddCertificateRequest> createCertificateObservable = Observable.<AddCertificateRequest>createObservable();
  private CertificateActionsKey.OperationTypeCertificate operationType;
  private TextAreaWithFocus certificateField;
  private SuggestBoxXssuiStyle csrInputField;
  private Timer timer;
  /**
   * Last list passed to setCsrData. It is null until then, and in that case the id check skips the
   * existence test.
   */
  private List<CertificateSigningRequest> csrList;

  public CreateCertificateDialogBox(CertificateActionsKey.OperationTypeCertificate operationType) {
    // The type is not checked here. A type other than IMPORT_CERTIFICATE fails with
    // IllegalStateException in selectDialogTitle.
    this.operationType = operationType;

    super.setText(this.selectDialogTitle(operationType));
    super.getConfirmButton().setText(MESSAGES.importCertificate());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    this.renderDialogBox(operationType);

    // Created after renderDialogBox, but the key-up handler reads it only when an event fires, by
    // which time the constructor has finished.
    this.timer = new Timer() {
      public void run() {
        CreateCertificateDialogBox.this.checkCsrInputField();
      }
    };
  }

  public HandlerRegistration addCreateCertificateObserver(Observer<AddCertificateRequest> observer) {
    return this.createCertificateObservable.registerObserver(observer);
  }

  /**
   * Must be called after construction because it uses csrInputField. A null or empty list disables
   * the input and shows the noCsrs hint. Otherwise each CSR becomes one suggestion; for example,
   * id 7 with subject CN=a gives 7:CN=a. The cast requires the suggest box to use a
   * MultiWordSuggestOracle, or it throws ClassCastException.
   */
  public void setCsrData(List<CertificateSigningRequest> csrList) {
    this.csrList = csrList;
    MultiWordSuggestOracle suggestOracle = (MultiWordSuggestOracle) this.csrInputField.getSuggestOracle();
    if (csrList == null || csrList.isEmpty()) {
      this.csrInputField.setEnabled(false);
      this.csrInputField.getValueBox().getElement().setPropertyString(PLACEHOLDER, MESSAGES.noCsrs());
      return;
    }
    for (CertificateSigningRequest csr : csrList) {
      suggestOracle.add(csr.getCsrId() + SEPARATOR + csr.getSubject());
    }
  }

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
    // Both fields are always created for IMPORT_CERTIFICATE, the only type that gets past
    // construction, so no null checks are needed.
    return this.csrInputField.isKeyEventConsumer(keyCode) || this.certificateField.isKeyEventConsumer(keyCode);
  }

  private void renderDialogBox(CertificateActionsKey.OperationTypeCertificate operationType) {
    switch (operationType) {
      case IMPORT_CERTIFICATE:
        super.setDialogMessage(MESSAGES.importCertificateNotice());
        this.addCertificateItem();
        this.addCsrItem();
        break;
      default:
        throw new IllegalStateException("Unknown operation type: " + operationType);
    }
  }

  private void addCertificateItem() {
    this.certificateField = new TextAreaWithFocus();
    this.certificateField.addStyleName(APPStyle.getCss().inputField());
    this.certificateField.addStyleName(CSS.certificateField());
    this.addDialogEntry(MESSAGES.certificate(), this.certificateField, FIRST_COLUMN_WIDTH_PX);
  }

  private void addCsrItem() {
    // Two-row table with the suggest box on top and the comment about optional use below, placed
    // together in one dialog row.
    FlexTableExtended table = new FlexTableExtended(0);
    this.csrInputField = new SuggestBoxXssuiStyle();
    this.csrInputField.addStyleName(APPStyle.getCss().inputField());
    this.csrInputField.addStyleName(CSS.csrInputField());
    this.csrInputField.addKeyUpHandler(new KeyUpHandler() {
      public void onKeyUp(KeyUpEvent event) {
        // Cancelling before scheduling restarts the delay, so fast typing produces a single check
        // after typing stops.
        CreateCertificateDialogBox.this.timer.cancel();
        CreateCertificateDialogBox.this.timer.schedule(DELAY_MS);
      }
    });
    table.setWidget(0, 0, this.csrInputField);
    Label commentLabel = new Label(MESSAGES.csrFieldComment());
    commentLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
    commentLabel.getElement().getStyle()
        .setPaddingTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    table.setWidget(1, 0, commentLabel);
    this.addDialogEntry(MESSAGES.csrItemLabel(), table, FIRST_COLUMN_WIDTH_PX);
  }

  /**
   * Runs only from the timer. A non-numeric prefix such as ab:x shows invalidFormat. When a list
   * is set, an id not in it shows unknownId. An empty box parses to 0, so it passes when no list
   * is set and counts as an unknown id when the list has no CSR with id 0.
   */
  private void checkCsrInputField() {
    this.setErrorMessage("");
    long id = parseCsrInputFieldValue(this.csrInputField.getText());
    if (id == -1) {
      this.setErrorMessage(MESSAGES.invalidFormat());
      return;
    }
    // Without a list there is nothing to compare against, so any well-formed id is accepted.
    if (this.csrList == null || this.csrList.isEmpty()) {
      return;
    } else {
      boolean exists = false;
      for (CertificateSigningRequest csr : this.csrList) {
        if (id == csr.getCsrId()) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        this.setErrorMessage(MESSAGES.unknownId());
      }
    }
  }

  /**
   * The CSR value is not checked here, and its parsed result goes straight into the request: an
   * empty box sends 0 and a non-numeric prefix sends -1.
   */
  private void processOnConfirmation() {
    if (!this.checkDialogFields()) {
      return;
    }
    AddCertificateRequest.Builder builder = new AddCertificateRequest.Builder();
    switch (this.operationType) {
      case IMPORT_CERTIFICATE:
        builder.certificate(this.certificateField.getText());
        builder.csrId(parseCsrInputFieldValue(this.csrInputField.getText()));
        // Observers are notified only after checkDialogFields has passed, and the dialog hides
        // afterwards.
        this.createCertificateObservable.notifyObservers(builder.build());
        this.hide();
        return;
      default:
        throw new IllegalStateException("Unknown operation type: " + this.operationType);
    }
  }

  private boolean checkDialogFields() {
    this.setErrorMessage("");
    switch (this.operationType) {
      case IMPORT_CERTIFICATE:
        return this.checkCertificateField();
      default:
        throw new IllegalStateException("Unknown operation type: " + this.operationType);
    }
  }

  private boolean checkCertificateField() {
    // isNullOrEmpty counts only an empty string as missing, so whitespace-only text passes.
    if (Strings.isNullOrEmpty(this.certificateField.getText())) {
      this.certificateField.setFocus(true);
      this.setErrorMessage(MESSAGES.missingCertificate());
      return false;
    }
    return true;
  }

  private String selectDialogTitle(CertificateActionsKey.OperationTypeCertificate operationType) {
    switch (operationType) {
      case IMPORT_CERTIFICATE:
        return MESSAGES.titlePanelLabelImportCertificate();
      default:
        throw new IllegalStateException("Unknown operation type: " + operationType);
    }
  }

  /**
   * Returns 0 for null or empty input, -1 when the part before the first colon is not all digits,
   * and otherwise that number. For example, 15:CN=x gives 15, x15 gives -1, and :abc gives -1
   * because its prefix is empty. A digit run too large for a long makes Long.parseLong throw
   * NumberFormatException.
   */
  private static long parseCsrInputFieldValue(String input) {
    if (Strings.isNullOrEmpty(input)) {
      return 0;
    }
    String inputSubstring = input.split(SEPARATOR)[0];
    if (!inputSubstring.matches("\\d+")) {
      return -1;
    }
    return Long.parseLong(inputSubstring);
  }

  static {
    // Static blocks run in textual order, so RES already exists when CSS is assigned and injected.
    CSS = RES.css();
    CSS.ensureInjected();
  }

  public interface Resources extends ClientBundle {
    @Source({"css/CreateCertificateDialogBox.css"})
    CreateCertificateDialogBox.Resources.Css css();

    public interface Css extends CssResource {
      String certificateField();

      String csrInputField();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Import Certificate")
    @LocalizableResource.Description("Title for the dialog box")
    String titlePanelLabelImportCertificate();

    @DefaultMessage("Import")
    @LocalizableResource.Description("Label for confirmation button")
    String importCertificate();

    @DefaultMessage("Certificate")
    @LocalizableResource.Description("Item label")
    String certificate();

    @DefaultMessage("Certificate signing request ID")
    @LocalizableResource.Description("Item label")
    String csrItemLabel();

    @DefaultMessage("Insert certificate.")
    @LocalizableResource.Description("Error message appearing when certificate field is empty")
    String missingCertificate();

    @DefaultMessage("Imports an existing certificate.")
    @LocalizableResource.Description("Notice")
    String importCertificateNotice();

    @DefaultMessage("no csr available")
    @LocalizableResource.Description("Notice")
    String noCsrs();

    @DefaultMessage("Invalid ID format. Use numbers")
    @LocalizableResource.Description("Notice")
    String invalidFormat();

    @DefaultMessage("Unknown ID")
    @LocalizableResource.Description("Notice")
    String unknownId();

    @DefaultMessage("(optional) can be applied if using external CA")
    @LocalizableResource.Description("Notice")
    String csrFieldComment();
  }
}
