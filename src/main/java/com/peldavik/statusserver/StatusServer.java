package com.peldavik.statusserver;

import com.google.common.collect.Maps;
import com.peldavik.authorization.CryptoUtility;
import com.peldavik.common.HttpConnector;
import com.peldavik.common.ServerHelper;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.StatusErrorHandler;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Status server for querying the current status of the Peldavik process.
 */
public class StatusServer {
    /**
     * Username of the default admin user.
     */
    public static final String ADMIN_USER = "StatusServerAdmin";
    /**
     * The realm used by the status server.
     */
    public static final String REALM = "peldavik";
    /**
     * Time after which an idle HTTP connection is closed.
     */
    private static final TimeConstant REQUEST_IDLE_TIMEOUT =
            new TimeConstant("statusServer.httpRequestIdleTimeout", 15,
                    TimeUnit.MINUTES);

    // All registered modules, keyed by their path. This is a concurrent map,
    // so changes made to it are atomic.
    private final Map modules = Maps.newConcurrentMap();

    /**
     * Created once in the constructor; start() and shutdown() only toggle it.
     */
    private final Server server;
    private boolean started = false;
    /**
     * Handles requests.
     */
    private final ModuleHandler handler;
    /**
     * Restrict access for various modules to admin role.
     */
    private final ConstraintSecurityHandler securityHandler;
    /**
     * Administrative token required to access parts of the status pages.
     */
    private final String token;
    /**
     * Whether the admin token was passed in by the caller.
     */
    private boolean tokenProvided;
    /**
     * When true, no module gets an auth constraint, whatever the token or module settings.
     */
    private boolean localOnly;

    /**
     * Role with admin privileges.
     */
    private static final String ROLE_ADMIN = "admin";

