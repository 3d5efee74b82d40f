/*
 * Keeps the name-service id and secret for this registry, loads or builds them, stores them in the
 * system configuration, and publishes the registry's RPC address under that id. The fields
 * qnsConfig and configSaved are shared state. createQnsRecord replaces the config and clears
 * configSaved. syncQnsConfig, run from setSystemConfigStore and getQnsClient, either saves an
 * unsaved config or loads one from the store, and retries on later calls after a failure. After
 * publishing, createQnsRecord blocks until the name resolves through DNS, and ensureS3Hostname
 * derives a default S3 hostname from the same id.
 */
package com.peldavik.registry;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.Resolver;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.PeldavikNameServiceConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.service.ServiceRegistrar;
import com.peldavik.rpc.resolver.ResolverConfig;
import com.peldavik.common.ClusterInfo;
import com.peldavik.util.UnitFormatter;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.eclipse.jetty.client.HttpClient;

/** Handles Peldavik Name Service registration. */
public class QnsRegistration {
    /**
     * Default limits for waitForQnsResolvable: give up after five minutes and poll every ten
     * seconds, which allows roughly thirty failed lookups before the exception.
     */
    private static final TimeConstant qnsUpdateTimeLimit = new TimeConstant("registry.qnsUpdateTimelimit", 5L, TimeUnit.MINUTES);
    private static final TimeConstant qnsUpdateCheckInterval = new TimeConstant("registry.qnsUpdateCheckInterval", /* 10 sec */10L, TimeUnit.SECONDS);

    /**
     * Defaults to the shared Resolver instance; the package-private setters below let the resolver
     * and the client be replaced.
     */
    private Resolver netContext = Resolver.getInstance();
    private ConfigurationSource systemConfigStore;
    private QnsEntry qnsClient;
    /**
     * Volatile, so each read sees the latest reference written by any thread; null until it is
     * loaded from the store or built by createQnsRecord.
     */
    private volatile PeldavikNameServiceConfig qnsConfig;
    /**
     * True when qnsConfig matches what the store holds, either because it was loaded from there or
     * because saveQnsConfig wrote it; false marks a pending save.
     */
    private boolean configSaved;

    public QnsRegistration(HttpClient httpClient) {
        qnsClient = new QnsEntry(httpClient);
    }

    public void setSystemConfigStore(ConfigurationSource systemConfigStore) {
        assert systemConfigStore != null;
        this.systemConfigStore = systemConfigStore;
        // Attempts a load or a pending save right away; the result is ignored here, and failures
        // are retried on later calls.
        syncQnsConfig();
    }

    void setNetContext(Resolver netContext) {
        this.netContext = netContext;
    }

    void setQnsClient(QnsEntry qnsClient) {
        this.qnsClient = qnsClient;
    }

    /** @return true if a complete qnsConfig is available */
    private boolean syncQnsConfig() {
        // An unsaved config takes priority over loading, so a config built by createQnsRecord is
        // never overwritten by the stored one. If no store is set yet, the save attempt throws, is
        // caught below, and is retried on a later call.
        if (qnsConfig != null && !configSaved) {
            try {
                saveQnsConfig();
            } catch (Exception e) {
                logMessage(
                    LEVEL_INFO,
                    this,
                    "Could not store created QNS config, will retry later: ",
                    e.toString());
            }
        } else if (qnsConfig == null && systemConfigStore != null) {
            try {
                // A config read from the store counts as saved; if the load throws, qnsConfig
                // stays null and the next call tries again.
                this.qnsConfig = systemConfigStore.getQnsConfig();
                configSaved = true;
            } catch (ErrorResponseException e) {
                logMessage(
                    LEVEL_INFO,
                    this,
                    "Could not load QNS config, will retry later: ",
                    e.toString());
            }
        }
        // Completeness is checked even after a failed save, so a freshly built config is usable
        // before it has been persisted.
        return isConfigComplete();
    }

    private static PeldavikNameServiceConfig buildQnsConfig(
        String qnsId, String configuredQnsSecret) {
        assert !Strings.isNullOrEmpty(qnsId);
        String qnsSecret;
        if (Strings.isNullOrEmpty(configuredQnsSecret)) {
            // Generate a random qns secret
            final SecureRandom random = new SecureRandom();
            // 130 random bits written in base 32 give at most 26 characters, because each base-32
            // digit carries 5 bits; only the id is logged, never the generated secret.
            qnsSecret = new BigInteger(130, random).toString(32);
            logMessage(
                LEVEL_INFO,
                QnsRegistration.class,
                "Configured QNS registration with id %s and generated secret",
                qnsId);
        } else {
            qnsSecret = configuredQnsSecret;
            logMessage(
                LEVEL_INFO,
                QnsRegistration.class,
                "Configured QNS registration with id %s and secret from registry.cfg",
                qnsId);
        }
        return PeldavikNameServiceConfig.newBuilder().setId(qnsId).setSecret(qnsSecret).build();
    }

    /**
     * Persists the configuration in DB (in SystemConfiguration).
     *
     * @throws ErrorResponseException if saving the configuration failed
     */
    private void saveQnsConfig() throws ErrorResponseException {
        assert qnsConfig != null;
        assert !configSaved;
        // Read-modify-write of the whole system configuration: only the name-service part is
        // replaced, and every other setting is carried over from the current state.
        final SystemConfiguration systemConfig =
            systemConfigStore.getSystemConfiguration(null).toBuilder()
            .setQnsConfig(qnsConfig).build();
        systemConfigStore.setSystemConfiguration(systemConfig);
        // Set only after the write returns, so a write that throws leaves configSaved false and
        // syncQnsConfig retries.
        configSaved = true;

        logMessage(LEVEL_INFO, this, "Saved QNS config to System Configuation");
    }

