/*
 * Builds an SMTP settings form on top of ConfigurationForm and turns its actions into observer
 * events for a presenter. setData loads a stored config, or defaults when it is null, and applies
 * the user's SMTP access level to the fields and the form buttons. hasChanges then compares the
 * fields with that loaded config. Saving publishes a config built from the fields, and discarding
 * publishes a refresh request. The test-mail button publishes an EmailDescriptor that carries the
 * current, possibly unsaved, field values, and the test-mail panel's visibility is reset on each
 * hostname key-up and in setData.
 */
package com.peldavik.ui.webconsole.client.ui.config.smtp;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.IntegerBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.shared.EmailDescriptor;
import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;

import javax.inject.Inject;

public class SmtpConfigViewImpl extends ConfigurationForm implements SmtpConfigView {

  /**
   * The generated message and style bundles are static, so every instance shares one set.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once when the class loads, so the entryField and emailInput class
    // names take effect on the widgets.
    CSS.ensureInjected();
  }

  /**
   * Read once and shared. setDefaults copies it into the fields, and setData's null case and
   * hasChanges compare against it.
   */
  private static final SmtpServerConfig DEFAULT_CONFIG = SmtpServerConfig.getDefault();
  /**
   * Each observable fans one event out to every observer registered through the matching
   * add*Observer method.
   */
  private final Observable<SmtpServerConfig> saveObservable = Observable.createObservable();
  private final Observable<EmailDescriptor> sendEmailObservable = Observable.createObservable();
  private final Observable<Void> refreshObservable = Observable.createObservable();

  private UserPrivileges userPrivileges;
  private SwitchEntry useTlsSwitch;
  private IntegerBoxExtended portField;
  private TextBox hostnameField;
  private TextBox usernameField;
  private TextBox defaultSenderField;
  private PasswordTextBoxSecuredWithFocus passwordField;
  private TextBox emailAddress;
  private Button sendEmailButton;
  private FlowPanel emailPanel;

  /**
   * The config last passed to setData. Null means none is stored, which makes hasChanges compare
   * against DEFAULT_CONFIG instead.
   */
  private SmtpServerConfig data;

  /**
   * Builds the whole widget tree once, in display order: the header, a host and port row,
   * username, password, default sender, the TLS switch, then the test-mail panel. Finally it fills
   * the fields with defaults.
   */
  @Inject
  public SmtpConfigViewImpl(UserPrivileges userPrivileges) {
    this.userPrivileges = userPrivileges;

    FlowPanel configPanel = new FlowPanel();
    configPanel.addStyleName(APPStyle.getCss().configBox());
    addConfigContainerEntry(configPanel);

    Label l = new Label(MESSAGES.configTitle());
    l.addStyleName(APPStyle.getCss().contentBoxHeader());
    configPanel.add(l);

    VerticalPanel entriesPanel = new VerticalPanel();
    configPanel.add(entriesPanel);

    FlexTableExtended table = new FlexTableExtended(0);
    table.setCellPaddingRightPx(APPStyle.getCss().marginBetweenConfigEntryColumns());
    entriesPanel.add(table);

    hostnameField = new TextBox();
    hostnameField.addStyleName(APPStyle.getCss().inputField());
    hostnameField.addStyleName(CSS.entryField());
    // The handler reads emailPanel, which createEmailPanel assigns further down. This works
    // because key-up events only arrive after the constructor has finished.
    hostnameField.addKeyUpHandler(new KeyUpHandler() {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        emailPanel.setVisible(!Strings.isNullOrEmpty(hostnameField.getText()));
      }
    });
    // Host and port share row 0 of the table, in columns 0 and 1, so they sit side by side.
    table.setWidget(0, 0, new ConfigEntry(MESSAGES.hostname(), hostnameField, 0));

