/*
 * Two GET entry points share state only through the HTTP session. First, start builds an
 * OAuthSession from the chosen directory and stores it under OAUTH_SESSION_ATTR before sending the
 * browser away. Later, in the same session, redirect takes that OAuthSession back out, checks it
 * and calls login. login does the network work (token endpoint, optional userinfo endpoint) and
 * the registry call, and throws on any failure. redirect turns every failure into the
 * OAUTH_ERROR_ATTR message and, success or not, sends the browser to the client URL saved by
 * start.
 */
package com.peldavik.ui.webconsole.server.oauth;

import com.google.common.base.Strings;
import com.peldavik.api.ManagementInterface;
import com.peldavik.common.authorization.jwt.JsonWebToken;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERMGMT;
import com.peldavik.ui.webconsole.server.UserSession;
import com.peldavik.ui.webconsole.server.XssuiServiceImpl;
import com.peldavik.ui.webconsole.server.oauth.tokens.AccessTokenValidator;
import com.peldavik.ui.webconsole.server.oauth.tokens.OIDCTokenValidator;
import com.peldavik.ui.webconsole.shared.ValidationException;
import com.peldavik.ui.webconsole.shared.configs.oidc.OidcProvider;
import com.peldavik.webconsole.WebconsoleService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

/**
 * OpenID Connect login (code flow), mapped at "xssui/oauth/code" and "xssui/oauth/redirect".
 * "oauth/code?directory=<id or name>" sends the browser to the authorization endpoint of that OpenID
 * Connect directory of the system configuration (the only one where none is named); the identity
 * provider sends it back to "oauth/redirect" with the code, which is exchanged for the tokens at the
 * provider's token endpoint. The ID token (received from the provider directly, so its signature is
 * not checked) is validated, the user's claims (the userinfo endpoint's answer where one is set, else
 * the ID token's) are authenticated by the registry's OIDC directory, and the user's session is kept
 * as the RPC servlet's login keeps it. The browser then goes to the host page; a failed login is
 * reported there by checkUserLoggedIn. Without an OpenID Connect directory the login is refused.
 */
