/*
 * Holds the API service's settings, read through AbstractConfig, and validates them in
 * checkConfig. The getters report repaired ports only after checkConfig has run. Validation first
 * requires the listed keys. It then resolves collisions between the API port and the HTTP and RPC
 * ports by rewriting one side to a default. It rejects an API port equal to the secure port, and
 * it checks the TLS file settings. The same four TLS values feed both isApiUsingSSL and
 * createApiSslOptions.
 */
package com.peldavik.api;

import com.google.common.base.Strings;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.SslRole;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;

public class ApiConfig extends AbstractConfig {
    /**
     * Keys handed to checkKeys; checkConfig returns false as soon as that check fails, before any
     * port is examined.
     */
    final ConfigKey[] apiProperties = {ConfigKey.HTTP_PORT, ConfigKey.RPC_PORT, ConfigKey.API_PORT, ConfigKey.API_SECURE_PORT, ConfigKey.API_ADDRESSES, ConfigKey.API_CA, ConfigKey.API_CERT, ConfigKey.API_KEY, ConfigKey.API_PKCS12, ConfigKey.API_REDIRECT_TO_HTTPS, ConfigKey.UUID};

    public ApiConfig(ConfigSource configSource) {
        super(configSource);
    }

    public boolean checkConfig() {
        if (!super.checkKeys(this.apiProperties)) {
            return false;
        }
        int defaultRpcPort = ConfigLoader.defaultRpcPort("api");
        int defaultHttpPort = ConfigLoader.defaultHttpPort("api");
        // When the HTTP and API ports match, which side moves depends on the HTTP port. A custom
        // HTTP port is reset to the service's default HTTP port and the API port is kept. For
        // example, with both set to 9000 and a different default, http.port becomes that default.
        if (getHttpPort() == getApiPort() && getHttpPort() != defaultHttpPort) {
            setHttpPort(defaultHttpPort);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and http.port! Changed http.port to %d. Please check your configuration file.", ConfigKey.API_PORT.getPropertyString(), Integer.valueOf(defaultHttpPort));
        } else if (getHttpPort() == getApiPort()) {
            setApiPort(((Integer) ConfigKey.API_PORT.getDefaultValue()).intValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and http.port! Changed %s to %d. Please check your configuration file.", ConfigKey.API_PORT.getPropertyString(), ConfigKey.API_PORT.getPropertyString(), ConfigKey.API_PORT.getDefaultValue());
        }
        // Same rule for the RPC port: a custom RPC port is reset through setListenPort, otherwise
        // the API port moves to its default. This runs after the HTTP check, so it compares
        // against the possibly rewritten API port.
        if (getRpcPort() == getApiPort() && getRpcPort() != defaultRpcPort) {
            setListenPort(defaultRpcPort);
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and rpc.port! Changed rpc.port to %d. Please check your configuration file.", ConfigKey.API_PORT.getPropertyString(), Integer.valueOf(defaultRpcPort));
        } else if (getRpcPort() == getApiPort()) {
            setApiPort(((Integer) ConfigKey.API_PORT.getDefaultValue()).intValue());
            Logging.logMessage(Logging.LEVEL_WARN, this, "Port collision for %s and rpc.port! Changed %s to %d. Please check your configuration file.", ConfigKey.API_PORT.getPropertyString(), ConfigKey.API_PORT.getPropertyString(), ConfigKey.API_PORT.getDefaultValue());
        }
        // Unlike the collisions above, an API port equal to the secure port is not repaired;
        // validation fails and the caller gets false.
        if (getApiPort() == getApiSecurePort()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Port collision for " + ConfigKey.API_PORT + " and " + ConfigKey.API_SECURE_PORT + "! Please check your configuration file.");
            return false;
        }
        if (!checkSslProperties(ConfigKey.API_PKCS12, ConfigKey.API_CA, ConfigKey.API_CERT, ConfigKey.API_KEY)) {
            return false;
        }
        // A redirect setting without usable TLS values is only logged at info level and does not
        // fail validation.
        if (isApiRedirectToHttps() && !isApiUsingSSL()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "HTTPs has not been configured. The parameter '%s' has no effect.", ConfigKey.API_REDIRECT_TO_HTTPS.getPropertyString());
        }
        return true;
    }

    public int getApiPort() {
        return ((Integer) getValue(ConfigKey.API_PORT)).intValue();
    }

    public int getApiSecurePort() {
        return ((Integer) getValue(ConfigKey.API_SECURE_PORT)).intValue();
    }

    public InetAddress[] getApiAddresses() {
        return (InetAddress[]) getValue(ConfigKey.API_ADDRESSES);
    }

    public boolean isApiRedirectToHttps() {
        return ((Boolean) getValue(ConfigKey.API_REDIRECT_TO_HTTPS)).booleanValue();
    }

    /**
     * True only when a CA is set and either a PKCS12 bundle or both a certificate and a key are
     * set; null and empty strings both count as unset.
     */
    public boolean isApiUsingSSL() {
        return (Strings.isNullOrEmpty(getApiCa()) || (Strings.isNullOrEmpty(getApiPkcs12()) && (Strings.isNullOrEmpty(getApiCert()) || Strings.isNullOrEmpty(getApiKey())))) ? false : true;
    }

    /**
     * Passes all four TLS values as they are, unset ones included, together with the server role.
     */
    public SslOptions createApiSslOptions() {
        return SslOptions.create(getApiCa(), getApiPkcs12(), getApiCert(), getApiKey(), SslRole.SERVER);
    }

    private String getApiPkcs12() {
        return (String) getValue(ConfigKey.API_PKCS12);
    }

    private String getApiCa() {
        return (String) getValue(ConfigKey.API_CA);
    }

    private String getApiCert() {
        return (String) getValue(ConfigKey.API_CERT);
    }

    private String getApiKey() {
        return (String) getValue(ConfigKey.API_KEY);
    }

    private void setApiPort(int i) {
        setValue(ConfigKey.API_PORT, Integer.valueOf(i));
    }
}