    portField = new IntegerBoxExtended();
    portField.addStyleName(APPStyle.getCss().inputField());
    portField.getElement().getStyle().setWidth(63, Style.Unit.PX);
    table.setWidget(0, 1, new ConfigEntry(MESSAGES.port(), portField, 0));

    usernameField = new TextBox();
    usernameField.addStyleName(APPStyle.getCss().inputField());
    usernameField.addStyleName(CSS.entryField());
    entriesPanel.add(
        new ConfigEntry(MESSAGES.username(), usernameField,
            APPStyle.getCss().marginBetweenConfigEntryRows()));

    passwordField = new PasswordTextBoxSecuredWithFocus();
    passwordField.addStyleName(APPStyle.getCss().inputField());
    passwordField.addStyleName(CSS.entryField());
    entriesPanel.add(
        new ConfigEntry(MESSAGES.password(), passwordField,
            APPStyle.getCss().marginBetweenConfigEntryRows()));

    defaultSenderField = new TextBox();
    defaultSenderField.addStyleName(APPStyle.getCss().inputField());
    defaultSenderField.addStyleName(CSS.entryField());
    entriesPanel.add(
        new ConfigEntry(MESSAGES.defaultSender(), defaultSenderField,
            APPStyle.getCss().marginBetweenConfigEntryRows()));

    useTlsSwitch = new SwitchEntry(MESSAGES.tls());
    useTlsSwitch.getElement().getStyle().setMarginTop(
        APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    entriesPanel.add(useTlsSwitch);


    configPanel.add(createEmailPanel());

    // Fills the fields so the form shows values even before setData is called. The email panel's
    // visibility is not changed here.
    setDefaults();
  }

  @Override
  public HandlerRegistration addSaveObserver(Observer<SmtpServerConfig> observer) {
    return saveObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addSendEmailObserver(Observer<EmailDescriptor> observer) {
    return sendEmailObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
    return refreshObservable.registerObserver(observer);
  }

  @Override
  public void reset() {

  }

  @Override
  public void resetScroll() {
    Window.scrollTo(0, 0);
  }

  @Override
  public void clearAll() {
    clear();
  }

  @Override
  public void setDefaults() {
    hostnameField.setText(DEFAULT_CONFIG.getHostOrEmpty());
    portField.setValue(DEFAULT_CONFIG.getPort());
    usernameField.setText(DEFAULT_CONFIG.getUsernameOrEmpty());
    passwordField.setText(DEFAULT_CONFIG.getPasswordOrEmpty());
    defaultSenderField.setText(DEFAULT_CONFIG.getDefaultSenderOrEmpty());
    useTlsSwitch.setSwitchOn(DEFAULT_CONFIG.isUseTls());
  }

  @Override
  public void setData(SmtpServerConfig data) {
    this.data = data;

    // Without FULL access to the SMTP feature, the fields are disabled and the form's buttons are
    // hidden.
    boolean readOnly = !userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SMTP,
        UserPrivileges.AccessType.FULL);
    setReadOnly(readOnly);
    setButtonsVisible(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SMTP,
        UserPrivileges.AccessType.FULL));

