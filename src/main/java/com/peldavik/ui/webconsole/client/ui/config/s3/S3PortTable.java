/*
 * Shows and edits the HTTP and HTTPS port settings of an S3 proxy config. HTTPS counts as enabled
 * whenever the HTTPS port is non-zero, and a switch shows or hides the nested table that holds the
 * HTTPS port and the redirect option. setData keeps the config as the baseline for hasChanges, and
 * setData(null) shows the defaults and compares against them. The HTTPS getters return null while
 * the switch is off, so callers can tell that HTTPS is disabled apart from a port value.
 */
package com.peldavik.ui.webconsole.client.ui.config.s3;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.IntegerBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;

public class S3PortTable extends Composite implements HasConfigurationForm<S3ProxyConfig> {
    /**
     * GWT.create generates the WidgetMessages implementation; each text falls back to its
     * DefaultMessage when no translation is given.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final S3ProxyConfig DEFAULT_CONFIG = S3ProxyConfig.getDefault();
    /**
     * Width in pixels of both port input boxes.
     */
    private static final double WIDTH = 70;

    private IntegerBoxExtended httpPortField;
    private IntegerBoxExtended httpsPortField;
    private SwitchEntry httpsPortEnableSwitch;
    private SwitchEntry redirectToHttps;

    /**
     * The config last passed to setData, or null when defaults are showing; hasChanges chooses its
     * baseline by this.
     */
    private S3ProxyConfig data;

    public S3PortTable() {
        ConfigTable table = new ConfigTable(MESSAGES.ports(), null);
        table.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);

        httpPortField = new IntegerBoxExtended();
        httpPortField.addStyleName(APPStyle.getCss().inputField());
        httpPortField.getElement().getStyle().setWidth(WIDTH, Style.Unit.PX);
        table.addRow(new ConfigEntry(MESSAGES.httpPort(), httpPortField, 0));
        FlexTableExtended httpsPortEnableTable = new FlexTableExtended(0);
        httpsPortEnableSwitch = new SwitchEntry(MESSAGES.httpsPortEnableLabel());
        httpsPortEnableTable.setWidget(0, 0, httpsPortEnableSwitch);
        Label label = new Label(MESSAGES.httpsPortComment());
        label.addStyleName(APPStyle.getCss().label12_18_R_g());
        label.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        httpsPortEnableTable.setWidget(0, 1, label);
        table.addRow(httpsPortEnableTable);

        // The HTTPS port entry goes in row 0 of this nested table and the redirect switch in row
        // 1, so hiding this one table hides both.
        FlexTableExtended httpsTable = new FlexTableExtended(0);
        table.addRow(httpsTable);

        httpsPortField = new IntegerBoxExtended();
        httpsPortField.addStyleName(APPStyle.getCss().inputField());
        httpsPortField.getElement().getStyle().setWidth(WIDTH, Style.Unit.PX);
        httpsTable.setWidget(0, 0, new ConfigEntry(MESSAGES.httpsPort(), httpsPortField, 0));

        FlexTableExtended redirectToHttpsTable = new FlexTableExtended(0);
        redirectToHttpsTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        httpsTable.setWidget(1, 0, redirectToHttpsTable);
        redirectToHttps = new SwitchEntry(MESSAGES.redirectToHttps());
        redirectToHttpsTable.setWidget(0, 0, redirectToHttps);
        label = new Label(MESSAGES.redirectToHttpsComment());
        label.addStyleName(APPStyle.getCss().label12_16_R_g());
        label.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        redirectToHttpsTable.setWidget(0, 1, label);

