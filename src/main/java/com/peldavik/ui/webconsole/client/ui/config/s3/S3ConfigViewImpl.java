/*
 * Builds and runs the web console form for the S3 gateway settings, turning an S3ProxyConfig into
 * widget state and back again. The constructor builds the widget tree and then fills it from a
 * static default config. setData later overwrites the fields from a loaded config, applies
 * read-only mode from the user's privileges, and chooses which authentication sub-panel is shown.
 * hasChanges compares the widgets against the loaded config, or against the defaults when none is
 * loaded. Saving publishes a freshly extracted config to save observers, discarding publishes a
 * refresh request, and the user database link publishes a navigation target.
 */
package com.peldavik.ui.webconsole.client.ui.config.s3;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage.Level;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.KeystoneConfig;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig.AuthenticationType;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig.Builder;

import javax.inject.Inject;

/**
 * The form's widgets are created once in createS3ConfigForm and reused for every config shown.
 * Several of them are also held in fields, so the data methods can read and write them directly.
 */
public class S3ConfigViewImpl extends ConfigurationForm implements S3ConfigView {

    /**
     * Localized messages just for this view.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("S3 Gateway")
        @Description("Item label")
        String s3ConfigTitle();

        @DefaultMessage("Domains")
        @Description("Label for the title")
        String domains();

        @DefaultMessage("S3 browser")
        @Description("Label for the title")
        String s3Browser();

        @DefaultMessage("Bucket name")
        @Description("Label")
        String s3BucketName();

        @DefaultMessage("Access Key Directory")
        @Description("Label for the title")
        String accessKeyDirectory();

        @DefaultMessage("Built-in user database")
        @Description("Label for the title")
        String userDatabase();

        @DefaultMessage("S3 credentials from password file")
        @Description("Label for the title")
        String passwordFile();

        @DefaultMessage("Directory")
        @Description("Label")
        String authMethod();

        @DefaultMessage("Add/edit access key id and the security access key "
                        + "id for each user in /etc/peldavik/s3.passwd file.")
        @Description("Password file info message")
        String passwordFileInfoMessage();

        /**
         * infoBegin and infoEnd are the text on either side of the clickable user database label
         * built in createUserDbContainer, so together they read as one sentence.
         */
        @DefaultMessage("Configure S3 credentials via the ")
        @Description("Info sentence begin")
        String infoBegin();

        @DefaultMessage("Buckets")
        @Description("Label")
        String buckets();

        @DefaultMessage("Create new volume for each bucket")
        @Description("Label")
        String createVolumePerBucketSwitch();

        @DefaultMessage("Enable \"Create new volume for each bucket\" option to create"
                        + " a bucket exclusive volume together with each new bucket creation.")
        @Description("Description")
        String bucketsDescription();

        @DefaultMessage("\"Create new volume for each bucket\" configuration will"
                        + " apply only for newly created buckets.")
        @Description("Warning message")
        String createVolumeWarning();

        @DefaultMessage(" page.")
        @Description("End of info sentence")
        String infoEnd();

        @DefaultMessage("comma-separated list of domains")
        @Description("Comment")
        String domainFieldComment();

        @DefaultMessage("Access log")
        @Description("Header")
        String accessLog();

        @DefaultMessage("Access log")
        @Description("Header")
        String enableAccessLog();

        @DefaultMessage("The S3 service can emit an access log of all http requests."
                + " The service writes requests into log files in /var/log/peldavik/.")
        @Description("Description")
        String logDescription();
        
        @DefaultMessage("The log files are retained for 7 days, please make sure that there is enough disk space available.")
        @Description("Header")
        String enableAccessLogWarning();

        @DefaultMessage("You need to restart S3 service to make configuration changes effective.")
        @Description("Warning message")
        String s3Restart();

        @DefaultMessage("The \"Domains\" field must not be empty.")
        @Description("Error message")
        String invalidDomain();

        @DefaultMessage("S3 is a HTTP-based protocol that requires a correct DNS setup. Please"
                        + " set up wildcard A or CNAME records (*.s3.myorg.com), and add a comma-separated"
                        + " list of domain names here (s3.myorg.com). Changes will be applied immediately"
                        + " after the configuration is saved and do not need an S3 service restart.")
        @Description("Notice")
        String note();

