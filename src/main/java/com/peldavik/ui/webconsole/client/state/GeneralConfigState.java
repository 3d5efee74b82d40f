/*
 * Place state for the general configuration page; access needs full or read-only rights to the
 * general configuration feature. Its tokenizer builds a fresh state without reading the token and
 * writes a state back with toString.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class GeneralConfigState extends XssuiPlace {

    public static class Tokenizer implements PlaceTokenizer<GeneralConfigState> {

        @Override
        public GeneralConfigState getPlace(String token) {
            return new GeneralConfigState();
        }

        @Override
        public String getToken(GeneralConfigState place) {
            return place.toString();
        }
    }

    public GeneralConfigState() {}
    
    public GeneralConfigState(GeneralConfigState from) {
        super(from);
    }
    
    /**
     * Passes any place to the superclass constructor, unlike the typed copy constructor above.
     */
    public GeneralConfigState( XssuiPlace place ) {
        super(place);
    }

    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.GENERAL_CONFIG,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }
}
