/*
 * Builds the form for one LDAP directory entry and keeps it in step with a stored
 * LdapServerConfig. setData copies a config into the fields and keeps it in ldapConfig as the
 * baseline. Each edit (name key-up, form typing, enable switch, metadata source, group mapping)
 * recomputes hasChangesWhichNeedVerificationByUser against that baseline. The result shows or
 * hides the authentication tester and is pushed to the change-entries observers. extractConfig
 * starts from the baseline's builders and overlays the current field values, and a test request
 * from the tester reaches the test-config observers only after isValid passes.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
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
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.LdapFormWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.RadioButtonBox;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SslOptionsWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.GroupsToAttributesMapping;
import com.peldavik.ui.webconsole.shared.configs.LdapAttributesMapping;
import com.peldavik.ui.webconsole.shared.configs.LdapGroupSearch;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Widget class for LDAP configuration
 *
 */
public class LdapConfigWidget extends Composite implements DirectoryConfigWidget<LdapServerConfig>,
        DirectoryConfigEntry {
    /**
     * GWT.create binds the Messages interface declared below, so every label and default text in
     * this widget comes from WidgetMessages.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    public static final Resources.Css CSS = RES.css();

    static {
        // Runs once when the class loads, so the warning-label style name is injected before any
        // instance adds it to a widget.
        CSS.ensureInjected();
    }
    
    /**
     * Receives the user parameters from the tester panel, but only after isValid succeeds; see the
     * observer wired in createLdapConfigForm.
     */
    private final Observable<UserParameter> testConfigObservable = Observable.createObservable();
    /**
     * Carries the result of hasChangesWhichNeedVerificationByUser after every edit or setData, so
     * a listener can tell whether a successful test is still required.
     */
    private final Observable<Boolean> changeEntriesObservable = Observable.createObservable();
    /**
     * Fired with a null payload when the delete button is clicked; removal itself is left to the
     * registered observers.
     */
    private final Observable<Void> deleteObservable = Observable.createObservable();
    
    private TenantResolver tenantResolver;
    /**
     * Stays null until setData receives a non-null config; the change checks and extractConfig
     * treat null as a directory that has not been stored yet.
     */
    private LdapServerConfig ldapConfig; // config passed in via setData; is
                                         // used to compare changes
    private boolean readOnly;
    /**
     * Position of this directory among its siblings; it only feeds defaultDirectoryName, e.g.
     * index 2 gives "Directory-name-untitled-2" and index 0 selects the alternate
     * "Directory-name-untitled".
     */
    private int index;
    
    // LDAP user authentication test
    private DirectoryConfigurationTester ldapAuthenticationTesterWidget;

    // source of the user metadata
    private RadioButtonBox userMetadataSourceBox;
    /**
     * Created inside createLdapConfigForm and also placed as the detail panel of the
     * group-membership radio button, so its mapping is both shown there and read by
     * extractMapping.
     */
    private GroupToRoleMappingEditPanel mappingEditor;
    
    private LdapFormWidget ldapForm;
    private SwitchEntry enableSwitch;
    /**
     * Holds the id written by extractConfig: a generated UUID until setData supplies a config,
     * which keeps that config's id if it is non-empty.
     */
    private String directoryIdField;
    private TextBox directoryNameField;

    private Button deleteButton;

    // warning label for any form error like empty fields
    private Label warningLabel;

    /**
     * Shows the login hint built from the current directory name and is rewritten on every name
     * key-up and in setData.
     */
    private Label directoryNameLabelComment;

    /**
     * tenantResolver and index must be assigned before createLdapConfigForm runs, because building
     * the form reads index for the default name and passes tenantResolver to the group mapping
     * editor.
     */
    public LdapConfigWidget(TenantResolver tenantResolver, int index) {
        this.tenantResolver = tenantResolver;
        this.index = index;
        // initWidget has to come first: the form fields, including userMetadataSourceBox, only
        // exist after createLdapConfigForm returns, and getElement needs the wrapped widget.
        this.initWidget(createLdapConfigForm());
        getElement().setId(DOM.createUniqueId());
        // Group membership is the preselected metadata source; setData changes it only when the
        // config names a source, so a config without one keeps this selection.
        userMetadataSourceBox.setItemSelected(LdapServerConfig.DataSource.LDAP_GROUP_MEMBERSHIP.name(), true);
    }

    @Override
    public HandlerRegistration addTestConfigObserver(Observer<UserParameter> observer) {
        return testConfigObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addChangeEntriesObserver(Observer<Boolean> observer) {
        return changeEntriesObservable.registerObserver(observer);
    }

    /**
     * Registers nothing and returns null, so callers get no registration handle for this observer
     * type.
     */
    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return null;
    }


    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteObservable.registerObserver(observer);
    }

    /**
     * Loads a config into the form and makes it the baseline for later change checks; with a null
     * config the form is hidden and no change is reported.
     */
    @Override
    public void setData(LdapServerConfig config, boolean readOnly) {
        ldapConfig = config;
        this.readOnly = readOnly;
        // Read-only views get no delete button; setEnabled at the end of this method also disables
        // every input.
        deleteButton.setVisible(!readOnly);
        // clear validation notices
        warningLabel.setText("");

        if (ldapConfig != null) {
            // The switch state is the inverse of the stored disabled flag, and the LDAP form is
            // only visible while the directory is enabled.
            enableSwitch.setSwitchOn(!config.isDisabled());
            ldapForm.setVisible(!config.isDisabled());
            ldapForm.getConnectionWidget().setData(
                    config.getUrl(), 
                    config.getConnectionSecurity(), 
                    new SslOptionsWidget.SslCertificates.Builder()
                        .caContainerOrFile(config.getCaContainerOrFile())
                        .certContainerOrFile(config.getCertContainerOrFile())
                        .pkcs12ContainerOrFile(config.getPkcs12ContainerOrFile())
                        .keyContainerOrFile(config.getKeyContainerOrFile())
                        .build());
            ldapForm.getBaseDnField().setText(config.getBaseDn());
            ldapForm.getBindUserDnField().setText(config.getBindUserDn());
            ldapForm.getBindPasswordField().setText(config.getBindUserSecret());
            ldapForm.getUserRdnField().setText(config.getUserRdnAttributeName());

            // A config without an attributes mapping leaves the UID and email fields empty, which
            // the change check later treats as matching the defaults.
            ldapForm.getUserIdentifierField().setText(
                    config.getLdapAttributesMapping() != null ? config.getLdapAttributesMapping().getUidAttribute()
                            : "");
            ldapForm.getEmailField().setText(
                    config.getLdapAttributesMapping() != null ? config.getLdapAttributesMapping().getEmailAttribute()
                            : "");
            
            // A missing referral setting is shown as off, so null and false look the same in the
            // form.
            if (config.getReferralFollow() == null) {
                ldapForm.getSupportReferralsSwitch().setSwitchOn(false);
            } else {
                ldapForm.getSupportReferralsSwitch().setSwitchOn(config.getReferralFollow());
            }

            // The group search widget receives both the mapping's group search (or null) and the
            // formatted group RDN string; the group filter field below shows that same string.
            this.ldapForm
                    .getGroupSearchWidget()
                    .setData(config.getLdapAttributesMapping() != null ? config.getLdapAttributesMapping()
                                    .getGroupSearch() : null,
                             config.getGroupRdnsAsFormattedStringOrEmpty());
            ldapForm.getGroupFilterField().setText(config.getGroupRdnsAsFormattedStringOrEmpty());

            // Keeps the stored id so extractConfig writes back the same directory; an empty or
            // missing id gets a new UUID here.
            directoryIdField = Strings.isNullOrEmpty(config.getId()) ? Tools.uuid() : config.getId();

            // An unnamed config falls back to the indexed default name, and the login hint is
            // built from whichever name ends up in the field.
            String name = Strings.isNullOrEmpty(config.getName()) ? MESSAGES.defaultDirectoryName(index) : config
                    .getName();
            directoryNameField.setText(name);
            directoryNameLabelComment.setText(MESSAGES.userCanLogin(name));

            if (config.getUserAttributesSource() != null) {
                userMetadataSourceBox.setItemSelected(config.getUserAttributesSource().name(), true);
            }

            // The mapping editor also gets the read-only flag, so its own controls follow the same
            // mode as this form.
            mappingEditor.setData(config.getGroupsToAttributesMapping(), readOnly);

            // The comparison runs after every field has been filled; computed earlier it would
            // compare the new baseline against old field values.
            final boolean hasChangesWhichNeedVerificationByUser = hasChangesWhichNeedVerificationByUser();
            // The tester stays hidden in read-only mode even when changes exist, because a test is
            // only needed before saving.
            ldapAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser() && !readOnly);
            changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
        }
        else {
            // no configuration -> hidden LDAP form
            enableSwitch.setSwitchOn(false);
            ldapForm.setVisible(false);
            ldapAuthenticationTesterWidget.setVisible(false);
            // Observers are told false because there is no baseline to differ from and no form to
            // edit.
            changeEntriesObservable.notifyObservers(false);
            mappingEditor.setData(null, readOnly);
        }
        // Runs in both branches, passing the current name text and whether it still equals the
        // default name for this index.
        ldapAuthenticationTesterWidget.setDirctoryName(directoryNameField.getText(),
                                                       MESSAGES.defaultDirectoryName(index).equals(directoryNameField.getText()));
        setEnabled(!readOnly);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // readOnly wins over the argument, so no caller can re-enable inputs of a read-only entry.
        enabled = readOnly ? false : enabled;
        // The name field also needs the enable switch to be on; the switch handler in
        // createLdapConfigForm toggles it the same way.
        directoryNameField.setEnabled(enabled && enableSwitch.getValue());
        deleteButton.setEnabled(enabled);
        enableSwitch.setEnabled(enabled);
        ldapForm.getBaseDnField().setEnabled(enabled);
        ldapForm.getBindUserDnField().setEnabled(enabled);
        ldapForm.getBindPasswordField().setEnabled(enabled);
        ldapForm.getUserRdnField().setEnabled(enabled);
        ldapForm.getUserIdentifierField().setEnabled(enabled);
        ldapForm.getEmailField().setEnabled(enabled);
        ldapForm.getSupportReferralsSwitch().setEnabled(enabled);
        ldapForm.getConnectionWidget().setEnabled(enabled);
        ldapForm.getGroupFilterField().setEnabled(enabled);
        ldapForm.getGroupSearchWidget().setEnabled(enabled);
        userMetadataSourceBox.setEnabled(enabled);
        
        ldapAuthenticationTesterWidget.setEnabled(enabled);
        
        mappingEditor.setEnabled(enabled);
    }

    @Override
    public void setConfigurationTestStatus(final DirectoryConfigurationTester.TestStatus status, 
                                           final String message) {
        ldapAuthenticationTesterWidget.setStatus(status, message);
    }

    /**
     * Builds the config to save. Starting from the baseline's builders carries over any stored
     * property the form does not edit, while every edited property is overwritten from the fields.
     */
    @Override
    public LdapServerConfig extractConfig() {
        LdapServerConfig.Builder ldapServerConfigBuilder = new LdapServerConfig.Builder();
        LdapAttributesMapping.Builder ldapAttributesMappingBuilder = new LdapAttributesMapping.Builder();
        // With no baseline both builders start empty, so only values taken from the form end up in
        // the result.
        if (ldapConfig != null) {
            // base the configuration on the existing one
            ldapServerConfigBuilder = ldapConfig.toBuilder();
            if (ldapConfig.getLdapAttributesMapping() != null) {
                ldapAttributesMappingBuilder = ldapConfig.getLdapAttributesMapping().toBuilder();
            }
        }
        
        LdapGroupSearch groupSearch = ldapForm.getGroupSearchWidget().getGroupSearch();

        final SslOptionsWidget.SslCertificates certs = ldapForm.getConnectionWidget().getSslCertificates();

        // Only the base DN and bind DN are trimmed; the secret, RDN attribute, name and attribute
        // names are copied as typed.
        ldapServerConfigBuilder.disabled(!enableSwitch.getValue())
                               .name(directoryNameField.getText())
                               .url(ldapForm.getConnectionWidget().getUrl())
                               .baseDn(ldapForm.getBaseDnField().getText().trim())
                               .bindUserDn(ldapForm.getBindUserDnField().getText().trim())
                               .bindUserSecret(ldapForm.getBindPasswordField().getText())
                               .userRdnAttributeName(ldapForm.getUserRdnField().getText())
                               .referralFollow(ldapForm.getSupportReferralsSwitch().getValue())
                               .id(directoryIdField)
                               .ldapAttributesMapping(ldapAttributesMappingBuilder.groupSearch(groupSearch)
                                                                                  .emailAttribute(ldapForm.getEmailField()
                                                                                                          .getText())
                                                                                  .uidAttribute(ldapForm.getUserIdentifierField()
                                                                                                        .getText())
                                                                          .build())
                             .groupRdns(ldapForm.getGroupSearchWidget().extractGroupRdns())
                             .userAttributesSource(extractAttributeSource())
                             .groupsToAttributesMapping(extractMapping())
                             .connectionSecurity(ldapForm.getConnectionWidget().getEncryptionMode())
                             .caContainerOrFile(certs.getCaContainerOrEmpty())
                             .pkcs12ContainerOrFile(certs.getPkcs12ContainerOrEmpty())
                             .certContainerOrFile(certs.getCertContainerOrEmpty())
                             .keyContainerOrFile(certs.getKeyContainerOrEmpty());
        // Nothing here calls isValid; callers decide whether to validate before using the result.
        return ldapServerConfigBuilder.build();
    }

    @Override
    public String getWidgetId() {
        // Returns the unique DOM id set in the constructor, which differs for every instance.
        return getElement().getId();
    }

    /**
     * @return The LDAP configuration id.
     */
    @Nullable
    public String getLdapConfigId() {
        // Returns the baseline's id, not directoryIdField, so an entry that has not been loaded
        // yet reports null even though a UUID is already generated for it.
        return ldapConfig == null ? null : ldapConfig.getId();
    }

    /**
     * Validates the configuration fields.
     */
    @Override
    public boolean isValid() {
        // clear validation notices
        warningLabel.setText("");
        
        // Checks run in order and stop at the first failure. An empty name only moves focus to the
        // field and shows no warning text.
        if (Strings.isNullOrEmpty(directoryNameField.getText())) {
            directoryNameField.setFocus(true);
            return false;
        }

        // The connection widget supplies both the verdict and the message, and only this check
        // writes to the warning label.
        final ValidationResult validationResult = ldapForm.getConnectionWidget().validateAndGetMessage();
        if (!validationResult.isValid()) {
            warningLabel.setText(validationResult.getInvalidMessage());
            return false;
        }

        // The mapping editor reports its own problems; this method adds no message for them.
        if (!mappingEditor.isValid()) {
            return false;
        }

        return true;

    }
    
    /**
     * Reports any difference from the baseline, including a change that only enables or disables
     * the directory, which needs no verification test.
     */
    @Override
    public boolean hasChanges() {
        boolean changes = false;
        // The switch is on when the directory is enabled, so equality with isDisabled means the
        // state was flipped. For example, switch on while stored disabled is true == true, which
        // counts as a change; with no baseline this term is false.
        changes |= ( ldapConfig != null && enableSwitch.getValue() == ldapConfig.isDisabled() );
        changes |= hasChangesWhichNeedVerificationByUser();
        return changes;
    }

    /**
     * Returns true only while the switch is on, either when there is no baseline or when a
     * connection-related value differs from it. With the switch off it always returns false. Every
     * call clears the warning label, so any edit handler that calls it also removes a message left
     * by isValid.
     */
    @Override
    public boolean hasChangesWhichNeedVerificationByUser() {
        // clear validation notices
        warningLabel.setText("");

        boolean changes = false;

        final List<String> groupRdns = ldapForm.getGroupSearchWidget()
                                               .extractGroupRdns();
        // no changes or changes for current connection
        if (enableSwitch.getValue()) {
            if (ldapConfig == null) {
                // ldapConfig == null: changes=true
                changes |= true;
            }
            else {
                // Compares raw field text with the stored values, so added whitespace counts as a
                // change. The stored name, base DN, bind DN, secret, RDN attribute and group RDN
                // list are dereferenced directly, so the baseline must carry non-null values for
                // them.
                changes |= ldapConfig.isDisabled()
                           || !ldapConfig.getName()
                                         .equals(directoryNameField.getText())
                           || !(ldapConfig.getBaseDn()
                                          .equals(ldapForm.getBaseDnField()
                                                          .getText()))
                           || !ldapConfig.getBindUserDn()
                                         .equals(ldapForm.getBindUserDnField()
                                                         .getText())
                           || !ldapConfig.getBindUserSecret()
                                         .equals(ldapForm.getBindPasswordField()
                                                         .getText())
                           || !ldapConfig.getUserRdnAttributeName()
                                         .equals(ldapForm.getUserRdnField()
                                                         .getText())
                           || ldapConfig.getReferralFollowAsPrimitive()
                                        .booleanValue() != this.ldapForm.getSupportReferralsSwitch()
                                                                        .getValue()
                           || ldapForm.getGroupSearchWidget()
                                      .hasChanges() 
                           || ldapForm.getConnectionWidget()
                                      .hasChanged()
                           || ldapConfig.getUserAttributesSource() != extractAttributeSource()
                           || ldapConfig.getGroupRdns()
                                        .size() != groupRdns.size()
                           || !ldapConfig.getGroupRdns()
                                         .containsAll(groupRdns)
                           || !Tools.mappingListsAreEqual(ldapConfig.getGroupsToAttributesMapping(),
                                                           extractMapping());

                // Email and UID are compared against the attribute-or-default getters of the
                // stored mapping. Without a stored mapping, any non-empty text in either field
                // counts as a change.
                final LdapAttributesMapping ldapAttributesMapping = ldapConfig.getLdapAttributesMapping();
                if (ldapAttributesMapping != null) {
                    changes |=
                        !ldapAttributesMapping.getEmailAttributeOrDefault()
                                              .equals(ldapForm.getEmailField()
                                                              .getText())
                            || !ldapAttributesMapping.getUidAttributeOrDefault()
                                                     .equals(ldapForm.getUserIdentifierField()
                                                                     .getText());
                }
                else {
                    // default values
                    changes |=
                        !Strings.isNullOrEmpty(ldapForm.getEmailField()
                                                       .getText())
                            || !Strings.isNullOrEmpty(ldapForm.getUserIdentifierField()
                                                              .getText());
                }
            }
        }
        return changes;
    }

    /**
     * Sets the new configuration value.
     * @param on The new ON/OFF value.
     */
    public void setConfigEnabled(boolean on) {
        // The second argument is passed on to SwitchEntry along with the new state; unlike
        // setData, which calls the one-argument form.
        enableSwitch.setSwitchOn(on, true);
    }

    // we don't need it for LDAP
    @Override
    public void showOperator(boolean show) {
    }
    @Override
    public void setOperatorValue(String value) {
    }

    // ==================================================================================================================================
    // private methods

    private Widget createLdapConfigForm() {
        // Builds the whole widget tree once. The edit handlers read
        // ldapAuthenticationTesterWidget, which is only assigned near the end of this method, so
        // they rely on no event firing before construction finishes.
        final FlowPanel configBox = new FlowPanel();
        configBox.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
        configBox.getElement().getStyle()
                .setMarginBottom(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
        final Label headerLabel = new Label(MESSAGES.ldapSettings());
        headerLabel.addStyleName(APPStyle.getCss().tableBoxHeader());
        configBox.add(headerLabel);

        final FlexTableExtended flexTableExtended = new FlexTableExtended(0);
        flexTableExtended.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        configBox.add(flexTableExtended);

        final Label nameLabel = new Label(MESSAGES.directoryName());
        nameLabel.addStyleName(APPStyle.getCss().label12_18_M_g());
        nameLabel.getElement()
                .getStyle()
                .setPaddingBottom(APPStyle.getCss().marginItemAndTopLabel(),
                                  Style.Unit.PX);
        // Table layout: row 0 holds the name label, row 1 the name field with the delete button in
        // column 1, row 2 the login hint, and row 3 the enable switch.
        flexTableExtended.setWidget(0, 0, nameLabel);

        directoryNameField = new TextBox();
        directoryNameField.addStyleName(APPStyle.getCss().inputField());
        directoryNameField.addStyleName(DirectoryConfigViewImpl.CSS.directoryNameField());
        // The constructor's index already gives a default name here, so the hint label created
        // below has text before any setData call.
        directoryNameField.setText(MESSAGES.defaultDirectoryName(index));
        // On every key-up, recompute the change state, update tester visibility and the name
        // passed to it, notify observers, and refresh the login hint.
        directoryNameField.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                final boolean hasChangesWhichNeedVerificationByUser = hasChangesWhichNeedVerificationByUser();
                ldapAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser);
                ldapAuthenticationTesterWidget.setDirctoryName(directoryNameField.getText(),
                                                               MESSAGES.defaultDirectoryName(index).equals(directoryNameField.getText()));
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
                directoryNameLabelComment.setText(MESSAGES.userCanLogin(directoryNameField.getText()));
            }
        });
        flexTableExtended.setWidget(1, 0, directoryNameField);
        directoryNameLabelComment = new Label(MESSAGES.userCanLogin(directoryNameField.getText()));
        directoryNameLabelComment.addStyleName(APPStyle.getCss().label12_16_R_g());
        directoryNameLabelComment.getElement()
                .getStyle()
                .setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(),
                                  Style.Unit.PX);
        flexTableExtended.setWidget(2, 0, directoryNameLabelComment);
        
        deleteButton = new Button(MESSAGES.delete());
        deleteButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
        deleteButton.getElement()
                .getStyle()
                .setMarginLeft(APPStyle.getCss()
                                       .marginBetweenConfigEntryColumns(),
                               Style.Unit.PX);
        deleteButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                deleteObservable.notifyObservers(null);
            }
        });
        flexTableExtended.setWidget(1, 1, deleteButton);

        enableSwitch = new SwitchEntry(MESSAGES.enableConfig());
        enableSwitch.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        // A new widget starts enabled, and the form visible, until setData applies a stored
        // disabled flag.
        enableSwitch.setSwitchOn(true);
        // Turning the switch off hides the form and makes the change check return false, which
        // hides the tester and tells observers that no test is needed.
        enableSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean newValue) {
                ldapForm.setVisible(newValue);
                ldapAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser());
                directoryNameField.setEnabled(newValue);
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser());
            }
        });
        flexTableExtended.setWidget(3, 0, enableSwitch);
        
        ldapForm = new LdapFormWidget(true, true);
        ldapForm.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(),  Style.Unit.PX);
        ldapForm.getElement().getStyle()
                .setMarginLeft(41, Style.Unit.PX);

        // Any typing in the LDAP form repeats the same recompute, show or hide tester, and notify
        // sequence.
        ldapForm.addTypedInFieldObserver(new Observer<Void>() {
            @Override
            public void update(Void anyChangeValue) {
                final boolean hasChangesWhichNeedVerificationByUser = hasChangesWhichNeedVerificationByUser();
                ldapAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser);
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
            }
        });

        // Gives a brand-new entry its own id before setData runs; setData replaces it when the
        // config carries one.
        this.directoryIdField = Tools.uuid();
        // The metadata-source choice is appended inside the LDAP form, so it is hidden together
        // with the form when the switch is off.
        ConfigTable table = new ConfigTable(MESSAGES.userMetadatatSource(), MESSAGES.userMetadataSourceNotice(), true);
        table.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
        ldapForm.appendCustomField(table);

        this.userMetadataSourceBox = new RadioButtonBox(Tools.uuid());
        // Each radio button is keyed by the enum constant's name, which lets
        // extractAttributeSource map the selected key back with valueOf.
        this.userMetadataSourceBox.addRadioButton(convertDataSourceToListBoxName(LdapServerConfig.DataSource.LOCAL_DATABASE),
		                                          LdapServerConfig.DataSource.LOCAL_DATABASE.name(),
		                                          createLocalDbTable(),
		                                          true);
        this.userMetadataSourceBox.addRadioButton(convertDataSourceToListBoxName(LdapServerConfig.DataSource.LDAP_ATTRIBUTE),
		                                          LdapServerConfig.DataSource.LDAP_ATTRIBUTE.name(),
		                                          null,
		                                          false);

        this.mappingEditor = createGroupToRoleMapTable();
        // The group-membership option carries the mapping editor as its panel, so the editor has
        // to exist before this button is added.
        this.userMetadataSourceBox.addRadioButton(convertDataSourceToListBoxName(LdapServerConfig.DataSource.LDAP_GROUP_MEMBERSHIP),
                                                  LdapServerConfig.DataSource.LDAP_GROUP_MEMBERSHIP.name(),
                                                  mappingEditor,
                                                  false);
        
        // Switching the metadata source can change the result of the attribute-source comparison,
        // so the change state is recomputed here too.
        this.userMetadataSourceBox.addChangeObserver(new Observer<String>() {
            @Override
            public void update(String value) {
                ldapAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser());
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser());
            }
        });
        table.addRow(this.userMetadataSourceBox);
        configBox.add(ldapForm);

        warningLabel = new Label();
        warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
        warningLabel.addStyleName(APPStyle.getCss().labelError());
        warningLabel.addStyleName(CSS.warningLabel());
        configBox.add(warningLabel);
        
        // The tester's title joins the changes notice and the authentication explanation with an
        // HTML line break.
        ldapAuthenticationTesterWidget = new DirectoryConfigurationTester(
                MESSAGES.changesInConfig() + "<br>" +
                MESSAGES.ldapAuthPanelTitle(),
                MESSAGES.testLdapButton());

        ldapAuthenticationTesterWidget.addTestConfigObserver(new Observer<UserParameter>() {
            @Override
            public void update(UserParameter parameter) {
                // A test request is forwarded only when the form validates, so a failing check
                // leaves the warning label or focus to guide the user instead.
                if (isValid()) {
                    testConfigObservable.notifyObservers(parameter);
                }
            }
        });
        // The tester starts hidden and is only shown once a change requiring verification is
        // detected.
        ldapAuthenticationTesterWidget.setVisible(false);
        configBox.add(ldapAuthenticationTesterWidget);

        return configBox;
    }

	/**
	 * Builds the help panel shown with the built-in database option; the help text is rendered as
	 * HTML from the message.
	 */
	private static FlexTableExtended createLocalDbTable() {
		FlexTableExtended localDbTable = new FlexTableExtended(0);
		HTML howto = new HTML(MESSAGES.builtInDataSourceHelp());
		howto.addStyleName(APPStyle.getCss().label14_16_R());
		localDbTable.setWidget(0, 0, howto);
		return localDbTable;
	}

	private GroupToRoleMappingEditPanel createGroupToRoleMapTable() {
		GroupToRoleMappingEditPanel groupRoleMappingEntry = new GroupToRoleMappingEditPanel(tenantResolver);
        // forward this notification
        groupRoleMappingEntry.addChangeEntriesObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean changes) {
                final boolean hasChangesWhichNeedVerificationByUser = hasChangesWhichNeedVerificationByUser();
                ldapAuthenticationTesterWidget.setVisible(hasChangesWhichNeedVerificationByUser);
                changeEntriesObservable.notifyObservers(hasChangesWhichNeedVerificationByUser);
            }
        });
		return groupRoleMappingEntry;
	}

	/**
	 * Turns the selected radio key back into a DataSource, or null when nothing is selected; a key
	 * that names no constant makes valueOf throw.
	 */
	private LdapServerConfig.DataSource extractAttributeSource() {
	    final String key = userMetadataSourceBox.getSelectedKey();
	    return key == null ? null : LdapServerConfig.DataSource.valueOf(key);
	}

    /**
     * Returns an empty list only while the editor has not been created yet, which is during
     * construction; afterwards it returns whatever the editor reports.
     */
    private List<GroupsToAttributesMapping> extractMapping() {
		List<GroupsToAttributesMapping> mappings = Lists.newArrayList();
		if (mappingEditor != null) {
			mappings = mappingEditor.getMapping();
		}
		return mappings;
	}

	/**
	 * Maps each DataSource constant to its display label. A constant without a case throws
	 * IllegalStateException, and a null argument fails in the switch itself with a
	 * NullPointerException.
	 */
	public static String convertDataSourceToListBoxName(LdapServerConfig.DataSource dataSource) {
		switch (dataSource) {
		case LDAP_ATTRIBUTE:
			return MESSAGES.ldapAttributeListBoxName();
		case LDAP_GROUP_MEMBERSHIP:
			return MESSAGES.ldapGroupMembership();
		case LOCAL_DATABASE:
			return MESSAGES.localDatabase();
		default:
			throw new IllegalStateException("Unknown data source: " + dataSource);
		}
	}

    /**
     * Localizable texts for this widget, resolved through GWT.create; each default text applies
     * unless a translation replaces it.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("LDAP configuration")
        @Description("Label for LDAP settings.")
        String ldapSettings();
        
        @DefaultMessage("Name")
        @Description("Label for LDAP settings.")
        String directoryName();

        @DefaultMessage("Source for user metadata")
        @Description("Item label")
        String userMetadatatSource();

        @DefaultMessage("Defines the source for the user properties (roles, tenants and "
            + "groups). With the initial user login, a user account record will be "
            + "created in the built-in user database, which contains a cache of the user "
            + "properties that will be maintained from the selected source.<br>"
            + "<b>Built-in database</b>: retrieves the user properties from the built-in user"
            + " database. The desired user properties need to be manually assigned.<br>"
            + "<b>LDAP attributes</b>: fetches the user properties from the LDAP server by looking"
            + " for <i>peldavikUserRole</i> and <i>peldavikTenantId</i> LDAP attributes.<br>"
            + "<b>LDAP group membership</b>: allows to assign roles and tenants based on "
            + "LDAP group membership as defined in the LDAP directory."
        )
        @Description("Item label")
        String userMetadataSourceNotice();
        
        @DefaultMessage("A successful LDAP authentication test is required in order to save your configuration changes.")
        @Description("Message by changes in ldap configuration")
        String changesInConfig();
        
        @DefaultMessage("If the entered" 
                + " <i>Username</i> is not yet registered "
                + "in the built-in user database, it will be automatically registered as a user"  
                + " of the current LDAP module by successful test completion (entered <i>Password</i>"
                + " will not be saved).<br>Verify LDAP configuration.")
        @Description("Message by changes in ")
        String ldapAuthPanelTitle();

        @DefaultMessage("Test LDAP configuration")
        @Description("Label for button.")
        String testLdapButton();

        @DefaultMessage("To save \"Built-in database\" option, make sure the LDAP user (with admin privileges)"
                + "<br>" + " is added to built-in database and has a SUPER_USER role.<br>" +
        		" Then test LDAP configuration for that user below.")
        @Description("Comment")
        String builtInDataSourceHelp();
        
        @DefaultMessage("Enable")
        @Description("Checkbox")
        String enableConfig();

        /**
         * The plural count drives the format: a count of 0 selects the alternate text without a
         * number, any other count appends it, e.g. 3 gives "Directory-name-untitled-3".
         */
        @DefaultMessage("Directory-name-untitled-{0}")
        @AlternateMessage( {"=0", "Directory-name-untitled"} )
        String defaultDirectoryName(@PluralCount int directoryIndex);
        
        /**
         * Typed as SafeHtml rather than String, which is the form the Button constructor takes for
         * the delete label.
         */
        @DefaultMessage("REMOVE CONFIGURATION")
        @Description("Delete label")
        SafeHtml delete();

        /**
         * The placeholder takes the directory name, e.g. a directory named corp shows "user can
         * login with corp/<username>".
         */
        @DefaultMessage("user can login with {0}/<username>")
        @Description("Comment")
        String userCanLogin(String name);

		@DefaultMessage("LDAP attributes (peldavikUserRole, peldavikTenantId)")
		@Description("Human readable data source name for list box")
		String ldapAttributeListBoxName();

		@DefaultMessage("LDAP group membership")
		@Description("Human readable data source name for list box")
		String ldapGroupMembership();

		@DefaultMessage("Built-in database")
		@Description("Human readable data source name for list box")
		String localDatabase();
    }

    /**
     * Bundles the widget's own stylesheet; its warning-label class is added to warningLabel on top
     * of the shared application styles.
     */
    public interface Resources extends ClientBundle {
        @Source("css/LdapConfigWidget.css")
        Css css();

        public interface Css extends CssResource {
            String warningLabel();
        }
    }
}
