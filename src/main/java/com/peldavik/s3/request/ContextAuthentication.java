/*
 * Adapts a RequestContext to Jetty's Authentication.User. getUserIdentity wraps the principal the
 * context holds in a fresh Subject and an anonymous UserIdentity, and the role checks on both
 * interfaces answer false.
 */
package com.peldavik.s3.request;

import jakarta.servlet.ServletRequest;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

import java.security.Principal;
import javax.security.auth.Subject;

/**
 * Tells Jetty who made an S3 request (the principal the request's signature was checked for), so
 * the request log names the user. S3 requests carry no roles.
 */
class ContextAuthentication implements Authentication.User {

    private final RequestContext context;

    ContextAuthentication(RequestContext context) {
        this.context = context;
    }

    @Override
    public String getAuthMethod() {
        return "S3";
    }

    @Override
    public UserIdentity getUserIdentity() {
        final Principal principal = context.getBody();
        // A new Subject is built on every call, so identities from separate calls share nothing
        // but the principal object.
        final Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        return new UserIdentity() {
            @Override
            public Subject getSubject() {
                return subject;
            }

            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public boolean isUserInRole(String role, Scope scope) {
                // False for any role and scope, as is the outer isUserInRole below.
                return false;
            }
        };
    }

    @Override
    public boolean isUserInRole(UserIdentity.Scope scope, String role) {
        return false;
    }

    @Override
    public Authentication logout(ServletRequest request) {
        // Nothing is held to clear; logout only hands Jetty its unauthenticated marker.
        return Authentication.UNAUTHENTICATED;
    }
}