    // A null config means nothing is stored yet, so defaults are shown. The email panel follows
    // the shown hostname and the access level in both cases.
    if (data != null) {
      hostnameField.setText(data.getHost());
      portField.setValue(data.getPort());
      usernameField.setText(data.getUsername());
      passwordField.setText(data.getPassword());
      defaultSenderField.setText(data.getDefaultSender());
      useTlsSwitch.setSwitchOn(data.isUseTls());
      // Example: host "mailhost" with FULL access shows the panel. The same host without FULL
      // access hides it, and an empty or null host hides it for everyone.
      emailPanel.setVisible(!readOnly && !Strings.isNullOrEmpty(data.getHost()));
    } else {
      setDefaults();
      // After setDefaults there is no data to read, so the decision reads the hostname field
      // instead.
      emailPanel.setVisible(!readOnly && !Strings.isNullOrEmpty(hostnameField.getText()));
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // Only the config inputs are toggled. The test-mail address box and button keep their state.
    hostnameField.setEnabled(!readOnly);
    portField.setEnabled(!readOnly);
    usernameField.setEnabled(!readOnly);
    passwordField.setEnabled(!readOnly);
    defaultSenderField.setEnabled(!readOnly);
    useTlsSwitch.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    // With nothing loaded, any field that differs from the defaults counts as a change. The port
    // is compared as text against the default's string form rather than as a number.
    if (data == null) {
      return !hostnameField.getText().equals(DEFAULT_CONFIG.getHostOrEmpty()) ||
          !portField.getText().equals(DEFAULT_CONFIG.getPortAsStringOrEmpty()) ||
          !usernameField.getText().equals(DEFAULT_CONFIG.getUsernameOrEmpty()) ||
          !passwordField.getText().equals(DEFAULT_CONFIG.getPasswordOrEmpty()) ||
          !defaultSenderField.getText().equals(DEFAULT_CONFIG.getDefaultSenderOrEmpty()) ||
          useTlsSwitch.getValue() != DEFAULT_CONFIG.isUseTls();
    }
    
    // The non-short-circuit | evaluates every comparison, but the result is the same as with ||. A
    // field that is null in the loaded config is checked against the default instead, so keeping
    // the default value is not a change. Values are compared as typed, without the whitespace
    // removal that extractSmtpConfig applies, so a field holding "mailhost " against a stored
    // "mailhost" reports a change.
    return (false |
        (data.getHost() != null ?
            !data.getHost().equals(hostnameField.getText()) :
            !hostnameField.getText().equals(DEFAULT_CONFIG.getHostOrEmpty())) |
        (data.getPort() != null ?
            !data.getPort().equals(portField.getValue()) :
            !portField.getText().equals(DEFAULT_CONFIG.getPortAsStringOrEmpty())) |
        (data.getUsername() != null ?
            !data.getUsername().equals(usernameField.getText()) :
            !usernameField.getText().equals(DEFAULT_CONFIG.getUsernameOrEmpty())) |
        (data.getPassword() != null ?
            !data.getPassword().equals(passwordField.getText()) :
            !passwordField.getText().equals(DEFAULT_CONFIG.getPasswordOrEmpty())) |
        (data.getDefaultSender() != null ?
            !data.getDefaultSender().equals(defaultSenderField.getText()) :
            !defaultSenderField.getText().equals(DEFAULT_CONFIG.getDefaultSenderOrEmpty())) |
        data.isUseTls() != useTlsSwitch.getValue());
  }

  @Override
  protected boolean isValid() {
    return true;
  }

  @Override
  protected void saveConfiguration() {
    // Publishes the field values as a new config to the save observers. The view leaves data
    // unchanged, so hasChanges keeps comparing with the old config until setData is called again.
    saveObservable.notifyObservers(extractSmtpConfig());
  }

  @Override
  protected void discardChanges() {
    // Sends a refresh request with a null payload, because the observable carries Void. This
    // method does not touch the fields itself.
    refreshObservable.notifyObservers(null);
  }

