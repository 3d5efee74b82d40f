/*
 * Holds the endpoint addresses of an OpenID Connect provider: the issuer, the authorization, token
 * and userinfo endpoints, and the JWKS URI, all as nullable strings. Values are set only through
 * the nested Builder, either from scratch or from an existing instance via toBuilder. No method
 * changes them after construction.
 */
package com.peldavik.ui.webconsole.shared.configs.oidc;

import java.io.Serializable;

public class OidcProvider implements Serializable {
    private static final long serialVersionUID = 1L;
    private String issuer;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String userinfoEndpoint;
    private String jwksUri;

    /**
     * Setters return the same builder for chaining. build copies the current values, so the
     * builder can be reused without affecting instances already built.
     */
    public static class Builder {
        private String issuer;
        private String authorizationEndpoint;
        private String tokenEndpoint;
        private String userinfoEndpoint;
        private String jwksUri;

        public Builder() {
        }

        public Builder issuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder authorizationEndpoint(String authorizationEndpoint) {
            this.authorizationEndpoint = authorizationEndpoint;
            return this;
        }

        public Builder tokenEndpoint(String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        public Builder userinfoEndpoint(String userinfoEndpoint) {
            this.userinfoEndpoint = userinfoEndpoint;
            return this;
        }

        public Builder jwksUri(String jwksUri) {
            this.jwksUri = jwksUri;
            return this;
        }

        public OidcProvider build() {
            return new OidcProvider(this);
        }
    }

    /**
     * Leaves every endpoint null.
     */
    @Deprecated
    public OidcProvider() {
    }

    public OidcProvider(Builder builder) {
        this.issuer = builder.issuer;
        this.authorizationEndpoint = builder.authorizationEndpoint;
        this.tokenEndpoint = builder.tokenEndpoint;
        this.userinfoEndpoint = builder.userinfoEndpoint;
        this.jwksUri = builder.jwksUri;
    }

    public String getIssuer() {
        return issuer;
    }
    /**
     * The OrDefault getters return "" instead of null. For example, a provider built without
     * tokenEndpoint returns "" from getTokenEndpointOrDefault and null from getTokenEndpoint.
     */
    public String getIssuerOrDefault() {
        return (issuer != null) ? issuer : "";
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }
    public String getAuthorizationEndpointOrDefault() {
        return (authorizationEndpoint != null) ? authorizationEndpoint : "";
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }
    public String getTokenEndpointOrDefault() {
        return (tokenEndpoint != null) ? tokenEndpoint : "";
    }

    public String getUserinfoEndpoint() {
        return userinfoEndpoint;
    }
    public String getUserinfoEndpointOrDefault() {
        return (userinfoEndpoint != null) ? userinfoEndpoint : "";
    }

    /**
     * Has only the plain getter, so callers receive null when jwksUri was never set and must
     * handle that themselves.
     */
    public String getJwksUri() {
        return jwksUri;
    }

    /**
     * Copies all five values, so a modified copy can be built without changing this provider.
     */
    public Builder toBuilder() {
        return new Builder()
                .issuer(this.issuer)
                .authorizationEndpoint(this.authorizationEndpoint)
                .tokenEndpoint(this.tokenEndpoint)
                .userinfoEndpoint(this.userinfoEndpoint)
                .jwksUri(this.jwksUri);
    }
}
