/*
 * Builds and runs the editor for one OpenID Connect directory entry in a GWT web console: a name
 * field, a delete button, an enable switch, a provider, client and claim form, a user-metadata
 * source chooser and a group-to-role mapping editor. setData copies a stored OpenIdConnectConfig
 * into the widgets. extractConfig lays the widget values over builders seeded from that same
 * stored config, and isValid checks required fields in a fixed order. Each edit listener (name
 * key-up, switch, form typing, radio choice, mapping editor) recomputes
 * hasChangesWhichNeedVerificationByUser against the stored config and publishes the result through
 * changeEntriesObservable. The stored config is the shared baseline for extraction and change
 * detection, so until setData runs, a switched-on entry only ever reports itself as new.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.config.directory.grouprolemap.GroupToRoleMappingEditPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.OidcFormWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.RadioButtonBox;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.GroupsToAttributesMapping;
import com.peldavik.ui.webconsole.shared.configs.oidc.ClaimMapping;
import com.peldavik.ui.webconsole.shared.configs.oidc.OidcClient;
import com.peldavik.ui.webconsole.shared.configs.oidc.OidcProvider;
import com.peldavik.ui.webconsole.shared.configs.oidc.OpenIdConnectConfig;
import com.peldavik.ui.webconsole.shared.configs.oidc.OpenIdConnectConfig.DataSource;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The constructor builds the widget tree once and later calls reuse it, so setData can swap the
 * baseline config without rebuilding anything.
 */
public class OidcConfigWidget extends Composite implements DirectoryConfigWidget<OpenIdConnectConfig>, DirectoryConfigEntry {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private final Observable<UserParameter> testConfigObservable = Observable.createObservable();
    /**
     * Carries the result of hasChangesWhichNeedVerificationByUser to observers after each edit and
     * after setData; setData(null) publishes false instead.
     */
    private final Observable<Boolean> changeEntriesObservable = Observable.createObservable();
    /**
     * Notified with a null payload when the delete button is clicked; the widget itself only
     * forwards the click and does not remove anything.
     */
    private final Observable<Void> deleteObservable = Observable.createObservable();
    /**
     * Handed to the group mapping editor when createOidcConfigForm builds it, which is why the
     * constructor assigns it before initWidget.
     */
    private TenantResolver tenantResolver;

    /**
     * Used only to build the default directory name; with the default messages, index 2 gives
     * "Directory-name-untitled-2".
     */
    private int index;

    /**
     * Set by setData; when true, setEnabled turns off every input it handles regardless of its
     * argument, and setData hides the delete button.
     */
    private boolean readOnly;

    /**
     * Last config given to setData, or null for a new entry; its values and nested objects are the
     * baseline for extractConfig and for every change comparison.
     */
    @Nullable
    private OpenIdConnectConfig data;
    /**
     * Id written into extracted configs: a random UUID from createOidcConfigForm, replaced on each
     * setData with non-null data by the stored id or a fresh UUID; setData(null) leaves it as it
     * was.
     */
    private String directoryId;
    private TextBox directoryNameField;
    private Button deleteButton;
    private SwitchEntry enableSwitch;
    private OidcFormWidget oidcForm;
    private RadioButtonBox userMetadataSourceBox;
    private GroupToRoleMappingEditPanel groupMappingEditor;
    private Label warningLabel;

    /**
     * ConfigWidget for a new configuration.
     */
    public OidcConfigWidget(TenantResolver tenantResolver, int index) {
        // Both fields must be assigned before initWidget, because createOidcConfigForm reads index
        // for the default name and tenantResolver for the mapping editor.
        this.tenantResolver = tenantResolver;
        this.index = index;
        initWidget(createOidcConfigForm());
        // Gives each instance its own DOM id, which getWidgetId returns as the widget's identity.
        getElement().setId(DOM.createUniqueId());
        // New entries start with OIDC claims as the user metadata source; setData changes the
        // selection only when the stored source is non-null, so otherwise this choice stays.
        this.userMetadataSourceBox.setItemSelected(DataSource.OIDC_CLAIMS.name(), true);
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
        // Registers nothing, and callers receive null rather than a registration they could
        // remove.
        return null;
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteObservable.registerObserver(observer);
    }
    
