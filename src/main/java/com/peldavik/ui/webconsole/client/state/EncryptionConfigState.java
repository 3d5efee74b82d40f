/*
 * The encryption configuration page keeps no parameters of its own. The nested Tokenizer ignores
 * the token and returns a new state. Besides the usual copy constructor, a second constructor
 * copies from any XssuiPlace. Viewing needs the FEATURE_ENCRYPTION feature with full or read-only
 * access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class EncryptionConfigState extends XssuiPlace {
    
    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer implements PlaceTokenizer<EncryptionConfigState> {
        @Override
        public EncryptionConfigState getPlace(final String token) {
            // The token is ignored, so history navigation always lands on the default state.
            return new EncryptionConfigState();
        }

        @Override
        public String getToken(final EncryptionConfigState place) {
            return place.toString();
        }
    }
    
    public EncryptionConfigState() {}

    public EncryptionConfigState(final EncryptionConfigState other) {
        super(other);
    }
    
    /**
     * This accepts any XssuiPlace, not just this type, and hands it to the base copy constructor.
     */
    public EncryptionConfigState(final XssuiPlace source) {
        super(source);
    }

    @Override
    public boolean isAccessGranted(final UserPrivileges privileges) {
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ENCRYPTION, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

}
