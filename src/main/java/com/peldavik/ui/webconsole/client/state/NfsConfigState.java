/*
 * Place state for the NFS configuration page, with no settings beyond its superclass: the
 * tokenizer creates a new state without reading the token and serialises with toString, and access
 * needs full or read-only rights to the NFS configuration feature.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class NfsConfigState extends XssuiPlace {

    public static class Tokenizer implements PlaceTokenizer<NfsConfigState> {
        @Override
        public NfsConfigState getPlace(String token) {
            return new NfsConfigState();     
        }

        @Override
        public String getToken(NfsConfigState place) {
            return place.toString();
        }
    }

    public NfsConfigState() {}
    
    public NfsConfigState(NfsConfigState from) {
        super(from);
    }
    
    
    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.NFS_CONFIG, 
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

}
