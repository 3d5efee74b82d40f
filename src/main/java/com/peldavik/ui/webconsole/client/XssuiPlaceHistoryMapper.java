/*
 * Declares the history mapper that GWT's generator implements from the listed tokenizers. Each
 * tokenizer handles one place type under its prefix. A URL fragment has the form "prefix:token".
 * getPlace splits it at the first colon, picks the tokenizer whose prefix matches and lets it
 * parse the rest. getToken goes the other way, from the place's type to its tokenizer. A fragment
 * whose prefix matches no tokenizer gives a null place. A place whose type has no tokenizer here
 * can't be turned into a fragment, so each new state class must have its Tokenizer added to this
 * list. Two tokenizers with the same prefix make generation fail.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.place.shared.WithTokenizers;
import com.peldavik.ui.webconsole.client.state.AlertListState;
import com.peldavik.ui.webconsole.client.state.AuditLogListState;
import com.peldavik.ui.webconsole.client.state.CertificateConfigState;
import com.peldavik.ui.webconsole.client.state.ClientListState;
import com.peldavik.ui.webconsole.client.state.CsrConfigState;
import com.peldavik.ui.webconsole.client.state.DataMoverListState;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.state.DeviceManagerConfigState;
import com.peldavik.ui.webconsole.client.state.DirectoryConfigState;
import com.peldavik.ui.webconsole.client.state.DnsConfigState;
import com.peldavik.ui.webconsole.client.state.EncryptionConfigState;
import com.peldavik.ui.webconsole.client.state.ExternalStorageConfigState;
import com.peldavik.ui.webconsole.client.state.GeneralConfigState;
import com.peldavik.ui.webconsole.client.state.HealthManagerConfigState;
import com.peldavik.ui.webconsole.client.state.LicenseConfigState;
import com.peldavik.ui.webconsole.client.state.MainPageState;
import com.peldavik.ui.webconsole.client.state.MaintenanceTaskListState;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.state.NfsConfigState;
import com.peldavik.ui.webconsole.client.state.NotificationRuleListState;
import com.peldavik.ui.webconsole.client.state.PolicyListState;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.state.RuleListState;
import com.peldavik.ui.webconsole.client.state.S3ConfigState;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.state.ServicePageState;
import com.peldavik.ui.webconsole.client.state.SetupWizardState;
import com.peldavik.ui.webconsole.client.state.SmtpConfigState;
import com.peldavik.ui.webconsole.client.state.UserConfigState;
import com.peldavik.ui.webconsole.client.state.VolumeListState;

/**
 * Maps the URL fragment to the place (list, page or setup wizard state) shown and back; GWT
 * generates the implementation from the tokenizers of the states.
 */
@WithTokenizers({
    // The list is alphabetical; the order doesn't affect matching, which goes by prefix and place
    // type.
    AlertListState.Tokenizer.class,
    AuditLogListState.Tokenizer.class,
    CertificateConfigState.Tokenizer.class,
    ClientListState.Tokenizer.class,
    CsrConfigState.Tokenizer.class,
    DataMoverListState.Tokenizer.class,
    DeviceListState.Tokenizer.class,
    DeviceManagerConfigState.Tokenizer.class,
    DirectoryConfigState.Tokenizer.class,
    DnsConfigState.Tokenizer.class,
    EncryptionConfigState.Tokenizer.class,
    ExternalStorageConfigState.Tokenizer.class,
    GeneralConfigState.Tokenizer.class,
    HealthManagerConfigState.Tokenizer.class,
    LicenseConfigState.Tokenizer.class,
    MainPageState.Tokenizer.class,
    MaintenanceTaskListState.Tokenizer.class,
    MyPeldavikPageState.Tokenizer.class,
    NetworkConfigState.Tokenizer.class,
    NfsConfigState.Tokenizer.class,
    NotificationRuleListState.Tokenizer.class,
    PolicyListState.Tokenizer.class,
    QuotaListState.Tokenizer.class,
    RuleListState.Tokenizer.class,
    S3ConfigState.Tokenizer.class,
    ServiceListState.Tokenizer.class,
    ServicePageState.Tokenizer.class,
    SetupWizardState.Tokenizer.class,
    SmtpConfigState.Tokenizer.class,
    UserConfigState.Tokenizer.class,
    VolumeListState.Tokenizer.class
})
public interface XssuiPlaceHistoryMapper extends PlaceHistoryMapper {
}
