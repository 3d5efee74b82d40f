/*
 * Provides an LDAP connection panel with a URL text box, a radio choice of connection security and
 * SSL certificate options. It reports edits to registered observers, then lets callers read,
 * compare and validate the entries. Choosing a security mode rebuilds the table under that radio
 * button. The same URL field and SSL options widget are placed in each new table, so they move to
 * whichever option is selected. Key-ups in the URL field are debounced through a timer, while mode
 * switches and SSL option edits notify observers at once. setData stores the baseline that
 * hasChanged compares against.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.RadioButtonBox;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SslOptionsWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SslOptionsWidget.SslCertificates;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig.ConnectionSecurity;

public class LdapConnectionWidget extends Composite {

    // WIDGET

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Connection URL")
        @Description("Label for the url address")
        String url();

        @DefaultMessage("Non-encrypted")
        @Description("Title")
        String nonEncrypted();

        @DefaultMessage("Encrypted via use of \"Start TLS\" (recommended)")
        @Description("Title")
        String startTls();

        @DefaultMessage("Encrypted via use of SSL-enabled URL (LDAPS or SSL port) (deprecated)")
        @Description("Title")
        String ssl();
    }

    // LOGIC

    private static final double INPUT_FIELD_WIDTH = 530;
    /**
     * Fires with null on every edit: after the debounce timer elapses, on a mode switch, or when
     * the SSL options change.
     */
    private final Observable<Void> changeEntriesObservable = Observable.createObservable();

    /**
     * The baseline values from setData; hasChanged reads all three, so setData must run before
     * hasChanged.
     */
    private String url;
    private LdapServerConfig.ConnectionSecurity encryptionMode;
    private SslCertificates sslCertificates;

    private Timer timerLdapField;
    private RadioButtonBox encryptionBox;
    /**
     * A single instance is reused by every table that createEncryptionTable builds.
     */
    private TextBox urlField = new TextBox();
    private SslOptionsWidget sslOptionsWidget;

    public LdapConnectionWidget() {

        // URL
        urlField.addStyleName(APPStyle.getCss().inputField());
        urlField.getElement().getStyle().setWidth(INPUT_FIELD_WIDTH, Style.Unit.PX);
        urlField.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                // Each key-up cancels and reschedules, so typing "abc" quickly produces one
                // notification 500 ms after the last key.
                timerLdapField.cancel(); // restart the timer after key up events
                timerLdapField.schedule(500); // 500 ms
            }
        });

        // SSL options
        sslOptionsWidget = new SslOptionsWidget();
        sslOptionsWidget.addChangeEntriesObserver(new Observer<Void>() {

            @Override
            public void update(Void value) {
                // Forwards SSL option edits unchanged, so observers of this widget also see
                // certificate changes.
                changeEntriesObservable.notifyObservers(null);
            }
        });

        // encryption box
        encryptionBox = new RadioButtonBox(Tools.uuid());
        // Each radio option owns one of these panels, but only the selected option's panel holds
        // content.
        final SimplePanel noneTable = new SimplePanel();
        final SimplePanel sslTable = new SimplePanel();
        final SimplePanel startTlsTable = new SimplePanel();

        encryptionBox.addRadioButton(MESSAGES.nonEncrypted(),
                ConnectionSecurity.NONE.name(), noneTable, true);
        encryptionBox.addRadioButton(MESSAGES.startTls(),
                ConnectionSecurity.START_TLS.name(), startTlsTable, true);
        encryptionBox.addRadioButton(MESSAGES.ssl(),
                ConnectionSecurity.SSL.name(), sslTable, true);

        // Each radio key is the name of a ConnectionSecurity constant, so valueOf below resolves
        // it without an exception.
        encryptionBox.addChangeObserver(new Observer<String>() {

            @Override
            public void update(String key) {

                // All three panels are emptied before one new table is built, so the shared URL
                // field and SSL widget are in no other panel when re-added.
                noneTable.clear();
                sslTable.clear();
                startTlsTable.clear();

                // NONE shows only the URL, while SSL and START_TLS also show the SSL options
                // widget.
                ConnectionSecurity selectedEncryptionMode = ConnectionSecurity
                        .valueOf(encryptionBox.getSelectedKey());
                switch (selectedEncryptionMode) {
                case NONE:
                    noneTable.add(createEncryptionTable(false));
                    break;
                case SSL:
                    sslTable.add(createEncryptionTable(true));
                    break;
                case START_TLS:
                    startTlsTable.add(createEncryptionTable(true));
                    break;
                default:
                    break;
                }
                changeEntriesObservable.notifyObservers(null);
            }
        });
        initWidget(encryptionBox);

        // The default mode is chosen after initWidget and after the change observer is registered.
        encryptionBox.setItemSelected(ConnectionSecurity.NONE.name(), true); // use
                                                                             // default

        // timer
        timerLdapField = new Timer() {

            @Override
            public void run() {
                // Declared before it is assigned, the key-up handler only uses this timer when a
                // key event arrives, by which time the constructor has finished.
                changeEntriesObservable.notifyObservers(null);
            }
        };
    }

    // METHODS

    public HandlerRegistration addChangeEntriesObserver(Observer<Void> observer) {
        return changeEntriesObservable.registerObserver(observer);
    }

    /**
     * encryptionMode must not be null, because its name() selects the radio key.
     */
    public void setData(String url, ConnectionSecurity encryptionMode,
            SslCertificates sslCertifcicates) {
        this.url = url;
        this.encryptionMode = encryptionMode;
        this.sslCertificates = sslCertifcicates;

        urlField.setText(url);
        encryptionBox.setItemSelected(encryptionMode.name(), true);
        sslOptionsWidget.setData(sslCertifcicates);
    }

    public void setEnabled(boolean enabled) {
        encryptionBox.setEnabled(enabled);
        urlField.setEnabled(enabled);
        sslOptionsWidget.setEnabled(enabled);
    }

    public boolean hasChanged() {
        SslCertificates enteredSslConfig = sslOptionsWidget.extractData();
        // Returns true if the trimmed URL, the selected mode or any of the four certificate
        // containers differs from the setData baseline. The containers are compared through their
        // ...OrEmpty accessors.
        return !url.equals(getUrl()) || (encryptionMode != ConnectionSecurity.valueOf(encryptionBox.getSelectedKey())
            || (!sslCertificates.getCaContainerOrEmpty().equals(enteredSslConfig.getCaContainerOrEmpty())
                    || (!sslCertificates.getPkcs12ContainerOrEmpty()
                            .equals(enteredSslConfig.getPkcs12ContainerOrEmpty()))
                    || !sslCertificates.getCertContainerOrEmpty().equals(enteredSslConfig.getCertContainerOrEmpty())
                    || !sslCertificates.getKeyContainerOrEmpty().equals(enteredSslConfig.getKeyContainerOrEmpty())));
    }

    public String getUrl() {
        return urlField.getText().trim();
    }

    public ConnectionSecurity getEncryptionMode() {
        return ConnectionSecurity.valueOf(encryptionBox.getSelectedKey());
    }

    public SslCertificates getSslCertificates() {
        return sslOptionsWidget.extractData();
    }

    /**
     *
     * @return the validation result; valid if no errors.
     */
    public ValidationResult validateAndGetMessage() {

        // url check
        if (Strings.isNullOrEmpty(getUrl())) {
            // Focus moves to the empty field so the user can type the URL straight away.
            urlField.setFocus(true);
            return ValidationResult.createInvalid("Connection URL to LDAP is missing");
        }

        if (encryptionBox.getSelectedKey().equals(ConnectionSecurity.START_TLS.name())
                && getUrl().contains("ldaps://")) {
            return ValidationResult.createInvalid("For encryption mode \"Start TLS\" the connection URL must not "
                    + "use \"ldaps://\" scheme");
        }

        if (encryptionBox.getSelectedKey().equals(ConnectionSecurity.NONE.name()) && getUrl().contains("ldaps://")) {
            return ValidationResult.createInvalid("You selected non-encrypted connection mode, but specified "
                    + "the URL using \"ldaps://\" scheme.");
        }

        // The SSL options are validated whichever mode is selected, including NONE, and the first
        // error is returned as is.
        ValidationResult sslValidationResult = sslOptionsWidget.validateAndGetMessage();
        if (!sslValidationResult.isValid()) {
            return sslValidationResult;
        }

        return ValidationResult.createValid();
    }

    // HELPER

    private Widget createEncryptionTable(boolean showEncMode) {
        // Row 0 holds the URL entry and row 1 holds the SSL options when requested.
        FlexTableExtended table = new FlexTableExtended(0);

        // URL
        table.setWidget(0, 0, new ConfigEntry(MESSAGES.url(), urlField, 0.0));

        if (showEncMode) {
            table.setWidget(1, 0, sslOptionsWidget);
        }
        return table;
    }

}
