/*
 * Builds the wizard page that collects SMTP settings (hostname, port, username, password, default
 * sender and a TLS switch) with a warning line and Back, Next and Skip controls, and reports
 * navigation as PREV or NEXT through the inherited directionObservable. Next sends NEXT only after
 * isValid passes, and Skip resets the form before sending NEXT. handleKeyEvent treats Enter as a
 * move to the next field, and then either skips an untouched form or submits a filled one through
 * the Next button. getConfig reads whatever the fields hold when the wizard calls it. The port
 * box's focus is tracked in a flag kept by its focus and blur handlers, while the text fields
 * report focus through isFocused.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard.pages;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.IntegerBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;

/**
 * Wizard page for the optional SMTP settings; an all-empty form may be skipped, any other input
 * must pass isValid before the page moves on.
 */
public class SetupSmtpPage extends SetupWizardPage {

	public interface WidgetMessages extends Messages {
		@DefaultMessage("Next")
		@Description("Button label")
		String next();

		@DefaultMessage("Back")
		@Description("Button label")
		String back();

		@DefaultMessage("Skip this step")
		@Description("Title label")
		String skip();

		@DefaultMessage("Add SMTP Configuration")
		@Description("Title label")
		String setupSmtp();

		@DefaultMessage("Hostname")
		@Description("Title label")
		String hostnameLabel();

		@DefaultMessage("Port")
		@Description("Title label")
		String portLabel();

		@DefaultMessage("Username")
		@Description("Title label")
		String userNameLabel();

		@DefaultMessage("Password")
		@Description("Title label")
		String passwordLabel();

		@DefaultMessage("Default sender")
		@Description("Title label")
		String defaultSenderLabel();

		@DefaultMessage("Use TLS")
		@Description("Title label")
		String useTlsLabel();

		@DefaultMessage("Hostname is missing")
		@Description("Title label")
		String hostnameMissing();

		@DefaultMessage("Define port")
		@Description("Title label")
		String invalidPort();
	}

	private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

	private Button backButton;
	private Button nextButton;

	private Label skipButton;

	private TextBoxWithFocus hostnameField;
	private IntegerBoxExtended portField;
	private TextBoxWithFocus userNameField;
	private PasswordTextBoxSecuredWithFocus passwordField;
	private TextBoxWithFocus defaultSenderField;
	private SwitchEntry useTlsSwitch;
	private HTML warningMessage;

	// Focus state of the port field, kept up to date by its focus and blur handlers
	private boolean isPortFieldFocused;

