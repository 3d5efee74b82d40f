/*
 * Builds the LDAP settings form used for S3 authentication and moves an LdapServerConfig in and
 * out of it. The constructor takes the inputs from an LdapFormWidget and appends an access-key
 * settings widget inside that form. setData stores the config it was given, or shows the defaults
 * when given null. hasChanges compares the inputs against that stored config, or against the
 * defaults when none was stored. getLdapConfig builds a new config on top of the stored one, so
 * setData should run before either of them, or both fall back to the defaults path.
 */
package com.peldavik.ui.webconsole.client.ui.config.s3;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.config.directory.LdapConnectionWidget;
import com.peldavik.ui.webconsole.client.ui.config.directory.LdapGroupSearchWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.LdapFormWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SslOptionsWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.shared.configs.LdapAttributesMapping;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;

import java.util.List;

public class S3LdapAuthTable extends Composite implements HasConfigurationForm<LdapServerConfig> {
    /**
     * Built once for the class; setDefaults fills the inputs from it, and hasChanges uses it as
     * the baseline whenever data is null, so both read the same values.
     */
    private static final LdapServerConfig DEFAULT_CONFIG = LdapServerConfig.getDefault();

    private TextBox ldapBaseDnField;
    private TextBox ldapBindUserDnField;
    private TextBox ldapBindPasswordField;
    private SuggestBoxXssuiStyle ldapUserRdnField;
    private SuggestBoxXssuiStyle ldapUserIdAttrField;
    private SuggestBoxXssuiStyle ldapEmailAttrField;
    private SwitchEntry ldapRefferralsSwitch;

    private LdapConnectionWidget ldapConnectionWidget;
    private LdapGroupSearchWidget ldapGroupSearchWidget;
    /**
     * The config last passed to setData: null means the defaults are showing. It is the baseline
     * for hasChanges and the starting builder for getLdapConfig.
     */
    private LdapServerConfig data;

    private S3LdapAccessKeySettingsWidget accessKeyParametersWidget;

    public S3LdapAuthTable() {
        FlowPanel flowPanel = new FlowPanel();
        flowPanel.getElement()
            .getStyle()
            .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

        // The form widget holds the inputs; the fields below keep what its getters return and read
        // and write those widgets directly, so this class never adds the inputs itself.
        LdapFormWidget ldapFormWidget = new LdapFormWidget(false, false);
        flowPanel.add(ldapFormWidget);

        ldapBaseDnField =  ldapFormWidget.getBaseDnField();
        ldapBindUserDnField =  ldapFormWidget.getBindUserDnField();
        ldapBindPasswordField = ldapFormWidget.getBindPasswordField();
        ldapUserRdnField = ldapFormWidget.getUserRdnField();
        ldapUserIdAttrField = ldapFormWidget.getUserIdentifierField();
        ldapEmailAttrField = ldapFormWidget.getEmailField();
        ldapRefferralsSwitch = ldapFormWidget.getSupportReferralsSwitch();
        ldapConnectionWidget = ldapFormWidget.getConnectionWidget();
        ldapGroupSearchWidget = ldapFormWidget.getGroupSearchWidget();
        accessKeyParametersWidget = new S3LdapAccessKeySettingsWidget();
        // Appended as a custom field, the access-key settings are laid out inside the LDAP form
        // instead of after it in the panel.
        ldapFormWidget.appendCustomField(accessKeyParametersWidget);

        flowPanel.getElement()
            .getStyle()
            .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

        // A Composite must call initWidget once before it is used; the panel with both margins set
        // becomes this widget's root.
        initWidget(flowPanel);
    }

    @Override
    public void setDefaults() {
        // Only writes the inputs and leaves data untouched, so after a direct call hasChanges
        // still compares against whatever config was stored before.
        ldapBaseDnField.setText(DEFAULT_CONFIG.getBaseDn());
        ldapBindUserDnField.setText(DEFAULT_CONFIG.getBindUserDn());
        ldapBindPasswordField.setText(DEFAULT_CONFIG.getBindUserSecret());
        ldapUserRdnField.setText(DEFAULT_CONFIG.getUserRdnAttributeName());
        ldapUserIdAttrField.setText(DEFAULT_CONFIG.getLdapAttributesMapping().getUidAttribute());
        ldapEmailAttrField.setText(DEFAULT_CONFIG.getLdapAttributesMapping().getEmailAttribute());
        ldapRefferralsSwitch.setSwitchOn(DEFAULT_CONFIG.getReferralFollow());
        ldapConnectionWidget.setData(DEFAULT_CONFIG.getUrl(),
                DEFAULT_CONFIG.getConnectionSecurity(),
                new SslOptionsWidget.SslCertificates.Builder()
                        .caContainerOrFile(DEFAULT_CONFIG.getCaContainerOrFile())
                        .certContainerOrFile(DEFAULT_CONFIG.getCertContainerOrFile())
                        .pkcs12ContainerOrFile(DEFAULT_CONFIG.getPkcs12ContainerOrFile())
                        .keyContainerOrFile(DEFAULT_CONFIG.getKeyContainerOrFile())
                        .build());
        ldapGroupSearchWidget.setData(DEFAULT_CONFIG.getLdapAttributesMapping().getGroupSearch(),
                DEFAULT_CONFIG.getGroupRdnsAsFormattedStringOrEmpty());

        accessKeyParametersWidget.setData(DEFAULT_CONFIG.getLdapAttributesMapping());
    }

