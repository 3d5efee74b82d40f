/*
 * Runs a command-line load test against the primary metadata device of one volume. runLoadTest
 * resolves the volume by name or UUID and polls until the volume has a primary device. It looks up
 * that device's address through the registry, opens numClients RPC clients to it, runs one warm-up
 * worker and then workerThreads MetadataLoadWorker threads that share the clients round-robin. It
 * prints throughput and a latency histogram. The generator is passed to each worker, and
 * recordLatency counts latencies into shared atomic buckets. main parses six arguments and exits
 * with 0 on success or 1 on a usage error or any exception.
 */
package com.peldavik.metadata.utils;

import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.RESOLVER;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.AcceptAllAddressFilter;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.metadata.MetadataLowLevelService;
import com.peldavik.proto.DIRVOLUMES.GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RESOLVER.ResolveTargetRequest;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.DirectRpcChannel;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcClientBuilder;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MetadataLoadGenerator {

    final MetadataLowLevelService metadataStore;

    /**
     * There is one counter per bound plus an overflow bucket, which makes nine counters.
     */
    private final AtomicLong[] latencyCounts;
    /**
     * The bounds are inclusive upper limits in microseconds and must stay ascending, because
     * recordLatency scans them in order.
     */
    private static final long[] BUCKET_BOUNDS_MICROS = { 100, 200, 500, 1000, 5_000, 10_000,
            50_000, 100_000 };

    public MetadataLoadGenerator() {
        this.latencyCounts = new AtomicLong[BUCKET_BOUNDS_MICROS.length
                + 1];
        for (int i = 0; i < latencyCounts.length; i++) {
            latencyCounts[i] = new AtomicLong();
        }
        this.metadataStore = null;
    }

    public MetadataLoadGenerator(MetadataLowLevelService metadataStore) {
        this.latencyCounts = new AtomicLong[BUCKET_BOUNDS_MICROS.length
                + 1];
        for (int i = 0; i < latencyCounts.length; i++) {
            latencyCounts[i] = new AtomicLong();
        }
        this.metadataStore = metadataStore;
    }

    @SneakyThrows
    public void runLoadTest(ChannelFactory channelFactory,
            String volumeUuid, int numClients, int workerThreads,
                                             int numRequestsPerThread, String operationTypeStr) {
        DIRVOLUMESServiceClient volumeClient = new
                com.peldavik.registry.service.RegistryClientFactory(
                channelFactory).createVolumesClient(RetryOptions.RetryBehavior.INTERACTIVE);
        // The loop first resolves the argument as a volume name. On an IOException it treats the
        // argument as a UUID and checks that such a volume exists, waiting 5 s and retrying if
        // none does.
        while (true) {
            // check volume and resolve volume
            try {
                String resolvedUuid = volumeClient.resolveVolumeName(
                        DIRVOLUMES.ResolveVolumeNameRequest
                                .newBuilder().setName(volumeUuid)
                                .build()).getVolumeUuid();
                System.out.println("Successfully resolved volume '"
                        + volumeUuid + "' to UUID " + resolvedUuid + ".");
                // Every later request uses the resolved UUID.
                volumeUuid = resolvedUuid;
            } catch (Exception e) { // the client throws its PBRPCException (an IOException) undeclared (sneaky)
                // Only IOExceptions mean the name did not resolve; anything else is rethrown,
                // undeclared through SneakyThrows.
                if (!(e instanceof IOException)) throw e;
                // Assuming that the given parameter is already a volume uuid
                if (volumeClient.getVolumes(DIRVOLUMES.GetVolumesRequest
                        .newBuilder().addUuid(volumeUuid).build())
                        .getVolumeCount() == 0) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "No volume found with name or UUID '%s'.",
                            volumeUuid);
                    Thread.sleep(5_000);

                    // try again
                    continue;
                }
                System.out.println("Found volume with UUID '"
                        + volumeUuid + "'.");
            }
            // break the loop
            break;
        }

        // get the primary!
        long primaryId = 0;
        // The loop polls the registry once a second until the volume reports a nonzero primary
        // device id, since 0 means there is no primary yet.
        do {
            primaryId = volumeClient
                    .getVolumes(
                            DIRVOLUMES.GetVolumesRequest.newBuilder().addUuid(volumeUuid).build())
                    .getVolume(0)
                    .getDynamicInfo()
                    .getPrimaryDeviceId();
            if (primaryId == 0) {
                System.out.println("Waiting for primary for volume " + volumeUuid + "... ");
                Thread.sleep(1000);
            }
        } while (primaryId == 0);

        System.out.println("Primary device ID is " + primaryId);

        // The target string has the form "metadata_device:<id>", for example "metadata_device:7"
        // for primary id 7.
        RESOLVER.ResolveTargetRequest request =
                RESOLVER.ResolveTargetRequest.newBuilder()
                        .setTarget("metadata_device:" + primaryId)
                        .setResolveForClient(true)
                        .build();
        List<RESOLVER.NetworkEndpoint> addrList =
                new com.peldavik.registry.service.RegistryClientFactory(
                        channelFactory)
                        .createRegistryResolverClient(RetryOptions.RetryBehavior.INTERACTIVE)

                        .resolveTarget(request)
                        .getAddressList();

        // Only the first address returned is used.
        String primaryIP = addrList.get(0).getIp();
        int primaryPort = addrList.get(0).getPort();

        RpcClient[] rpcClient = new RpcClient[numClients];
        DirectRpcChannel[] rpcChannel = new DirectRpcChannel[numClients];
        // Each client gets its own name, "rpcc0", "rpcc1" and so on, and is started before any
        // worker uses its channel.
        for (int i = 0; i < numClients; i++) {
            // one RPC client and channel to the primary per simulated client
            rpcClient[i] = new RpcClient(null, 30_000,
                    30_000, 10_000,
                    64, "rpcc" + i,
                    ThreadHook.DEFAULT,
                    new AcceptAllAddressFilter());
            rpcChannel[i] = new DirectRpcChannel(rpcClient[i],
                    new InetSocketAddress(primaryIP, primaryPort));
            rpcClient[i].start();
        }

        // With numClients 0 there is no channel, so the warm-up worker, like the main workers,
        // gets a null client.
        MRCLOWLEVELServiceClient warmupClient = (rpcChannel.length == 0 ? null :
                new MRCLOWLEVELServiceClient(rpcChannel[0]));

        // Warm-up for 20_000 requests with a single thread
        System.out.println("Starting '" + operationTypeStr + "' load test...");
        final int warmupRequestsPerThread = 20_000;
        // The operation name is upper-cased before valueOf, so "getattr" works. An unknown name
        // throws IllegalArgumentException, which main catches, and the program exits with 1.
        MetadataLoadWorker warmupWorker = new MetadataLoadWorker(this,
                workerThreads, OperationType.valueOf(operationTypeStr.toUpperCase()),
                warmupClient, warmupRequestsPerThread, volumeUuid);
        Stopwatch warmupStopwatch = Stopwatch.createStarted();

        warmupWorker.start();
        warmupWorker.awaitFinished();
        warmupWorker.join();
        warmupStopwatch.stop();

        // Throughput here is 20,000 requests divided by the elapsed milliseconds, times 1000; for
        // example, 4,000 ms gives 5,000 requests per second.
        System.out.println("Warm-up: Requests per second: " + ((double) warmupRequestsPerThread /
                warmupStopwatch.elapsed(TimeUnit.MILLISECONDS) * 1000.0));
        // A 5 s pause separates the warm-up from the measured run.
        Thread.sleep(5000);


        MetadataLoadWorker[] worker = new MetadataLoadWorker[workerThreads];
        for (int i = 0; i < worker.length; i++) {
            // Worker i uses channel i mod numClients; with 3 clients and 5 threads the workers use
            // channels 0, 1, 2, 0, 1.
            worker[i] = new MetadataLoadWorker(this, i,
                    OperationType.valueOf(operationTypeStr.toUpperCase()),
                    rpcChannel.length == 0 ? null : new
                            MRCLOWLEVELServiceClient(rpcChannel[i % rpcChannel.length]),
                    numRequestsPerThread,
                    volumeUuid);
        }

        Stopwatch executeStopwatch = Stopwatch.createStarted();
        for (int i = 0; i < worker.length; i++) {
            worker[i].start();
        }
        for (int i = 0; i < worker.length; i++) {
            worker[i].awaitFinished();
        }
        executeStopwatch.stop();

        // Total requests are numRequestsPerThread times the number of workers; for example, 1,000
        // × 4 finishing in 2,000 ms prints 2,000.
        System.out.println("Execute: Requests per second: " + ((double) numRequestsPerThread
                * worker.length / executeStopwatch.elapsed(TimeUnit.MILLISECONDS) * 1000.0));

        // Each bucket is printed from the previous bound plus 1 up to its own bound, for example
        // "101 µs - 200 µs". The last bucket is open-ended.
        for (int i = 0; i < latencyCounts.length; i++) {
            long from = (i == 0 ? 0 : BUCKET_BOUNDS_MICROS[i - 1] + 1);
            long to = (i == BUCKET_BOUNDS_MICROS.length ? -1 :
                    BUCKET_BOUNDS_MICROS[i]);
            System.out.println(
                    from + " µs - " + (to == -1 ? "∞" : to) + " µs: " + latencyCounts[i].get());
        }
    }

    /**
     * The arguments are, in order: registry, volume name or UUID, client count, thread count,
     * requests per thread and operation.
     */
    public static void main(String[] args) {
        if (args.length != 6) {
            System.out
                    .println("usage: MetadataLoadGenerator <registry> <volume-uuid-or-name>"
                                    + " <num-clients>"
                                    + " <num-threads>"
                                    + " <num-requests-per-thread>" + " " + Joiner.on("|").join(OperationType.values
                            ()));
            System.exit(1);
        }

        final String registry = args[0];
        final String volumeUuid = args[1];
        final int numClients = Integer.parseInt(args[2]);
        final int workerThreads = Integer.parseInt(args[3]);
        final int numRequestsPerThread = Integer.parseInt(args[4]);

        final String operationTypeStr = args[5];

        Logging.startLoggingForTests(Logging.LEVEL_INFO);

        final ChannelFactoryManager channelFactoryManager;
        try {
            channelFactoryManager = new RpcClientBuilder().setRegistryAddresses(
                    new String[] { registry }).setClientFactory(
                    new AcceptAllAddressFilter()).build();
            channelFactoryManager.start();

            MetadataLoadGenerator loadGenerator = new MetadataLoadGenerator(null);
            loadGenerator.runLoadTest(channelFactoryManager.getDefaultChannelFactory(), volumeUuid,
                    numClients, workerThreads, numRequestsPerThread, operationTypeStr);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Each latency goes into the first bucket whose bound is at least the given value. For
     * example, 150 µs passes 100 but not 200, so it lands in bucket 1; exactly 100 lands in bucket
     * 0; and 200,000 falls past every bound into overflow bucket 8.
     */
    final void recordLatency(long l) {
        int i = 0;
        while ((i < BUCKET_BOUNDS_MICROS.length) && (l > BUCKET_BOUNDS_MICROS[i])) {
            i++;
        }
        latencyCounts[i].incrementAndGet();
    }
}
