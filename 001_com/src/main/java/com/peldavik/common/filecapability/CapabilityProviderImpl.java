package com.peldavik.common.filecapability;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import lombok.SneakyThrows;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs file access capabilities with the secret the services of a cluster share, which the
 * registry keeps (its SECRETS table) and hands out with getSharedSecrets. The secret is fetched
 * once at construction, so signing works from the start, and again at every refresh interval; a
 * failed refresh keeps the secret in use.
 */
public class CapabilityProviderImpl implements CapabilitySigner {

    private static final String ALGORITHM = "HmacSHA256";

    private static final TimeConstant refreshInterval =
            new TimeConstant("capability.sharedSecretRefreshInterval", 60L, TimeUnit.SECONDS);

    private final DIRREGISTRYServiceClient registry;
    private volatile SecretKeySpec key;

    public CapabilityProviderImpl(DIRREGISTRYServiceClient registry, ScheduledExecutorService executor) {
        this.registry = registry;
        this.key = fetchKey();
        executor.scheduleWithFixedDelay(this::refresh, refreshInterval.getInMs(),
                refreshInterval.getInMs(), TimeUnit.MILLISECONDS);
    }

    private SecretKeySpec fetchKey() {
        ByteString secret = registry.getSharedSecrets(
                DIRREGISTRY.GetSharedSecretsRequest.getDefaultInstance()).getSecrets().getSecret();
        return new SecretKeySpec(secret.toByteArray(), ALGORITHM);
    }

    private void refresh() {
        try {
            key = fetchKey();
        } catch (Exception e) {
            // The blocking client throws the error response undeclared; the old secret stays in use.
            Logging.logMessage(4, this, "Could not refresh the shared secret from the registry: %s", e);
        }
    }

    @Override
    @SneakyThrows
    public ByteString sign(ByteString data) {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(key);
        return ByteString.copyFrom(mac.doFinal(data.toByteArray()));
    }
}