    @Nullable
    public String getOidcConfigId() {
        // Null both for a new entry and after setData(null); unlike directoryId it does not fall
        // back to a generated UUID.
        return data == null ? null : data.getId();
    }

    @Override
    public void setData(OpenIdConnectConfig data, boolean readOnly) {
        this.data = data;
        this.readOnly = readOnly;
        // Read-only views hide the delete button, on top of the disabling that setEnabled does at
        // the end of this method.
        deleteButton.setVisible(!readOnly);
        // Drops any validation message left from an earlier isValid call, since it belonged to the
        // previous data.
        warningLabel.setText("");
        if (data != null) {
            // A stored config without an id gets a new UUID here, so two setData calls with the
            // same id-less config produce different ids.
            directoryId = Strings.isNullOrEmpty(data.getId()) ? Tools.uuid() : data.getId();
            enableSwitch.setSwitchOn(!data.isDisabled());
            // The form is shown only for enabled configs, the same rule the switch handler applies
            // when the user toggles it.
            oidcForm.setVisible(!data.isDisabled());
            // A missing provider, client or claim mapping turns all of its fields into empty
            // strings instead of failing on null.
            oidcForm.getIssuerIdField().setText(data.getProvider() == null ? "" : data.getProvider().getIssuer());
            oidcForm.getAuthorizationEndpointField().setText(data.getProvider() == null ? "" : data.getProvider().getAuthorizationEndpoint());
            oidcForm.getTokenEndpointField().setText(data.getProvider() == null ? "" : data.getProvider().getTokenEndpoint());
            oidcForm.getUserinfoEndpointField().setText(data.getProvider() == null ? "" : data.getProvider().getUserinfoEndpoint());
            oidcForm.getClientIdField().setText(data.getClient() == null ? "" : data.getClient().getClientId());
            oidcForm.getClientSecretField().setText(data.getClient() == null ? "" : data.getClient().getClientSecret());
            // Scopes are shown as a list joined by comma and space with null entries dropped, for
            // example [openid, null, email] becomes "openid, email".
            oidcForm.getClientScopesField().setText(data.getClient() == null || data.getClient().getScopes() == null ? ""
                    : Joiner.on(", ").skipNulls().join(data.getClient().getScopes()));
            oidcForm.getUsernameClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getUsername());
            oidcForm.getUniqueUserIdClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getUserId());
            oidcForm.getEmailClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getEmail());
            oidcForm.getRoleClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getRole());
            oidcForm.getPrimaryGroupClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getPrimaryGroup());
            oidcForm.getMemberOfGroupClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getMemberOfGroups());
            oidcForm.getAdminOfTenantsClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getAdminOfTenants());
            oidcForm.getMemberOfTenantsClaimField().setText(data.getClaimMapping() == null ? "" : data.getClaimMapping().getMemberOfTenants());
            // A null or empty stored name shows the indexed default name instead; because the
            // stored name stays empty, the change check then reports a name difference.
            String directoryName = Strings.isNullOrEmpty(data.getName()) ? MESSAGES.defaultDirectoryName(index) : data.getName();
            directoryNameField.setText(directoryName);
            // A null stored source leaves the current selection untouched, which is OIDC claims on
            // a fresh widget or whatever an earlier setData selected.
            if (data.getUserDataSource() != null) {
                userMetadataSourceBox.setItemSelected(data.getUserDataSource().name(), true);
            }
            // The mapping editor gets the same read-only flag, so its editing mode follows this
            // widget's.
            groupMappingEditor.setData(data.getGroupsToAttributesMapping(), readOnly);
            // Published right after loading so listeners learn whether the loaded view already
            // differs from the stored data, for example because a default name was filled in.
            boolean hasChangesWhichNeedVerificationByUser = this.hasChangesWhichNeedVerificationByUser();
            changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
        } else {
            // With no data the entry is shown switched off with its form hidden, and listeners are
            // told there is nothing to verify.
            enableSwitch.setSwitchOn(false);
            oidcForm.setVisible(false);
            changeEntriesObservable.notifyObservers(false);
            groupMappingEditor.setData(null,readOnly);
        }
        // Runs last so the enabled state reflects both readOnly and the switch value that was just
        // set above.
        setEnabled(!readOnly);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // readOnly overrides the argument, so setEnabled(true) cannot reopen a read-only widget.
        final boolean effectiveEnabled = readOnly ? false : enabled;
        // The name field also follows the switch: when the connection is switched off it stays
        // disabled even in edit mode.
        directoryNameField.setEnabled(effectiveEnabled && enableSwitch.getValue());
        deleteButton.setEnabled(effectiveEnabled);
        enableSwitch.setEnabled(effectiveEnabled);
        oidcForm.getIssuerIdField().setEnabled(effectiveEnabled);
        oidcForm.getAuthorizationEndpointField().setEnabled(effectiveEnabled);
        oidcForm.getTokenEndpointField().setEnabled(effectiveEnabled);
        oidcForm.getUserinfoEndpointField().setEnabled(effectiveEnabled);
        oidcForm.getClientIdField().setEnabled(effectiveEnabled);
        oidcForm.getClientSecretField().setEnabled(effectiveEnabled);
        oidcForm.getClientScopesField().setEnabled(effectiveEnabled);
        oidcForm.getUsernameClaimField().setEnabled(effectiveEnabled);
        oidcForm.getUniqueUserIdClaimField().setEnabled(effectiveEnabled);
        oidcForm.getEmailClaimField().setEnabled(effectiveEnabled);
        oidcForm.getRoleClaimField().setEnabled(effectiveEnabled);
        oidcForm.getPrimaryGroupClaimField().setEnabled(effectiveEnabled);
        oidcForm.getMemberOfGroupClaimField().setEnabled(effectiveEnabled);
        oidcForm.getAdminOfTenantsClaimField().setEnabled(effectiveEnabled);
        oidcForm.getMemberOfTenantsClaimField().setEnabled(effectiveEnabled);
        userMetadataSourceBox.setEnabled(effectiveEnabled);
        groupMappingEditor.setEnabled(effectiveEnabled);
    }

    
    @Override
    public void setConfigurationTestStatus(DirectoryConfigurationTester.TestStatus status, String log) {
        // not available
    }

    @Override
    public OpenIdConnectConfig extractConfig() {
        // Fresh builders serve new entries; with stored data they are replaced below by builders
        // seeded from the stored objects, so fields this form does not show are carried into the
        // result.
        OpenIdConnectConfig.Builder builder = new OpenIdConnectConfig.Builder();
        OidcProvider.Builder providerBuilder = new OidcProvider.Builder();
        OidcClient.Builder clientBuilder = new OidcClient.Builder();
        ClaimMapping.Builder claimMappingBuilder = new ClaimMapping.Builder();
        if (data != null) {
            builder = data.toBuilder();
            if (data.getProvider() != null) {
                providerBuilder = data.getProvider().toBuilder();
            }
            if (data.getClient() != null) {
                clientBuilder = data.getClient().toBuilder();
            }
            if (data.getClaimMapping() != null) {
                claimMappingBuilder = data.getClaimMapping().toBuilder();
            }
        }

        // Form values overwrite each field the form edits. disabled is the inverse of the switch,
        // and id comes from directoryId rather than from data, so a new entry gets its generated
        // UUID.
        builder
                .disabled(!enableSwitch.getValue())
                .id(directoryId)
                .name(directoryNameField.getText())
                .provider(providerBuilder
                        .issuer(oidcForm.getIssuerIdField().getText())
                        .authorizationEndpoint(oidcForm.getAuthorizationEndpointField().getText())
                        .tokenEndpoint(oidcForm.getTokenEndpointField().getText())
                        .userinfoEndpoint(oidcForm.getUserinfoEndpointField().getText())
                        .build())
                .client(clientBuilder
                        .clientId(oidcForm.getClientIdField().getText())
                        .clientSecret(oidcForm.getClientSecretField().getText())
                        .scopes(new ArrayList<>(oidcForm.getClientScopes()))
                        .build())
                .claimMapping(claimMappingBuilder 
                        .username(oidcForm.getUsernameClaimField().getText())
                        .userId(oidcForm.getUniqueUserIdClaimField().getText())
                        .email(oidcForm.getEmailClaimField().getText())
                        .role(oidcForm.getRoleClaimField().getText())
                        .primaryGroup(oidcForm.getPrimaryGroupClaimField().getText())
                        .memberOfGroups(oidcForm.getMemberOfGroupClaimField().getText())
                        .adminOfTenants(oidcForm.getAdminOfTenantsClaimField().getText())
                        .memberOfTenants(oidcForm.getMemberOfTenantsClaimField().getText())
                        .build())
                .userDataSource(extractUserDataSource())
                .groupsToAttributesMapping(extractMapping());
        return builder.build();
    }

    @Override
    public String getWidgetId() {
        // Returns the unique DOM id that the constructor assigned.
        return getElement().getId();
    }

    @Override
    public boolean isValid() {
        // Clears the previous message so only the result of this run is shown.
        warningLabel.setText("");
        // Checks run in form order and stop at the first failure, which gets focus and a message;
        // for example, a blank token endpoint and a blank client id together report only the token
        // endpoint.
        if (Strings.isNullOrEmpty(directoryNameField.getText())) {
            directoryNameField.setFocus(true);
            warningLabel.setText(MESSAGES.directoryNameValidation());
            return false;
        }

        // A switched-off connection needs only a name, so its OIDC fields may stay blank.
        boolean connectionEnabled =  enableSwitch.getValue();
        if (!connectionEnabled) {
            return true;
        }
        // Strings.isNullOrEmpty counts whitespace as content, so a field holding only spaces
        // passes these checks.
        if (Strings.isNullOrEmpty(oidcForm.getIssuerIdField().getText())) {
            oidcForm.getIssuerIdField().setFocus(true);
            warningLabel.setText(MESSAGES.issuerValidation());
            return false;
        }
        if (Strings.isNullOrEmpty(oidcForm.getAuthorizationEndpointField().getText())) {
            oidcForm.getAuthorizationEndpointField().setFocus(true);
            warningLabel.setText(MESSAGES.authEndpointValidation());
            return false;
        }
        if (Strings.isNullOrEmpty(oidcForm.getTokenEndpointField().getText())) {
            oidcForm.getTokenEndpointField().setFocus(true);
            warningLabel.setText(MESSAGES.tokenEndpointValidation());
            return false;
        }
        if (Strings.isNullOrEmpty(oidcForm.getUserinfoEndpointField().getText())) {
            oidcForm.getUserinfoEndpointField().setFocus(true);
            warningLabel.setText(MESSAGES.userinfoEndpointValidation());
            return false;
        }
        if (Strings.isNullOrEmpty(oidcForm.getClientIdField().getText())) {
            oidcForm.getClientIdField().setFocus(true);
            warningLabel.setText(MESSAGES.clientIdValidation());
            return false;
        }
        if (Strings.isNullOrEmpty(oidcForm.getClientSecretField().getText())) {
            oidcForm.getClientSecretField().setFocus(true);
            warningLabel.setText(MESSAGES.clientSecretValidation());
            return false;
        }
        // Tests the raw scopes text, whereas extractConfig takes the scope set from
        // getClientScopes.
        if (Strings.isNullOrEmpty(oidcForm.getClientScopesField().getText())) {
            oidcForm.getClientScopesField().setFocus(true);
            warningLabel.setText(MESSAGES.clientScopesValidation());
            return false;
        }
        // Of the eight claim fields only the username claim is required; the other seven may stay
        // blank.
        if (Strings.isNullOrEmpty(oidcForm.getUsernameClaimField().getText())) {
            oidcForm.getUsernameClaimField().setFocus(true);
            warningLabel.setText(MESSAGES.usernameClaimValidation());
            return false;
        }
        // Checked last; on failure this widget writes no text into its own warning label.
        if (!groupMappingEditor.isValid()) {
          return false;
        }
        return true;
    }

    @Override
    public boolean hasChanges() {
        // The non-short-circuit | always runs hasChangesWhichNeedVerificationByUser, which also
        // clears the warning label. The middle test catches a toggled switch, for example stored
        // disabled=true with the switch now on gives true == true. It is needed because the
        // detailed check returns false whenever the switch is off.
        return false
                | (data != null && enableSwitch.getValue() == data.isDisabled())
                | hasChangesWhichNeedVerificationByUser();
    }
    
    @Override
    public boolean hasChangesWhichNeedVerificationByUser() {
        // Clears the validation message on every call, and every edit listener calls this method,
        // so editing removes a warning shown by isValid.
        warningLabel.setText("");
        boolean changed = false;

        boolean connectionEnabled = enableSwitch.getValue();
        // A switched-off connection reports nothing to verify; switching it off is detected by
        // hasChanges instead.
        if (!connectionEnabled) {
            return changed;
        }
        // A new entry that is switched on counts as changed, whatever its fields hold.
        if (data == null) {
            changed |= true;
            return changed;
        }
        // A stored config without a name differs from any field text, so it counts as a name
        // change.
        changed |= data.isDisabled() || !directoryNameField.getText().equals(data.getName());
        
        OidcProvider provider = data.getProvider();
        // Without a stored provider, any non-empty endpoint field counts as a change; with one,
        // each field is compared to the stored value through its OrDefault getter.
        if (provider == null) {
            changed |= !Strings.isNullOrEmpty(oidcForm.getIssuerIdField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getAuthorizationEndpointField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getTokenEndpointField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getUserinfoEndpointField().getText());
        } else {
            changed |= !provider.getIssuerOrDefault().equals(oidcForm.getIssuerIdField().getText())
                    || !provider.getAuthorizationEndpointOrDefault().equals(oidcForm.getAuthorizationEndpointField().getText())
                    || !provider.getTokenEndpointOrDefault().equals(oidcForm.getTokenEndpointField().getText())
                    || !provider.getUserinfoEndpointOrDefault().equals(oidcForm.getUserinfoEndpointField().getText());
        }
        
        OidcClient client = data.getClient();
        // Without a stored client the raw scopes text is tested; with one, scopes are compared by
        // size and containment, so order does not matter, for example stored [openid, email]
        // matches a form set of {email, openid}.
        Set<String> clientScopes = oidcForm.getClientScopes();
        if (client == null) {
            changed |= !Strings.isNullOrEmpty(oidcForm.getClientIdField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getClientSecretField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getClientScopesField().getText());
        } else {
            changed |= !client.getClientIdOrDefault().equals(oidcForm.getClientIdField().getText())
                    || !client.getClientSecretOrDefault().equals(oidcForm.getClientSecretField().getText())
                    || client.getScopesOrDefault().size() != clientScopes.size()
                    || !clientScopes.containsAll(client.getScopesOrDefault());
        }
        
        ClaimMapping claimMapping = data.getClaimMapping();
        // Same pattern for the eight claim fields: with no stored mapping any non-empty field
        // counts, otherwise each is compared with its stored OrDefault value.
        if (claimMapping == null) {
            changed |= !Strings.isNullOrEmpty(oidcForm.getUsernameClaimField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getUniqueUserIdClaimField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getEmailClaimField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getRoleClaimField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getPrimaryGroupClaimField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getMemberOfGroupClaimField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getAdminOfTenantsClaimField().getText())
                    || !Strings.isNullOrEmpty(oidcForm.getMemberOfTenantsClaimField().getText());
        } else {
            changed |= !claimMapping.getUsernameOrDefault().equals(oidcForm.getUsernameClaimField().getText())
                    || !claimMapping.getUserIdOrDefault().equals(oidcForm.getUniqueUserIdClaimField().getText())
                    || !claimMapping.getEmailOrDefault().equals(oidcForm.getEmailClaimField().getText())
                    || !claimMapping.getRoleOrDefault().equals(oidcForm.getRoleClaimField().getText())
                    || !claimMapping.getPrimaryGroupOrDefault().equals(oidcForm.getPrimaryGroupClaimField().getText())
                    || !claimMapping.getMemberOfGroupsOfDefault().equals(oidcForm.getMemberOfGroupClaimField().getText())
                    || !claimMapping.getAdminOfTenantsOrDefault().equals(oidcForm.getAdminOfTenantsClaimField().getText())
                    || !claimMapping.getMemberOfTenantsOrDefault().equals(oidcForm.getMemberOfTenantsClaimField().getText());
        }
        
        // The enum source is compared by identity, which is exact for enum constants, so a null
        // selection matches only a null stored source; the mapping lists go through
        // Tools.mappingListsAreEqual.
        changed |= data.getUserDataSource() != extractUserDataSource()
                || !Tools.mappingListsAreEqual(data.getGroupsToAttributesMapping(), extractMapping());
        
        return changed;
    }

    public void setConfigEnabled(boolean on) {
        // Leaves data untouched, so the change checks compare the new switch state with the stored
        // one.
        enableSwitch.setSwitchOn(on, true);
    }

    @Override
    public void showOperator(boolean show) {
        // operator widgets are not applicable for OIDC connections
    }

    @Override
    public void setOperatorValue(String operator) {
        // not available
    }
    
    private Widget createOidcConfigForm() {

        // Gives a new entry an id before any setData call, so extractConfig has one to write.
        directoryId = Tools.uuid();
        FlowPanel mainPanel = new FlowPanel();
        mainPanel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        mainPanel.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);

        // table header
        Label headerLabel = new Label(MESSAGES.configTitle());
        headerLabel.addStyleName(APPStyle.getCss().tableBoxHeader());
        mainPanel.add(headerLabel);

        // main config pane
        FlexTableExtended mainConfigPane = new FlexTableExtended(0);
        mainConfigPane.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        mainPanel.add(mainConfigPane);

        // config name
        Label nameTtile = new Label(MESSAGES.directoryName());
        nameTtile.addStyleName(APPStyle.getCss().label12_18_M_g());
        nameTtile.getElement().getStyle().setPaddingBottom(APPStyle.getCss().marginItemAndTopLabel(), Unit.PX);
        mainConfigPane.setWidget(0, 0, nameTtile);

        directoryNameField = new TextBox();
        directoryNameField.addStyleName(APPStyle.getCss().inputField());
        directoryNameField.addStyleName(DirectoryConfigViewImpl.CSS.directoryNameField());
        // Shows the indexed default name before any data arrives, which is why index must be set
        // before the form is built.
        directoryNameField.setText(MESSAGES.defaultDirectoryName(index));
        // Each key release republishes the change state, so listeners follow edits to the name as
        // they are typed.
        directoryNameField.addKeyUpHandler(new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent event) {
                boolean hasChangesWhichNeedVerificationByUser = hasChangesWhichNeedVerificationByUser();
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
            }
        });

        mainConfigPane.setWidget(1, 0, directoryNameField);

        Label directoryNameCommentLabel = new Label(MESSAGES.directoryNameComment());
        directoryNameCommentLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
        directoryNameCommentLabel.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
        mainConfigPane.setWidget(2, 0, directoryNameCommentLabel);

        // delete button
        deleteButton = new Button(MESSAGES.delete());
        deleteButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
        deleteButton.getElement().getStyle().setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        deleteButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                deleteObservable.notifyObservers(null);
            }
        });
        mainConfigPane.setWidget(1, 1, deleteButton);

        // config enable switch
        enableSwitch = new SwitchEntry(MESSAGES.enableConfig());
        enableSwitch.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        // Switched on before the handler below is attached, so this initial value does not pass
        // through that handler.
        enableSwitch.setSwitchOn(true);
        // The handler reads oidcForm, which is assigned further down, so the switch must not
        // change value before that assignment; it enables the name field from the switch value
        // alone, without going through setEnabled.
        enableSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                oidcForm.setVisible(value);
                directoryNameField.setEnabled(value);
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser());
            }
        });
        mainConfigPane.setWidget(3, 0, enableSwitch);

        // OIDC configuration form
        oidcForm = new OidcFormWidget();
        oidcForm.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        // warningLabel gets the same 41 px left margin below, so the form and the warning share
        // one indent.
        oidcForm.getElement().getStyle().setMarginLeft(41, Unit.PX);
        // Covers typing in the form's own fields; the name field and the switch have their own
        // handlers above, so each input path republishes the change state.
        oidcForm.addTypedInFieldObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                boolean hasChangesWhichNeedVerificationByUser = hasChangesWhichNeedVerificationByUser();
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
            }

        });
        mainPanel.add(oidcForm);

        // user data source title
        ConfigTable radioBoxTable = new ConfigTable(MESSAGES.userMetadatatSource(), MESSAGES.userMetadataSourceNotice(), true);
        radioBoxTable.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        // The source chooser is appended inside oidcForm, so it is hidden together with the form
        // when the switch is off.
        oidcForm.appendCustomField(radioBoxTable);

        // user data source
        userMetadataSourceBox = new RadioButtonBox(Tools.uuid());
        // The built-in database option carries a help table, OIDC claims carries no extra widget,
        // and group membership carries the mapping editor.
        userMetadataSourceBox.addRadioButton(convertDataSourceToListBoxName(DataSource.LOCAL_DATABASE), DataSource.LOCAL_DATABASE.name(), createLocalDbTable(), true);
        userMetadataSourceBox.addRadioButton(convertDataSourceToListBoxName(DataSource.OIDC_CLAIMS), DataSource.OIDC_CLAIMS.name(), null, false);
        // Created before its option is added, so it is the same instance that setData, setEnabled,
        // isValid and extractMapping use.
        groupMappingEditor = createGroupToRoleMapTable();
        userMetadataSourceBox.addRadioButton(convertDataSourceToListBoxName(DataSource.OIDC_GROUP_MEMBERSHIP), DataSource.OIDC_GROUP_MEMBERSHIP.name(), groupMappingEditor,false);
        userMetadataSourceBox.addChangeObserver(new Observer<String>() {
            @Override
            public void update(String value) {
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser());
           }
        });
        radioBoxTable.addRow(userMetadataSourceBox);
        
        // warnings
        warningLabel = new Label();
        warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
        warningLabel.addStyleName(APPStyle.getCss().labelError());
        warningLabel.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        warningLabel.getElement().getStyle().setMarginLeft(41, Unit.PX);
        mainPanel.add(warningLabel);

        return mainPanel;
    }

    private GroupToRoleMappingEditPanel createGroupToRoleMapTable() {
        GroupToRoleMappingEditPanel table = new GroupToRoleMappingEditPanel(tenantResolver);
        // The editor's own Boolean is ignored; instead the whole entry is rechecked so observers
        // get its overall change state.
        table.addChangeEntriesObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                boolean hasChangesWhichNeedVerificationByUser = OidcConfigWidget.this.hasChangesWhichNeedVerificationByUser();
                OidcConfigWidget.this.changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
            }
        });
        return table;
    }
    
    private DataSource extractUserDataSource() {
        String typeName = userMetadataSourceBox.getSelectedKey();
        // Null when no option is selected; DataSource.valueOf throws IllegalArgumentException for
        // a key that is not a constant name.
        return typeName == null ? null : DataSource.valueOf(typeName);
    }

    private List<GroupsToAttributesMapping> extractMapping() {
        List<GroupsToAttributesMapping> mapping = new ArrayList<GroupsToAttributesMapping>();
        // Returns an empty list while groupMappingEditor is still null, otherwise the editor's own
        // list.
        if (groupMappingEditor != null) {
            mapping = groupMappingEditor.getMapping();
        }
        return mapping;
    }
    
    private static String convertDataSourceToListBoxName(DataSource dataSource) {
        // The default branch throws IllegalStateException, so any DataSource constant without a
        // case here fails when passed in; createOidcConfigForm passes only the three handled
        // constants.
        switch (dataSource) {
            case OIDC_CLAIMS:
                return MESSAGES.oidcClaimsListBoxName();
            case OIDC_GROUP_MEMBERSHIP:
                return MESSAGES.oidcGroupMembership();
            case LOCAL_DATABASE:
                return MESSAGES.localDatabase();
            default:
                throw new IllegalStateException("Unknown data source: " + dataSource);
        }
    }
    
    private static FlexTableExtended createLocalDbTable() {
        FlexTableExtended table = new FlexTableExtended(0);
        // Uses HTML rather than Label, so markup inside builtInDataSourceHelp is rendered instead
        // of shown as text.
        HTML dataSourceHelp = new HTML(MESSAGES.builtInDataSourceHelp());
        dataSourceHelp.addStyleName(APPStyle.getCss().label14_16_R());
        table.setWidget(0, 0, dataSourceHelp);
        return table;
    }

    public interface WidgetMessages extends Messages {
        @Description("Header")
        @DefaultMessage("OpenID Connect configuration")
        String configTitle();

        @Description("Label for OIDC config name.")
        @DefaultMessage("Name")
        String directoryName();
        
        @Description("Item label")
        @DefaultMessage("Source for user metadata")
        String userMetadatatSource();
        
        @Description("Item label")
        @DefaultMessage("Defines the source for the user properties (roles, tenants and groups). "
                + "With the initial user login, a user account record will be created in the built-in user database, which contains a cache of the user properties that will be maintained from the selected source.<br>"
                + "<b>Built-in database</b>: retrieves the user properties from the built-in user database. The desired user properties need to be manually assigned.<br>"
                + "<b>OIDC claims</b>: fetches the user properties corresponding to OpenID provider claims. The relevant claims can be assigned to a metadata parameters in a \"Claim mapping\" table.<br>"
                + "<b>OIDC group membership</b>: allows to assign roles and tenants based on groups provided by the OpenID service (define \"Member of groups\" claim in \"Claim mapping\" table).")
        String userMetadataSourceNotice();

        @Description("Comment")
        @DefaultMessage("User properties may be set in a built-in User Directory.")
        String builtInDataSourceHelp();
        
        @DefaultMessage("Enable")
        @Description("Checkbox")
        String enableConfig();

        @DefaultMessage("Directory-name-untitled-{0}")
        @AlternateMessage({"=0", "Directory-name-untitled"})
        String defaultDirectoryName(@PluralCount int index);

        @Description("Delete label")
        @DefaultMessage("REMOVE CONFIGURATION")
        String delete();

        @Description("Comment")
        @DefaultMessage("This name will be used for the Sign-in button (keep it short)")
        String directoryNameComment();

        @DefaultMessage("OIDC claims")
        @Description("Human readable data source name for list box")
        String oidcClaimsListBoxName();

        @DefaultMessage("OIDC group membership")
        @Description("Human readable data source name for list box")
        String oidcGroupMembership();

        @DefaultMessage("Built-in database")
        @Description("Human readable data source name for list box")
        String localDatabase();

        @Description("Validation error message")
        @DefaultMessage("Directory configuration name must be defined")
        String directoryNameValidation();

        @Description("Validation error message")
        @DefaultMessage("Issuer identifier of the OpenID provider must be defined")
        String issuerValidation();

        @Description("Validation error message")
        @DefaultMessage("Authorization endpoint of the OpenID provider must be defined")
        String authEndpointValidation();

        @Description("Validation error message")
        @DefaultMessage("Token endpoint of the OpenID provider must be defined")
        String tokenEndpointValidation();

        @Description("Validation error message")
        @DefaultMessage("UserInfo endpoint of the OpenID provider must be defined")
        String userinfoEndpointValidation();

        @Description("Validation error message")
        @DefaultMessage("Client ID must be defined")
        String clientIdValidation();
        
        @Description("Validation error message")
        @DefaultMessage("Client secret must be provided")
        String clientSecretValidation();

        @Description("Validation error message")
        @DefaultMessage("Client scopes must be defined (at least the one, which provides the username information)")
        String clientScopesValidation();

        @Description("Validation error message")
        @DefaultMessage("The Username claim must be defined")
        String usernameClaimValidation();
    }
}
