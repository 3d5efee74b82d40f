package com.peldavik.ui.webconsole.server.oauth;

import com.peldavik.ui.webconsole.server.oauth.tokens.AccessTokenValidator;

/**
 * The WebConsole token validator validates the token from the OpenID authorization flow.
 * It expects 3 value:
 * <ul>
 * <li>access_token
 * <li>token_type
 * <li>id_token
 * </ul>
 */
public class OIDCAccessTokenResponse extends OAuthJsonAccessTokenResponse {

    /**
     * The cast relies on super() having installed an AccessTokenValidator. id_token is added on
     * top of that validator's required parameters.
     */
    public OIDCAccessTokenResponse () {
        super();
        ((AccessTokenValidator)this.validator).addRequiredParameter("id_token");
    }

    public String getIdToken () {
        return getParam("id_token");
    }

}
