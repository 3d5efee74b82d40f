/*
 * Place state for the dashboard: the tokenizer restores a state from a history token through parse
 * and turns it back into a token with toString, and access needs full or read-only rights to the
 * dashboard feature.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class MainPageState extends XssuiPlace {

    public static class Tokenizer implements PlaceTokenizer<MainPageState> {

        @Override
        public MainPageState getPlace(String token) {

            final MainPageState state = new MainPageState();
            state.parse(token);
            return state;
        }

        @Override
        public String getToken(MainPageState place) {
            return place.toString();
        }
    }

    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.DASHBOARD,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }
}
