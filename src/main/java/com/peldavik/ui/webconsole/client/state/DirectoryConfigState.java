/*
 * The directory configuration page keeps no parameters of its own. The nested Tokenizer ignores
 * the token, and the copy constructor passes the state to XssuiPlace. Viewing needs the SECURITY
 * feature with full or read-only access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class DirectoryConfigState extends XssuiPlace {
    
    
    public DirectoryConfigState() {}

    public DirectoryConfigState(final DirectoryConfigState place) {
        super(place);
    }
    
    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer   implements PlaceTokenizer<DirectoryConfigState>{
        @Override
        public DirectoryConfigState getPlace(String token) {
            // Whatever the token holds, the result is a new default state.
            return new DirectoryConfigState();
        }

        @Override
        public String getToken(final DirectoryConfigState place) {
            return place.toString();
        }
    }
    

    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.SECURITY, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

}
