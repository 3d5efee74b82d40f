package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.flease.CellStore;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.FleaseThread;
import com.peldavik.flease.FleaseThread2;
import com.peldavik.flease.Lease;
import com.peldavik.flease.LeaseStatusListener;
import com.peldavik.flease.Membership;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.flease.message.Message2;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.DeviceAccess;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageBatchRequest;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageBatchRequest.FleaseMessageWithSender;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

/**
 * Flease instance of a single device.
 *
 * Delegates to either a dedicated flease thread or a stage registered with a
 * shared one, and forwards lease status changes to the registered listener.
 */
public class DeviceFleaseManager implements FleaseService {

    // lease timeout
    private final static TimeConstant leaseTimeout =
            new TimeConstant("osd.flease.lease_timeout", 15, TimeUnit.SECONDS);

    // dmax
    private final static TimeConstant dMax =
            new TimeConstant("osd.flease.dmax", 1, TimeUnit.SECONDS);

    // timeout of a flease message
    public static final TimeConstant messageTimeout = new TimeConstant(
            "osd.flease.message_timeout", 800, TimeUnit.MILLISECONDS);

    // number of retries
    private final static IntegerConstant retryCount =
            new IntegerConstant("osd.flease.retries", 4);

    // whether learn messages are sent
    private final static BooleanConstant sendLearnMessages =
            new BooleanConstant("data.flease.sendLearnMessages", true);

    // the flease implementation all calls are delegated to
    private FleaseService delegate;

    // receives the lease status changes
    volatile LeaseStatusListener listener;

    // resolves the sender device ids of received messages
    private final ReplicaStateTable addressResolver;

    // back link to the device
    private final DeviceAccess deviceContext;

    // shared flease thread this device is registered with, if any
    private FleaseThread2 transportFactory;

    // dedicated flease thread of this device, if any
    private FleaseThread transport;

