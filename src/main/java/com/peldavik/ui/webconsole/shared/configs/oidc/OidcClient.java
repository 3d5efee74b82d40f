/*
 * Holds the client credentials and requested scopes for an OpenID Connect client registration,
 * built through the nested Builder. The scope list is stored by reference, not copied, both by the
 * builder and by the constructor. As a result, an instance and any builder made from it with
 * toBuilder share one list object.
 */
package com.peldavik.ui.webconsole.shared.configs.oidc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OidcClient implements Serializable {
    private static final long serialVersionUID = 1L;
    private String clientId;
    private String clientSecret;
    private List<String> scopes;

    public static class Builder {
        private String clientId;
        private String clientSecret;
        private List<String> scopes;

        public Builder() {
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder scopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        /**
         * Creates a new ArrayList only when no list is set yet. Otherwise it appends into the list
         * already held, which may be the one passed to scopes() or the one taken over from an
         * existing client by toBuilder.
         */
        public Builder addAllScopes(Collection<String> scopes) {
            if (this.scopes == null) {
                this.scopes = new ArrayList<>();
            }
            this.scopes.addAll(scopes);
            return this;
        }

        public OidcClient build() {
            return new OidcClient(this);
        }
    }

    @Deprecated
    public OidcClient() {
    }

    public OidcClient(Builder builder) {
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.scopes = builder.scopes;
    }

    public String getClientId() {
        return clientId;
    }
    public String getClientIdOrDefault() {
        return (clientId != null) ? clientId : "";
    }

    public String getClientSecret() {
        return clientSecret;
    }
    public String getClientSecretOrDefault() {
        return (clientSecret != null) ? clientSecret : "";
    }

    public List<String> getScopes() {
        return scopes;
    }
    /**
     * Returns a new empty list on each call when scopes is null. Anything added to that list is
     * not kept by this object.
     */
    public List<String> getScopesOrDefault() {
        return (scopes != null) ? scopes : new ArrayList<String>();
    }

    /**
     * Passes the scopes list reference itself, so the new builder and this client hold the same
     * list.
     */
    public Builder toBuilder() {
        return new Builder()
                .clientId(this.clientId)
                .clientSecret(this.clientSecret)
                .scopes(this.scopes);
    }
}
