/*
 * Place state for the health manager page, with no settings of its own: the tokenizer creates a
 * new state without reading the token and serialises with toString, and access needs full or
 * read-only rights to the health manager feature.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class  HealthManagerConfigState  extends XssuiPlace {

    public static class Tokenizer implements PlaceTokenizer<HealthManagerConfigState> {

        @Override
        public HealthManagerConfigState getPlace(String token) {
            return new HealthManagerConfigState();
        }

        @Override
        public String getToken(HealthManagerConfigState place) {
            return place.toString();
        }
    }
    
    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.HEALTH_MANAGER,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }
}
