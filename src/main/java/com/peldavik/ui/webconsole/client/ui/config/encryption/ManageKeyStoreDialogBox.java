/*
 * Builds a modal dialog for three key store operations: creating a master key, initializing and
 * unlocking the key store, or unlocking it. The constructor uses the operation to pick the title,
 * help text and button labels, and to decide which input fields to build. Pressing confirm runs
 * isValid, then sends one KeyStoreActionRequest to every observer registered through
 * addKeyStoreActionObserver, then hides the dialog. When the page was not loaded over https, the
 * message area also shows the plain-HTTP warning text. The dialog never performs the key store
 * action itself; observers receive the entered password and key name.
 */
package com.peldavik.ui.webconsole.client.ui.config.encryption;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.EncryptionActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;

public class ManageKeyStoreDialogBox extends ConfirmationDialogBoxGeneric {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final ManageKeyStoreDialogBox.Resources RES =
      GWT.create(ManageKeyStoreDialogBox.Resources.class);
  private static final ManageKeyStoreDialogBox.Resources.Css CSS = RES.css();

  private static final int FIRST_COLUMN_WIDTH_PX = 165;
  private static final int DIALOG_BOX_MAX_WIDTH_PX = 508;

  static {
    // Runs once when the class loads, so the passwordField style exists before any instance adds
    // it to a widget.
    CSS.ensureInjected();
  }

  /**
   * Receives one request per successful confirmation. Nothing is sent when validation fails or the
   * user cancels.
   */
  private final Observable<KeyStoreActionRequest> keyStoreActionObservable =
      Observable.createObservable();

  private EncryptionActionKeys.OperationKeyStore operation;
  /**
   * Built for all three handled operations. Any other operation leaves all three field references
   * null.
   */
  private PasswordTextBoxSecuredWithFocus passwordField;
  /**
   * Built only for CREATE_MASTER_KEY and INIT_AND_UNLOCK, as is keyNameField. UNLOCK leaves both
   * null, so code paths for UNLOCK must not touch them.
   */
  private PasswordTextBoxSecuredWithFocus confirmPasswordField;
  private TextBox keyNameField;

