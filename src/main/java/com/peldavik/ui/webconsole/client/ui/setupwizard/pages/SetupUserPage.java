/*
 * Builds the setup wizard page that collects an administrator user name, a password with its
 * confirmation, and an optional email address, stacked in a vertical panel inside the content area
 * of the base page. Back always notifies the inherited direction observable with PREV. Next and
 * the Enter-key path notify NEXT only after isValid passes. isValid checks the fields in a fixed
 * order and stops at the first failure: it focuses the field at fault and shows a single message
 * in the shared warning label. The getters return the raw field text, which is checked only if
 * isValid has run.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard.pages;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.UIRegExp;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.Navigator;

public class SetupUserPage extends SetupWizardPage {

	public interface WidgetMessages extends Messages {
		@DefaultMessage("Next")
		@Description("Button label")
		String next();

		@DefaultMessage("Back")
		@Description("Button label")
		String back();

		@DefaultMessage("Setup Administrator Account")
		@Description("Title label")
		String setupAdmin();

		@DefaultMessage("User name")
		@Description("Item label")
		String userNameLabel();

		@DefaultMessage("Password")
		@Description("Item label")
		String passwordLabel();

		@DefaultMessage("Confirm password")
		@Description("Item label")
		String passwordConfirmLabel();

		@DefaultMessage("Passwords do not match")
		@Description("Title message")
		String noMatch();

		@DefaultMessage("Username is missing")
		@Description("Title message")
		String userNameMissing();

		@DefaultMessage("Username must be at least 4 characters long")
		@Description("Title message")
		String userNameLength();

		@DefaultMessage("Password is missing")
		@Description("Title message")
		String passwordMissing();

		@DefaultMessage("Password must be at least 7 characters long")
		@Description("Title message")
		String passwordLength();

		@DefaultMessage("Please, confirm password")
		@Description("Title message")
		String confirmPassword();

		@DefaultMessage("Email address")
		@Description("Title message")
		String emailLabel();

		@DefaultMessage("Invalid email address")
		@Description("Warning message")
		String invalidEmail();

		@DefaultMessage("Your cluster will use this email address to send you alerts and notifications")
		@Description("Comment")
		String emailComment();
	}

	public interface Resources extends ClientBundle {

		@Source("../css/SetupUserPage.css")
		Css css();

		interface Css extends CssResource {
			String emailComment();
		}
	}

	private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
	private static final Resources RES = GWT.create(Resources.class);
	/**
	 * This static CSS hides the protected CSS inherited from SetupWizardPage, so the shared wizard
	 * styles below must be named as SetupWizardPage.CSS.
	 */
	private static final Resources.Css CSS = RES.css();

	/**
	 * Both limits are compared with "<" against untrimmed text, so a 4-character user name passes
	 * while 3 fails, and spaces count toward the length.
	 */
	private static final int USERNAME_MIN_LENGTH = 4;
	private static final int PASSWORD_MIN_LENGTH = 7;

	private TextBoxWithFocus userNameField;
	private PasswordTextBoxSecuredWithFocus passwordField;
	private PasswordTextBoxSecuredWithFocus passwordConfirmField;
	private TextBoxWithFocus emailField;
	private HTML warningMessage;

	private Button nextButton;
	private Button backButton;

	static {
		// Runs once when the class loads, so the emailComment style rule is in the document before
		// any instance renders.
		CSS.ensureInjected();
	}

	public SetupUserPage() {
		// The base constructor must run first because it creates the content panel and the button
		// row that addContentWidget and addButton add to.
		super(MESSAGES.setupAdmin());

		VerticalPanel container = new VerticalPanel();
		super.addContentWidget(container);

		userNameField = new TextBoxWithFocus();
		userNameField.addStyleName(APPStyle.getCss().inputField());
		userNameField.addStyleName(SetupWizardPage.CSS.contentPageInputField());
		container.add(new ConfigEntry(MESSAGES.userNameLabel(), userNameField,
				APPStyle.getCss().marginBetweenConfigEntryRows()));

		passwordField = new PasswordTextBoxSecuredWithFocus();
		passwordField.addStyleName(APPStyle.getCss().inputField());
		passwordField.addStyleName(SetupWizardPage.CSS.contentPageInputField());
		container.add(new ConfigEntry(MESSAGES.passwordLabel(), passwordField,
				APPStyle.getCss().marginBetweenConfigEntryRows()));

		passwordConfirmField = new PasswordTextBoxSecuredWithFocus();
		passwordConfirmField.addStyleName(APPStyle.getCss().inputField());
		passwordConfirmField.addStyleName(SetupWizardPage.CSS.contentPageInputField());
		container.add(new ConfigEntry(MESSAGES.passwordConfirmLabel(), passwordConfirmField,
				APPStyle.getCss().marginBetweenConfigEntryRows()));

		emailField = new TextBoxWithFocus();
		emailField.addStyleName(APPStyle.getCss().inputField());
		emailField.addStyleName(SetupWizardPage.CSS.contentPageInputField());
		container.add(new ConfigEntry(MESSAGES.emailLabel(), emailField, APPStyle.getCss().marginBetweenConfigEntryRows()));
		Label emailComment = new Label(MESSAGES.emailComment());
		emailComment.addStyleName(APPStyle.getCss().label10_16_R_g());
		emailComment.addStyleName(CSS.emailComment());
		emailComment.addStyleName(APPStyle.getCss().labelSetupWizard());
		container.add(emailComment);

		warningMessage = new HTML();
		warningMessage.addStyleName(APPStyle.getCss().label12_18_R_g());
		warningMessage.addStyleName(SetupWizardPage.CSS.warningMessage());
		container.add(warningMessage);

		backButton = new Button(MESSAGES.back());
		backButton.addStyleName(APPStyle.getCss().secondaryButtonSetupWizard());
		// Back navigates without validating, so partly filled or invalid input is kept and not
		// checked.
		backButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				directionObservable.notifyObservers(Navigator.Direction.PREV);
			}
		});
		super.addButton(backButton);

		nextButton = new Button(MESSAGES.next());
		nextButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
		nextButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// The NEXT notification is gated here, so observers never see NEXT from this
				// button while any check fails.
				if (isValid()) {
					directionObservable.notifyObservers(Navigator.Direction.NEXT);
				}
			}
		});
		super.addButton(nextButton);

		// Focusing may have no effect while the widget is not yet in the document, so onAttach
		// repeats the request once the page is attached.
		userNameField.setFocus(true);
	}

	public boolean isValid() {
		// Resets the label and removes the error style before the checks, so a passing run leaves
		// no stale message from an earlier attempt.
		warningMessage.setText("");
		warningMessage.setStyleName(APPStyle.getCss().labelError(), false);

		// Checks run in this order: user name present, user name length, password present,
		// password length, confirmation present, passwords match, email format. For example, the
		// user name "adm" passes the empty check but fails 3 < 4, so the user name field gets
		// focus and userNameLength is shown.
		if (Strings.isNullOrEmpty(userNameField.getText())) {
			userNameField.setFocus(true);
			warningMessage.setText(MESSAGES.userNameMissing());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		if (userNameField.getText().length() < USERNAME_MIN_LENGTH) {
			userNameField.setFocus(true);
			warningMessage.setText(MESSAGES.userNameLength());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		if (Strings.isNullOrEmpty(passwordField.getText())) {
			passwordField.setFocus(true);
			warningMessage.setText(MESSAGES.passwordMissing());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		if (passwordField.getText().length() < PASSWORD_MIN_LENGTH) {
			passwordField.setFocus(true);
			warningMessage.setText(MESSAGES.passwordLength());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		if (Strings.isNullOrEmpty(passwordConfirmField.getText())) {
			passwordConfirmField.setFocus(true);
			warningMessage.setText(MESSAGES.confirmPassword());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		// The comparison is exact and case-sensitive. It is reached only when both fields are
		// non-empty and the password has at least 7 characters.
		if (!passwordField.getText().equals(passwordConfirmField.getText())) {
			passwordConfirmField.setFocus(true);
			warningMessage.setText(MESSAGES.noMatch());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		// Email is optional. Empty text skips the pattern test, and any non-empty text must match
		// UIRegExp.VALID_EMAIL_ADDRESS.
		if (!Strings.isNullOrEmpty(emailField.getText()) && !UIRegExp.VALID_EMAIL_ADDRESS.test(emailField.getText())) {
			emailField.setFocus(true);
			warningMessage.setText(MESSAGES.invalidEmail());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		return true;
	}

	public String getUserName() {
		return userNameField.getText();
	}

	public String getPassword() {
		return passwordField.getText();
	}

	public String getEmail() {
		return emailField.getText();
	}

	/**
	 * Overrides the base Enter handler. It moves focus down from user name to password to
	 * confirmation to email. When none of the first three fields has focus, it validates and
	 * clicks Next.
	 */
	public void handleKeyEvent() {
		warningMessage.setText("");
		warningMessage.setStyleName(APPStyle.getCss().labelError(), false);

		if (userNameField.isFocused()) {
			passwordField.setFocus(true);
		} else if (passwordField.isFocused()) {
			passwordConfirmField.setFocus(true);
		} else if (passwordConfirmField.isFocused()) {
			emailField.setFocus(true);
		} else if (isValid()) {
			// The click runs Next's handler, which calls isValid a second time before notifying
			// NEXT.
			nextButton.click();
		}
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		// Focus is restored only while the user name is empty, so a page that already holds a name
		// keeps the user's current focus.
		if (userNameField.getText().isEmpty()) {
			userNameField.setFocus(true);
		}
	}
}