        @DefaultMessage("This configuration for the S3 Gateway takes precedence over settings in /etc/peldavik/s3.cfg.")
        @Description("Label for the header")
        String s3Warning();

        /**
         * Unlike the other messages, this text carries markup (escaped angle brackets, a line
         * break tag and an anchor), and it is passed to ConfigTable as the browser section's note.
         */
        @DefaultMessage("Enable S3 Browser under http(s)://&ltbrowser bucket name&gt.your.s3.hostname by configuring a"
                        + " browser bucket name below.<br> Note that the browser bucket name must follow"
                        + " <a href=https://docs.aws.amazon.com/AmazonS3/latest/dev/BucketRestrictions.html"
                        + " target=\"_blank\">S3 bucket naming rules </a>.")
        @Description("Notice")
        String browserBucketNameNote();

        @DefaultMessage("Define the source of the access keys and user parameters (tenants and groups)"
                        + " associated with the access keys.")
        @Description("Notice")
        String accessKeyDirectoryNote();
    }

    /**
     * CSS
     */
    public interface Resources extends ClientBundle {

        @Source("css/S3ConfigViewImpl.css")
        public Css css();

        @SuppressWarnings("unused")
        public interface Css extends CssResource {

            public String textField();

            public String info();

            public String formBoxListBox();

            public String warningLabel();

        }
    }

    /**
     * Messages, resources and CSS are static, so every instance of the view shares them.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);

    private static final Resources.Css CSS = RES.css();
    static {
        // The stylesheet is injected when the class loads, so the CSS class names added in
        // createS3ConfigForm already have rules before any widget is shown.
        CSS.ensureInjected();
    }

    /**
     * Receives the config built by extractS3Config each time saveConfiguration runs.
     */
    private final Observable<S3ProxyConfig> saveObservable = Observable.createObservable();

    /**
     * Notified with null from discardChanges; the view leaves it to its observers to decide what a
     * refresh means.
     */
    private final Observable<Void> refreshObservable = Observable.createObservable();

    /**
     * Notified when the user database label is clicked, with a USER_CONFIG target and an empty
     * string as the second argument.
     */
    private final Observable<Target> goToTargetObservable =
                    Observable.createObservable();

    private UserPrivileges userPrivileges;

    /**
     * Last value passed to setData. It stays null until then, and while it is null hasChanges
     * compares the widgets against DEFAULT_CONFIG instead.
     */
    private S3ProxyConfig data;

    private TextBox domainField;

    private TextBox browserBucketNameField;

    private ListBoxExtended authTypeListBox;

    private FlowPanel configModuleContainer;

    private S3LdapAuthTable ldapAuthTable;

    private S3KeystoneAuthTable keystoneAuthTable;

    private HorizontalPanel userDbContainer;

    private FlowPanel passwordFileConfigContainer;

    private S3PortTable portTable;

    /**
     * Shared by all instances; it is the source for setDefaults and for the no-data branch of
     * hasChanges.
     */
    private static final S3ProxyConfig DEFAULT_CONFIG = S3ProxyConfig.getDefault();

    private SwitchEntry createVolumePerBucketSwitch;

    private SwitchEntry enableAccessLogSwitch;

    private Label warningLabel;

    @Inject
    public S3ConfigViewImpl(UserPrivileges userPrivileges) {
        this.userPrivileges = userPrivileges;
        // The form must be built before setDefaults runs, because setDefaults writes into the
        // widget fields that createS3ConfigForm assigns; in the other order they would still be
        // null.
        super.addConfigContainerEntry(createS3ConfigForm());
        setDefaults();
    }

    @Override
    public HandlerRegistration addSaveObserver(Observer<S3ProxyConfig> observer) {
        return saveObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
        return refreshObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    public void reset() {}

    @Override
    public void resetScroll() {
        Window.scrollTo(0, 0);
    }

    @Override
    public void clearAll() {
        super.clear();
    }

    @Override
    public void setDefaults() {
        // The defaults are read with the plain getters rather than the OrDefault variants used in
        // setData, and the no-data branch of hasChanges compares against these same plain getters.
        domainField.setText(DEFAULT_CONFIG.getHostnamesAsFormattedStringOrEmpty());
        browserBucketNameField.setText(DEFAULT_CONFIG.getBrowserBucketName());

        authTypeListBox.setSelectedValue(DEFAULT_CONFIG.getAuthenticationType().name());
        ldapAuthTable.setDefaults();
        keystoneAuthTable.setDefaults();
        portTable.setDefaults();

        createVolumePerBucketSwitch.setSwitchOn(DEFAULT_CONFIG.isCreateVolumePerBucket());
        enableAccessLogSwitch.setSwitchOn(DEFAULT_CONFIG.isEnableAccessLog());
    }

    @Override
    public void setData(S3ProxyConfig data) {
        this.data = data;
        // The view becomes editable only with FULL access to the S3 feature. This runs before the
        // null check, so the privilege state is applied even when no config is given.
        setReadOnly(!userPrivileges.hasAccessToFeature(UiFeature.S3, AccessType.FULL));

        // clear Warning messages
        warningLabel.setText("");

        if (data == null) {
            return;
        }

        domainField.setText(data.getHostnamesAsFormattedStringOrEmpty());
        browserBucketNameField.setText(data.getBrowserBucketNameOrDefault());
        ldapAuthTable.setData(data.getLdap());
        keystoneAuthTable.setData(data.getKeystone());

        // The password file option is only offered while it is the configured type
        AuthenticationType authenticationTypeOrDefault = data.getAuthenticationTypeOrDefault();
        // The password file entry is always removed first, so repeated setData calls never add it
        // twice. It is added back only when the loaded config already uses it. For example, after
        // loading an LDAP config the list holds just LDAP, Keystone and the user database, while a
        // PASSWORD_FILE config shows all four.
        authTypeListBox.removeItemByValue(AuthenticationType.PASSWORD_FILE.name());
        if (authenticationTypeOrDefault == AuthenticationType.PASSWORD_FILE) {
            authTypeListBox.addItem(MESSAGES.passwordFile(), AuthenticationType.PASSWORD_FILE.name());
        }
        // Selection happens after the optional add, so a PASSWORD_FILE value exists in the list
        // when it is selected.
        authTypeListBox.setSelectedValue(authenticationTypeOrDefault.name());
        // The change handler only covers changes made in the list box; here the shown sub-panel is
        // switched directly so it matches the selection just set in code.
        switchAuthModule();
        portTable.setData(data);

        createVolumePerBucketSwitch.setSwitchOn(data.isCreateVolumePerBucketOrDefault());
        enableAccessLogSwitch.setSwitchOn(data.isEnableAccessLogOrDefault());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // In read-only mode the form's buttons are hidden and every input and sub-table is
        // disabled.
        super.setButtonsVisible(!readOnly);

        domainField.setEnabled(!readOnly);
        browserBucketNameField.setEnabled(!readOnly);

        authTypeListBox.setEnabled(!readOnly);

        ldapAuthTable.setReadOnly(readOnly);
        keystoneAuthTable.setReadOnly(readOnly);
        portTable.setReadOnly(readOnly);

        createVolumePerBucketSwitch.setEnabled(!readOnly);
        enableAccessLogSwitch.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        if (data == null) {
            // No config is loaded, so each widget is compared with the default values that
            // setDefaults wrote. Any difference, including one inside the LDAP, Keystone or port
            // tables, counts as a change.
            return !domainField.getText().equals(DEFAULT_CONFIG.getHostnamesAsFormattedStringOrEmpty())
                            || !browserBucketNameField.getText().equals(DEFAULT_CONFIG.getBrowserBucketName())
                            || !authTypeListBox.getSelectedValue()
                                            .equals(DEFAULT_CONFIG.getAuthenticationType().name())
                            || ldapAuthTable.hasChanges() || keystoneAuthTable.hasChanges()
                            || portTable.hasChanges()
                            || createVolumePerBucketSwitch.getValue() != DEFAULT_CONFIG.isCreateVolumePerBucket()
                            || enableAccessLogSwitch.getValue() != DEFAULT_CONFIG.isEnableAccessLog();
        }

        boolean changes = false;
        // Use the bitwise operator so that every check for changes is always
        // evaluated.
        changes |= !data.getHostnamesAsFormattedStringOrEmpty().equals(domainField.getText())
                        | !data.getBrowserBucketNameOrDefault().equals(browserBucketNameField.getText())
                        | !data.getAuthenticationTypeOrDefault().name()
                                        .equals(authTypeListBox.getSelectedValue())
                        | ldapAuthTable.hasChanges() | keystoneAuthTable.hasChanges() | portTable.hasChanges()
                        | !data.isCreateVolumePerBucketOrDefault().equals(createVolumePerBucketSwitch.getValue())
                        | !data.isEnableAccessLogOrDefault().equals(enableAccessLogSwitch.getValue());
        // Returns true if any single comparison found a difference.
        return changes;
    }

    private Widget createS3ConfigForm() {
        FlowPanel s3ConfigBox = new FlowPanel();
        // The form is one vertical stack of sections, added in display order: domains, browser,
        // access key directory, ports, buckets, access log, notices, then the validation label.
        s3ConfigBox.addStyleName(APPStyle.getCss().configBox());

        // title
        Label titleLabel = new Label(MESSAGES.s3ConfigTitle());
        titleLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
        s3ConfigBox.add(titleLabel);

        // S3 domains:
        ConfigTable domainTable = new ConfigTable(MESSAGES.domains(), MESSAGES.note());
        s3ConfigBox.add(domainTable);
        domainField = new TextBox();
        domainField.addStyleName(APPStyle.getCss().inputField());
        domainField.addStyleName(CSS.textField());
        // The domain text box takes a comma-separated list; extractS3Config strips whitespace and
        // splits it.
        domainTable.addRow(domainField);

        // S3 browser:
        ConfigTable browserTable = new ConfigTable(MESSAGES.s3Browser(), MESSAGES.browserBucketNameNote());
        browserTable.getElement().getStyle()
                        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        s3ConfigBox.add(browserTable);

        // Browser Bucket Name:
        browserBucketNameField = new TextBox();
        browserBucketNameField.addStyleName(APPStyle.getCss().inputField());
        browserBucketNameField.addStyleName(CSS.textField());
        browserTable.addRow(new ConfigEntry(MESSAGES.s3BucketName(), browserBucketNameField, 0));

        // AccessKey directory:
        ConfigTable accessKeyTable = new ConfigTable(MESSAGES.accessKeyDirectory(), MESSAGES.accessKeyDirectoryNote());
        accessKeyTable.getElement().getStyle()
                        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        s3ConfigBox.add(accessKeyTable);
        // Row 0 holds the auth type selector and row 1 holds configModuleContainer, whose content
        // switchAuthModule replaces.
        FlexTableExtended flexTable = new FlexTableExtended(0);
        // Select an authentication type
        authTypeListBox = new ListBoxExtended();
        // List values are always enum constant names, which extractS3Config and switchAuthModule
        // turn back into AuthenticationType with valueOf; only the visible labels differ.
        authTypeListBox.addItem(AuthenticationType.LDAP.name(), AuthenticationType.LDAP.name());
        // Shows "KEYSTONE" as "Keystone" by lowercasing it and then capitalizing the first letter.
        authTypeListBox.addItem(Tools.capitalizeFirstLetter(AuthenticationType.KEYSTONE.name().toLowerCase()),
                        AuthenticationType.KEYSTONE.name());
        // PASSWORD_FILE is not added here; setData adds it only for configs that already use it.
        authTypeListBox.addItem(MESSAGES.userDatabase(), AuthenticationType.REGISTRY_USER_DATABASE.name());
        authTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        authTypeListBox.addStyleName(CSS.formBoxListBox());
        authTypeListBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                switchAuthModule();
            }
        });
        flexTable.setWidget(0, 0, new ConfigEntry(MESSAGES.authMethod(), authTypeListBox, 0));
        configModuleContainer = new FlowPanel();
        flexTable.setWidget(1, 0, configModuleContainer);
        // first initialize the configuration modules
        ldapAuthTable = new S3LdapAuthTable();
        keystoneAuthTable = new S3KeystoneAuthTable();
        passwordFileConfigContainer = createPasswordFileConfigContainer();
        userDbContainer = createUserDbContainer();
        accessKeyTable.addRow(flexTable);

        // S3 ports
        portTable = new S3PortTable();
        portTable.getElement().getStyle()
                        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        s3ConfigBox.add(portTable);

        // S3 buckets:
        ConfigTable bucketsTable = new ConfigTable(MESSAGES.buckets(), MESSAGES.bucketsDescription());
        bucketsTable.getElement().getStyle()
                        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        s3ConfigBox.add(bucketsTable);

        // CreateVolumePerBucket
        createVolumePerBucketSwitch = new SwitchEntry(MESSAGES.createVolumePerBucketSwitch());
        bucketsTable.addRow(createVolumePerBucketSwitch);
        // The variable sm is reused for each notice, because each one is added to the stack as
        // soon as it is created.
        SeverityMessage sm = new SeverityMessage(MESSAGES.createVolumeWarning(), Level.WARNING);
        sm.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        s3ConfigBox.add(sm);
        
        // AccessLog:
        ConfigTable accessLogTable = new ConfigTable(MESSAGES.accessLog(), MESSAGES.logDescription());
        accessLogTable.getElement().getStyle()
                        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        s3ConfigBox.add(accessLogTable);       
        
        // EnableAccessLog
        enableAccessLogSwitch = new SwitchEntry(MESSAGES.enableAccessLog());
        accessLogTable.addRow(enableAccessLogSwitch);
        sm = new SeverityMessage(MESSAGES.enableAccessLogWarning(), Level.WARNING);
        sm.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        s3ConfigBox.add(sm);
        
        // S3 note
        sm = new SeverityMessage(MESSAGES.s3Warning(), Level.WARNING);
        sm.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        sm.getElement().getStyle().setMarginTop(56, Unit.PX);
        s3ConfigBox.add(sm);
        
        sm = new SeverityMessage(MESSAGES.s3Restart(), Level.WARNING);
        sm.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        s3ConfigBox.add(sm);

        
        // warningLabel field
        warningLabel = new Label();
        warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
        warningLabel.addStyleName(APPStyle.getCss().labelError());
        warningLabel.addStyleName(CSS.warningLabel());
        s3ConfigBox.add(warningLabel);

        return s3ConfigBox;
    }

    private FlowPanel createPasswordFileConfigContainer() {
        FlowPanel container = new FlowPanel();
        // Shown when PASSWORD_FILE is selected; it holds only an instruction text and no inputs.
        container.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryRows(),
                        Unit.PX);
        Label label = new Label(MESSAGES.passwordFileInfoMessage());
        label.addStyleName(APPStyle.getCss().label14_18_R());
        label.addStyleName(APPStyle.getCss().configTextField());
        container.add(label);
        return container;
    }

    private HorizontalPanel createUserDbContainer() {
        HorizontalPanel container = new HorizontalPanel();
        container.getElement().getStyle()
                        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);

        Label label = new Label(MESSAGES.infoBegin());
        label.addStyleName(CSS.info());
        label.addStyleName(APPStyle.getCss().label14_18_R());
        container.add(label);

        // The middle label uses the shared user database text, lowercased, with its first letter
        // capitalized and wrapped in quotes, so it sits between infoBegin and infoEnd.
        label = new Label("\"" + Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.userDatabase().toLowerCase()) + "\"");
        label.addStyleName(APPStyle.getCss().label14_18_R());
        label.addStyleName(APPStyle.getCss().clickableLabel());
        label.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Clicking the label publishes a navigation target and does not change any config
                // value.
                goToTargetObservable.notifyObservers(new Target(TargetType.USER_CONFIG, ""));
            }
        });
        container.add(label);

        label = new Label(MESSAGES.infoEnd());
        label.addStyleName(APPStyle.getCss().label14_18_R());
        label.addStyleName(CSS.info());
        container.add(label);

        return container;
    }

    private void switchAuthModule() {
        String authType = authTypeListBox.getSelectedValueAsString();
        // The container is cleared first, so exactly one sub-panel is shown after each switch.
        configModuleContainer.clear();
        // valueOf throws IllegalArgumentException for any string that is not a constant name. The
        // default branch is reached only by a constant that has no case here.
        switch (AuthenticationType.valueOf(authType)) {
            case LDAP:
                configModuleContainer.add(ldapAuthTable);
                break;
            case KEYSTONE:
                configModuleContainer.add(keystoneAuthTable);
                break;
            case PASSWORD_FILE:
                configModuleContainer.add(passwordFileConfigContainer);
                break;
            case REGISTRY_USER_DATABASE:
                configModuleContainer.add(userDbContainer);
                break;
            default:
                throw new IllegalStateException("Unknown S3 authentication type: " + authType);
        }
    }

    /**
     * Builds the config to save purely from the current widget state; the loaded data is not
     * consulted.
     */
    private S3ProxyConfig extractS3Config() {
        Builder builder = new Builder();

        if (!Strings.isNullOrEmpty(domainField.getText())) {
            // Whitespace is removed before splitting, and empty pieces are dropped. For example, "
            // a.com, ,b.com " becomes "a.com,,b.com", which gives [a.com, b.com]. Text made only
            // of spaces passes the empty check and yields an empty list rather than null.
            builder.hostnames(Lists.newArrayList(Splitter.on(",").omitEmptyStrings()
                            .split(domainField.getText().replaceAll("\\s+", ""))));
        } else {
            builder.hostnames(null);
        }

        // The bucket name is trimmed, so a whitespace-only entry is stored as null rather than as
        // blanks.
        if (!Strings.isNullOrEmpty(browserBucketNameField.getText().trim())) {
            builder.browserBucketName(browserBucketNameField.getText().trim());
        } else {
            builder.browserBucketName(null);
        }

        String authType = authTypeListBox.getSelectedValue();
        builder.authenticationType(AuthenticationType.valueOf(authType));

        // LDAP settings go into the config only when LDAP is the selected type. Otherwise null is
        // stored, so values left in the hidden LDAP table are not saved.
        LdapServerConfig ldapConfig = null;
        if (authType.equals(AuthenticationType.LDAP.name())) {
            ldapConfig = ldapAuthTable.getLdapConfig();
        }
        builder.ldap(ldapConfig);

        // The same rule applies to Keystone: the table's values are taken only when KEYSTONE is
        // selected.
        KeystoneConfig keystoneConfig = null;
        if (authType.equals(AuthenticationType.KEYSTONE.name())) {
            keystoneConfig = keystoneAuthTable.getKeystoneConfig();
        }
        builder.keystone(keystoneConfig);

        // Port and redirect values come straight from the port table, with no checks here.
        builder.httpPort(portTable.getHttpPort());
        builder.httpsPort(portTable.getHttpsPort());
        builder.redirectToHttps(portTable.getRedirectToHttps());

        // Both switches are copied as they are, whatever the selected auth type.
        builder.createVolumePerBucket(createVolumePerBucketSwitch.getValue());
        builder.enableAccessLog(enableAccessLogSwitch.getValue());

        return builder.build();
    }

    /**
     * Stops at the first failure, shows its message and returns false; the domain check runs
     * first. Only the LDAP sub-panel has its own validation called here, and only while LDAP is
     * selected. The other auth types and the port table are not checked in this method.
     */
    @Override
    protected boolean isValid() {
        // clear Warning message
        warningLabel.setText("");
        // The check is on the raw text, so an empty field fails here, and focus moves to the field
        // so the user can fill it.
        if (Strings.isNullOrEmpty(domainField.getText())) {
            warningLabel.setText(MESSAGES.invalidDomain());
            domainField.setFocus(true);
            return false;
        }
        if (authTypeListBox.getSelectedValue().equals(AuthenticationType.LDAP.name())) {
            ValidationResult result = ldapAuthTable.validate();
            if (!result.isValid()) {
                // Shows the message carried by the LDAP table's validation result in the form's
                // warning label.
                warningLabel.setText(result.getInvalidMessage());
                return false;
            }
        }
        return true;
    }

    @Override
    protected void saveConfiguration() {
        // The config is extracted at save time, so observers get a new object that reflects the
        // widgets right now.
        saveObservable.notifyObservers(extractS3Config());
    }

    @Override
    protected void discardChanges() {
        // The fields are not reset here; observers receive null and are left to reload the view,
        // for example through setData.
        refreshObservable.notifyObservers(null);
    }
}