  /** @param operation {@link #operation} */
  public ManageKeyStoreDialogBox(final EncryptionActionKeys.OperationKeyStore operation) {
    // Stored so that processOnConfirmation and isValid can later branch on the same operation the
    // layout was built for.
    this.operation = operation;

    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.setDialogBoxMaxWidthInPx(DIALOG_BOX_MAX_WIDTH_PX);

    boolean isHttps = GWT.getModuleBaseURL().startsWith("https://");

    switch (operation) {
      case CREATE_MASTER_KEY:
      case INIT_AND_UNLOCK:
        super.setText(
            operation == EncryptionActionKeys.OperationKeyStore.CREATE_MASTER_KEY
                ? MESSAGES.titleCreateKey()
                : MESSAGES.titlePanelLabelInit());
        if (isHttps) {
          super.setDialogMessage(
              operation == EncryptionActionKeys.OperationKeyStore.CREATE_MASTER_KEY
                  ? MESSAGES.dialogMessageCreateKey()
                  : MESSAGES.dialogMessageInit());
        } else {
          // Wraps the usual help text together with the HTTP warning, so on plain HTTP the user
          // sees both rather than the warning alone.
          super.setDialogMessage(
              createDangerMessage(
                  operation == EncryptionActionKeys.OperationKeyStore.CREATE_MASTER_KEY
                      ? MESSAGES.dialogMessageCreateKey()
                      : MESSAGES.dialogMessageInit(),
                  MESSAGES.warning(),
                  null));
        }

        super
            .getConfirmButton()
            .setText(
                operation == EncryptionActionKeys.OperationKeyStore.CREATE_MASTER_KEY
                    ? MESSAGES.createKey()
                    : MESSAGES.initialize());

        passwordField = new PasswordTextBoxSecuredWithFocus();
        passwordField.addStyleName(APPStyle.getCss().inputField());
        passwordField.addStyleName(CSS.passwordField());

        passwordField.addBlurHandler(
            new BlurHandler() {
              @Override
              public void onBlur(BlurEvent event) {
                // Clears any earlier validation message as soon as the user leaves the first
                // password box, so an old mismatch error does not stay on screen while the input
                // is edited.
                setErrorMessage("");
              }
            });

        super.addDialogEntry(MESSAGES.newPasswordLabel(), passwordField, FIRST_COLUMN_WIDTH_PX);

        confirmPasswordField = new PasswordTextBoxSecuredWithFocus();
        confirmPasswordField.addStyleName(APPStyle.getCss().inputField());
        confirmPasswordField.addStyleName(CSS.passwordField());

        confirmPasswordField.addBlurHandler(
            new BlurHandler() {
              @Override
              public void onBlur(BlurEvent event) {
                // Clears first and then checks again, so the message always reflects the current
                // pair. For example, "abc" and "abd" show noMatch; fixing the second box to "abc"
                // removes it on the next blur.
                setErrorMessage("");
                if (!passwordField.getText().equals(confirmPasswordField.getText())) {
                  setErrorMessage(MESSAGES.noMatch());
                }
              }
            });
        super.addDialogEntry(
            MESSAGES.confirmPasswordLabel(), confirmPasswordField, FIRST_COLUMN_WIDTH_PX);

        keyNameField = new TextBox();
        keyNameField.addStyleName(APPStyle.getCss().inputField());
        // Reuses the password field style so the key name box lines up with the two password
        // boxes.
        keyNameField.addStyleName(CSS.passwordField());
        super.addDialogEntry(MESSAGES.keyNameLabel(), keyNameField, FIRST_COLUMN_WIDTH_PX);
        break;

      case UNLOCK:
        super.setText(MESSAGES.titlePanelLabelUnlock());
        super.getConfirmButton().setText(MESSAGES.unlock());
        // Unlock has no help text of its own, so on https the message area is left unset and only
        // the password row is shown.
        if (!isHttps) {
          super.setDialogMessage(createDangerMessage(null, MESSAGES.warning(), null));
        }
        passwordField = new PasswordTextBoxSecuredWithFocus();
        passwordField.addStyleName(APPStyle.getCss().inputField());
        passwordField.addStyleName(CSS.passwordField());

        super.addDialogEntry(MESSAGES.passwordLabel(), passwordField, FIRST_COLUMN_WIDTH_PX);
        // Focus is requested in a deferred command, which runs only after the current script,
        // including the code that constructs and may show the dialog, has finished.
        Scheduler.get()
            .scheduleDeferred(
                new Scheduler.ScheduledCommand() {
                  @Override
                  public void execute() {
                    passwordField.setFocus(true);
                  }
                });
        break;
      default:
        break;
    }
  }

  /**
   * @param observer Observes to changes on key store actions requested by the user.
   * @return Handler associated to the given observer. Supports to be informed if the given observer
   *     is removed.
   */
  public HandlerRegistration addKeyStoreActionObserver(Observer<KeyStoreActionRequest> observer) {
    return keyStoreActionObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // Confirm and the optional close both go through processOnConfirmation, which hides the dialog
    // only after valid input.
    processOnConfirmation();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // Always returns false, for every key code.
    return false;
  }

  /**
   * Validation comes first. After it passes, the request is built from the fields that exist for
   * the current operation, and observers are notified before the dialog is hidden.
   */
  private void processOnConfirmation() {
    if (isValid()) {
      switch (operation) {
        case CREATE_MASTER_KEY:
          // CREATE_MASTER_KEY and INIT_AND_UNLOCK send the same fields and differ only in the
          // action value. Both include the key name, which may be empty because isValid does not
          // check it.
          keyStoreActionObservable.notifyObservers(
              new KeyStoreActionRequest.Builder()
                  .action(KeyStoreActionRequest.KeystoreAction.CREATE_MASTER_KEY)
                  .masterPassword(passwordField.getText())
                  .keyName(keyNameField.getText())
                  .build());
          break;

        case INIT_AND_UNLOCK:
          keyStoreActionObservable.notifyObservers(
              new KeyStoreActionRequest.Builder()
                  .action(KeyStoreActionRequest.KeystoreAction.INIT_AND_UNLOCK)
                  .masterPassword(passwordField.getText())
                  .keyName(keyNameField.getText())
                  .build());
          break;

        case UNLOCK:
          // UNLOCK sends no key name, since keyNameField is null for this operation.
          keyStoreActionObservable.notifyObservers(
              new KeyStoreActionRequest.Builder()
                  .action(KeyStoreActionRequest.KeystoreAction.UNLOCK)
                  .masterPassword(passwordField.getText())
                  .build());
          break;

        default:
          break;
      }
      // Reached only on valid input. On invalid input the dialog stays open, showing the error
      // that isValid set and with focus on the field to correct.
      hide();
    }
  }

