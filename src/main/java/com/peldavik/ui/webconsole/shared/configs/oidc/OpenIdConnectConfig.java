/*
 * Gathers one complete OpenID Connect login setup: its id and name, an enabled flag, the provider
 * endpoints, the client credentials, the claim mapping, the chosen user data source and a list of
 * group-to-attribute mappings. Instances come from the nested Builder or from toBuilder on an
 * existing config. Nested objects and the list are stored by reference, so a builder made with
 * toBuilder shares them with the original config. The getters return the stored values unchanged,
 * including null for anything never set.
 */
package com.peldavik.ui.webconsole.shared.configs.oidc;

import com.peldavik.ui.webconsole.shared.configs.GroupsToAttributesMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OpenIdConnectConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Lists the three possible user data sources. Nothing in this class branches on the value, and
     * it stays null unless userDataSource is set.
     */
    public static enum DataSource {
        OIDC_CLAIMS,
        OIDC_GROUP_MEMBERSHIP,
        LOCAL_DATABASE
    };

    private String id;
    private String name;
    /**
     * Being a primitive, disabled defaults to false, so a config is enabled unless disabled(true)
     * is called.
     */
    private boolean disabled;
    private OidcProvider provider;
    private OidcClient client;
    private ClaimMapping claimMapping;
    private DataSource userDataSource;

    /**
     * Has no access modifier, so other classes in this package can read or replace the list
     * directly, bypassing the getter.
     */
    List<GroupsToAttributesMapping> groupsToAttributesMapping;

    public static class Builder {
        private String id;
        private String name;
        private boolean disabled;
        private OidcProvider provider;
        private OidcClient client;
        private ClaimMapping claimMapping;
        private DataSource userDataSource;
        List<GroupsToAttributesMapping> groupsToAttributesMapping;

        public Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Builder provider(OidcProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder client(OidcClient client) {
            this.client = client;
            return this;
        }

        public Builder claimMapping(ClaimMapping claimMapping) {
            this.claimMapping = claimMapping;
            return this;
        }

        public Builder userDataSource(DataSource userDataSource) {
            this.userDataSource = userDataSource;
            return this;
        }

        public Builder groupsToAttributesMapping(List<GroupsToAttributesMapping> groupsToAttributesMapping) {
            this.groupsToAttributesMapping = groupsToAttributesMapping;
            return this;
        }

        /**
         * Creates an ArrayList only when no list is set. Otherwise it appends to the list already
         * held, which after toBuilder is the original config's own list.
         */
        public Builder addGroupsToAttributesMapping(GroupsToAttributesMapping groupsToAttributesMapping) {
            if (this.groupsToAttributesMapping == null) {
                this.groupsToAttributesMapping = new ArrayList<>();
            }
            this.groupsToAttributesMapping.add(groupsToAttributesMapping);
            return this;
        }

        public OpenIdConnectConfig build() {
            return new OpenIdConnectConfig(this);
        }
    }

    /**
     * Leaves every reference field null and disabled false.
     */
    public OpenIdConnectConfig() {
    }

    /**
     * Copies the builder's values with no validation. Any part left unset stays null.
     */
    public OpenIdConnectConfig(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.disabled = builder.disabled;
        this.provider = builder.provider;
        this.client = builder.client;
        this.claimMapping = builder.claimMapping;
        this.userDataSource = builder.userDataSource;
        this.groupsToAttributesMapping = builder.groupsToAttributesMapping;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public OidcProvider getProvider() {
        return provider;
    }

    public OidcClient getClient() {
        return client;
    }

    public ClaimMapping getClaimMapping() {
        return claimMapping;
    }

    public DataSource getUserDataSource() {
        return userDataSource;
    }

    public List<GroupsToAttributesMapping> getGroupsToAttributesMapping() {
        return groupsToAttributesMapping;
    }
    
    /**
     * Copies each value into a new builder. The provider, client, claim mapping and group list are
     * passed by reference, not duplicated.
     */
    public Builder toBuilder() {
        return new Builder()
                .id(this.id)
                .name(this.name)
                .disabled(this.disabled)
                .provider(this.provider)
                .client(this.client)
                .claimMapping(this.claimMapping)
                .userDataSource(this.userDataSource)
                .groupsToAttributesMapping(this.groupsToAttributesMapping);
    }
}
