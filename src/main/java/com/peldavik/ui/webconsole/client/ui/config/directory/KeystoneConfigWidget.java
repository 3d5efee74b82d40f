/*
 * Provides the Keystone directory settings panel: a fixed directory name with a delete button, an
 * enable switch, a Keystone form and an embedded DirectoryConfigurationTester. setData loads a
 * KeystoneConfig as the baseline. Each switch flip or field edit re-runs
 * hasChangesWhichNeedVerificationByUser, shows the tester only when that is true and reports the
 * result to change observers. Test clicks in the tester are forwarded to this widget's test
 * observers, and the delete button notifies remove observers. extractConfig builds a new
 * KeystoneConfig from the current fields, and test results come back through
 * setConfigurationTestStatus.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.KeystoneFormWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.KeystoneConfig;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

public class KeystoneConfigWidget extends Composite
    implements
      DirectoryConfigWidget<KeystoneConfig>,
      DirectoryConfigEntry {

  /**
   * GWT.create supplies the WidgetMessages implementation, which fills {0} from the method
   * argument. For example, changesInConfig("KEYSTONE") yields "A successful KEYSTONE
   * authentication test is required in order to save your configuration changes."
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public interface WidgetMessages extends Messages {

    @DefaultMessage("A successful {0} authentication test is "
        + "required in order to save your configuration changes.")
    @Description("Message by changes in ldap configuration")
    String changesInConfig(String configType);

    @DefaultMessage("Keystone configuration")
    @Description("Label for Keystone settings.")
    String keystoneSettings();

    @DefaultMessage("Verify Keystone configuration.")
    @Description("Message by changes in ")
    String keystoneAuthTitle();

    @DefaultMessage("Test Keystone configuration")
    @Description("Label for button.")
    String testKeystoneButton();

    @DefaultMessage("Enable")
    @Description("Label for item.")
    String enableConfig();

    @DefaultMessage("REMOVE CONFIGURATION")
    @Description("Label for item.")
    SafeHtml delete();

    @DefaultMessage("Name")
    @Description("Label for item.")
    String directoryName();

    @DefaultMessage("user can login with {0}/<username>")
    @Description("Comment")
    String userCanLogin(String directoryName);
  }

  /**
   * The fixed name appears in the disabled name field, in the login hint "user can login with
   * KEYSTONE/<username>" and in the tester title. It is also given to the tester, so test
   * usernames are sent as "KEYSTONE/<username>".
   */
  private static final String DEFAULT_KEYSTONE_DATABASE_ID = "KEYSTONE";


  private final Observable<UserParameter> testConfigObservable = Observable.createObservable();
  /**
   * Carries the result of hasChangesWhichNeedVerificationByUser after setData, after each switch
   * flip and after each typed edit; setData sends false when given a null config.
   */
  private final Observable<Boolean> changeEntriesObservable = Observable.createObservable();
  /**
   * Notified with null by the delete button.
   */
  private final Observable<Void> deleteObservable = Observable.createObservable();

  /**
   * Baseline from the last setData call, used by the change checks. It is null until then, or
   * after setData(null); while null, any enabled form counts as needing a test.
   */
  private KeystoneConfig keystoneConfig;
  /**
   * When true, setEnabled turns every control off whatever its argument.
   */
  private boolean readOnly;

  private FlowPanel keystoneConfigForm;
  private DirectoryConfigurationTester keystoneAuthenticationTesterWidget;
  private SwitchEntry enableSwitch;
  private KeystoneFormWidget keystoneForm;
  private Button deleteButton;


  public KeystoneConfigWidget() {

    // initWidget must come first because the composite has no element until then; the unique id
    // set next is what getWidgetId returns.
    initWidget(createKeystoneConfigForm());
    getElement().setId(DOM.createUniqueId());
  }

  @Override
  public HandlerRegistration addTestConfigObserver(Observer<UserParameter> observer) {
    return testConfigObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addChangeEntriesObserver(Observer<Boolean> observer) {
    return changeEntriesObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    // This widget produces no target events; the observer is not stored and null is returned in
    // place of a registration.
    return null;
  }

  @Override
  public void showOperator(boolean value) {
    // no operator in this widget
  }

  @Override
  public void setOperatorValue(String value) {
    // no operator in this widget
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteObservable.registerObserver(observer);
  }

  @Override
  public void setData(KeystoneConfig config, boolean readOnly) {
    // Stored before the checks below so that they compare against the new baseline.
    this.keystoneConfig = config;
    this.readOnly = readOnly;
    deleteButton.setVisible(!readOnly);
    if (config != null) {
      enableSwitch.setSwitchOn(!config.isDisabled());
      keystoneForm.setVisible(!config.isDisabled());

      keystoneForm.getHostnameField().setText(config.getHostname());

      // The port is set as a value and then overwritten as text. A primitive port of 0 leaves the
      // field empty instead of showing "0".
      keystoneForm.getPortField().setValue(config.getPort());
      keystoneForm.getPortField().setText(String.valueOf(config.getPortAsPrimitive()));
      if (config.getPortAsPrimitive() == 0) {
        keystoneForm.getPortField().setText("");
      }
      keystoneForm.getAdminUserIdField().setText(config.getAdminUserId());

      keystoneForm.getAdminProjectField().setText(config.getAdminProject());

      keystoneForm.getAdminPasswordField().setText(config.getAdminPassword());

      // Runs after every field is filled, so it compares the loaded values. The tester shows only
      // if the result is true and the widget is editable, but observers get the raw result even in
      // read-only mode.
      boolean needToTest = hasChangesWhichNeedVerificationByUser();
      keystoneAuthenticationTesterWidget.setVisible(needToTest && !readOnly);
      changeEntriesObservable.notifyObservers(needToTest);
    } else {
      // With no config the switch is off, so nothing needs a test and observers get false.
      enableSwitch.setSwitchOn(false);
      keystoneForm.setVisible(false);
      keystoneAuthenticationTesterWidget.setVisible(false);
      changeEntriesObservable.notifyObservers(false);
    }
    // Applied last so that read-only mode turns every control off after the fields are filled.
    setEnabled(!readOnly);
  }


  @Override
  public boolean isValid() {
    // No field checks are made; the widget always reports itself valid.
    return true;
  }

  @Override
  public KeystoneConfig extractConfig() {
    // Every whitespace run is removed from each text field, the password included, so " my host "
    // becomes "myhost". The port comes from the field's value rather than its text, and disabled
    // is the inverse of the switch.
    return new KeystoneConfig.Builder().disabled(!enableSwitch.getValue())
        .hostname(keystoneForm.getHostnameField().getText().replaceAll("\\s+", ""))
        .port(keystoneForm.getPortField().getValue())
        .adminUserId(keystoneForm.getAdminUserIdField().getText().replaceAll("\\s+", ""))
        .adminProject(keystoneForm.getAdminProjectField().getText().replaceAll("\\s+", ""))
        .adminPassword(keystoneForm.getAdminPasswordField().getText().replaceAll("\\s+", ""))
        .build();
  }

  @Override
  public String getWidgetId() {
    return getElement().getId();
  }

  @Override
  public void setConfigurationTestStatus(DirectoryConfigurationTester.TestStatus status,
      String msg) {
    // Delegates to the tester, which replaces its status line with an icon and msg rendered as
    // HTML.
    keystoneAuthenticationTesterWidget.setStatus(status, msg);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // With readOnly set, every control below is disabled even when true is passed.
    enabled = readOnly ? false : enabled;

    enableSwitch.setEnabled(enabled);
    deleteButton.setEnabled(enabled);

    keystoneForm.getHostnameField().setEnabled(enabled);
    keystoneForm.getPortField().setEnabled(enabled);
    keystoneForm.getAdminUserIdField().setEnabled(enabled);
    keystoneForm.getAdminProjectField().setEnabled(enabled);
    keystoneForm.getAdminPasswordField().setEnabled(enabled);


    keystoneAuthenticationTesterWidget.setEnabled(enabled);
  }

  @Override
  public boolean hasChanges() {
    boolean hasChanges = false;
    // Detects a flip of the switch. A switch that is on (true) with a stored disabled config
    // (true) gives true == true, and the same holds for off against an enabled config. The check
    // is skipped while keystoneConfig is null.
    hasChanges |= keystoneConfig != null
        && enableSwitch.getValue() == keystoneConfig.isDisabled();
    hasChanges |= hasChangesWhichNeedVerificationByUser();
    return hasChanges;
  }

  @Override
  public boolean hasChangesWhichNeedVerificationByUser() {
    // A switched-off directory never needs a test, whatever the fields hold.
    if (!enableSwitch.getValue()) {
      return false;
    }

    // Enabling from no config, or from a disabled one, always needs a test. Each following line
    // uses "x |= x || ...", which short-circuits once x is true, so keystoneConfig is never
    // dereferenced while null.
    boolean differentProjectMetaServer = keystoneConfig == null || keystoneConfig.isDisabled();
    // The port is compared only when the field has a value; a null value never counts as a change.
    // Example: a stored 5000 against a field holding 5001 gives true.
    differentProjectMetaServer |= differentProjectMetaServer
        || keystoneForm.getPortField().getValue() != null
            && !keystoneForm.getPortField().getValue().equals(keystoneConfig.getPort());

    // The remaining fields compare raw text with the stored values, with no trimming.
    differentProjectMetaServer |= differentProjectMetaServer
        || !keystoneForm.getHostnameField().getText().equals(keystoneConfig.getHostname());

    differentProjectMetaServer |= differentProjectMetaServer
        || !keystoneForm.getAdminUserIdField().getText().equals(keystoneConfig.getAdminUserId());

    differentProjectMetaServer |= differentProjectMetaServer
        || !keystoneForm.getAdminProjectField().getText().equals(keystoneConfig.getAdminProject());

    differentProjectMetaServer |= differentProjectMetaServer
        || !keystoneForm.getAdminPasswordField().getText().equals(keystoneConfig.getAdminPassword());

    return differentProjectMetaServer;
  }

  public void setConfigEnabled(boolean enabled) {
    enableSwitch.setSwitchOn(enabled, true);
  }

  /**
   * This contains configurations for {@link KeystoneConfig}.
   * 
   * @return a {@link Widget} that contains the form to configure the {@link KeystoneConfig}.
   */
  private Widget createKeystoneConfigForm() {
    keystoneConfigForm = new FlowPanel();
    keystoneConfigForm.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
    keystoneConfigForm.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);

    Label keystoneTitle = new Label(MESSAGES.keystoneSettings());
    keystoneTitle.addStyleName(APPStyle.getCss().tableBoxHeader());
    keystoneConfigForm.add(keystoneTitle);

    FlexTableExtended directoryNameTable = new FlexTableExtended(0);
    directoryNameTable.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    keystoneConfigForm.add(directoryNameTable);
    {
      Label directoryNameLbl = new Label(MESSAGES.directoryName());
      directoryNameLbl.addStyleName(APPStyle.getCss().label12_18_M_g());
      directoryNameLbl.getElement().getStyle()
          .setPaddingBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
      directoryNameTable.setWidget(0, 0, directoryNameLbl);

      // The name field always holds the fixed id and is disabled, so the name cannot be edited
      // here.
      TextBox directoryNameField = new TextBox();
      directoryNameField.addStyleName(APPStyle.getCss().inputField());
      directoryNameField.addStyleName(DirectoryConfigViewImpl.CSS.directoryNameField());
      directoryNameField.setText(DEFAULT_KEYSTONE_DATABASE_ID);
      directoryNameField.setEnabled(false);
      directoryNameTable.setWidget(1, 0, directoryNameField);
      directoryNameTable.setWidget(1, 0, directoryNameField);

      Label userCanLoginLbl = new Label(MESSAGES.userCanLogin(DEFAULT_KEYSTONE_DATABASE_ID));
      userCanLoginLbl.addStyleName(APPStyle.getCss().label12_16_R_g());
      userCanLoginLbl.getElement().getStyle()
          .setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
      directoryNameTable.setWidget(2, 0, userCanLoginLbl);

      // Placed next to the name field in row 1; setData hides it in read-only mode.
      deleteButton = new Button(MESSAGES.delete());
      deleteButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
      deleteButton.getElement().getStyle()
          .setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
      deleteButton.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          deleteObservable.notifyObservers(null);
        }
      });
      directoryNameTable.setWidget(1, 1, deleteButton);
    }
    enableSwitch = new SwitchEntry(MESSAGES.enableConfig());
    enableSwitch.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    // The switch starts on, so before setData even a blank form counts as needing a test, because
    // keystoneConfig is still null.
    enableSwitch.setSwitchOn(true);
    // On a flip the form follows the switch, while the tester and change observers follow
    // hasChangesWhichNeedVerificationByUser, which is false whenever the switch is off.
    enableSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
      @Override
      public void update(Boolean value) {
        keystoneForm.setVisible(value);
        keystoneAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser());
        changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser());
      }
    });
    keystoneConfigForm.add(enableSwitch);

    keystoneForm = new KeystoneFormWidget();
    keystoneForm.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
    // A 41px left margin, the same value the tester uses for MARGIN_LEFT.
    keystoneForm.getElement().getStyle().setMarginLeft(41, Style.Unit.PX);
    // Each typed edit re-checks whether a test is needed, shows or hides the tester and notifies
    // change observers.
    keystoneForm.addTypedInFieldObserver(new Observer<Void>() {
      @Override
      public void update(Void event) {
        keystoneAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser());
        changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser());
      }
    });
    keystoneConfigForm.add(keystoneForm);


    // The tester renders its title as HTML, so "<br>" puts the two messages on separate lines.
    keystoneAuthenticationTesterWidget = new DirectoryConfigurationTester(
        MESSAGES.changesInConfig(DEFAULT_KEYSTONE_DATABASE_ID) + "<br>"
            + MESSAGES.keystoneAuthTitle(),
        MESSAGES.testKeystoneButton());
    // Tester clicks are passed straight on, so observers added through addTestConfigObserver
    // receive the prefixed username and the password.
    keystoneAuthenticationTesterWidget.addTestConfigObserver(new Observer<UserParameter>() {

      @Override
      public void update(UserParameter parameter) {
        testConfigObservable.notifyObservers(parameter);
      }
    });
    // false keeps the tester's untitled notice hidden, since the name here is never empty.
    keystoneAuthenticationTesterWidget.setDirctoryName(DEFAULT_KEYSTONE_DATABASE_ID, false);


    // The tester starts hidden and appears only through setData or the two observers above.
    keystoneConfigForm.add(keystoneAuthenticationTesterWidget);
    return keystoneConfigForm;
  }
}