  /**
   * @return True if user has entered valid data for requested operation.
   */
  private boolean isValid() {
    // Clears the previous error first, so a passing check leaves no stale message behind.
    setErrorMessage("");

    switch (operation) {
      case CREATE_MASTER_KEY:
      case INIT_AND_UNLOCK:
        // Checking the confirmation box for emptiness and then checking equality also rules out an
        // empty main password. For example, "" and "" fails on the first check, and "x" and ""
        // fails on the first check as well.
        if (Strings.isNullOrEmpty(confirmPasswordField.getText())) {
          confirmPasswordField.setFocus(true);
          setErrorMessage(MESSAGES.confirmPassword());
          return false;
        }

        if (!passwordField.getText().equals(confirmPasswordField.getText())) {
          confirmPasswordField.setFocus(true);
          setErrorMessage(MESSAGES.noMatch());
          return false;
        }
        break;
      case UNLOCK:
        // Unlock has a single box, so the only rule is that it is not empty. Any other operation
        // falls through and counts as valid.
        if (Strings.isNullOrEmpty(passwordField.getText())) {
          passwordField.setFocus(true);
          setErrorMessage(MESSAGES.passwordMissing());
          return false;
        }
        break;

      default:
        break;
    }
    return true;
  }

  /**
   * Localizable strings for the dialog. In a GWT Messages default, the doubled apostrophe in
   * dialogMessageInit stands for a single quote character.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Initialize Key Store")
    @Description("Title for the dialog box")
    String titlePanelLabelInit();

    @DefaultMessage("Add Key")
    @Description("Title for the dialog box")
    String titleCreateKey();

    @DefaultMessage("Unlock Key Store")
    @Description("Title for the dialog box")
    String titlePanelLabelUnlock();

    @DefaultMessage(
        "Initialization of Peldavik''s key store component will enable file encryption. "
            + "You will need to define the system key password to proceed. "
            + "We recommend to use at least a 20 characters long password.")
    @Description("Help information for current operation")
    String dialogMessageInit();

    @DefaultMessage(
        "Define the system key password to proceed.<br> "
            + "We recommend to use at least a 20 characters long password.<br>")
    @Description("Help information for current operation")
    String dialogMessageCreateKey();

    @DefaultMessage("Initialize")
    @Description("Button label")
    String initialize();

    @DefaultMessage("Add key")
    @Description("Button label")
    String createKey();

    @DefaultMessage("New password")
    @Description("Item label")
    String newPasswordLabel();

    @DefaultMessage("Confirm password")
    @Description("Item label")
    String confirmPasswordLabel();

    @DefaultMessage("System key password")
    @Description("Item label")
    String passwordLabel();

    @DefaultMessage("Password is missing")
    @Description("Title message")
    String passwordMissing();

    @DefaultMessage("Confirm password")
    @Description("Warning")
    String confirmPassword();

    @DefaultMessage("Passwords do not match")
    @Description("Warning")
    String noMatch();

    @DefaultMessage("Unlock")
    @Description("Button")
    String unlock();

    @DefaultMessage("Key name")
    @Description("Button")
    String keyNameLabel();

    @DefaultMessage(
        "You are currently using non-secure HTTP connection. "
            + "The keystore passwords entered here could be compromised.")
    @Description("Warning")
    String warning();
  }

  /**
   * Style bundle that supplies the passwordField class. It is shared by the two password boxes and
   * the key name box.
   */
  public interface Resources extends ClientBundle {

    @Source("css/ManageKeyStoreDialogBox.css")
    Css css();

    interface Css extends CssResource {

      String passwordField();
    }
  }
}
