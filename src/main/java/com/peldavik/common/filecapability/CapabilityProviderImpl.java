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
 * registry keeps (its SECRETS table) and hands out with getSharedSecrets. The secret is fetched on
 * the executor, first at once and then at every refresh interval (the service's RPC client may
 * start only after construction); signing waits until the first fetch has answered, and a failed
 * refresh keeps the secret in use.
 */
public class CapabilityProviderImpl implements CapabilitySigner {

    private static final String ALGORITHM = "HmacSHA256";

    private static final TimeConstant refreshInterval =
            new TimeConstant("capability.sharedSecretRefreshInterval", 60L, TimeUnit.SECONDS);

    private final DIRREGISTRYServiceClient registry;
    /**
     * Volatile, so awaitKey can read it without the lock once a key has been set.
     */
    private volatile SecretKeySpec key;

    public CapabilityProviderImpl(DIRREGISTRYServiceClient registry, ScheduledExecutorService executor) {
        this.registry = registry;
        // The first fetch runs at once on the executor, and the constructor does not wait for it.
        // With a fixed delay, a slow fetch pushes the later ones back.
        executor.scheduleWithFixedDelay(this::refresh, 0,
                refreshInterval.getInMs(), TimeUnit.MILLISECONDS);
    }

    private SecretKeySpec fetchKey() {
        ByteString secret = registry.getSharedSecrets(
                DIRREGISTRY.GetSharedSecretsRequest.getDefaultInstance()).getSecrets().getSecret();
        return new SecretKeySpec(secret.toByteArray(), ALGORITHM);
    }

    private void refresh() {
        try {
            SecretKeySpec fetched = fetchKey();
            // The key is set and waiters notified under the monitor, so a caller in awaitKey
            // cannot miss the notify between its check and its wait.
            synchronized (this) {
                key = fetched;
                notifyAll();
            }
        } catch (Exception e) {
            // The blocking client throws the error response undeclared; the old secret stays in use.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not refresh the shared secret from the registry: %s", e);
        }
    }

    /**
     * Lombok rethrows InterruptedException and the crypto exceptions without declaring them.
     */
    @Override
    @SneakyThrows
    public ByteString sign(ByteString data) {
        // A Mac is not thread-safe, so each call gets its own.
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(awaitKey());
        return ByteString.copyFrom(mac.doFinal(data.toByteArray()));
    }

    private SecretKeySpec awaitKey() throws InterruptedException {
        SecretKeySpec current = key;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            // The loop guards against spurious wakeups. There is no timeout, so sign blocks until
            // a fetch succeeds.
            while (key == null) {
                wait();
            }
            return key;
        }
    }
}
