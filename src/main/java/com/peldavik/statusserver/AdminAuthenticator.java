/*
 * Extends Jetty's Basic authentication so that the password is always checked against the single
 * admin user, whatever username the client sends. Each challenge sent to a client may also log a
 * hint on how to log in, rate-limited by comparing the current time with the time of the last
 * hint.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.logging.Logging;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

public class AdminAuthenticator extends BasicAuthenticator {

    /**
     * Minimum gap between two login hints in the log; 30 minutes is 1,800,000 ms.
     */
    private static final long REAUTH_LOG_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    /** The token to authenticate the actual admin access */
    private String token;
    /**
     * Time of the last logged hint; it starts at 0, so the first challenge after construction
     * always logs.
     */
    private long lastLogMillis;

    public AdminAuthenticator(String token) {
        this.token = token;
    }

    /**
     * Because the username is replaced with StatusServer.ADMIN_USER, a request with any username
     * and the right token succeeds; only the password decides the result.
     */
    @Override
    public UserIdentity login(String username,
                              Object password,
                              ServletRequest request) {
        // Always log in as the admin user.
        return super.login(StatusServer.ADMIN_USER, password, request);
    }

    @Override
    public Authentication validateRequest(ServletRequest req,
                                          ServletResponse res,
                                          boolean mandatory) throws ServerAuthException {
        Authentication authentication = super.validateRequest(req, res,
                mandatory);

        // Only challenges are logged, which happens when a browser asks for credentials.
        if (authentication instanceof Authentication.Challenge) {
            // Don't log every time, just every 30 minutes.
            long currentTime = System.currentTimeMillis();

            // Strictly greater: with the last hint at time t, a challenge at t + 20 minutes stays
            // silent, while one at t + 31 minutes logs and moves the mark to that time.
            if (currentTime - lastLogMillis > REAUTH_LOG_INTERVAL) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Use any username and the configured admin token as password to access " +
                        "protected status pages");
                this.lastLogMillis = currentTime;
            }
        }

        return authentication;
    }
}