  /**
   * Creates the test-mail row, with the send button in column 0 and the recipient box in column 1.
   * It assigns emailPanel, emailAddress and sendEmailButton as side effects, and the constructor's
   * hostname handler and setData rely on them.
   */
  private Widget createEmailPanel() {
    emailPanel = new FlowPanel();
    emailPanel.getElement().getStyle().setMarginTop(
        APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);

    emailAddress = new TextBox();
    emailAddress.addStyleName(APPStyle.getCss().inputField());
    emailAddress.addStyleName(CSS.emailInput());
    emailAddress.addKeyUpHandler(new KeyUpHandler() {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        // Keeps the button enabled exactly when the box is non-empty. The guard only skips the
        // call when the button is already enabled and text remains, where nothing would change.
        if (!sendEmailButton.isEnabled() || emailAddress.getText().isEmpty()) {
          sendEmailButton.setEnabled(!emailAddress.getText().isEmpty());
        }
      }
    });
    emailAddress.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        // Change events also catch edits that produce no key-up, such as pasting with the mouse,
        // once the box loses focus.
        sendEmailButton.setEnabled(!emailAddress.getText().isEmpty());
      }
    });

    sendEmailButton = new Button(MESSAGES.sendEmail());
    sendEmailButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
    // The box is still empty at this point, so the button starts disabled.
    sendEmailButton.setEnabled(!emailAddress.getText().isEmpty());
    sendEmailButton.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        // Only the recipient is trimmed, and only at its ends. The SMTP part is built from the
        // current fields, so a test can run before saving. The hostname is the page's host from
        // the browser location, not the SMTP host.
        sendEmailObservable.notifyObservers(
            new EmailDescriptor.Builder()
                .recipientAddress(Lists.newArrayList(emailAddress.getText().trim()))
                .subject(MESSAGES.emailSubject())
                .body(MESSAGES.emailBody())
                .hostname(Window.Location.getHostName())
                .smtpConfig(extractSmtpConfig()).build());
      }
    });

    FlexTableExtended emailTable = new FlexTableExtended(0);
    // Pixel padding separates the button from the box and the row from whatever follows it.
    emailTable.setCellPaddingRightPx(3);
    emailTable.setCellPaddingBottomPx(7);
    emailPanel.add(emailTable);
    emailTable.setWidget(0, 0, sendEmailButton);
    emailTable.setWidget(0, 1, emailAddress);
    return emailPanel;
  }

  /**
   * Builds a config from the fields. All whitespace is removed from each text field except the
   * password, not only the ends, so "a b" becomes "ab". The port may be null when the box
   * is empty or holds no valid number.
   */
  private SmtpServerConfig extractSmtpConfig() {
    return new SmtpServerConfig.Builder()
        .defaultSender(defaultSenderField.getText().replaceAll("\\s+", ""))
        .host(hostnameField.getText().replaceAll("\\s+", ""))
        .port(portField.getValue())
        .username(usernameField.getText().replaceAll("\\s+", ""))
        .password(passwordField.getText())
        .useTls(useTlsSwitch.getValue())
        .build();
  }

  /**
   * ClientBundle for this view's stylesheet. The Css methods return the generated class names for
   * the entryField and emailInput rules.
   */
  public interface Resources extends ClientBundle {
    @Source("css/SmtpConfigViewImpl.css")
    Css css();

    public interface Css extends CssResource {
      String entryField();

      String emailInput();
    }
  }

  /**
   * GWT.create generates the localized implementation. Each DefaultMessage is the text used when
   * no translation overrides it.
   */
  public interface WidgetMessages extends Messages {
    @Description("Label for the form item")
    @DefaultMessage("Hostname")
    String hostname();

    @Description("Label for the form item")
    @DefaultMessage("Port")
    String port();

    @Description("Label for the form item")
    @DefaultMessage("Use TLS")
    String tls();

    @Description("Label for the form item")
    @DefaultMessage("Username")
    String username();

    @Description("Label for the form item")
    @DefaultMessage("Password")
    String password();

    @Description("Label for the form item")
    @DefaultMessage("Default sender")
    String defaultSender();

    @Description("Label for the header")
    @DefaultMessage("SMTP parameter")
    String header();

    @Description("Label for email button")
    @DefaultMessage("Send test mail to")
    String sendEmail();

    @Description("Subject for test email")
    @DefaultMessage("Testing SMTP configuration")
    String emailSubject();

    @Description("Subject for test email")
    @DefaultMessage("Hello!\n\nThis is an automated message to test your SMTP configuration.\n" +
        "Please do not reply!\n\nAcme Storage")
    String emailBody();

    @Description("Subject for test email")
    @DefaultMessage("SMTP")
    String configTitle();
  }
}