    boolean isConfigComplete() {
        // Protobuf string getters return an empty string when a field is unset, so both id and
        // secret must be non-empty, not merely present.
        return qnsConfig != null && !qnsConfig.getId().isEmpty() && !qnsConfig.getSecret().isEmpty();
    }

    /**
     * Get Peldavik Name Service (QNS) client if configured successfully, otherwise return null.
     *
     * @return QNS client or null if no valid configuration exists.
     */
    public QnsEntry getQnsClient() {
        if (!syncQnsConfig()) {
            return null;
        }
        // Pushes the current config on every call, so a config replaced by createQnsRecord reaches
        // the shared client.
        qnsClient.setConfig(qnsConfig);
        return qnsClient;
    }

    public String getQnsId() {
        // Requires a config to be present, for example after getQnsClient returned non-null or
        // after createQnsRecord ran.
        return qnsConfig.getId();
    }

    /**
     * SneakyThrows lets the checked exceptions from address resolution, publishing and
     * waitForQnsResolvable escape without being declared.
     */
    @SneakyThrows
    public void createQnsRecord(RegistryConfig registryConfig) throws AccessDeniedException {
        // Replaces any loaded config; configSaved is reset so that syncQnsConfig persists the
        // new config.
        qnsConfig = buildQnsConfig(registryConfig.getQnsId(), registryConfig.getQnsSecret());
        // The new config is not saved here; it is persisted on the next syncQnsConfig call.
        configSaved = false;
        InetAddress publicIP = null;
        List<NetworkEndpoint> allLocalAddresses = new ArrayList<>();
        try {
            publicIP = ServiceRegistrar.resolveAddresses(registryConfig.getPublicIpOrBindAddresses(),
                null,
                registryConfig.getUUID().toString(), registryConfig.getRpcPort(), allLocalAddresses);
        } catch (SocketException e) {
            throw new ErrorResponseException(ErrorType.IO_ERROR, e);
        }
        // A loopback public address ends the whole process with status 1 instead of returning to
        // the caller.
        if (publicIP.isLoopbackAddress()) {
            logMessage(
                LEVEL_ERROR,
                this,
                "Refusing to create QNS record with loopback address (127.x.y.z). "
                    + "Please fix your local name resolution so that the hostname is resolved to a non-local "
                    + "IP address. Quitting.");

            // Make sure the log message is written before calling exit().
            Logging.flush();
            System.exit(1);
        }
        final InetSocketAddress rpcAddr =
            new InetSocketAddress(publicIP, registryConfig.getRpcPort());

        qnsClient.setConfig(this.qnsConfig);
        qnsClient.publishAddresses(Collections.singletonList(rpcAddr),
            false);
        waitForQnsResolvable(registryConfig);
    }


    /**
     * Continuously poll DNS resolution of newly created QNS domain until it has been propagated
     * through DNS.
     * <p>
     * Throws exception if DNS does not reply after {@link #qnsUpdateTimeLimit} minutes.
     */
    @SneakyThrows
    private void waitForQnsResolvable(RegistryConfig registryConfig) {
        final String qnsName = qnsConfig.getId() + QnsEntry.DOMAIN_SUFFIX.get();
        long start = Clock.currentTimeMillis();
        final String clusterInfo = ClusterInfo.getNameServer(registryConfig);
        List<InetAddress> ips;
        while ((ips = ResolverConfig.resolve(qnsName,
            clusterInfo, 6, netContext)).isEmpty()) {
            // Elapsed time is checked only after a failed lookup and before sleeping, so the real
            // wait can exceed the limit by one lookup's duration; a successful lookup ends the
            // loop without any check.
            if (Clock.currentTimeMillis() - start > qnsUpdateTimeLimit.getInMs()) {
                throw new Exception(String.format(
                    "Failed to resolve updated QNS after %s",
                    UnitFormatter.formatShortDuration(qnsUpdateTimeLimit.getInMs())));
            }
            logMessage(LEVEL_INFO, this,
                "Check again if updated QNS is resolvable after %s",
                UnitFormatter.formatShortDuration(qnsUpdateCheckInterval.getInMs()));
            Thread.sleep(qnsUpdateCheckInterval.getInMs());
        }
        logMessage(LEVEL_INFO, this, "Created QNS record %s.myquobyte.net with %s",
            qnsConfig.getId(), ips);
    }

    /**
     * Sets the S3 hostname to "s3." + qns id. Only does this if there is no S3Proxy hostname yet.
     *
     * <p>If that fails, we will log the failure, but continue.
     */
    public void ensureS3Hostname() {
        // Without a configuration store there is nothing to read or update, so the method returns
        // without doing anything.
        if (systemConfigStore == null) {
            return;
        }

        try {
            final S3ProxyConfig s3config = systemConfigStore.getS3ProxyConfig();
            // Any existing hostname, whatever its value, leaves the S3 config untouched.
            if (s3config.getHostnameCount() > 0) {
                return;
            }

            S3ProxyConfig newConfig =
                s3config.toBuilder().addHostname("s3." + qnsConfig.getId() + QnsEntry.DOMAIN_SUFFIX.get()).build();
            systemConfigStore.setS3ProxyConfig(newConfig);
        } catch (ErrorResponseException e) {
            logMessage(
                LEVEL_INFO,
                this,
                "Could not set S3 hostname configuration to s3.%s.myquobyte.net",
                qnsConfig.getId());
        }
    }
}
