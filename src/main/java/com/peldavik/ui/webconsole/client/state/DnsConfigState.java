/*
 * The DNS configuration page keeps no parameters of its own. The nested Tokenizer discards the
 * token when reading and uses toString when writing, and the copy constructor delegates to
 * XssuiPlace. Viewing needs the DNS_SERVER_CONFIG feature with full or read-only access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class DnsConfigState extends  XssuiPlace {
    
    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer implements PlaceTokenizer<DnsConfigState> {
        @Override
        public DnsConfigState getPlace(final String token) {
            // The token is not parsed, so no state is carried through the URL.
            return new DnsConfigState();
        }

        @Override
        public String getToken(final DnsConfigState place) {
            return place.toString();
        }
    }
    
    public DnsConfigState() {}

    public DnsConfigState(final DnsConfigState other) {
        super(other);
    }
    
    @Override
    public boolean isAccessGranted(final UserPrivileges privileges) {
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.DNS_SERVER_CONFIG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }
}