    private final static LatencyMetric processingLatency =
            new LatencyMetric("/data/flease/status_change_processing_latency",
                    "Latency histogram of status listener notification"
                            + " processing durations",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    private final LeaseStatusListener callback;

    /**
     * Ctor that registers the device with a shared flease thread.
     * @param deviceContext
     *            of this device.
     * @param cellReservationName
     * @param addressResolver
     *            resolves senders to their rpc targets
     * @param resolver
     *            the rule resolver.
     * @param transport
     *            the shared flease thread.
     * @param cellStore
     *            the cellstore.
     * @throws IOException
     */
    public DeviceFleaseManager(DeviceAccess deviceContext,
            String cellReservationName,
            ReplicaStateTable addressResolver,
            MessageSender resolver,
            FleaseThread2 transport,
            CellStore cellStore)
                    throws IOException {
        // The private ctor must run first because it creates callback, which registerStage
        // receives.
        this(deviceContext, addressResolver);
        this.transportFactory = transport;

        // register in the delegate
        this.delegate = transport.registerStage(deviceContext.getConfig(), resolver,
                cellReservationName, sendLearnMessages.get(), cellStore, callback);
    }

    /**
     * Ctor that creates a dedicated flease thread for the device.
     * @param deviceContext
     *            of this device.
     * @param cellReservationName
     * @param addressResolver
     *            resolves senders to their rpc targets
     * @param resolver
     *            the rule resolver.
     * @param watchDogRegistry
     *            the flease thread is registered here.
     * @param cellStore
     *            the cellstore.
     * @throws IOException
     */
    public DeviceFleaseManager(DeviceAccess deviceContext,
            String cellReservationName,
            ReplicaStateTable addressResolver,
            MessageSender resolver,
            WatchdogRegistry watchDogRegistry,
            CellStore cellStore)
                    throws IOException {
        this(deviceContext, addressResolver);

        // Times are narrowed to int milliseconds; for example, the 15 s lease timeout becomes
        // 15000.
        final FleaseConfig config = new FleaseConfig((int) leaseTimeout.getInMs(),
                (int) dMax.getInMs(), (int) messageTimeout.getInMs(),
                deviceContext.getConfig(), deviceContext.getConfig().toString(),
                retryCount.get(), sendLearnMessages.get(), 0, "D-");

        // create a new thread
        transport = new FleaseThread(config,
                cellReservationName, resolver, false, cellStore, callback);
        this.delegate = transport;

        // The dedicated thread is registered under this device's id.
        watchDogRegistry.register(deviceContext.getConfig().getDeviceId(), transport);
    }

    private DeviceFleaseManager(DeviceAccess deviceContext,
            ReplicaStateTable addressResolver) {
        this.deviceContext = deviceContext;
        this.addressResolver = addressResolver;

        // Latency samples are tagged per device, so each manager gets its own metric instance.
        final LatencyMetricInstance m = processingLatency.instanceFor(
                "device-id=" + deviceContext.getConfig().getDeviceId());

        // The listener itself is not passed on. Notifications go through the guard, which reads
        // the volatile listener each time, so it can be set after construction.
        this.callback = new GuardedCallback(this, m);
    }

    @Override
    public Membership getDeviceKey() {
        return delegate.getDeviceKey();
    }

    /**
     * Uses the same timing constants as the dedicated-thread ctor, so both modes behave alike.
     */
    public static FleaseThread2 createDefaultConfig() {
        return new FleaseThread2((int) leaseTimeout.getInMs(),
                (int) dMax.getInMs(), (int) messageTimeout.getInMs(),
                retryCount.get(), "D-");
    }

    public void start() {
        // With a shared thread there is nothing to start here.
        if (transport != null) {
            transport.start();
        }
    }

    /**
     * transport is null only for the shared-thread ctor, which set transportFactory instead.
     */
    public void shutdown() {
        // delegate shutdown
        if (transport == null) {
            transportFactory.unregisterStage(getDeviceKey());
        } else {
            transport.shutdown();
        }
    }

    /**
     * Lease changes that arrive before this is called are dropped by the guard.
     */
    public void setListener(LeaseStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Process a flease msg from a remote instance.
     *
     * @param request
     *            the msg.
     */
    public void onFleaseMessage(FleaseMessageRequest request) {
        assert request.getDeviceId()
                == deviceContext.getConfig().getDeviceId();

        // Messages for an unavailable device are dropped without any log entry.
        if (!deviceContext.isAvailable()) {
            return;
        }

        // Any failure, including sender resolution, is logged and the message dropped. Nothing
        // propagates to the caller.
        try {
            final Message2 msg = new Message2(request.getFleaseMessage(),
                    addressResolver.resolve(request.getSenderDeviceIdBytes()),
                    deviceContext.getConfig());
            enqueueMessage(msg);

            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "received flease msg from: %s", request.getSenderDeviceId());
            }
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    /**
     * Process a batch of flease msgs from a remote instance.
     *
     * @param request
     *            the msgs.
     */
    public void onFleaseMessageBatch(FleaseMessageBatchRequest request) {
        assert request.getDeviceId()
                == deviceContext.getConfig().getDeviceId();

        if (!deviceContext.isAvailable()) {
            return;
        }

        // One unresolvable sender aborts the whole batch. Since enqueueBatch runs only after the
        // loop, none of the batch is enqueued.
        try {
            // Presized to the request's message count.
            final Collection<Message2> msgs = new ArrayList<>(
                    request.getFleaseMessagesCount());

            for (FleaseMessageWithSender msg : request.getFleaseMessagesList()) {
                msgs.add(new Message2(msg.getFleaseMessage(),
                        addressResolver.resolve(msg.getSenderDeviceId()),
                        deviceContext.getConfig()));
            }
            enqueueBatch(msgs);

            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "received %d flease msgs", msgs.size());
            }
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    /*
     * --------------------------------------------------------------------------
     *
     * delegated methods.
     *
     * --------------------------------------------------------------------------
     */

    @Override
    public Lease acquireLease(ByteString key) {
        return delegate.acquireLease(key);
    }

    @Override
    public void enqueueLeaseList(ByteString tableKeyBytes,
            List entries) {
        delegate.enqueueLeaseList(tableKeyBytes, entries);
    }

    @Override
    public void enqueueSetting(ByteString paxosKeyBytes,
            boolean proposed, Callback callback) {
        delegate.enqueueSetting(paxosKeyBytes, proposed, callback);
    }

    @Override
    public void enqueueToggle(boolean toggleToAcquire, Callback callback) {
        delegate.enqueueToggle(toggleToAcquire, callback);
    }

    @Override
    public void enqueueLeaseRemoval(ByteString tableKey,
            List paxosKeyPrefixes) {
        delegate.enqueueLeaseRemoval(tableKey, paxosKeyPrefixes);
    }

    @Override
    public void logCellStatus(ByteString key) {
        delegate.logCellStatus(key);
    }

    @Override
    public SortedMap snapshotLeases() throws InterruptedException {
        return delegate.snapshotLeases();
    }

    @Override
    public String describeLease(ByteString key) {
        return delegate.describeLease(key);
    }

    @Override
    public void enqueueMessage(Message2 message) {
        delegate.enqueueMessage(message);
    }

    @Override
    public void enqueueBatch(Collection messages) {
        delegate.enqueueBatch(messages);
    }

    @Override
    public void flushState() {
        delegate.flushState();
    }

    @Override
    public int getLeaseCount() {
        return delegate.getLeaseCount();
    }
}
