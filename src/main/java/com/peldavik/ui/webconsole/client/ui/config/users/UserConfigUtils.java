/*
 * Maps directory, account and metadata source enum values to localized display labels through one
 * GWT message bundle. Each converter is a switch with one message per constant. A value the switch
 * does not match falls through to an IllegalStateException, and passing null fails at the switch
 * with a NullPointerException. Several constants across the three enums share a label, so the
 * labels alone do not tell them apart.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserSource;

public class UserConfigUtils {
    
    public static final WidgetMessages MESSAGES;
    static {
        MESSAGES = GWT.create(WidgetMessages.class);
    }
    
    /**
     * No instances can be created; only the static members are used.
     */
    private UserConfigUtils() {}
    
    /**
     * LinkedUserAccountsTable uses this for its type column. INTERNAL_DATABASE shares the Built-in
     * DB label with BUILT_IN and LOCAL_DATABASE.
     */
    public static String convertTypeToHumanReadable(UserSource.DirectoryType type) {
        switch (type) {
        case INTERNAL_DATABASE:
            return MESSAGES.builInDbHuman();
        case KEYSTONE:
            return MESSAGES.keystoneHuman();
        case LDAP:
            return MESSAGES.ldapHuman();
        case OIDC:
            return MESSAGES.oidcHuman();
        }
        // Reached only when no case matches, such as for a constant added to the enum without a
        // label here.
        throw new IllegalStateException("Unknown user directory type: " + type);
    }
    
    /**
     * Only this converter has a MULTIPLE_DIRECTORIES case, which is labelled Multiple Sources.
     */
    public static String convertToHumanReadable(UserConfiguration.AccountType type) {
        switch (type) {
        case BUILT_IN:
            return MESSAGES.builInDbHuman();
        case KEYSTONE:
            return MESSAGES.keystoneHuman();
        case LDAP:
            return MESSAGES.ldapHuman();
        case OIDC:
            return MESSAGES.oidcHuman();
        case MULTIPLE_DIRECTORIES:
            return MESSAGES.multipleAccountsHuman();
        }
        throw new IllegalStateException("Unknown user account type: " + type);
    }
    
    /**
     * Peldavik setups get their own labels, while external setups reuse the plain LDAP or OIDC
     * label.
     */
    public static String convertTypeToHumanReadable(UserDirectory.MetadataSource type) {
        // Java picks this overload by the argument's type. The table calls it with the resolved
        // directory's source to fill its metadata column.
        switch (type) {
        case LOCAL_DATABASE:
            return MESSAGES.builInDbHuman();
        case LDAP_EXTERNAL_SETUP:
            return MESSAGES.ldapHuman();
        case OIDC_EXTERNAL_SETUP:
            return MESSAGES.oidcHuman();
        case LDAP_PELDAVIK_SETUP:
            return MESSAGES.ldapAndPeldavikMetadataSetup();
        case OIDC_PELDAVIK_SETUP:
            return MESSAGES.oidcAndPeldavikMetadataSetup();
        case KEYSTONE:
            return MESSAGES.keystoneHuman();
        }
        throw new IllegalStateException("Unknown metadata source type: " + type);
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Built-in DB")
        @Description("Human readable message")
        String builInDbHuman();
        
        @DefaultMessage("LDAP")
        @Description("Human readable message")
        String ldapHuman();
        
        @DefaultMessage("OIDC")
        @Description("Human readable message")
        String oidcHuman();
        
        @DefaultMessage("Keystone")
        @Description("Human readable message")
        String keystoneHuman();
        
        @DefaultMessage("Multiple Sources")
        @Description("Human readable message")
        String multipleAccountsHuman();

        @DefaultMessage("LDAP and Peldavik setup")
        @Description("Human readable message")
        String ldapAndPeldavikMetadataSetup();


        @DefaultMessage("OIDC and Peldavik setup")
        @Description("Human readable message")
        String oidcAndPeldavikMetadataSetup();
    }
    
}
