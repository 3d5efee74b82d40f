package com.peldavik.webconsole;

import com.google.common.base.Strings;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigParameter;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.SslRole;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;

public class Settings extends AbstractConfig {

    /**
     * These keys are checked by validateKeys before any port checks run.
     */
    final ConfigParameter[] requiredKeys = {ConfigParameter.RPC_PORT, ConfigParameter.HTTP_PORT,
            ConfigParameter.WEBCONSOLE_PORT, ConfigParameter.WEBCONSOLE_SECURE_PORT,
            ConfigParameter.WEBCONSOLE_ADDRESSES, ConfigParameter.WEBCONSOLE_CA, ConfigParameter.WEBCONSOLE_CERT,
            ConfigParameter.WEBCONSOLE_KEY, ConfigParameter.WEBCONSOLE_PKCS12,
            ConfigParameter.WEBCONSOLE_REDIRECT_TO_HTTPS, ConfigParameter.WEBCONSOLE_JETTY_TEMP_DIR,
            ConfigParameter.UUID};


    public Settings(ConfigSource source) {
        super(source);
    }

    public boolean checkConfig() {
        if (!super.validateKeys(requiredKeys)) {
            return false;
        }

        int rpcDefaultPort = ConfigLoader.getDefaultRpcPort("webconsole");
        int httpDefaultPort = ConfigLoader.getDefaultHttpPort("webconsole");

        // On an HTTP/webconsole port collision, a non-default http.port is reset to its default.
        // If http.port is already the default, the webconsole port is reset instead. For example,
        // with both set to a custom 9000, http.port returns to the service default.
        if (getHttpPort() == getWebconsolePort() && getHttpPort() != httpDefaultPort) {
            // collision between http port and webconsole_port
            setHttpPort(httpDefaultPort);
            Logging.logMessage(4, this, "Port collision for %s and http.port! " +
                            "Changed http.port to %d. Please check your configuration file.",
                    ConfigParameter.WEBCONSOLE_PORT.getPropertyString(), httpDefaultPort
            );
        } else if (getHttpPort() == getWebconsolePort()) {
            // collision between http_port and webconsole_port
            setWebconsolePort((int) ConfigParameter.WEBCONSOLE_PORT.getDefaultValue());
            Logging.logMessage(4, this, "Port collision for %s and http.port! " +
                            "Changed %s to %d. Please check your configuration file.",
                    ConfigParameter.WEBCONSOLE_PORT.getPropertyString(),
                    ConfigParameter.WEBCONSOLE_PORT.getPropertyString(),
                    ConfigParameter.WEBCONSOLE_PORT.getDefaultValue()
            );
        }

        // rpc.port follows the same rule: a non-default rpc port moves back to its default,
        // otherwise the webconsole port does. These checks run after the HTTP fix, so one reset
        // can be compared again here.
        if (getRpcPort() == getWebconsolePort() && getRpcPort() != rpcDefaultPort) {
            // collision between rpc port and webconsole port
            setListenPort(rpcDefaultPort);
            Logging.logMessage(4, this, "Port collision for %s and rpc.port! " +
                            "Changed rpc.port to %d. Please check your configuration file.",
                    ConfigParameter.WEBCONSOLE_PORT.getPropertyString(),
                    rpcDefaultPort
            );
        } else if (getRpcPort() == getWebconsolePort()) {
            setWebconsolePort((int) ConfigParameter.WEBCONSOLE_PORT.getDefaultValue());
            Logging.logMessage(4, this, "Port collision for %s and rpc.port! " +
                            "Changed %s to %d. Please check your configuration file.",
                    ConfigParameter.WEBCONSOLE_PORT.getPropertyString(),
                    ConfigParameter.WEBCONSOLE_PORT.getPropertyString(),
                    (int) ConfigParameter.WEBCONSOLE_PORT.getDefaultValue()
            );
        }

        // A collision between the plain and secure webconsole ports is not resolved automatically
        // and fails the config.
        if (getWebconsolePort() == getWebconsoleSecurePort()) {
            Logging.logMessage(3, this, "Port collision for " + ConfigParameter.WEBCONSOLE_PORT + " and "
                    + ConfigParameter.WEBCONSOLE_SECURE_PORT + "! Please check your configuration file.");
            return false;
        }

        if (!validateKeys(ConfigParameter.WEBCONSOLE_PKCS12, ConfigParameter.WEBCONSOLE_CA,
                ConfigParameter.WEBCONSOLE_CERT, ConfigParameter.WEBCONSOLE_KEY)) {
            return false;
        }

        // Check for redirection to HTTPs, but HTTPs has not been enabled.
        if (isRedirectToHttps() && !isHttpsEnabled()) {
            Logging.logMessage(6, this, "HTTPs has not been configured. The parameter '%s' has no " +
                            "effect.", ConfigParameter.WEBCONSOLE_REDIRECT_TO_HTTPS.getPropertyString());
        }

        return true;
    }

    public int getWebconsolePort() {
        return (int) get(ConfigParameter.WEBCONSOLE_PORT);
    }

    public int getWebconsoleSecurePort() {
        return (int) get(ConfigParameter.WEBCONSOLE_SECURE_PORT);
    }

    public InetAddress[] getWebconsoleAddresses() {
        return (InetAddress[]) get(ConfigParameter.WEBCONSOLE_ADDRESSES);
    }

    public String getJettyTempDir() {
        return (String) get(ConfigParameter.WEBCONSOLE_JETTY_TEMP_DIR);
    }

    public boolean isRedirectToHttps() {
        return (Boolean) get(ConfigParameter.WEBCONSOLE_REDIRECT_TO_HTTPS);
    }

    /**
     * HTTPS requires a CA together with either a PKCS12 file or both a cert and a key; a cert
     * without a key does not count.
     */
    public boolean isHttpsEnabled() {
        return !Strings.isNullOrEmpty(getCaPath()) &&
                (!Strings.isNullOrEmpty(getPkcs12Path()) ||
                        (!Strings.isNullOrEmpty(getCertPath()) && !Strings.isNullOrEmpty(getKeyPath())));
    }

    private void setWebconsolePort(int newPort) {
        set(ConfigParameter.WEBCONSOLE_PORT, newPort);
    }

    public SslOptions createWebconsoleSslOptions() {
        return SslOptions.create(
                getCaPath(),
                getPkcs12Path(),
                getCertPath(),
                getKeyPath(), SslRole.SERVER);
    }

    private String getPkcs12Path() {
        return (String) get(ConfigParameter.WEBCONSOLE_PKCS12);
    }

    private String getCaPath() {
        // CA is still required
        return (String) get(ConfigParameter.WEBCONSOLE_CA);
    }

    private String getCertPath() {
        return (String) get(ConfigParameter.WEBCONSOLE_CERT);
    }

    private String getKeyPath() {
        return (String) get(ConfigParameter.WEBCONSOLE_KEY);
    }
}
