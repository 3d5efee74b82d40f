/*
 * The device manager page keeps no parameters of its own. The nested Tokenizer ignores the token
 * and returns a new state, and toString produces the token. Viewing needs the DEVICE_MANAGER
 * feature with full or read-only access.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class DeviceManagerConfigState extends XssuiPlace {
    
    public DeviceManagerConfigState() {}

    
    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer   implements PlaceTokenizer<DeviceManagerConfigState>{
        @Override
        public DeviceManagerConfigState getPlace(String token) {
            // The token is dropped, so every incoming URL gives the same default state.
            return new DeviceManagerConfigState();
        }

        @Override
        public String getToken(final DeviceManagerConfigState place) {
            return place.toString();
        }
    }
    

    @Override
    public boolean isAccessGranted(UserPrivileges privileges) {
        return privileges.hasAccessToFeature(UserPrivileges.UiFeature.DEVICE_MANAGER, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

}
