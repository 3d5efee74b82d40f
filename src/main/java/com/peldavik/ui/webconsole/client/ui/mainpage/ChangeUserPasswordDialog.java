/*
 * Dialog that asks twice for a new password for a given user id. On Save it validates both fields;
 * only when both are filled and identical does it notify registered observers with a UserParameter
 * carrying the user id and the new password, then hide. Empty fields are flagged with placeholder
 * text and focus, and a mismatch is shown through the dialog's error message, with the dialog left
 * open in both cases. Cancel simply hides the dialog without notifying anyone.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

public class ChangeUserPasswordDialog extends ConfirmationDialogBoxGeneric {
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Change user password")
    @Description("Header for dialog when changing user password.")
    String changePasswordHeader();

    @DefaultMessage("New password")
    @Description("Title for the new password item")
    String newPassword();

    @DefaultMessage("Confirm new password")
    @Description("Title for the new password item")
    String confirmNewPassword();

    @DefaultMessage("this field is required")
    @Description("Notification when field is required.")
    String fieldRequired();

    @DefaultMessage("Passwords in both fields are different. Please check your entries.")
    @Description("Notification when passwords are different.")
    String differentPasswords();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final int FIRST_COLUMN_WIDTH = 200; // px
  /**
   * Observers are notified only from processYesClick, after validation has passed.
   */
  private final Observable<UserParameter> changePasswordObservable =
      Observable.createObservable();

  private String userId;
  private PasswordTextBoxSecuredWithFocus newPassword;
  private PasswordTextBoxSecuredWithFocus confirmNewPassword;

  /**
   * Stored and sent unchanged as the username of the emitted UserParameter.
   */
  public ChangeUserPasswordDialog(String userId) {
    this.userId = userId;
    super.setText(MESSAGES.changePasswordHeader());
    super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    renderDialogBox();
  }

  public HandlerRegistration addChangePasswordObserver(
      Observer<UserParameter> changePasswordObserver) {
    return changePasswordObservable.registerObserver(changePasswordObserver);
  }

  private void renderDialogBox() {
    newPassword = new PasswordTextBoxSecuredWithFocus();
    newPassword.addStyleName(APPStyle.getCss().inputField());
    addDialogEntry(MESSAGES.newPassword(), newPassword, FIRST_COLUMN_WIDTH);

    confirmNewPassword = new PasswordTextBoxSecuredWithFocus();
    confirmNewPassword.addStyleName(APPStyle.getCss().inputField());
    addDialogEntry(MESSAGES.confirmNewPassword(), confirmNewPassword, FIRST_COLUMN_WIDTH);
  }


  /**
   * The checks run in order and stop at the first failure, so only one field receives focus and
   * the new-password field is checked first; the equality check is exact, so case or trailing
   * spaces make the entries differ.
   */
  private boolean validateEntries() {
    if (isTextFieldEmpty(newPassword)) {
      return false;
    }
    if (isTextFieldEmpty(confirmNewPassword)) {
      return false;
    }
    if (!newPassword.getText().equals(confirmNewPassword.getText())) {
      confirmNewPassword.setFocus(true);
      setErrorMessage(MESSAGES.differentPasswords());
      return false;
    }
    return true;
  }

  /**
   * Only null or "" counts as empty, so whitespace-only input passes; an empty field gets the
   * required-field placeholder and focus instead of an error message.
   */
  private static boolean isTextFieldEmpty(TextBox inputTextBox) {
    if (Strings.isNullOrEmpty(inputTextBox.getText())) {
      inputTextBox.getElement().setPropertyString("placeholder",
          MESSAGES.fieldRequired());
      inputTextBox.setFocus(true);
      return true;
    }
    return false;
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }

  @Override
  protected void processYesClick() {
    if (validateEntries()) {
      // The password is read at click time; hide runs only after a successful notify, so a failed
      // validation keeps the dialog open with its entries intact.
      changePasswordObservable.notifyObservers(new UserParameter.Builder().
          username(userId).password(newPassword.getText()).build());
      hide();
    }
  }

  @Override
  protected void processNoClick() {
    hide();
  }
}
