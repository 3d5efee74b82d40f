/*
 * Builds the web console form for the user directories used for sign-in: LDAP, OpenID Connect and
 * at most one Keystone entry, each in its own scope container with an add button. setData loads
 * saved configs into per-entry widgets, and extractDirectoryConfigs reads the widgets back into a
 * UserDirectoryConfigs that saveConfiguration passes to save observers. Entry widgets report edits
 * through change observers into directoryUnconfirmedChangesMap, which gates the save button. Test
 * requests go out through testSettingsAuthObservable, and results come back through
 * setConfigurationTestStatus. A conflict warning is recomputed whenever configs are loaded or
 * edited.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.configs.KeystoneConfig;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryConfigs;
import com.peldavik.ui.webconsole.shared.configs.oidc.OpenIdConnectConfig;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class DirectoryConfigViewImpl extends ConfigurationForm implements DirectoryConfigView {
    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Localized texts for the form; in GWT Messages a doubled apostrophe renders as one, and
     * {0}/{1} are replaced by the method arguments.
     */
    public interface WidgetMessages extends Messages {

        @Description("Label for the list box")
        @DefaultMessage("Configure here user directories for Web console and API authentication and user''s metadata source.<br>" +
                "Authentication against multiple directories is supported. " +
                "If a user has the same account name in multiple directories, they will be assigned to the same built-in database account " +
                "and the user''s metadata will be updated from the latest directory that the user used for logging in." )
         String authenticationMode();

        @Description("Warning message")
        @DefaultMessage("Make sure that the user account with the same username in different directories belongs to the same person." )
        String userPersonWarning();

        @Description("Add scope item")
        @DefaultMessage("LDAP Directories")
         String ldapConfigs();


        @Description("Add scope item")
        @DefaultMessage("Add LDAP Directory")
         String addLdapDirectoryConfiguration();

        @Description("Add scope item")
        @DefaultMessage("OpenID Connect (OIDC) Directories")
         String oidcConfigs();


        /**
         * The {0} placeholder receives the redirect URL built in the constructor from the module
         * base URL, so the notice always shows the address of the running console.
         */
        @Description("Add scope item")
        @DefaultMessage("An OpenID provider should be configured to support authentication using the Authorization Code Flow mechanism " +
                "(see  <a href=\"https://openid.net/specs/openid-connect-core-1_0.html\">specifications</a>). " +
                "An optional JWE encryption of the ID Token is currently not supported.<br>"+
                "Add \"{0}\" to the list of the authorized redirect URIs on the OpenID provider side.")
        String oidcConfigNotice(String redirectUrl);


        @Description("Add scope item")
        @DefaultMessage("Add OIDC Directory")
        String addOidcDirectoryConfiguration();

        @Description("Add scope item")
        @DefaultMessage("Keystone Directory")
         String keystoneDirectory();

        @Description("Add scope item")
        @DefaultMessage("Add Keystone directory")
         String addKeystoneDirectoryConfiguration();

        /**
         * Argument {0} lists directories whose metadata comes from the local database, and {1}
         * lists those using an external source, matching the two lists built in checkForConflicts.
         */
        @Description("Warning message")
        @DefaultMessage("Found directory configurations, which may lead to potential user metadata source conflicts when user uses more than one " +
                "of those directories for authentication. When logging in using directories {1}, the metadata configured for directories {0} " +
                "will be overwritten. In case the conflicts become visible in \"User directory\" tab, fix the conflicts between directories used by " +
                "affected user by configuring them to use the same user metadata source. Alternatively, change the username on external user directory.")
         String conflictWarning(String overwrittenDirectories, String loginDirectories);

    }
    private final static Resources RES = GWT.create(Resources.class);
    public interface Resources extends ClientBundle {

        @Source("css/DirectoryConfigViewImpl.css")
        Css css();

        /**
         * Class names from the bundled stylesheet; GWT may rename them, so they must be read
         * through this interface, not written as literals.
         */
        public interface Css extends CssResource {
            String addScopeLabel();
            String directoryNameField();
        }
    }
    public final static Resources.Css CSS = RES.css();
    static {
        // Injects the stylesheet once when the class loads, so the CSS class names resolve before
        // any widget is built.
        CSS.ensureInjected();
    }
    protected final static int ENTRY_DELAY = 300;

    /**
     * Passed to the Keystone scope cell as its entry limit; reaching it disables the Keystone add
     * button through the limit observer.
     */
    private static final Integer LIMIT_OF_KEYSTONE_CONFIGS = 1;
    /**
     * Name given to the first LDAP config when it arrives without a name (see setData).
     */
    private static final String DEFAULT_LDAP_DATABASE_ID = "LDAP";

    /**
     * Save observers receive the full set of configs extracted from the widgets.
     */
    private final Observable<UserDirectoryConfigs> saveObservable = Observable.createObservable();
    /**
     * Fired when an entry's test action is used, carrying the directory type, widget element id,
     * current config and test credentials.
     */
    private final Observable<AuthSetup> testSettingsAuthObservable = Observable.createObservable();
    private final Observable<Void> refreshObservable = Observable.createObservable();

    /**
     * Keyed by entry widget element id; a true value means that entry has an edit still awaiting
     * user verification, which keeps the save button disabled.
     */
    private Map<String, Boolean> directoryUnconfirmedChangesMap;
    /**
     * Running index handed to each new LDAP or OIDC widget and then incremented; only reset() sets
     * it back to zero.
     */
    private int configEntryCounter;
    private UserPrivileges userPrivileges;
    private TenantResolver tenantResolver;

    private FlowPanel container;
    private FlowPanel authenticationModePanel;
    private DirectoryConfigScopeContainer ldapScopeContainer;
    private DirectoryConfigScopeContainer oidcScopeContainer;
    private DirectoryConfigScopeContainer keystoneScopeContainer;
    private AddScopeEntryButton addKeystoneDirectoryLabel;
    private AddScopeEntryButton addLdapDirectoryLabel;
    private AddScopeEntryButton addOidcDirectoryLabel;
    /**
     * Last configs passed to setData; hasChanges compares the current widgets against this
     * baseline.
     */
    private UserDirectoryConfigs result;
    /**
     * Starts hidden with placeholder text; checkForConflicts fills in the real text and shows it
     * only when a conflict is found.
     */
    private SeverityMessage preSaveMessageConflict;

    @Inject
    public DirectoryConfigViewImpl(UserPrivileges userPrivileges,
            TenantResolver tenantResolver) {
        this.userPrivileges = userPrivileges;
        this.tenantResolver = tenantResolver;
        directoryUnconfirmedChangesMap = new HashMap<>();

        // One panel holds the whole form: intro text, then LDAP, OIDC and Keystone boxes, then the
        // conflict warning at the bottom, in the order they are added below.
        authenticationModePanel = new FlowPanel();
        super.addConfigContainerEntry(authenticationModePanel);

        FlowPanel panel = new FlowPanel();
        panel.addStyleName(APPStyle.getCss().configBox());
        authenticationModePanel.add(panel);

        HTML authenticationModeLabel = new HTML(MESSAGES.authenticationMode());
        authenticationModeLabel.addStyleName(APPStyle.getCss().label14_21_R());
        authenticationModeLabel.getElement().getStyle().setWidth(640, Style.Unit.PX);
        panel.add(authenticationModeLabel);

        panel.add(new SeverityMessage(MESSAGES.userPersonWarning(), SeverityMessage.Level.WARNING));

        FlowPanel ldapPanel = new FlowPanel();
        ldapPanel.addStyleName(APPStyle.getCss().configBox());
        authenticationModePanel.add(ldapPanel);

        Label ldapHeader = new Label(MESSAGES.ldapConfigs());
        ldapHeader.addStyleName(APPStyle.getCss().contentBoxHeader());
        ldapPanel.add(ldapHeader);

        ldapScopeContainer = new DirectoryConfigScopeContainer();
        ldapPanel.add(ldapScopeContainer);
        ldapScopeContainer.addScopeCell(UserDirectory.LDAP);
        // Receives limit events for the LDAP cell; only the LDAP key is matched here.
        ldapScopeContainer.addLimitIsReachedObserver(new Observer<EnumKeyAndValue<UserDirectory, Boolean>>() {
            @Override
            public void update(@Nullable EnumKeyAndValue<UserDirectory, Boolean> value) {
                switch (value.getKey()) {
                    case LDAP:
                        break;
                }
            }
        });
        // When an LDAP entry is removed, its pending-verification flag is dropped so it can no
        // longer block saving, and save enablement is recomputed from the remaining entries.
        ldapScopeContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<UserDirectory, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<UserDirectory, RemovableScopeWidget> value) {
                directoryUnconfirmedChangesMap.remove(value.getValue().asWidget().getElement().getId());
                setSaveButtonEnabled(!hasChangesWhichNeedVerificationByUser());
            }
        });

        addLdapDirectoryLabel = new AddScopeEntryButton(MESSAGES.addLdapDirectoryConfiguration()) {
            @Override
            protected void processClick() {
                // A new entry starts with no config and editable, is placed in the container, and
                // is then enabled and briefly highlighted so the user sees where it appeared.
                LdapConfigWidget widget = createLdapConfigWidget(null, false);
                ldapScopeContainer.addScopeCellEntry(UserDirectory.LDAP, widget);
                widget.setConfigEnabled(true);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            }
        };
        addLdapDirectoryLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        addLdapDirectoryLabel.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        ldapPanel.add(addLdapDirectoryLabel);

        FlowPanel oidcPanel = new FlowPanel();
        oidcPanel.addStyleName(APPStyle.getCss().configBox());
        authenticationModePanel.add(oidcPanel);

        Label oidcHeader = new Label(MESSAGES.oidcConfigs());
        oidcHeader.addStyleName(APPStyle.getCss().contentBoxHeader());
        oidcPanel.add(oidcHeader);

        // Shown to the user so the OpenID provider can be told which redirect URI to accept; it
        // depends on where the console module is served from.
        String redirectUrl = GWT.getModuleBaseURL() + "oauth/redirect";
        HTML oidcNotice = new HTML(MESSAGES.oidcConfigNotice(redirectUrl));
        oidcNotice.addStyleName(APPStyle.getCss().label12_18_M_g());
        oidcNotice.addStyleName(APPStyle.getCss().configTextField());
        oidcNotice.getElement().getStyle().setPaddingBottom(APPStyle.getCss().marginBetweenConfigEntryRows(),
                Style.Unit.PX);
        oidcPanel.add(oidcNotice);

        oidcScopeContainer = new DirectoryConfigScopeContainer();
        oidcPanel.add(oidcScopeContainer);
        oidcScopeContainer.addScopeCell(UserDirectory.OIDC);
        // Receives limit events for the OIDC cell; only the OIDC key is matched here.
        oidcScopeContainer.addLimitIsReachedObserver(new Observer<EnumKeyAndValue<UserDirectory, Boolean>>() {
            @Override
            public void update(EnumKeyAndValue<UserDirectory, Boolean> value) {
                switch (value.getKey()) {
                    case OIDC:
                        break;
                }
            }
        });
        oidcScopeContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<UserDirectory, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<UserDirectory, RemovableScopeWidget> value) {}
        });

        // Creates an empty, editable OIDC entry and highlights it after adding it to its
        // container.
        addOidcDirectoryLabel = new AddScopeEntryButton(MESSAGES.addOidcDirectoryConfiguration()) {
            @Override
            protected void processClick() {
                OidcConfigWidget widget = createOidcConfigWidget(null, false);
                oidcScopeContainer.addScopeCellEntry(UserDirectory.OIDC, widget);
                widget.setConfigEnabled(true);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            }
        };
        addOidcDirectoryLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        addOidcDirectoryLabel.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        oidcPanel.add(addOidcDirectoryLabel);

        FlowPanel keystonePanel = new FlowPanel();
        keystonePanel.addStyleName(APPStyle.getCss().configBox());
        authenticationModePanel.add(keystonePanel);

        Label keystoneHeader = new Label(MESSAGES.keystoneDirectory());
        keystoneHeader.addStyleName(APPStyle.getCss().contentBoxHeader());
        keystonePanel.add(keystoneHeader);

        keystoneScopeContainer = new DirectoryConfigScopeContainer();
        keystonePanel.add(keystoneScopeContainer);
        // Keystone is the only cell given an entry limit, here 1, so at most one Keystone
        // directory can be configured.
        keystoneScopeContainer.addScopeCell(UserDirectory.KEYSTONE, LIMIT_OF_KEYSTONE_CONFIGS);
        // The Boolean in the event says whether the limit is reached; passing it to disableClick
        // greys out the add button while an entry exists and frees it again when the entry goes
        // away.
        keystoneScopeContainer.addLimitIsReachedObserver(new Observer<EnumKeyAndValue<UserDirectory, Boolean>>() {
            @Override
            public void update(EnumKeyAndValue<UserDirectory, Boolean> value) {
                switch (value.getKey()) {
                    case KEYSTONE:
                        addKeystoneDirectoryLabel.disableClick(value.getValue());
                        break;
                }
            }
        });
        // Same cleanup as for LDAP: forget the removed entry's pending flag and recompute whether
        // saving is allowed.
        keystoneScopeContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<UserDirectory, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<UserDirectory, RemovableScopeWidget> value) {
                directoryUnconfirmedChangesMap.remove(value.getValue().asWidget().getElement().getId());
                setSaveButtonEnabled(!hasChangesWhichNeedVerificationByUser());
            }
        });

        // Creates an empty Keystone entry; the limit observer above takes care of disabling this
        // button once the entry is added.
        addKeystoneDirectoryLabel = new AddScopeEntryButton(MESSAGES.addKeystoneDirectoryConfiguration()) {
            @Override
            protected void processClick() {
                KeystoneConfigWidget widget = createKeystoneConfigWidget(null, false);
                widget.setConfigEnabled(true);
                keystoneScopeContainer.addScopeCellEntry(UserDirectory.KEYSTONE, widget);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            }
        };
        addKeystoneDirectoryLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        addKeystoneDirectoryLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(),
                Style.Unit.PX);
        keystonePanel.add(addKeystoneDirectoryLabel);

        // Placeholder text only; checkForConflicts replaces it before the message is ever shown.
        preSaveMessageConflict = new SeverityMessage("-", SeverityMessage.Level.WARNING);
        preSaveMessageConflict.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        preSaveMessageConflict.setVisible(false);
        authenticationModePanel.add(preSaveMessageConflict);
    }

    public HandlerRegistration addSaveObserver(Observer<UserDirectoryConfigs> observer) {
        return saveObservable.registerObserver(observer);
    }

    public HandlerRegistration addTestSecurityObserver(Observer<AuthSetup> observer) {
        return testSettingsAuthObservable.registerObserver(observer);
    }

    public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
        return refreshObservable.registerObserver(observer);
    }

    /**
     * Clears pending-verification flags and restarts widget numbering; widgets already on screen
     * are not removed here.
     */
    public void reset() {
        directoryUnconfirmedChangesMap.clear();
        configEntryCounter = 0;
    }

    public void resetScroll() {
        Window.scrollTo(0, 0);
    }

    public void clearAll() {
        super.clear();
    }

    /**
     * Applies a test result to the entry whose widget id matches, and locks or unlocks the form
     * around a running test. Only LDAP and Keystone entries are updated here; OIDC entries are
     * left as they are. A null id returns before anything changes.
     */
    public void setConfigurationTestStatus(String widgetId,
                                           DirectoryConfigurationTester.TestStatus status, String message) {
        if (widgetId == null) {
            return;
        }

        // The Keystone entry, if any, is appended to the LDAP list so one loop handles both kinds.
        List<DirectoryConfigEntry> cellEntries = ldapScopeContainer.getCellEntriesAsWidgets(UserDirectory.LDAP);
        DirectoryConfigEntry keystoneEntry = keystoneScopeContainer.getCellEntriyAsWidgets(UserDirectory.KEYSTONE, 0);
        if (keystoneEntry != null) {
            cellEntries.add(keystoneEntry);
        }

        // While a test is PROCESSING, both add buttons are disabled; afterwards LDAP adding is
        // allowed again, while Keystone adding stays disabled if an entry exists, keeping the
        // limit of one.
        if (status == DirectoryConfigurationTester.TestStatus.PROCESSING) {
            addLdapDirectoryLabel.disableClick(true);
            addKeystoneDirectoryLabel.disableClick(true);
        } else {
            addLdapDirectoryLabel.disableClick(false);
            addKeystoneDirectoryLabel.disableClick(keystoneEntry != null);
            // Only SUCCESS re-enables saving; other finished statuses leave the save button as it
            // was.
            if (status == DirectoryConfigurationTester.TestStatus.SUCCESS) {
                setSaveButtonEnabled(true);
            }
        }

        // Every entry is disabled during PROCESSING and enabled for any other status; only the
        // matching entry receives the status and message.
        for (DirectoryConfigEntry entry : cellEntries) {
            if (entry == null) {
                continue;
            }
            if (widgetId.equals(entry.getWidgetId())) {
                entry.setConfigurationTestStatus(status, message);
            }
            entry.setEnabled(status != DirectoryConfigurationTester.TestStatus.PROCESSING);
        }
    }

    /**
     * Empties all three containers and allows saving, giving a form with no directories.
     */
    public void setDefaults() {
        ldapScopeContainer.clearScopeCells();
        oidcScopeContainer.clearScopeCells();
        keystoneScopeContainer.clearScopeCells();

        super.setSaveButtonEnabled(true);
    }

    /**
     * Rebuilds all entries from saved configs. Containers are cleared first so repeated calls
     * don't duplicate entries; saving is enabled and read-only mode applied before entries are
     * created, so each widget gets the same readOnly flag. Keystone is built first, then LDAP,
     * then OIDC; with two LDAP configs and one OIDC config after reset(), the LDAP widgets get
     * indexes 0 and 1 and the OIDC widget gets 2, since Keystone widgets take no index.
     */
    public void setData(UserDirectoryConfigs result) {
        this.result = result;
        ldapScopeContainer.clearScopeCells();
        oidcScopeContainer.clearScopeCells();
        keystoneScopeContainer.clearScopeCells();

        super.setSaveButtonEnabled(true);

        // Anything short of FULL access to the SECURITY feature makes the form read-only.
        boolean readOnly = !userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SECURITY,
                UserPrivileges.AccessType.FULL);

        setReadOnly(readOnly);

        // With no saved configs the form falls back to the empty defaults; the conflict check at
        // the end is skipped.
        if (result == null) {
            setDefaults();
            return;
        }

        KeystoneConfig keystoneConfig = result.getKeystoneConfig();
        if (keystoneConfig != null) {
            keystoneScopeContainer.addScopeCellEntry(UserDirectory.KEYSTONE,
                    createKeystoneConfigWidget(keystoneConfig, readOnly));
        }
        // Keeps the Keystone add button disabled when a saved Keystone config was loaded.
        addKeystoneDirectoryLabel.disableClick(keystoneConfig != null);

        List<LdapServerConfig> ldapConfigs = result.getLdapConfigs();
        if (ldapConfigs != null) {
            for (int i = 0; i < ldapConfigs.size(); i++) {
                LdapServerConfig config = ldapConfigs.get(i);
                // Only the first LDAP config gets a fallback name: for [unnamed, "corp"] the first
                // is shown as "LDAP", while an unnamed config at index 1 stays unnamed. The stored
                // config is not changed; a rebuilt copy goes to the widget.
                if (i == 0 && Strings.isNullOrEmpty(config.getName())) {
                    config = config.toBuilder()
                            .name(DEFAULT_LDAP_DATABASE_ID)
                            .build();
                }
                ldapScopeContainer.addScopeCellEntry(UserDirectory.LDAP, createLdapConfigWidget(config, readOnly));
            }
        }

        List<OpenIdConnectConfig> oidcConfigs = result.getOidcConfigs();
        if(oidcConfigs != null){
            for(int i=0; i< oidcConfigs.size(); i++){
                OpenIdConnectConfig config = oidcConfigs.get(i);
                oidcScopeContainer.addScopeCellEntry(UserDirectory.OIDC, createOidcConfigWidget(config, readOnly));
            }
        }
        // Shows the metadata-source warning for the loaded configs, before any edits.
        checkForConflicts(result);
    }

    /**
     * Hides the form buttons and all three add buttons in read-only mode; entry widgets get their
     * own read-only flag from setData.
     */
    public void setReadOnly(boolean readOnly) {
        super.setButtonsVisible(!readOnly);
        addLdapDirectoryLabel.setVisible(!readOnly);
        addOidcDirectoryLabel.setVisible(!readOnly);
        addKeystoneDirectoryLabel.setVisible(!readOnly);
    }

    /**
     * Returns true if any entry still has an edit awaiting verification. It also refreshes the
     * conflict warning from the current widget values, which is why the change observers call it
     * on every edit.
     */
    public boolean hasChangesWhichNeedVerificationByUser() {
        checkForConflicts(extractDirectoryConfigs());
        for(Boolean b: directoryUnconfirmedChangesMap.values()) {
            if(b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the widgets with the configs last passed to setData. A widget reporting its own
     * changes returns true at once. A saved LDAP or OIDC id with no matching widget means the
     * entry was removed. Widgets without a config id are left out of the id lists, so new entries
     * count as changes only through their own hasChanges.
     */
    public boolean hasChanges() {
        List<String> ldapConfigIds = new ArrayList<>();
        List<String> oidcConfigIds = new ArrayList<>();
        boolean hasKeystoneConfig = false;
        if (result != null) {
            hasKeystoneConfig = result.getKeystoneConfig() != null;
            List<LdapServerConfig> ldapConfigs = result.getLdapConfigs();
            if (ldapConfigs != null) {
                for (LdapServerConfig config : ldapConfigs) {
                    ldapConfigIds.add(config.getId());
                }
            }
            List<OpenIdConnectConfig> oidcConfigs = result.getOidcConfigs();
            if(oidcConfigs != null){
                for(OpenIdConnectConfig config: oidcConfigs){
                    oidcConfigIds.add(config.getId());
                }
            }
        }

        List<String> ldapEntryIds = new ArrayList<>();
        for (DirectoryConfigEntry entry : ldapScopeContainer
                .getCellEntriesAsWidgets(UserDirectory.LDAP)) {
            if (entry == null) {
                continue;
            }

            LdapConfigWidget widget = ((LdapConfigWidget) entry);
            if (widget.hasChanges()) {
                return true;
            }
            if (widget.getLdapConfigId() != null) {
                ldapEntryIds.add(widget.getLdapConfigId());
            }
        }
        // Example: saved LDAP ids [a, b] with widgets now holding only [a] returns true, because b
        // was removed.
        for (String id : ldapConfigIds) {
            if (!ldapEntryIds.contains(id)) {
                return true;
            }
        }
        List<String> oidcEntryIds = new ArrayList<>();
        for(DirectoryConfigEntry entry: oidcScopeContainer.getCellEntriesAsWidgets(UserDirectory.OIDC)){
            if(entry == null) {
                continue;
            }
            OidcConfigWidget widget = ((OidcConfigWidget) entry);
            if(widget.hasChanges()){
                return true;
            }
            if(widget.getOidcConfigId() != null){
                oidcEntryIds.add(widget.getOidcConfigId());
            }
        }
        for(String id: oidcConfigIds){
            if(!oidcEntryIds.contains(id)){
                return true;
            }
        }
        // If no Keystone entry is shown, the result is whether one was saved, so removing a saved
        // Keystone entry counts as a change; this return also skips any checks after it.
        DirectoryConfigEntry keystoneEntry = keystoneScopeContainer.getCellEntriyAsWidgets(
                UserDirectory.KEYSTONE, 0);
        if (keystoneEntry != null) {
            KeystoneConfigWidget widget = ((KeystoneConfigWidget) keystoneEntry);
            if(widget.hasChanges()) {
                return true;
            }
        } else {
            return hasKeystoneConfig;
        }


        return false;
    }

    /**
     * Only OIDC entries are checked; the first invalid one makes the whole form invalid.
     */
    protected boolean isValid() {
        for(DirectoryConfigEntry entry: oidcScopeContainer.getCellEntriesAsWidgets(UserDirectory.OIDC)){
            if(entry == null){
                continue;
            }
           boolean isValid =  ((OidcConfigWidget)entry).isValid();
            if(!isValid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the current widget values, not the loaded baseline, to save observers.
     */
    protected void saveConfiguration() {
        saveObservable.notifyObservers(extractDirectoryConfigs());
    }

    /**
     * Discarding asks refresh observers to reload rather than restoring widgets locally.
     */
    @Override
    protected void discardChanges() {
        refreshObservable.notifyObservers(null);
    }

    /**
     * Splits directory names by where user metadata comes from: the local database versus anywhere
     * else. The warning appears only when both lists are non-empty. For example, LDAP "LDAP" using
     * LOCAL_DATABASE plus OIDC "sso" using another source gives "[LDAP]" as overwritten and
     * "[sso]" as the login directories. Keystone configs are not considered. The message is hidden
     * first so it disappears once the conflict is gone.
     */
    private void checkForConflicts(UserDirectoryConfigs configs) {
        preSaveMessageConflict.setVisible(false);
        if (configs == null) {
            return;
        }
        List<String> externalNames = new ArrayList<>();
        List<String> localDatabaseNames = new ArrayList<>();
        List<LdapServerConfig> ldapConfigs = configs.getLdapConfigs();
        if (ldapConfigs != null) {
            for (LdapServerConfig config : ldapConfigs) {
                if (config.getUserAttributesSource() == LdapServerConfig.DataSource.LOCAL_DATABASE) {
                    localDatabaseNames.add(config.getName());
                } else {
                    externalNames.add(config.getName());
                }
            }
        }
        List<OpenIdConnectConfig> oidcConfigs = configs.getOidcConfigs();
        if (oidcConfigs != null) {
            for (OpenIdConnectConfig config : oidcConfigs) {
                if (config.getUserDataSource() == OpenIdConnectConfig.DataSource.LOCAL_DATABASE) {
                    localDatabaseNames.add(config.getName());
                } else {
                    externalNames.add(config.getName());
                }
            }
        }
        if (!externalNames.isEmpty() && !localDatabaseNames.isEmpty()) {
            preSaveMessageConflict.setExplainingMessage(MESSAGES.
                    conflictWarning(localDatabaseNames.toString(), externalNames.toString()));
            preSaveMessageConflict.setVisible(true);
        }
    }

    /**
     * Builds configs from the widgets in display order, skipping null cells; only the first
     * Keystone cell is read, which the limit of one makes the only one.
     */
    private UserDirectoryConfigs extractDirectoryConfigs() {
        UserDirectoryConfigs.Builder builder = new UserDirectoryConfigs.Builder();
        for (DirectoryConfigEntry entry : ldapScopeContainer.getCellEntriesAsWidgets(UserDirectory.LDAP)) {
            if (entry == null) {
                continue;
            }
            builder.addLdapConfig(((LdapConfigWidget) entry).extractConfig());
        }
        for(DirectoryConfigEntry entry: oidcScopeContainer.getCellEntriesAsWidgets(UserDirectory.OIDC)){
            if(entry == null){
                continue;
            }
            builder.addOidcConfig(((OidcConfigWidget)entry).extractConfig());
        }

        DirectoryConfigEntry keystoneEntry = keystoneScopeContainer.getCellEntriyAsWidgets(UserDirectory.KEYSTONE, 0);
        if (keystoneEntry != null) {
            KeystoneConfigWidget widget = ((KeystoneConfigWidget) keystoneEntry);
            builder.keystoneConfig(widget != null ? widget.extractConfig(): null);
        }

        return builder.build();
    }

    /**
     * Wires a new LDAP widget to the form. Its index comes from configEntryCounter, which is
     * incremented right after, so every widget created between two reset() calls has a distinct
     * index.
     */
    private LdapConfigWidget createLdapConfigWidget(LdapServerConfig config, boolean readOnly) {
        LdapConfigWidget widget = new LdapConfigWidget(tenantResolver, configEntryCounter);
        configEntryCounter += 1;

        widget.addTestConfigObserver(new Observer<UserParameter>() {
            @Override
            public void update(UserParameter parameter) {
                // Each test request carries the widget's current, unsaved config, so users can
                // test edits before saving.
                testSettingsAuthObservable.notifyObservers(new AuthSetup.Builder()
                        .directory(UserDirectory.LDAP)
                        .configId(widget.getElement().getId()).ldapConfig(widget.extractConfig())
                        .userId(parameter.getUsername())
                        .password(parameter.getPassword())
                        .build());
            }
        });

        // Records whether this entry now has edits awaiting verification, keyed by its element id,
        // and blocks saving while any entry does.
        widget.addChangeEntriesObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean b) {
                directoryUnconfirmedChangesMap.put(widget.getElement().getId(), b);
                setSaveButtonEnabled(!hasChangesWhichNeedVerificationByUser());
            }
        });

        // Data is set after the observers are attached.
        widget.setData(config, readOnly);

        return widget;
    }

    /**
     * Creates an OIDC widget with its own index from the shared counter. Its test and change
     * observers are empty, so OIDC entries never add flags to directoryUnconfirmedChangesMap and
     * never raise test requests from here.
     */
    private OidcConfigWidget createOidcConfigWidget(OpenIdConnectConfig config, boolean readOnly) {
        OidcConfigWidget widget = new OidcConfigWidget(tenantResolver, configEntryCounter);
        configEntryCounter += 1;

        widget.addTestConfigObserver(new Observer<UserParameter>() {
            @Override
            public void update(UserParameter parameter) {
            }
        });
        widget.addChangeEntriesObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean b) {
            }
        });
        widget.setData(config, readOnly);

        return widget;
    }

    /**
     * Keystone widgets take no index, so creating one does not advance configEntryCounter.
     */
    private KeystoneConfigWidget createKeystoneConfigWidget(KeystoneConfig config, boolean readOnly) {
        KeystoneConfigWidget widget = new KeystoneConfigWidget();
        widget.addTestConfigObserver(new Observer<UserParameter>() {
            @Override
            public void update(UserParameter parameter) {
                // Same request shape as LDAP, but tagged KEYSTONE and carrying the Keystone config
                // instead.
                testSettingsAuthObservable.notifyObservers(new AuthSetup.Builder()
                        .directory(UserDirectory.KEYSTONE)
                        .configId(widget.getElement().getId()).keystoneConfig(widget.extractConfig())
                        .userId(parameter.getUsername())
                        .password(parameter.getPassword())
                        .build());
            }
        });

        // Keystone edits use the same pending-verification map and save gating as LDAP entries.
        widget.addChangeEntriesObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean b) {
                directoryUnconfirmedChangesMap.put(widget.getElement().getId(), b);
                setSaveButtonEnabled(!hasChangesWhichNeedVerificationByUser());
            }
        });
        widget.setData(config, readOnly);

        return widget;
    }
}
