/*
 * Place state for the network configuration page, which shows one of two groups, general or
 * security. The selected group lives in the place state and in a cookie. getGroup prefers the
 * state, then the cookie, then GENERAL, and checks the result against the enum names. The
 * tokenizer does not read the token, and access needs full or read-only rights to the network
 * feature.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.common.base.Strings;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.user.client.Cookies;
import com.peldavik.ui.webconsole.client.UserPrivileges;

public class NetworkConfigState extends XssuiPlace {

    public static enum NetworkConfigGroup {
        GENERAL,
        SECURITY;
    }

    public static final String GENERAL_NETWORK_CONFIG = NetworkConfigGroup.GENERAL.name();

    public static final String ENCRYPTED_NETWORK_CONFIG = NetworkConfigGroup.SECURITY.name();

    public static final String DEFAULT_NETWORK_CONFIG = GENERAL_NETWORK_CONFIG;

    private static final String NETWORK_CONFIG_GROUP_KEY = "networkConfigGroup";

    public NetworkConfigState() {}

    public NetworkConfigState(NetworkConfigState from) {
        super(from);
    }

    public String getGroup() {
        final String groupByCookie = Cookies.getCookie(NETWORK_CONFIG_GROUP_KEY);
        final String cookieOrDefault = Strings.isNullOrEmpty(groupByCookie) ? DEFAULT_NETWORK_CONFIG : groupByCookie;
        final String group = get(StateKey.GROUP.getValue(), cookieOrDefault);
        try {
            // valueOf throws IllegalArgumentException for any name that is not an exact,
            // case-sensitive enum constant, so "security" or a stale cookie value yields
            // "GENERAL".
            NetworkConfigGroup.valueOf(group);
            return group;
        } catch (Exception e) {
            return DEFAULT_NETWORK_CONFIG;
        }
    }

    public NetworkConfigState setGroup(String group) {
        // This cookie, named networkConfigGroup, is what getGroup falls back to when the state
        // holds no group.
        Cookies.setCookie(NETWORK_CONFIG_GROUP_KEY, group);
        setState(StateKey.GROUP.getValue(), group);
        return this;
    }

    public static class Tokenizer implements PlaceTokenizer<NetworkConfigState> {
        @Override
        public NetworkConfigState getPlace(String token) {
            return new NetworkConfigState();
        }

        @Override
        public String getToken(NetworkConfigState place) {
            return place.toString();
        }
    }

    @Override
    public boolean isAccessGranted(UserPrivileges userPrivileges) {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.NETWORK,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

}
