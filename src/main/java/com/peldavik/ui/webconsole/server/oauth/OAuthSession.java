/*
 * Holds the data one HTTP session needs during an OpenID Connect code-flow login. The Builder
 * gathers the session id, an optional random state and nonce, the scopes, and the client and
 * provider settings, and build() copies them into an OAuthSession. The constructor joins the
 * scopes into one space-separated string. isSameSession matches a session id, verifyState checks a
 * returned state, and the user resource JSON is attached through its setter.
 */
package com.peldavik.ui.webconsole.server.oauth;

import com.google.common.base.Joiner;
import com.peldavik.ui.webconsole.shared.configs.oidc.OidcProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This class contains the data that have to stay bind to an HTTP session while
 * making OpenID Connect requests with Code Flow.
 */
public class OAuthSession {
    private String sessionId;
    private String configId;
    private String state;
    /**
     * Space-separated scope values joined from the builder's set; null when the builder had no
     * scopes or an empty set.
     */
    private String scope;
    private String nonce;
    private String redirectUrl;
    private String clientId;
    private String clientSecret;
    private String clientUrl;
    private OidcProvider providerMetadata;
    /**
     * The only field the builder never sets, so it stays null until setUserResourceResponseJson is
     * called.
     */
    private String userResourceResponseJson;

    public static class Builder {
        private String sessionId;
        private String configId;
        private String state;
        private String nonce;
        /**
         * A HashSet, so duplicate scopes collapse and their joined order is not fixed; null unless
         * initScopes was true or addAllScopes was called.
         */
        private Set<String> scopes;
        private String redirectUrl;
        private String clientId;
        private String clientSecret;
        private String clientUrl;
        private OidcProvider providerMetadata;

        public Builder(
                String sessionId,
                boolean generateState,
                boolean generateNonce,
                boolean initScopes) {
            this.sessionId = sessionId;
            if (generateState) {
                // A random UUID with its four hyphens removed gives 32 hex characters; state stays
                // null when generateState is false.
                this.state = UUID.randomUUID()
                        .toString()
                        .replaceAll("-", "");
            }
            if (generateNonce) {
                this.nonce = UUID.randomUUID()
                        .toString()
                        .replaceAll("-", "");
            }
            // Seeds the required "openid" scope, so every session built with initScopes requests
            // it.
            if (initScopes) {
                scopes = new HashSet<>();
                scopes.add("openid");
            }
        }

        public Builder configId(String configId) {
            this.configId = configId;
            return this;
        }

        public Builder redirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        public Builder providerMetadata(OidcProvider providerMetadata) {
            this.providerMetadata = providerMetadata;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder clientUrl(String clientUrl) {
            this.clientUrl = clientUrl;
            return this;
        }

        public Builder addAllScopes(List<String> scopes) {
            // A null list changes nothing; with no existing set, a non-null list creates one, and
            // an empty list then leaves an empty set, which the constructor turns into a null
            // scope.
            if (scopes == null) return this;
            if (this.scopes == null) this.scopes = new HashSet<>();
            this.scopes.addAll(scopes);
            return this;
        }

        public OAuthSession build() {
            return new OAuthSession(this);
        }

    }

    public OAuthSession (Builder builder) {
        this.sessionId = builder.sessionId;
        this.configId = builder.configId;
        this.state = builder.state;
        this.nonce = builder.nonce;
        this.redirectUrl = builder.redirectUrl;
        this.providerMetadata = builder.providerMetadata;
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.clientUrl = builder.clientUrl;
        // With initScopes and addAllScopes(["profile", "email"]), scope becomes the three values
        // joined by single spaces, in set order.
        if (builder.scopes != null
                && !builder.scopes.isEmpty()) {
            this.scope = Joiner.on(" ")
                    .skipNulls()
                    .join(builder.scopes);
        }
    }

    public boolean isSameSession(String sessionId) {
        // Throws NullPointerException if the session was built with a null sessionId; a null
        // argument returns false.
        return this.sessionId.equals(sessionId);
    }

    public String getConfigId() {
        return configId;
    }

    public String getState() {
        return state;
    }

    public String getNonce() {
        return nonce;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getScope() {
        return scope;
    }

    public OidcProvider getProviderMetadata() {
        return providerMetadata;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public boolean verifyState(String receivedState) {
        // When no state was generated, only an absent received state passes, so a callback
        // carrying any state is rejected.
        if (state == null) {
            return receivedState == null;
        } else {
            return state.equals(receivedState);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserResourceResponseJson() {
        return userResourceResponseJson;
    }

    public void setUserResourceResponseJson(String userResourceResponseJson) {
        this.userResourceResponseJson = userResourceResponseJson;
    }

}
