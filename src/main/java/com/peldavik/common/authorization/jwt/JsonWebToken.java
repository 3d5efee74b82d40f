package com.peldavik.common.authorization.jwt;

import lombok.SneakyThrows;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

import java.util.List;

/**
 * A JSON web token (e.g. an OpenID Connect ID token): its signature and the claims it carries,
 * read through jose4j.
 */
public class JsonWebToken {

    private final JsonWebSignature jsonWebSignature;
    private final Claims jwtClaims;

    public JsonWebToken(JsonWebSignature jsonWebSignature, JwtClaims claims) {
        this.jsonWebSignature = jsonWebSignature;
        // Without claims, getJwtClaims returns null, not an empty Claims.
        this.jwtClaims = claims == null ? null : new Claims(claims);
    }

    public JsonWebSignature getJsonWebSignature() {
        return jsonWebSignature;
    }

    public Claims getJwtClaims() {
        return jwtClaims;
    }

    /** The registered and OpenID Connect claims of a token; null where the token has none. */
    public static class Claims {
        private final JwtClaims claims;

        Claims(JwtClaims claims) {
            this.claims = claims;
        }

        /**
         * jose4j throws the checked MalformedClaimException when a claim has the wrong type. It
         * passes through undeclared.
         */
        @SneakyThrows
        public String getIssuer() {
            return claims.getIssuer();
        }

        @SneakyThrows
        public List<String> getAudience() {
            // jose4j returns a list whether "aud" is a single string or an array.
            return claims.getAudience();
        }

        @SneakyThrows
        public String getSubject() {
            return claims.getSubject();
        }

        /** The "azp" claim. */
        @SneakyThrows
        public String getAuthorizedParty() {
            return claims.getStringClaimValue("azp");
        }

        @SneakyThrows
        public String getNonce() {
            return claims.getStringClaimValue("nonce");
        }

        /** The "at_hash" claim: the hash of the access token issued with an ID token. */
        @SneakyThrows
        public String getAtHash() {
            return claims.getStringClaimValue("at_hash");
        }

        @SneakyThrows
        public Long getExpirationTimestampInS() {
            // Seconds since the epoch, as JWT numeric dates are. Null when the claim is absent.
            return seconds(claims.getExpirationTime());
        }

        @SneakyThrows
        public Long getIssuedAtTimestampInS() {
            return seconds(claims.getIssuedAt());
        }

        private static Long seconds(NumericDate date) {
            return date == null ? null : date.getValue();
        }
    }
}
