package com.peldavik.ui.webconsole.server.oauth.tokens;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.peldavik.common.authorization.jwt.JsonWebToken;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.ui.webconsole.shared.ValidationException;
import com.peldavik.ui.webconsole.shared.configs.oidc.OidcProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Validates tokens for OpenID Connect according to the implementation guidelines for relying parties:
 * <ul>
 * <li>1. The Issuer Identifier for the OpenID Provider (which is typically obtained during Discovery) MUST exactly match the
 *        value of the iss Claim.</li>
 * <li>2. The Client MUST validate that the aud (audience) Claim contains its client_id value registered at the Issuer identified
 *        by the iss (issuer) Claim as an audience. The aud Claim MAY contain an array with more than one element. The ID Token
 *        MUST be rejected if the ID Token does not list the Client as a valid audience.</li>
 * <li>3. If the ID Token contains multiple audiences, the Client SHOULD verify that an azp Claim is present.</li>
 * <li>4. If an azp (authorized party) Claim is present, The Client SHOULD verify that its client_id is the Claim Value.</li>
 * <li>5. The current time MUST be before the time represented by the exp Claim.</li>
 * <li>6. The iat Claim can be used to reject tokens that were issued too far away from the current time, limiting the amount
 *        of time that nonces need to be stored to prevent attacks.</li>
 * <li>7. The value of the nonce Claim MUST be checked to verify that it is the same value as the one that was sent in the
 *        Authentication Request.</li>
 * </ul>
 */
public class OIDCTokenValidator {

    /**
     * Off by default, so azp is not checked unless this setting is turned on.
     */
    private static final BooleanConstant VALIDATE_AUTHORIZED_PARTY = new BooleanConstant("webconsole.openid.validateAuthorizedParty", false);

    /**
     * Tolerance for clock skew when checking exp.
     */
    @VisibleForTesting
    static final TimeConstant EXPIRATION_TIME_LEEWAY_MS = new TimeConstant("webconsole.openid.expirationTimeLeeway", 3L, TimeUnit.MINUTES);

    /**
     * This is the time between 'iat' claim value and current time, when the token
     * is still valid. If the difference is more, the token is not valid. It is used to reject tokens
     * that were issued too far away from the current time,
     * limiting the amount of time that nonces need to be stored to prevent attacks.
     */
    @VisibleForTesting
    static final TimeConstant VALIDITY_PERIOD_LIMIT_MS = new TimeConstant("webconsole.openid.validityPeriodLimit", 60L, TimeUnit.MINUTES);

    private OidcProvider providerMetadata;
    private String clientId;
    private String nonce;

    /**
     * A null or empty nonce turns off the nonce check in validate.
     */
    public OIDCTokenValidator (OidcProvider providerMetadata, String clientId, @Nullable String nonce) {
        this.providerMetadata = providerMetadata;
        this.clientId = clientId;
        this.nonce = nonce;
    }

    /**
     * Validates Open ID Connect token.
     * @param token to validate
     * @throws ValidationException exception is thrown if the token is not valid
     */
    public void validate(JsonWebToken token) throws ValidationException {
        if (token == null) {
            throw new ValidationException("OpenID JWT is missing.");
        }
        // Checked before any claim is read, so a bad configuration fails with a clear message
        // instead of a NullPointerException.
        if (providerMetadata == null) {
            throw new ValidationException("OpenID connect provider's metadata must not be null.");
        }
        if (token.getJwtClaims() == null) {
            throw new ValidationException("OpenID JWT is missing claims.");
        }
        validateIssuer(token.getJwtClaims().getIssuer(), providerMetadata.getIssuer());
        List<String> audiences = token.getJwtClaims().getAudience();
        // Must run before audiences.size() below. It rejects a null or empty list, so size() is
        // never called on null.
        validateAudience(audiences, clientId);
        // azp is only checked when there are several audiences and the setting is on. A
        // single-audience token is never checked for azp.
        if (audiences.size() > 1 && VALIDATE_AUTHORIZED_PARTY.get()) {
            validateAuthorizedParty(token.getJwtClaims().getAuthorizedParty(), clientId);
        }
        validateExpirationTime(token.getJwtClaims().getExpirationTimestampInS());
        validateIssuedTime(token.getJwtClaims().getIssuedAtTimestampInS());
        // Skipped when no nonce was sent in the Authentication Request.
        if (!Strings.isNullOrEmpty(nonce)) {
            validateNonce(token.getJwtClaims().getNonce(), nonce);
        }
        validateSubject(token.getJwtClaims().getSubject());
    }

    /**
     * Validates issuer (iss) claim
     * @param issuer issuer from OpenID token
     * @param expectedIssuer
     * @throws ValidationException
     */
    @VisibleForTesting
    static void validateIssuer (String issuer, String expectedIssuer) throws ValidationException {
        if (Strings.isNullOrEmpty(issuer)) {
            throw new ValidationException("OpenID JWT: issuer (iss) claim value is missing.");
        }
        if (Strings.isNullOrEmpty(expectedIssuer)) {
            throw new ValidationException("OpenID connect provider's metadata must include \"issuer\" value.");
        }
        // Exact, case-sensitive comparison; a trailing slash on only one side causes a mismatch.
        if (!issuer.equals(expectedIssuer)) {
            throw new ValidationException(String.format("OpenID JWT: issuer (iss) claim value \"%s\" doesn't match expected value of \"%s\"",
                    issuer, expectedIssuer));
        }
    }

