/*
 * Holds the webconsole's configuration on top of AbstractConfig. It reads typed values by
 * ConfigKey and writes corrections back. checkConfig is meant to run once after construction: it
 * verifies the required keys, repairs clashes between the webconsole port and the HTTP and RPC
 * ports by resetting one side to a default, rejects equal plain and secure webconsole ports, and
 * checks the SSL file settings. The four SSL path getters feed both isHttpsEnabled, which decides
 * whether HTTPS is served, and createWebconsoleSslOptions, which builds server-side SSL options
 * from the same values.
 */
package com.peldavik.webconsole;

import com.google.common.base.Strings;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.SslRole;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;

public class Settings extends AbstractConfig {

    /**
     * These keys are checked by checkKeys before any port checks run.
     */
    final ConfigKey[] requiredKeys = {ConfigKey.RPC_PORT, ConfigKey.HTTP_PORT,
            ConfigKey.WEBCONSOLE_PORT, ConfigKey.WEBCONSOLE_SECURE_PORT,
            ConfigKey.WEBCONSOLE_ADDRESSES, ConfigKey.WEBCONSOLE_CA, ConfigKey.WEBCONSOLE_CERT,
            ConfigKey.WEBCONSOLE_KEY, ConfigKey.WEBCONSOLE_PKCS12,
            ConfigKey.WEBCONSOLE_REDIRECT_TO_HTTPS, ConfigKey.WEBCONSOLE_JETTY_TEMP_DIR,
            ConfigKey.UUID};


    public Settings(ConfigSource source) {
        super(source);
    }

    /**
     * Returns false on a fatal problem and true otherwise. Port collisions with HTTP and RPC are
     * repaired in place and only logged, so getters called afterwards see the corrected values.
     * The order matters: the webconsole port may be reset by the HTTP check, and that new value is
     * then compared against the RPC port and the secure port.
     */
    public boolean checkConfig() {
        if (!super.checkKeys(requiredKeys)) {
            return false;
        }

        int rpcDefaultPort = ConfigLoader.defaultRpcPort("webconsole");
        int httpDefaultPort = ConfigLoader.defaultHttpPort("webconsole");

        // If http.port was moved away from its default, http.port goes back to the default. For
        // example, if both ports are 8080 and the HTTP default is 9080, http.port becomes 9080. If
        // http.port already is the default, the webconsole port moves to its key default instead.
        if (getHttpPort() == getWebconsolePort() && getHttpPort() != httpDefaultPort) {
            // collision between http port and webconsole_port
            setHttpPort(httpDefaultPort);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and http.port! " +
                            "Changed http.port to %d. Please check your configuration file.",
                    ConfigKey.WEBCONSOLE_PORT.getPropertyString(), httpDefaultPort
            );
        } else if (getHttpPort() == getWebconsolePort()) {
            // collision between http_port and webconsole_port
            setWebconsolePort((int) ConfigKey.WEBCONSOLE_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and http.port! " +
                            "Changed %s to %d. Please check your configuration file.",
                    ConfigKey.WEBCONSOLE_PORT.getPropertyString(),
                    ConfigKey.WEBCONSOLE_PORT.getPropertyString(),
                    ConfigKey.WEBCONSOLE_PORT.getDefaultValue()
            );
        }

