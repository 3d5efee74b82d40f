package com.peldavik.ui.webconsole.server.oauth;

import com.peldavik.ui.webconsole.server.oauth.tokens.AccessTokenValidator;

import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;

/**
 * A JSON access token response checked by the web console's {@link AccessTokenValidator}, to which
 * subclasses add the parameters they require.
 */
public class OAuthJsonAccessTokenResponse extends OAuthJSONAccessTokenResponse {

    public OAuthJsonAccessTokenResponse() {
        super();
        // Replaces the library's default validator, so every parsed response is checked by the
        // console's AccessTokenValidator.
        this.validator = new AccessTokenValidator();
    }
}