    /**
     * Validates audience (aud) claim
     * @param audiences is a list of audiences from the token
     * @param expectedClientId
     * @throws ValidationException
     */
    @VisibleForTesting
    static void validateAudience (List<String> audiences, String expectedClientId) throws ValidationException {
        if (audiences == null || audiences.isEmpty()) {
            throw new ValidationException("OpenID JWT: audience (aud) claim value is missing.");
        }
        if (Strings.isNullOrEmpty(expectedClientId)) {
            throw new ValidationException("Client ID registered by the OpenID Connect provider must not be null.");
        }
        // The client ID must equal one list entry exactly; partial matches do not count.
        if (!audiences.contains(expectedClientId)) {
            throw new ValidationException("OpenID JWT: audience (aud) claim value doesn't contain expected value of the client identifier.");
        }
    }

    /**
     * Validates an authorized party from a JSON web token.
     *
     * @param authorizedParty is authorized party of the OpenID JWT token
     * @param expectedClientId
     * @throws ValidationException exception is thrown if the authorized party is missing, or client ID value didn't match the
     *                             value registered by the OpenID Connect Provider
     */
    @VisibleForTesting
    static void validateAuthorizedParty (String authorizedParty, String expectedClientId) throws ValidationException {
        if (Strings.isNullOrEmpty(authorizedParty)) {
            throw new ValidationException("OpenID JWT: audience (aud) claim value has multiple values, but the authorized party (azp) claim is missing.");
        }
        if (Strings.isNullOrEmpty(expectedClientId)) {
            throw new ValidationException("Client ID registered by the OpenID Connect provider must not be null.");
        }
        if (!authorizedParty.equals(expectedClientId)) {
            throw new ValidationException("OpenID JWT: authorized party (azp) claim value doesn't match expected value of the client identifier.");
        }
    }

    /**
     * Validates if the current time is before expiration time
     * @param expirationTime
     * @throws ValidationException
     */
    @VisibleForTesting
    static void validateExpirationTime (Long expirationTime) throws ValidationException {
        if (expirationTime == null) {
            throw new ValidationException("OpenID JWT: expiration time (exp) claim value is missing.");
        }
        // exp is in seconds, so it is scaled to ms before the leeway is added. With exp = 1000 s
        // and a 3-minute leeway, the token is rejected once the clock passes 1,180,000 ms. A token
        // up to 3 minutes past exp still passes.
        if (expirationTime * 1000 + EXPIRATION_TIME_LEEWAY_MS.getInMs() < System.currentTimeMillis()) {
            throw new ValidationException("OpenID JWT: open ID token has expired.");
        }
    }

    /**
     * Validate the current token if it wasn't issued too far away from the current time, limiting the
     * amount of time that nonces need to be stored to prevent attacks.
     * @param issuedAtTime token's issued at time
     * @throws ValidationException
     */
    @VisibleForTesting
    static void validateIssuedTime (Long issuedAtTime) throws ValidationException {
        if (issuedAtTime == null) {
            throw new ValidationException("OpenID JWT: issued at time (iat) claim value is missing.");
        }
        // Only tokens issued too long ago are rejected; an iat in the future passes. With iat =
        // 1000 s and the 60-minute limit, rejection starts after 4,600,000 ms.
        if (issuedAtTime * 1000 + VALIDITY_PERIOD_LIMIT_MS.getInMs() < System.currentTimeMillis()) {
            throw new ValidationException("OpenID JWT: open ID token validity period (" + VALIDITY_PERIOD_LIMIT_MS.getInS() +
                    "s) has expired.");
        }
    }

    /**
     * VAlidates nonce if it matches with the nonce sent in the Authentication Request
     * @param providedNonce given OpendD Connect token's nonce
     * @param expectedNonce OpenID Connect Authentication Request's nonce
     * @throws ValidationException
     */
    @VisibleForTesting
    static void validateNonce (String providedNonce, String expectedNonce) throws ValidationException {
        // A token without a nonce fails whenever one was expected, even if the provider omitted
        // it.
        if (Strings.isNullOrEmpty(providedNonce)) {
            throw new ValidationException("OpenID JWT: nonce (nonce) claim value is missing.");
        }
        if (!providedNonce.equals(expectedNonce)) {
            throw new ValidationException("OpenID JWT: nonce (nonce) claim value doesn't match the nonce value sent in the Authentication Request.");
        }
    }

    /**
     * Validates if the subject exists
     * @param subject claim of an OpenID token
     * @throws ValidationException
     */
    @VisibleForTesting
    static void validateSubject (String subject) throws ValidationException {
        if (Strings.isNullOrEmpty(subject)) {
            throw new ValidationException("OpenID JWT: subject (sub) claim value is missing.");
        }
    }

}
