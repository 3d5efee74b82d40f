/*
 * Edits a Keystone authentication configuration with the text fields of a KeystoneFormWidget and
 * one extra row holding an alternative-mapping switch and a note. setData loads a config into the
 * fields, or the defaults when it is null, and keeps it as the baseline. hasChanges compares the
 * current field values against that baseline, or against the defaults while the baseline is null.
 * getKeystoneConfig builds a new config from the fields and does not touch the baseline.
 */
package com.peldavik.ui.webconsole.client.ui.config.s3;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.KeystoneFormWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.IntegerBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.configs.KeystoneConfig;

public class S3KeystoneAuthTable extends Composite implements
                                                       HasConfigurationForm<KeystoneConfig> {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * One shared default instance serves both setDefaults and the null-baseline branch of
     * hasChanges, so fields reset to defaults report no changes.
     */
    private static final KeystoneConfig DEFAULT_CONFIG = KeystoneConfig.getDefault();

    private TextBox keystoneHostnameField;
    private IntegerBoxExtended keystonePortField;
    private TextBox keystoneAdminUserIdField;
    private TextBox keystoneAdminProjectField;
    private TextBox keystoneAdminPasswordField;
    private SwitchEntry alternativeMappingSwitch;

    /**
     * Baseline from the last setData call. It starts as null, so before any setData the form is
     * compared against the defaults.
     */
    private KeystoneConfig data;

    public S3KeystoneAuthTable() {
        FlowPanel mainLayout = new FlowPanel();
        mainLayout.getElement().getStyle().setMarginTop(APPStyle.getCss()
                                                                .marginBetweenConfigEntryRows(),
                                                        Style.Unit.PX);

        KeystoneFormWidget keystoneFormWidget = new KeystoneFormWidget();
        mainLayout.add(keystoneFormWidget);

        // These are references to the inner widget's own inputs, so reading and writing them here
        // acts directly on the displayed form.
        this.keystoneHostnameField = keystoneFormWidget.getHostnameField();
        this.keystonePortField = keystoneFormWidget.getPortField();
        this.keystoneAdminUserIdField = keystoneFormWidget.getAdminUserIdField();
        this.keystoneAdminProjectField = keystoneFormWidget.getAdminProjectField();
        this.keystoneAdminPasswordField = keystoneFormWidget.getAdminPasswordField();

        // Add alternative mapping field:
        int numberOfEntries = keystoneFormWidget.getRowCount();
        // A one-row table: the switch sits in column 0 and its explanatory label in column 1.
        FlexTableExtended groupNamePrefixField = new FlexTableExtended(0);
        alternativeMappingSwitch =
                new SwitchEntry(MESSAGES.alternativeMapping());
        groupNamePrefixField.setWidget(0,0, alternativeMappingSwitch);

        Label alternativeMappingComment = new Label(MESSAGES.alternativeMappingComment());
        alternativeMappingComment.addStyleName(APPStyle.getCss().label12_18_R_g());
        // The left padding keeps the note apart from the switch in the same row.
        alternativeMappingComment.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(),
                                                                         Style.Unit.PX);
        groupNamePrefixField.setWidget(0,1, alternativeMappingComment);
        // The insert position uses the row count read before this row was added, offset by three.
        keystoneFormWidget.addCustomField(numberOfEntries + 3, groupNamePrefixField);

        // A GWT Composite must call initWidget once in its constructor before the widget is
        // attached or used.
        initWidget(mainLayout);
    }

    @Override
    public void setDefaults() {
        keystoneHostnameField.setText(DEFAULT_CONFIG.getHostname());
        keystonePortField.setValueAsPrimitiveHideZero(DEFAULT_CONFIG.getPortAsPrimitive());
        keystoneAdminUserIdField.setText(DEFAULT_CONFIG.getAdminUserId());
        keystoneAdminProjectField.setText(DEFAULT_CONFIG.getAdminProject());
        keystoneAdminPasswordField.setText(DEFAULT_CONFIG.getAdminPassword());
        alternativeMappingSwitch.setSwitchOn(DEFAULT_CONFIG.getAlternativeMappingAsPrimitive());
    }

    @Override
    public void setData(KeystoneConfig data) {
        // The argument is stored before the branch, so passing null also resets the baseline and
        // makes hasChanges compare against the defaults.
        this.data = data;

        if(data == null) {
            setDefaults();
        } else {
            // The OrDefault getters are the same ones hasChanges uses, so right after this call
            // every comparison there matches and it returns false.
            keystoneHostnameField.setText(data.getHostnameOrDefault());
            keystonePortField.setValueAsPrimitiveHideZero(data.getPortOrDefault());
            keystoneAdminUserIdField.setText(data.getAdminUserIdOrDefault());
            keystoneAdminProjectField.setText(data.getAdminProjectOrDefault());
            keystoneAdminPasswordField.setText(data.getAdminPasswordOrDefault());
            alternativeMappingSwitch.setSwitchOn(data.getAlternativeMappingOrDefault());
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // A true flag disables all six inputs, including the switch.
        keystoneHostnameField.setEnabled(!readOnly);
        keystonePortField.setEnabled(!readOnly);
        keystoneAdminUserIdField.setEnabled(!readOnly);
        keystoneAdminProjectField.setEnabled(!readOnly);
        keystoneAdminPasswordField.setEnabled(!readOnly);
        alternativeMappingSwitch.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        if (data == null) {
            // Strings are compared exactly. A hostname typed as " host" differs from the default
            // "host" here, even though getKeystoneConfig would strip the space.
            return !keystoneHostnameField.getText().equals(DEFAULT_CONFIG.getHostname())
                    || keystonePortField.getValueAsPrimitive() != DEFAULT_CONFIG.getPortAsPrimitive()
                    || !keystoneAdminUserIdField.getText().equals(DEFAULT_CONFIG.getAdminUserId())
                    || !keystoneAdminProjectField.getText().equals(DEFAULT_CONFIG.getAdminProject())
                    || !keystoneAdminPasswordField.getText().equals(DEFAULT_CONFIG.getAdminPassword())
                    || alternativeMappingSwitch.getValue() != DEFAULT_CONFIG.getAlternativeMapping().booleanValue();
        }

        // The alternative mapping is compared with equals on the boxed value from data against the
        // switch value, not with !=.
        return         !data.getHostnameOrDefault().equals(keystoneHostnameField.getText())
                || data.getPortOrDefault()                      != keystonePortField.getValueAsPrimitive()
                || !data.getAdminUserIdOrDefault().equals(keystoneAdminUserIdField.getText())
                || !data.getAdminProjectOrDefault().equals(keystoneAdminProjectField.getText())
                || !data.getAdminPasswordOrDefault().equals(keystoneAdminPasswordField.getText())
                || !data.getAlternativeMappingOrDefault().equals(alternativeMappingSwitch.getValue());
    }

    public KeystoneConfig getKeystoneConfig() {
        // Every whitespace character is removed, including inner ones, so "my host" becomes
        // "myhost". The port is taken with getValue rather than the primitive getter used
        // elsewhere. The baseline is not updated, so hasChanges keeps reporting against the old
        // data until setData is called again.
        KeystoneConfig config = new KeystoneConfig.Builder()
                .hostname(keystoneHostnameField.getText().replaceAll("\\s+", ""))
                .port(keystonePortField.getValue())
                .adminUserId(keystoneAdminUserIdField.getText().replaceAll("\\s+", ""))
                .adminPassword(keystoneAdminPasswordField.getText().replaceAll("\\s+", ""))
                .adminProject(keystoneAdminProjectField.getText().replaceAll("\\s+", ""))
                .alternativeMapping(alternativeMappingSwitch.getValue())
                .build();
        return config;
    }

    /**
     * GWT.create produces the implementation of this interface, and the DefaultMessage texts are
     * used wherever no localized text is supplied.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Alternative mapping")
        @Description("Label for the title")
        String alternativeMapping();

        @DefaultMessage("Mapping S3 accounts to Openstack tenant projects rather than domains")
        @Description("Comment")
        String alternativeMappingComment();
    }
}