        // Each value change of the enable switch shows or hides the HTTPS table, so the port and
        // redirect inputs are visible only while HTTPS is switched on.
        httpsPortEnableSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean x) {
                httpsTable.setVisible(x);
            }
        });

        initWidget(table);
    }

    @Override
    public void setDefaults() {
        httpPortField.setValue(DEFAULT_CONFIG.getHttpPortAsPrimitive());
        httpsPortField.setValue(DEFAULT_CONFIG.getHttpsPortAsPrimitive());
        redirectToHttps.setSwitchOn(DEFAULT_CONFIG.isRedirectToHttpsOrDefault());
        // A default HTTPS port of 0 turns the switch off; the switch is set after the port and
        // redirect values.
        httpsPortEnableSwitch.setSwitchOn(DEFAULT_CONFIG.getHttpsPortAsPrimitive() != 0, true);
    }

    @Override
    public void setData(S3ProxyConfig data) {
        // data is stored before the null check, so setData(null) also clears any earlier baseline.
        this.data = data;
        if (data == null) {
            setDefaults();
            return;
        }

        httpPortField.setValue(data.getHttpPortOrDefault());
        httpsPortField.setValue(data.getHttpsPortOrDefault());
        redirectToHttps.setSwitchOn(data.isRedirectToHttpsOrDefault());
        // The switch is on only for a stored non-zero HTTPS port; for example, 0 turns it off and
        // the HTTPS table is hidden.
        httpsPortEnableSwitch.setSwitchOn(data.getHttpsPortAsPrimitive() != 0, true);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        httpPortField.setEnabled(!readOnly);
        httpsPortEnableSwitch.setEnabled(!readOnly);
        httpsPortField.setEnabled(!readOnly);
        redirectToHttps.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        if (data == null) {
            boolean httpsPortEnabled = DEFAULT_CONFIG.getHttpsPortAsPrimitive() != 0;
            // The HTTPS port and redirect are compared only when the defaults have HTTPS enabled;
            // a changed switch is already caught by the second test.
            return !getHttpPort().equals(DEFAULT_CONFIG.getHttpPortAsPrimitive())
                    || httpsPortEnableSwitch.getValue() != httpsPortEnabled
                    || httpsPortEnabled && !getHttpsPort().equals(DEFAULT_CONFIG.getHttpsPortAsPrimitive())
                    || httpsPortEnabled && !getRedirectToHttps().equals(DEFAULT_CONFIG.isRedirectToHttps());
        }

        // The getValueAsPrimitive method is used here, whereas the data == null branch reads
        // the field through getHttpPort.
        boolean hasChanged = data.getHttpPortOrDefault() != httpPortField.getValueAsPrimitive();
        // The enabled state comes from the stored port, as in setData, and is then matched against
        // the switch's current value.
        boolean httpsPortEnabled = data.getHttpsPortAsPrimitive() != 0;
        hasChanged |= httpsPortEnabled != httpsPortEnableSwitch.getValue();
        // When the switch is off, getHttpsPort returns null and equals fails, but the switch check
        // above has already flagged that case.
        hasChanged |= httpsPortEnabled ? !data.getHttpsPortOrDefault().equals(getHttpsPort()) : false;
        hasChanged |= httpsPortEnabled ? !data.isRedirectToHttpsOrDefault().equals(getRedirectToHttps()) : false;
        return hasChanged;
    }

    public Integer getHttpPort() {
        // An empty or unreadable field counts as port 0 instead of null, so callers always get a
        // number.
        return httpPortField.getValue() != null ? httpPortField.getValue() : 0;
    }

    public Integer getHttpsPort() {
        // With HTTPS on and the field empty, this gives 0; with HTTPS off it gives null whatever
        // the field holds.
        if (httpsPortEnableSwitch.getValue()) {
            return httpsPortField.getValue() != null ? httpsPortField.getValue() : 0;
        }
        return null;
    }

    public Boolean getRedirectToHttps() {
        if (httpsPortEnableSwitch.getValue()) {
            // A disabled redirect switch, as in read-only mode, still gives its value.
            return redirectToHttps.getValue();
        }
        return null;
    }

    /**
     * Texts for the labels and comments of this table, looked up through MESSAGES.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Ports")
        @Description("Item label")
        String ports();

        @DefaultMessage("HTTP")
        @Description("Label for the title")
        String httpPort();

        @DefaultMessage("HTTPS")
        @Description("Label for the title")
        String httpsPort();

        @DefaultMessage("Force HTTPS")
        @Description("Label for the title")
        String redirectToHttps();

        @DefaultMessage("Redirect HTTP requests to HTTPS (via status code 301)")
        @Description("Comment")
        String redirectToHttpsComment();

        @DefaultMessage("Enable HTTPS")
        @Description("Item label")
        String httpsPortEnableLabel();

        @DefaultMessage("Requires SSL certficate configuration in /etc/peldavik/s3.cfg")
        @Description("Comment")
        String httpsPortComment();
    }
}