    @Override
    public void setData(LdapServerConfig data) {
        // data is stored before the null check, so setData(null) clears the previous baseline and
        // hasChanges then compares the shown defaults against DEFAULT_CONFIG.
        this.data = data;
        if (data == null) {
            setDefaults();
            return;
        }

        // The OrDefault getters stand in for unset values. With no attribute mapping, the user id
        // and email fields get an empty string and the group search gets null instead.
        ldapBaseDnField.setText(data.getBaseDnOrDefault());
        ldapBindUserDnField.setText(data.getBindUserDnOrDefault());
        ldapBindPasswordField.setText(data.getBindUserSecretOrDefault());
        ldapUserRdnField.setText(data.getUserRdnAttributeNameOrDefault());
        ldapUserIdAttrField.setText(data.getLdapAttributesMapping() != null ? data
                .getLdapAttributesMapping().getUidAttribute() : "");
        ldapEmailAttrField.setText(data.getLdapAttributesMapping() != null ? data
                .getLdapAttributesMapping().getEmailAttribute() : "");
        ldapRefferralsSwitch.setSwitchOn(data.getReferralFollowOrDefault());
        ldapConnectionWidget.setData(data.getUrlOrDefault(),
                data.getConnectionSecurity(),
                new SslOptionsWidget.SslCertificates.Builder()
                        .caContainerOrFile(data.getCaContainerOrFileOrDefault())
                        .certContainerOrFile(data.getCertContainerOrFileOrDefault())
                        .pkcs12ContainerOrFile(data.getPkcs12ContainerOrFileOrDefault())
                        .keyContainerOrFile(data.getKeyContainerOrFileOrDefault())
                        .build());
        ldapGroupSearchWidget
            .setData(data.getLdapAttributesMapping() != null ? data
                .getLdapAttributesMapping().getGroupSearch() : null,
                data.getGroupRdnsAsFormattedStringOrEmpty());

        // Unlike the inputs above, the access-key widget takes getLdapAttributesMappingOrDefault,
        // so a missing mapping still shows default access-key attributes.
        accessKeyParametersWidget.setData(data.getLdapAttributesMappingOrDefault());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // The user id attribute field is in this list, so it is also locked in read-only mode.
        ldapBaseDnField.setEnabled(!readOnly);
        ldapBindUserDnField.setEnabled(!readOnly);
        ldapBindPasswordField.setEnabled(!readOnly);
        ldapUserRdnField.setEnabled(!readOnly);
        ldapUserIdAttrField.setEnabled(!readOnly);
        ldapEmailAttrField.setEnabled(!readOnly);
        ldapRefferralsSwitch.setEnabled(!readOnly);
        ldapConnectionWidget.setEnabled(!readOnly);
        ldapGroupSearchWidget.setEnabled(!readOnly);
        accessKeyParametersWidget.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        // Group RDNs are compared by size and containment, so order is ignored: stored [ou=a,
        // ou=b] against typed [ou=b, ou=a] gives equal sizes and containsAll true, which is no
        // change.
        List<String> extractedGroupRdns = ldapGroupSearchWidget.extractGroupRdns();
        List<String> defaultGroupRdns = DEFAULT_CONFIG.getGroupRdnsOrEmpty();
        // With no stored config, each input is compared directly with DEFAULT_CONFIG, and the
        // first difference ends the check.
        if (data == null) {
            return !ldapBaseDnField.getText().equals(DEFAULT_CONFIG.getBaseDn())
                    || !ldapBindUserDnField.getText().equals(DEFAULT_CONFIG.getBindUserDn())
                    || !ldapBindPasswordField.getText().equals(DEFAULT_CONFIG.getBindUserSecret())
                    || !ldapUserRdnField.getText().equals(DEFAULT_CONFIG.getUserRdnAttributeName())
                    || !ldapUserIdAttrField.getText().equals(DEFAULT_CONFIG
                            .getLdapAttributesMapping().getUidAttribute())
                    || !ldapEmailAttrField.getText()
                            .equals(DEFAULT_CONFIG.getLdapAttributesMapping().getEmailAttribute())
                    || ldapRefferralsSwitch.getValue() != DEFAULT_CONFIG.getReferralFollow().booleanValue()
                    || ldapConnectionWidget.hasChanged()
                    || extractedGroupRdns.size() != defaultGroupRdns
                            .size()
                    || !extractedGroupRdns
                            .containsAll(defaultGroupRdns)
                    || ldapGroupSearchWidget.hasChanges()
                    || accessKeyParametersWidget.hasChanges();
        }

        // |= instead of || means every comparison runs, including the hasChanges calls on the
        // nested widgets.
        boolean hasChanged = !data.getBaseDnOrDefault().equals(ldapBaseDnField.getText());
        hasChanged |= !data.getBindUserDnOrDefault()
                .equals(ldapBindUserDnField.getText());
        // Like the base DN and bind user DN above, the secret and user RDN are compared with
        // the OrDefault getters, so a stored null matches a field showing the default value.
        hasChanged |= !data.getBindUserSecretOrDefault().equals(ldapBindPasswordField.getText());
        hasChanged |= !data.getUserRdnAttributeNameOrDefault().equals(ldapUserRdnField.getText());
        hasChanged |= !data.getReferralFollow().equals(ldapRefferralsSwitch.getValue());
        hasChanged |= ldapConnectionWidget.hasChanged();
        hasChanged |= ldapGroupSearchWidget.hasChanges();
        hasChanged |= accessKeyParametersWidget.hasChanges();
        List<String> groupRdns = data.getGroupRdnsOrEmpty();
        hasChanged |= groupRdns.size() != extractedGroupRdns.size()
                || !groupRdns.containsAll(extractedGroupRdns);
        LdapAttributesMapping ldapAttributesMapping = data.getLdapAttributesMapping();
        // With a stored mapping, its OrDefault values are compared. Without one, setData left both
        // fields empty, so any text typed into either counts as a change.
        if (ldapAttributesMapping != null) {
            hasChanged |= !ldapAttributesMapping.getEmailAttributeOrDefault()
                    .equals(ldapEmailAttrField.getText())
                    || !ldapAttributesMapping.getUidAttributeOrDefault()
                            .equals(ldapUserIdAttrField.getText());
        } else {
            hasChanged |= !Strings.isNullOrEmpty(ldapEmailAttrField.getText())
                    || !Strings.isNullOrEmpty(ldapUserIdAttrField.getText());
        }
        return hasChanged;
    }