public class OAuthServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The {@link OAuthSession} of a login under way, in the HTTP session. */
    static final String OAUTH_SESSION_ATTR = "oauthsession";

    /** Why the last OpenID Connect login failed, in the HTTP session until the client asks. */
    public static final String OAUTH_ERROR_ATTR = "oauth.error";

    /**
     * The test uses the request URI, which excludes the query string; any path not ending in
     * "/redirect", "/code" included, starts a new login.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getRequestURI().endsWith("/redirect")) {
            redirect(request, response);
        } else {
            start(request, response);
        }
    }

    /**
     * The management interface is looked up from the servlet context on every call rather than
     * cached in the servlet.
     */
    private ManagementInterface managementInterface() {
        return (ManagementInterface) getServletContext().getAttribute(WebconsoleService.MANAGEMENT_INTERFACE_ATTR);
    }

    /** The OpenID Connect directory named (by id or name), read by the service: no user is logged in yet. */
    private MGMTAPI.SystemConfiguration.OpenIdConnectConfig directory(String name) {
        MGMTAPI.SystemConfiguration configuration;
        // The try-with-resources closes the no-delegation scope as soon as the configuration has
        // been read, before the list is searched.
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            configuration = managementInterface().getRpcImplementation()
                    .getConfigurations(MGMTAPI.ConfigurationType.SYSTEM_CONFIGURATION, null).getSystemConfiguration();
        }
        MGMTAPI.SystemConfiguration.OpenIdConnectConfig found = null;
        // Disabled entries are skipped and the last match wins. With a name, an entry matches if
        // its id or name equals it. Without one, an entry matches only when the whole list,
        // disabled entries counted, has exactly one entry. Example: two entries, one disabled, no
        // name given: getOidcCount is 2, so nothing matches and null is returned.
        for (MGMTAPI.SystemConfiguration.OpenIdConnectConfig oidc : configuration.getOidcList()) {
            if (oidc.getDisabled()) {
                continue;
            }
            if (name == null ? configuration.getOidcCount() == 1 : name.equals(oidc.getId()) || name.equals(oidc.getName())) {
                found = oidc;
            }
        }
        return found;
    }

    private void start(HttpServletRequest request, HttpServletResponse response) throws IOException {
        MGMTAPI.SystemConfiguration.OpenIdConnectConfig oidc;
        try {
            oidc = directory(request.getParameter("directory"));
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "OpenID Connect login: the system configuration could not be read: %s",
                    e.getMessage());
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        // Both a missing match and a directory without an authorization endpoint get 403 before
        // any session is created.
        if (oidc == null || Strings.isNullOrEmpty(oidc.getProvider().getAuthorizationEndpoint())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "No OpenID Connect directory is configured");
            return;
        }
        // The session is created here if needed. Its id is recorded in the OAuthSession so that
        // redirect can reject a callback arriving in another session.
        HttpSession session = request.getSession(true);
        String url = request.getRequestURL().toString();
        // The callback URL replaces the last path segment of this request's URL, e.g.
        // ".../xssui/oauth/code" becomes ".../xssui/oauth/redirect". The client URL is the context
        // path plus "/", where the browser lands after the callback.
        OAuthSession oauth = new OAuthSession.Builder(session.getId(), true, true, true)
                .configId(oidc.getId())
                .redirectUrl(url.substring(0, url.lastIndexOf('/')) + "/redirect")
                .clientId(oidc.getClient().getClientId())
                .clientSecret(oidc.getClient().getClientSecret())
                .clientUrl(request.getContextPath() + "/")
                .addAllScopes(oidc.getClient().getScopeList())
                .providerMetadata(new OidcProvider.Builder()
                        .issuer(oidc.getProvider().getIssuer())
                        .authorizationEndpoint(oidc.getProvider().getAuthorizationEndpoint())
                        .tokenEndpoint(oidc.getProvider().getTokenEndpoint())
                        .userinfoEndpoint(oidc.getProvider().getUserinfoEndpoint())
                        .build())
                .build();
        // The OAuthSession is stored before the browser leaves. A second start in the same session
        // replaces it, so only the latest login's state and nonce are accepted.
        session.setAttribute(OAUTH_SESSION_ATTR, oauth);
        try {
            // The state generated in the OAuthSession is checked in redirect, and its nonce is
            // later handed to OIDCTokenValidator in login.
            response.sendRedirect(OAuthClientRequest.authorizationLocation(oidc.getProvider().getAuthorizationEndpoint())
                    .setResponseType("code")
                    .setClientId(oauth.getClientId())
                    .setRedirectURI(oauth.getRedirectUrl())
                    .setScope(oauth.getScope())
                    .setState(oauth.getState())
                    .setParameter("nonce", oauth.getNonce())
                    .buildQueryMessage().getLocationUri());
        } catch (OAuthSystemException e) {
            // Only a failure to build the authorization location lands here; the OAuthSession
            // stays stored in the session.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    private void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getSession(false) keeps a stray callback from creating a session. The oauth null test
        // short-circuits before session.getId is called on a null session.
        HttpSession session = request.getSession(false);
        OAuthSession oauth = session == null ? null : (OAuthSession) session.getAttribute(OAUTH_SESSION_ATTR);
        if (oauth == null || !oauth.isSameSession(session.getId())) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No OpenID Connect login is under way");
            return;
        }
        // The OAuthSession is removed before any check, so each one serves at most one callback. A
        // replayed callback, successful or not, then gets 400.
        session.removeAttribute(OAUTH_SESSION_ATTR);
        try {
            // The state is checked before the error parameter, so a provider error carrying a
            // wrong state is reported as a state mismatch.
            if (!oauth.verifyState(request.getParameter("state"))) {
                throw new ValidationException("OpenID Connect login: the state does not match the request's.");
            }
            if (request.getParameter("error") != null) {
                throw new ValidationException("OpenID Connect login refused by the provider: "
                        + request.getParameter("error"));
            }
            RPC.UserCredentials credentials = login(oauth, request.getParameter("code"));
            // An earlier failure is cleared and the session id changed only after login has
            // returned credentials. changeSessionId keeps the session's attributes but gives the
            // logged-in session a new id.
            session.removeAttribute(OAUTH_ERROR_ATTR);
            request.changeSessionId();
            session.setAttribute(XssuiServiceImpl.USER_SESSION_ATTR, new UserSession(
                    new UserSession.AuthenticatedUser(credentials), managementInterface().getRpcImplementation()));
        } catch (ValidationException | OAuthSystemException | OAuthProblemException | PBRPCException
                | RuntimeException e) {
            // Every failure, runtime errors from the HTTP or RPC calls included, is logged. Its
            // message, or toString when it has none, is left in the session, and the browser is
            // still redirected below.
            Logging.logMessage(Logging.LEVEL_WARN, this, "OpenID Connect login failed: %s", e.getMessage());
            session.setAttribute(OAUTH_ERROR_ATTR, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        response.sendRedirect(oauth.getClientUrl());
    }

    /** The code exchanged for the tokens, the ID token validated, the user's claims authenticated by the registry. */
    private RPC.UserCredentials login(OAuthSession oauth, String code) throws ValidationException, OAuthSystemException,
            OAuthProblemException, PBRPCException {
        // A missing or empty code fails before any request to the provider is made.
        if (Strings.isNullOrEmpty(code)) {
            throw new ValidationException("OpenID Connect login: the provider sent no code.");
        }
        OidcProvider provider = oauth.getProviderMetadata();
        OAuthClient client = new OAuthClient(new URLConnectionClient());
        // The authorization code is posted to the token endpoint with the same callback URL used
        // in start. The client id and secret go in the form body.
        OIDCAccessTokenResponse tokens = client.accessToken(OAuthClientRequest.tokenLocation(provider.getTokenEndpoint())
                .setGrantType(GrantType.AUTHORIZATION_CODE)
                .setCode(code)
                .setRedirectURI(oauth.getRedirectUrl())
                .setClientId(oauth.getClientId())
                .setClientSecret(oauth.getClientSecret())
                .buildBodyMessage(), OAuth.HttpMethod.POST, OIDCAccessTokenResponse.class);
        JsonWebToken idToken;
        try {
            // The payload is read without verifying the signature. Any parse failure is rethrown
            // as a ValidationException, so redirect reports it like other login failures.
            JsonWebSignature signature = new JsonWebSignature();
            signature.setCompactSerialization(tokens.getIdToken());
            idToken = new JsonWebToken(signature, JwtClaims.parse(signature.getUnverifiedPayload()));
        } catch (Exception e) {
            throw new ValidationException("OpenID Connect login: the ID token can't be read: " + e.getMessage());
        }
        // The ID token is validated against the provider metadata, the client id and the nonce
        // sent in start. After that, the access token is checked against the ID token before it is
        // used at the userinfo endpoint.
        new OIDCTokenValidator(provider, oauth.getClientId(), oauth.getNonce()).validate(idToken);
        AccessTokenValidator.validateAtHashIfExist(tokens.getAccessToken(), idToken);

        String claims;
        // With a userinfo endpoint, the access token is sent as a Bearer header. The raw JSON body
        // is recorded in the OAuthSession and passed on as the claims.
        if (!Strings.isNullOrEmpty(provider.getUserinfoEndpoint())) {
            OAuthResourceResponse userinfo = client.resource(new OAuthBearerClientRequest(provider.getUserinfoEndpoint())
                    .setAccessToken(tokens.getAccessToken()).buildHeaderMessage(), OAuth.HttpMethod.GET,
                    OAuthResourceResponse.class);
            oauth.setUserResourceResponseJson(userinfo.getBody());
            claims = userinfo.getBody();
        } else {
            try {
                // Without a userinfo endpoint, the ID token's payload is parsed again and
                // re-serialized as the claims JSON.
                claims = JwtClaims.parse(idToken.getJsonWebSignature().getUnverifiedPayload()).toJson();
            } catch (Exception e) {
                throw new ValidationException(e.getMessage());
            }
        }
        // The registry receives the client id and secret as credentials, the claims JSON as
        // details, and the directory id recorded in start as the qualifier. Its answer becomes the
        // user's credentials.
        return managementInterface().authenticate(USERMGMT.AuthenticateRequest.newBuilder()
                .setAuthId(oauth.getClientId())
                .setAuthSecret(oauth.getClientSecret())
                .setAuthDetails(claims)
                .setDirectoryQualifier(oauth.getConfigId())
                .build());
    }
}
