/*
 * Builds typed RPC clients, and every one of them gets its channel through channel(). channel()
 * asks the ChannelFactory for a channel to REGISTRY_RPC_TARGET with the caller's retry behaviour.
 * Each method call creates a new channel and a new client object. The factory itself keeps nothing
 * but the ChannelFactory, so a client is never handed to two callers. Only createClient and
 * getTimeClient fix the retry behaviour; every other method takes it as an argument.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.TIMESOURCEServiceClient;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcChannel;

/**
 * Creates the clients of the services the registry serves. Every client sends to the registry's
 * replicas (ChannelFactory.REGISTRY_RPC_TARGET) with the given retry behavior; the forms without
 * one retry infinitely.
 */
public class RegistryClientFactory {
    /**
     * Used by the two parameterless methods. Changing it changes the retry behaviour of every
     * caller of those methods at once.
     */
    private static final RetryOptions.RetryBehavior DEFAULT_BEHAVIOR = RetryOptions.RetryBehavior.INFINITELY;

    /**
     * The factory's only state; no channels or clients are held between calls.
     */
    private final ChannelFactory channelFactory;

    public RegistryClientFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /**
     * This is the one place the target is chosen. Whatever the service, its client talks to the
     * registry replicas, so adding a service client only means wrapping this channel.
     */
    private RpcChannel channel(RetryOptions.RetryBehavior retryBehavior) {
        return channelFactory.createChannel(ChannelFactory.REGISTRY_RPC_TARGET, retryBehavior);
    }

    /** The registry's service and device registry, retried infinitely. */
    public DIRREGISTRYServiceClient createClient() {
        // Delegates, so the default registry client is built the same way as one with an explicit
        // behaviour.
        return createRegistryClient(DEFAULT_BEHAVIOR);
    }

    /** The registry's clock, retried infinitely. */
    public TIMESOURCEServiceClient getTimeClient() {
        // There is no parameterized time client, so every time client from this factory uses the
        // default behaviour.
        return new TIMESOURCEServiceClient(channel(DEFAULT_BEHAVIOR));
    }

    public DIRREGISTRYServiceClient createRegistryClient(RetryOptions.RetryBehavior retryBehavior) {
        // Each call asks the ChannelFactory for a separate channel. A caller that needs the client
        // repeatedly should keep it rather than call again.
        return new DIRREGISTRYServiceClient(channel(retryBehavior));
    }

    public DIRVOLUMESServiceClient createVolumesClient(RetryOptions.RetryBehavior retryBehavior) {
        // The behaviour given applies to every call made through this client for its whole life; a
        // different behaviour needs a new client.
        return new DIRVOLUMESServiceClient(channel(retryBehavior));
    }

    public DIRBUCKETSServiceClient createBucketsClient(RetryOptions.RetryBehavior retryBehavior) {
        return new DIRBUCKETSServiceClient(channel(retryBehavior));
    }

    public DIRREPLICATIONServiceClient createDirReplicationClient(RetryOptions.RetryBehavior retryBehavior) {
        return new DIRREPLICATIONServiceClient(channel(retryBehavior));
    }

    public REGISTRYRESOLVERServiceClient createRegistryResolverClient(RetryOptions.RetryBehavior retryBehavior) {
        return new REGISTRYRESOLVERServiceClient(channel(retryBehavior));
    }

    public HEALTHMANAGERServiceClient createHealthManagerClient(RetryOptions.RetryBehavior retryBehavior) {
        // Like the others, this client goes to the registry target, not to a separate
        // health-manager address.
        return new HEALTHMANAGERServiceClient(channel(retryBehavior));
    }

    public MetricsDataSourceServiceClient createMetricsClient(RetryOptions.RetryBehavior retryBehavior) {
        return new MetricsDataSourceServiceClient(channel(retryBehavior));
    }

    public AUTOMATIONServiceClient createAutomationClient(RetryOptions.RetryBehavior retryBehavior) {
        return new AUTOMATIONServiceClient(channel(retryBehavior));
    }

    /** The system configuration, its stream included. */
    public CONFIGURATIONServiceClient createConfigurationClient(RetryOptions.RetryBehavior retryBehavior) {
        // The channel carries the given behaviour, so a long-lived stream's retries follow the
        // caller's choice.
        return new CONFIGURATIONServiceClient(channel(retryBehavior));
    }

    public QUOTAServiceClient createQuotaClient(RetryOptions.RetryBehavior retryBehavior) {
        // The registry's QUOTA service, including the out-of-quota stream it publishes.
        return new QUOTAServiceClient(channel(retryBehavior));
    }

    public ACCOUNTINGServiceClient createAccountingClient(RetryOptions.RetryBehavior retryBehavior) {
        return new ACCOUNTINGServiceClient(channel(retryBehavior));
    }

    public TENANTServiceClient createTenantClient(RetryOptions.RetryBehavior retryBehavior) {
        return new TENANTServiceClient(channel(retryBehavior));
    }

    public CERTIFICATEServiceClient createCertificateClient(RetryOptions.RetryBehavior retryBehavior) {
        // Reached through the same registry target as the other services, with no separate
        // endpoint.
        return new CERTIFICATEServiceClient(channel(retryBehavior));
    }

    public LABELServiceClient createLabelClient(RetryOptions.RetryBehavior retryBehavior) {
        return new LABELServiceClient(channel(retryBehavior));
    }

    public POLICIESServiceClient createPoliciesClient(RetryOptions.RetryBehavior retryBehavior) {
        return new POLICIESServiceClient(channel(retryBehavior));
    }

    public NOTIFICATIONSServiceClient createNotificationsClient(RetryOptions.RetryBehavior retryBehavior) {
        return new NOTIFICATIONSServiceClient(channel(retryBehavior));
    }

    public KEYSTOREServiceClient createKeystoreClient(RetryOptions.RetryBehavior retryBehavior) {
        // Created per call like the others; holding it keeps its channel in use.
        return new KEYSTOREServiceClient(channel(retryBehavior));
    }

    public NETWORKTESTMGMTServiceClient createNetworkTestMgmtClient(RetryOptions.RetryBehavior retryBehavior) {
        return new NETWORKTESTMGMTServiceClient(channel(retryBehavior));
    }

    public USERMGMTServiceClient createUserMgmtClient(RetryOptions.RetryBehavior retryBehavior) {
        // Any new service client added here should follow the same pattern, a fresh client around
        // channel(retryBehavior).
        return new USERMGMTServiceClient(channel(retryBehavior));
    }
}