	public SetupSmtpPage() {
		super(MESSAGES.setupSmtp());
		VerticalPanel container = new VerticalPanel();
		super.addContentWidget(container);

		hostnameField = new TextBoxWithFocus();
		hostnameField.addStyleName(APPStyle.getCss().inputField());
		hostnameField.addStyleName(SetupWizardPage.CSS.contentPageInputField());
		container.add(new ConfigEntry(MESSAGES.hostnameLabel(), hostnameField,
				APPStyle.getCss().marginBetweenConfigEntryRows()));

		portField = new IntegerBoxExtended();
		portField.addStyleName(APPStyle.getCss().inputField());
		portField.addStyleName(SetupWizardPage.CSS.contentPageInputField());
		// The port box's focus is tracked through isPortFieldFocused instead of isFocused, and
		// handleKeyEvent reads that flag to move focus on to the username field.
		portField.addFocusHandler(new FocusHandler() {

			@Override
			public void onFocus(FocusEvent event) {
				SetupSmtpPage.this.isPortFieldFocused = true;
			}
		});
		portField.addBlurHandler(new BlurHandler() {

			@Override
			public void onBlur(BlurEvent event) {
				SetupSmtpPage.this.isPortFieldFocused = false;
			}
		});
		container.add(new ConfigEntry(MESSAGES.portLabel(), portField, APPStyle.getCss().marginBetweenConfigEntryRows()));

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

		defaultSenderField = new TextBoxWithFocus();
		defaultSenderField.addStyleName(APPStyle.getCss().inputField());
		defaultSenderField.addStyleName(SetupWizardPage.CSS.contentPageInputField());
		container.add(new ConfigEntry(MESSAGES.defaultSenderLabel(), defaultSenderField,
				APPStyle.getCss().marginBetweenConfigEntryRows()));

		useTlsSwitch = new SwitchEntry(MESSAGES.useTlsLabel());
		// The switch is added without a ConfigEntry, so the same marginBetweenConfigEntryRows
		// value is applied directly as a pixel top margin to keep the row spacing.
		useTlsSwitch.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
		container.add(useTlsSwitch);

		// Starts empty. isValid writes a single message here and adds labelError, and the skip,
		// Enter and validation paths all clear both the text and that class before acting.
		warningMessage = new HTML();
		warningMessage.addStyleName(APPStyle.getCss().label12_18_R_g());
		warningMessage.addStyleName(SetupWizardPage.CSS.warningMessage());
		container.add(warningMessage);

		backButton = new Button(MESSAGES.back());
		backButton.addStyleName(APPStyle.getCss().secondaryButtonSetupWizard());
		backButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// Back sends PREV without validating, so partly filled or invalid input stays in
				// the fields for when the page is shown again.
				directionObservable.notifyObservers(Navigator.Direction.PREV);
			}
		});
		super.addButton(backButton);

		nextButton = new Button(MESSAGES.next());
		nextButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
		nextButton.setText(MESSAGES.next());
		nextButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// On failure isValid has already focused the failing field and shown its warning,
				// so the click does nothing more.
				if (isValid()) {
					directionObservable.notifyObservers(Navigator.Direction.NEXT);
				}
			}
		});
		super.addButton(nextButton);

		skipButton = new Label(MESSAGES.skip());
		skipButton.addStyleName(APPStyle.getCss().label14_16_R());
		skipButton.addStyleName(SetupWizardPage.CSS.skipLabel());
		skipButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// Skipping clears every field and the warning, so a later getConfig returns empty
				// values and port 0.
				SetupSmtpPage.this.hostnameField.setText("");
				SetupSmtpPage.this.portField.setValue(null);
				SetupSmtpPage.this.userNameField.setText("");
				SetupSmtpPage.this.passwordField.setText("");
				SetupSmtpPage.this.defaultSenderField.setText("");
				SetupSmtpPage.this.useTlsSwitch.setSwitchOn(false);
				SetupSmtpPage.this.warningMessage.setText("");
				// Passing false removes only labelError and keeps the label and warning classes
				// added in the constructor; the same call clears the error state in handleKeyEvent
				// and isValid.
				SetupSmtpPage.this.warningMessage.setStyleName(APPStyle.getCss().labelError(), false);

				directionObservable.notifyObservers(Navigator.Direction.NEXT);
			}
		});
		super.addButton(skipButton);
	}

	/**
	 * Overrides the base no-op for Enter. For example, with hostname "mail", an empty port and
	 * focus in hostname, Enter moves focus to port. A later Enter with no field focused runs
	 * isValid, which focuses port and shows "Define port".
	 */
	public void handleKeyEvent() {
		warningMessage.setText("");
		warningMessage.setStyleName(APPStyle.getCss().labelError(), false);

		// With an untouched form the page is skipped, otherwise it is validated
		if (Strings.isNullOrEmpty(hostnameField.getText()) && portField.getValue() == null
				&& Strings.isNullOrEmpty(userNameField.getText()) && Strings.isNullOrEmpty(passwordField.getText())
				&& Strings.isNullOrEmpty(defaultSenderField.getText()) && !useTlsSwitch.getValue()) {
			// Enter walks focus down the fields in form order; only with no field focused does it
			// notify NEXT.
			if (hostnameField.isFocused()) {
				// Setting focus here fires the port's focus handler, so isPortFieldFocused becomes
				// true and the next Enter reaches the branch below.
				portField.setFocus(true);
			} else if (isPortFieldFocused) {
				userNameField.setFocus(true);
			} else if (userNameField.isFocused()) {
				passwordField.setFocus(true);
			} else if (passwordField.isFocused()) {
				defaultSenderField.setFocus(true);
			} else if (defaultSenderField.isFocused()) {
				// On the last text field Enter drops focus instead of advancing, so a second Enter
				// skips the page.
				defaultSenderField.setFocus(false);
			} else {
				directionObservable.notifyObservers(Navigator.Direction.NEXT);
			}
		} else if (hostnameField.isFocused()) {
			// In a form with any input, Enter on the default-sender field does not drop focus; it
			// falls through to validation and can submit directly.
			portField.setFocus(true);
		} else if (isPortFieldFocused) {
			userNameField.setFocus(true);
		} else if (userNameField.isFocused()) {
			passwordField.setFocus(true);
		} else if (passwordField.isFocused()) {
			defaultSenderField.setFocus(true);
		} else if (isValid()) {
			// click() fires the Next button's ClickHandler, which runs isValid a second time on
			// the same form state before sending NEXT.
			nextButton.click();
		}
	}

	/**
	 * Builds the config from the current form; an empty port becomes 0, as a skipped page leaves
	 * it.
	 */
	public SmtpServerConfig getConfig() {
		// An empty port box gives null and stays 0, while "587" gives 587. The null check keeps
		// the Integer from being unboxed when it is null.
		int port = 0;
		if (portField.getValue() != null) {
			port = portField.getValue();
		}
		// All whitespace is removed, not just trimmed, so "a b" in any text field other than the
		// password is sent as "ab"; the password is sent as typed.
		return new SmtpServerConfig.Builder().defaultSender(defaultSenderField.getText().replaceAll("\\s+", ""))
				.host(hostnameField.getText().replaceAll("\\s+", "")).port(port)
				.username(userNameField.getText().replaceAll("\\s+", ""))
				.password(passwordField.getText()).useTls(useTlsSwitch.getValue()).build();
	}

	/**
	 * Shows one warning at a time: checks stop at the first failure, focus that field and return
	 * false.
	 */
	private boolean isValid() {
		warningMessage.setText("");
		warningMessage.setStyleName(APPStyle.getCss().labelError(), false);

		// Hostname is checked before port, so when both are empty only the hostname warning
		// appears and focus lands on hostname; fixing it and retrying then reveals the port
		// warning.
		if (Strings.isNullOrEmpty(hostnameField.getText())) {
			hostnameField.setFocus(true);
			warningMessage.setText(MESSAGES.hostnameMissing());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		// Only emptiness of the port text is checked here; range or digits are not checked on this
		// page.
		if (Strings.isNullOrEmpty(portField.getText())) {
			portField.setFocus(true);
			warningMessage.setText(MESSAGES.invalidPort());
			warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
			return false;
		}
		// Username, password, default sender and TLS are optional, so an entry with only a host
		// and a port passes.
		return true;
	}
}
