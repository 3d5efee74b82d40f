package com.peldavik.common.authorization;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMTServiceClient;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The users and access keys of the registry's user database, for a service that authenticates
 * requests with them (the S3 gateway): fetched on start and again at every refresh interval. Each
 * refresh fills a new store and then replaces the old one, so lookups never see a half-filled store;
 * until the first refresh succeeds, every lookup finds nothing.
 */
public class RegistryAuthenticator implements CredentialStore {

    private static final TimeConstant refreshInterval =
            new TimeConstant("registryAuthenticator.refreshInterval", 10L, TimeUnit.SECONDS);

    private final String serviceUuid;
    private final ScheduledExecutorService executor;
    private final USERMGMTServiceClient client;
    /**
     * This is volatile so request threads see each new store as soon as it is swapped in. It
     * starts empty, so lookups find nothing until the first refresh.
     */
    private volatile CredentialStore2 store = new CredentialStore2();
    /**
     * Released by the first successful refresh. Later countDowns change nothing.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    public RegistryAuthenticator(String serviceUuid, ScheduledExecutorService executor,
            USERMGMTServiceClient client) {
        this.serviceUuid = serviceUuid;
        this.executor = executor;
        this.client = client;
    }

    public void start() {
        // The first fetch runs at once. Each later one starts a full interval after the previous
        // one ended, so refreshes never overlap.
        executor.scheduleWithFixedDelay(this::refresh, 0, refreshInterval.getInMs(), TimeUnit.MILLISECONDS);
    }

    /** Blocks until the users have been fetched once. */
    public void awaitReady() {
        // Never returns if no refresh ever succeeds.
        Uninterruptibles.awaitUninterruptibly(ready);
    }

    private void refresh() {
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            CredentialStore2 fresh = new CredentialStore2();
            for (USERDATAMODEL.UserConfiguration user : client.getUsers(
                    USERMGMT.GetUsersRequest.getDefaultInstance()).getUserConfigurationList()) {
                fresh.update(user);
            }
            // The store is swapped in only once it is fully filled. A failed fetch leaves the old
            // store in place.
            store = fresh;
            ready.countDown();
        } catch (Exception e) {
            // The blocking client throws the error response undeclared; the old users stay in use.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Service %s could not refresh the users of the registry: %s",
                    serviceUuid, e);
        }
    }

    @Override
    public byte[] getSecretHash(ByteString accessKeyId) throws AccessDeniedException {
        // Each call reads the store anew, so two calls in one request may see different stores
        // across a refresh.
        return store.getSecretHash(accessKeyId);
    }

    @Override
    public ByteString getSecretAccessKey(ByteString accessKeyId) throws AccessDeniedException {
        return store.getSecretAccessKey(accessKeyId);
    }

    @Override
    public RPC.UserCredentials getCredentials(ByteString accessKeyId) {
        return store.getCredentials(accessKeyId);
    }

    @Override
    public USERDATAMODEL.UserConfiguration getUserConfiguration(ByteString userId) {
        return store.getUserConfiguration(userId);
    }

    @Override
    public USERDATAMODEL.UserConfiguration getUserConfigurationByAccessKey(ByteString accessKeyId) {
        return store.getUserConfigurationByAccessKey(accessKeyId);
    }

    @Override
    public Collection getAllUserConfigurations() {
        return store.getAllUserConfigurations();
    }

    @Override
    public UserEntry getUserEntry(ByteString accessKeyId) {
        return store.getUserEntry(accessKeyId);
    }
}