    /**
     * A null secret makes a random token and leaves tokenProvided false, so only modules that ask
     * for protection need auth.
     */
    public StatusServer(String nicSpec, int port, InetAddress addresses,
            boolean localOnly, String administrativeSecret) {
        this.localOnly = localOnly;
        this.securityHandler = new ConstraintSecurityHandler();

        if (administrativeSecret == null) {
            // No secret given: generate a random token.
            token = CryptoUtility.generateS3SecretAccessKey();
        } else {
            token = administrativeSecret;
            tokenProvided = true;
        }

        // The handler shares the modules map, so pages registered later are served without a
        // restart.
        this.handler = new ModuleHandler(modules);
        // Log how to access protected pages. A generated token is named, as the log is the only
        // place to read it; a caller-given one is not.
        if (tokenProvided) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Use any username and the admin token to access protected " +
                            "status pages");
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Use any username and password %s to access protected status " +
                            "pages", token);
        }
        // The token page is registered here, before start(), so its constraint is in place when
        // the server comes up.
        registerModule(new AdminTokenPage(token));

        if (addresses != null) {
            // Specifying preferred network interface(s).
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Binding status server on port %d to network interface(s):" +
                            " %s", port, addresses.toString());
        }

        QueuedThreadPool threadPool = new QueuedThreadPool();
        this.server = new Server(threadPool);
        // A null address array leaves the connector on its default binding.
        HttpConnector connector = new HttpConnector(port, addresses != null ?
                new InetAddress[]{addresses} :
                null /* no explicit address */);

        // Close idle connections after the configured timeout.
        connector.setIdleTimeout((int) REQUEST_IDLE_TIMEOUT.getInMs());
        ServerHelper.addConnector(server, connector);
        // Stop the server when the JVM receives a SIGINT or a SIGTERM.
        server.setStopAtShutdown(true);
        // Custom error responses.
        server.setErrorHandler(new StatusErrorHandler());
    }


    /**
     * Start the status server.
     */
    @SneakyThrows
    public void start() {
        // The login service is built at start, after the token is fixed, with the single admin
        // user.
        HashLoginService loginService = this.createLoginService();

        this.server.addBean(loginService);
        // Add authenticator, login service, and constraints.
        this.securityHandler.setAuthenticator(new AdminAuthenticator(token));
        this.securityHandler.setLoginService(loginService);

        // Set handler and start server.
        this.securityHandler.setHandler(this.handler);

        // Main handler.
        this.server.setHandler(securityHandler);
        // Handlers and the login service must all be wired before this call; Jetty reads them at
        // start.
        this.server.start();
        this.started = true;
    }

    /**
     * Stop the status server.
     */
    @SneakyThrows
    public void shutdown() {
        // Guards against stopping a server that was never started or was already stopped.
        if (this.started) {
            this.server.stop();
            this.started = false;
        }
    }

    /**
     * Register a status module.
     */
    public void registerModule(StatusPage module) {
        String path = module.getPath();

        // Constraints are added even when the path is empty and only logged as invalid.
        addConstraints(module);

        if (path.isEmpty()) {
            // For now, we only allow the exception if we deal with
            // a StatusPage2.
            if (!(module instanceof StatusPage2)) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Invalid path for module %s",
                        module.getClass().getCanonicalName());
            }
        }

        // A module with the same path replaces the old one; its constraints stay and are not
        // removed.
        if (this.modules.put(module.getPath(), module) != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Status server module %s with URI %s has been reregistered",
                    module.getClass().getCanonicalName(),
                    module.getPath());
        }
    }

    private void addConstraints(StatusPage module) {
        if (needsAuth(
                false,
                this.localOnly,
                this.tokenProvided,
                module.isProtected())) {
            String path = module.getPath();
            final String[] urlPatterns;
            // Both the empty path and "/" map to the single pattern "", so the landing page needs
            // the admin role.
            if ("".equals(path) || "/".equals(path)) {
                // The root path requires an admin role.
                urlPatterns = new String[]{""};
            } else {
                // For "/strace" this protects "/strace" itself and every subpath such as
                // "/strace/full".
                urlPatterns = new String[]{path, path + "/*"};
            }
            for (String pathSpec : urlPatterns) {
                Constraint constraint = new Constraint();
                constraint.setName(ROLE_ADMIN);
                constraint.setAuthenticate(true);
                constraint.setRoles(new String[]{ROLE_ADMIN});
                // Construct helper Jetty construct to bind path and constraint.
                ConstraintMapping cm = new ConstraintMapping();
                cm.setPathSpec(pathSpec);
                cm.setConstraint(constraint);
                this.securityHandler.addConstraintMapping(cm);
            }
        }
    }

    /**
     * Whether an auth token is required.
     * <p>
     * No auth required if any of the following are true:
     * a) Skip auth flag is true.
     * b) Local NIC only.
     * <p>
     * Otherwise, auth is required if any of the following are true:
     * a) An admin token was provided.
     * b) The module has requested to be protected.
     *
     * @param skipAuth     Whether to skip authentication.
     * @param localOnly    If this server is localhost only.
     * @param tokenProvided If a token was provided.
     * @param protectedModule  Whether the module requires protection.
     * @return Whether an auth token is required.
     */
    static boolean needsAuth(
            boolean skipAuth, boolean localOnly, boolean tokenProvided,
            boolean protectedModule) {
        // Skip and local-only win over everything, even a provided token.
        if (skipAuth || localOnly) {
            return false;
        } else if (tokenProvided) {
            // A caller-given token protects every module, not just protected ones.
            return true;
        }
        return protectedModule;
    }

    /**
     * Generate a simple login service which stores
     * a single admin credentials in memory.
     *
     * @return A new login service.
     */
    private HashLoginService createLoginService() {
        UserStore userStore = new UserStore();
        // The stored password is the token; AdminAuthenticator maps any username to this user.
        userStore.addUser(ADMIN_USER, Credential.getCredential(this.token),
                new String[]{ROLE_ADMIN});
        HashLoginService loginService = new HashLoginService(REALM);
        loginService.setUserStore(userStore);
        return loginService;
    }

    /**
     * Return all modules.
     *
     * @return All modules. Must not be modified!
     */
    Collection getModules() {
        return this.modules.values();
    }

    /**
     * Administrative token required to access parts of the status pages.
     *
     * @return The administrative token for the running Peldavik process.
     */
    public String getToken() {
        return token;
    }
}
