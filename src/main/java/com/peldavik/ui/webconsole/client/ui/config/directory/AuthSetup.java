/*
 * Holds the inputs for one directory login test: the directory kind, the config id, the user
 * credentials, and either an LDAP or a Keystone server config. It is the payload
 * DirectoryConfigView passes to test observers. Instances are built only through the nested
 * Builder, and AuthSetup has no setters, so its references stay fixed once built.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.peldavik.ui.webconsole.shared.configs.KeystoneConfig;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;

public class AuthSetup {

    private UserDirectory directory;
    private String configId;
    private String userId;
    private String password;
    private LdapServerConfig ldapConfig;
    private KeystoneConfig keystoneConfig;

    /**
     * Each setter is optional and returns the builder for chaining. Any field not set stays null
     * in the built AuthSetup, and the class itself checks no combination.
     */
    public static class Builder {
        private UserDirectory directory;
        private String configId;
        private String userId;
        private String password;
        private LdapServerConfig ldapConfig;
        private KeystoneConfig keystoneConfig;

        public Builder directory(UserDirectory directory) {
            this.directory = directory;
            return this;

        }

        public Builder configId(String configId) {
            this.configId = configId;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder ldapConfig(LdapServerConfig ldapConfig) {
            this.ldapConfig = ldapConfig;
            return this;
        }

        public Builder keystoneConfig(KeystoneConfig keystoneConfig) {
            this.keystoneConfig = keystoneConfig;
            return this;
        }

        /**
         * A new AuthSetup is created on each call from the builder's current values. Changing the
         * builder afterwards leaves earlier results as they are.
         */
        public AuthSetup build() {
            return new AuthSetup(this);
        }
    }

    /**
     * Copies the builder's fields by reference, so the config objects are shared with whatever the
     * builder was given.
     */
    private AuthSetup(Builder builder) {
        directory = builder.directory;
        configId = builder.configId;
        userId = builder.userId;
        password = builder.password;
        ldapConfig = builder.ldapConfig;
        keystoneConfig = builder.keystoneConfig;
    }


    public String getConfigId() {
        return configId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public UserDirectory getDirectory() {
        return directory;
    }

    public LdapServerConfig getLdapConfig() {
        return ldapConfig;
    }

    public KeystoneConfig getKeystoneConfig() {
        return keystoneConfig;
    }
}