        // Same rule for the RPC side, which is reset through setListenPort. The webconsole port
        // compared here may already have been changed by the HTTP check above.
        if (getRpcPort() == getWebconsolePort() && getRpcPort() != rpcDefaultPort) {
            // collision between rpc port and webconsole port
            setListenPort(rpcDefaultPort);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and rpc.port! " +
                            "Changed rpc.port to %d. Please check your configuration file.",
                    ConfigKey.WEBCONSOLE_PORT.getPropertyString(),
                    rpcDefaultPort
            );
        } else if (getRpcPort() == getWebconsolePort()) {
            // Reached only when the RPC port already equals its default, so the webconsole port
            // yields instead.
            setWebconsolePort((int) ConfigKey.WEBCONSOLE_PORT.getDefaultValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and rpc.port! " +
                            "Changed %s to %d. Please check your configuration file.",
                    ConfigKey.WEBCONSOLE_PORT.getPropertyString(),
                    ConfigKey.WEBCONSOLE_PORT.getPropertyString(),
                    (int) ConfigKey.WEBCONSOLE_PORT.getDefaultValue()
            );
        }

        // No repair is tried here. Equal plain and secure ports are fatal even when HTTPS is off
        // and the secure port would go unused.
        if (getWebconsolePort() == getWebconsoleSecurePort()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Port collision for " + ConfigKey.WEBCONSOLE_PORT + " and "
                    + ConfigKey.WEBCONSOLE_SECURE_PORT + "! Please check your configuration file.");
            return false;
        }

        // The checks on the PKCS12, CA, cert and key settings are delegated to the base class, and
        // a false result aborts.
        if (!checkSslProperties(ConfigKey.WEBCONSOLE_PKCS12, ConfigKey.WEBCONSOLE_CA,
                ConfigKey.WEBCONSOLE_CERT, ConfigKey.WEBCONSOLE_KEY)) {
            return false;
        }

        // Check for redirection to HTTPs, but HTTPs has not been enabled.
        if (isRedirectToHttps() && !isHttpsEnabled()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "HTTPs has not been configured. The parameter '%s' has no " +
                            "effect.", ConfigKey.WEBCONSOLE_REDIRECT_TO_HTTPS.getPropertyString());
        }

        return true;
    }

    public int getWebconsolePort() {
        return (int) getValue(ConfigKey.WEBCONSOLE_PORT);
    }

    public int getWebconsoleSecurePort() {
        return (int) getValue(ConfigKey.WEBCONSOLE_SECURE_PORT);
    }

    public InetAddress[] getWebconsoleAddresses() {
        return (InetAddress[]) getValue(ConfigKey.WEBCONSOLE_ADDRESSES);
    }

    public String getJettyTempDir() {
        return (String) getValue(ConfigKey.WEBCONSOLE_JETTY_TEMP_DIR);
    }

    public boolean isRedirectToHttps() {
        return (Boolean) getValue(ConfigKey.WEBCONSOLE_REDIRECT_TO_HTTPS);
    }

    /**
     * True only when a CA path is set and either a PKCS12 path or both a cert and a key path are
     * set. For example, CA plus cert without a key gives false, and the service then listens on
     * plain HTTP only.
     */
    public boolean isHttpsEnabled() {
        return !Strings.isNullOrEmpty(getCaPath()) &&
                (!Strings.isNullOrEmpty(getPkcs12Path()) ||
                        (!Strings.isNullOrEmpty(getCertPath()) && !Strings.isNullOrEmpty(getKeyPath())));
    }

    /**
     * Private, so only checkConfig's collision handling changes the webconsole port.
     */
    private void setWebconsolePort(int newPort) {
        setValue(ConfigKey.WEBCONSOLE_PORT, newPort);
    }

    /**
     * Passes all four paths as they are. The service constructor calls this only when
     * isHttpsEnabled is true.
     */
    public SslOptions createWebconsoleSslOptions() {
        return SslOptions.create(
                getCaPath(),
                getPkcs12Path(),
                getCertPath(),
                getKeyPath(), SslRole.SERVER);
    }

    private String getPkcs12Path() {
        return (String) getValue(ConfigKey.WEBCONSOLE_PKCS12);
    }

    private String getCaPath() {
        // CA is still required
        return (String) getValue(ConfigKey.WEBCONSOLE_CA);
    }

    private String getCertPath() {
        return (String) getValue(ConfigKey.WEBCONSOLE_CERT);
    }

    private String getKeyPath() {
        return (String) getValue(ConfigKey.WEBCONSOLE_KEY);
    }
}
