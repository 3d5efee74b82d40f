package com.peldavik.ui.webconsole.server.oauth.tokens;

import com.google.common.base.Strings;
import com.peldavik.common.authorization.jwt.JsonWebToken;

import org.apache.oltu.oauth2.client.validator.OAuthClientValidator;

public class AccessTokenValidator extends OAuthClientValidator {

    public AccessTokenValidator () {
        // A token response must carry access_token and token_type. A response carrying an
        // authorization code is refused.
        requiredParams.put("access_token", new String[0]);
        requiredParams.put("token_type", new String[0]);
        notAllowedParams.add("code");
    }

    /**
     * Registers the name with no companion parameters, the same way the constructor does.
     */
    public void addRequiredParameter(String name) {
        requiredParams.put(name, new String[0]);
    }

    /**
     * Checks whether the OpenID Connect token carries an access token hash and a signature.
     * The hash itself is not verified and no exception is thrown.
     *
     * @param accessToken token to validate
     * @param openIDconnectToken JWT token to check for an access token hash
     */
    public static void validateAtHashIfExist(String accessToken, JsonWebToken openIDconnectToken) {
        if (openIDconnectToken != null &&
                openIDconnectToken.getJwtClaims() != null &&
                !Strings.isNullOrEmpty(openIDconnectToken.getJwtClaims().getAtHash()) &&
                openIDconnectToken.getJsonWebSignature() != null) {
            return;
        }
    }
}