    /**
     * Only the connection settings (URL, security, certificates) are checked here; the DN,
     * attribute and access-key inputs pass through unchecked.
     */
    public ValidationResult validate() {
        return ldapConnectionWidget.validateAndGetMessage();
    }

    public LdapServerConfig getLdapConfig() {
        // Fresh builders serve when nothing is stored; otherwise the stored config and mapping are
        // copied through toBuilder, so values this form does not show are kept in the result.
        LdapServerConfig.Builder ldapServerConfigBuilder = new LdapServerConfig.Builder();
        LdapAttributesMapping.Builder ldapAttrMappingBuilder = new LdapAttributesMapping.Builder();
        if (data != null) {
            ldapServerConfigBuilder = data.toBuilder();
            if (data.getLdapAttributesMapping() != null) {
                ldapAttrMappingBuilder = data.getLdapAttributesMapping().toBuilder();
            }
        }
        SslOptionsWidget.SslCertificates sslCerts = ldapConnectionWidget.getSslCertificates();
        // The URL loses all whitespace, not just the ends, and the two DNs are trimmed. For
        // example "  cn=admin,dc=x  " becomes "cn=admin,dc=x". The bind secret and user RDN
        // attribute are passed exactly as typed.
        ldapServerConfigBuilder
            .url(ldapConnectionWidget.getUrl().replaceAll("\\s+", ""))
            .baseDn(ldapBaseDnField.getText().trim())
            .bindUserDn(ldapBindUserDnField.getText().trim())
            .bindUserSecret(ldapBindPasswordField.getText())
            .userRdnAttributeName(ldapUserRdnField.getText())
            .referralFollow(ldapRefferralsSwitch.getValue())
            .connectionSecurity(ldapConnectionWidget.getEncryptionMode())
            .caContainerOrFile(sslCerts.getCaContainerOrEmpty())
            .pkcs12ContainerOrFile(sslCerts.getPkcs12ContainerOrEmpty())
            .certContainerOrFile(sslCerts.getCertContainerOrEmpty())
            .keyContainerOrFile(sslCerts.getKeyContainerOrEmpty())
            .ldapAttributesMapping(
                    ldapAttrMappingBuilder
                            .groupSearch(ldapGroupSearchWidget.getGroupSearch())
                            .userObjectClass(accessKeyParametersWidget.getUserObjectClass())
                            .uidAttribute(ldapUserIdAttrField.getText())
                            .emailAttribute(ldapEmailAttrField.getText())
                            .accessKeyObjectClass(accessKeyParametersWidget.getAccessKeyObjectClass())
                            .accessKeyIdAttribute(accessKeyParametersWidget.getAccessKeyIdAttribute())
                            .accessKeySecretAttribute(accessKeyParametersWidget.getAccessKeySecretAttribute())
                            .accessKeyExpirationAttribute(accessKeyParametersWidget.getAccessKeyExpirationAttribute())
                            .accessKeyMemberUidAttribute(accessKeyParametersWidget.getAccessKeyGroupMemberAttribute())
                            .accessKeyTenantAttribute(accessKeyParametersWidget.getAccessKeyTenantAttribute())
                            .build())
            .groupRdns(ldapGroupSearchWidget.extractGroupRdns());

        // The result is a new config; data is not updated, so hasChanges keeps comparing against
        // the stored config until setData is called again.
        return ldapServerConfigBuilder.build();
    }

}
