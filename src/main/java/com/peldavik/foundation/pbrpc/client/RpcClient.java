/*
 * Multiplexes RPC connections on one NIO selector thread. Callers on any thread use sendRequest,
 * which finds or creates an RpcConnection per ConnectionKey. When the connection asks for it,
 * sendRequest queues a ChannelAction and wakes the selector; availability and restart
 * notifications queue RESET actions the same way. Each run loop round selects, drains the queued
 * actions, handles connect, read and write readiness, then checks connect, idle, keep-alive and
 * RPC timeouts. Connections are kept in a concurrent map by key and in an address map guarded by
 * this object's monitor, and run closes all of them once shutdown ends the loop.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.SslContext;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.concurrent.PoolStats;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.concurrent.RequestStats;
import com.peldavik.foundation.concurrent.StatsSource;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.Endpoint;
import com.peldavik.util.Codec;
import com.peldavik.util.UnitFormatter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network client which sends requests and receives responses in a single thread.
 */
public class RpcClient extends LifecycleThread
                       implements StatsSource, RpcClientSpi,
                                  AvailabilityListener
{
    /**
     * Incremented once per connection whose collectTimedOut returned requests; that connection is
     * then removed and closed.
     */
    private static final Counter3
        closedConnectionsWithTimeoutsMetric = new Counter3(
                "/rpc_client/closed_connections_with_rpc_timeouts",
                MetricDescription.Unit.NO_UNIT,
                "Connections that have RPCs with timeouts and have been closed.");

    /** This connection was idle and has been closed. */
    private static final Counter3
        closedIdleConnectionsMetric = new Counter3(
                "/rpc_client/closed_idle_connections",
                MetricDescription.Unit.NO_UNIT,
                "Connections that were idle and have been closed.");

    /** A connect attempt was started but wasn't successful within permitted time. */
    private static final Counter3
        abortedConnectAttemptsMetric = new Counter3(
            "/rpc_client/aborted_connect_attempts",
            MetricDescription.Unit.NO_UNIT,
            "Connect attempts that were not successful within permitted time.");

    /**
     * Incremented for each connection that onServiceRestarted resets because recordKeepAlive
     * returned true.
     */
    private static final Counter3
        closeDueToServerRestartMetric = new Counter3(
                "/rpc_client/close_due_to_server_restart",
                MetricDescription.Unit.NO_UNIT,
                "Connections closed due to server restart.");

    /**
     * Incremented for every connection that isServerDead reports in a timeout check, connected or
     * not.
     */
    private static final Counter3
        closeDueToMissingKeepAliveMetric = new Counter3(
                "/rpc_client/close_due_to_missing_keep_alive",
                MetricDescription.Unit.NO_UNIT,
                "Connections closed due to server not see for too long.");

    /**
     * The subset of the keep-alive failures whose socket was still connected.
     */
    private static final Counter3
        closeConnectedDueToMissingKeepAliveMetric = new Counter3(
                "/rpc_client/close_connected_due_to_missing_keep_alive",
                MetricDescription.Unit.NO_UNIT,
                "Connections closed due to server not see for too long.");

    /**
     * Gauge published on every timeout check round, tagged with this client's name.
     */
    private static final Metric oldestRequestAgeMetric = new Metric(
                "/rpc_client/oldest_request_age",
                MetricDescription.Unit.MILLISECONDS,
                "Age of oldest request, by client.");

    /** When a keep-alive was not received, fail all connections to that endpoint, or
     * only the single affected one? */
    private static final BooleanConstant resetConnectionsOnKeepAliveError =
        new BooleanConstant("rpc.resetAllConnectionsToEndpoingOnKeepAliveError", true);

    /**
     * Read once in the constructor; when true, every connection key this client creates is marked
     * encrypted.
     */
    private static final BooleanConstant forceEncryptConnections =
        new BooleanConstant("rpc.forceEncryptConnections", false);

    /**
     * A single shared instance thrown by getOrCreateConnection after shutdown, which sendRequest
     * turns into a RETRY failure.
     */
    private static final ErrorResponseException shuttingDownError = new ErrorResponseException(RPC.ErrorType.RETRY,
            "Service is shutting down. Please retry");
    /**
     * Read without locking on the request path and on the selector thread; writes happen under the
     * monitor or through the selector thread's entry iterator.
     */
    private final ConcurrentMap<ConnectionKey, RpcConnection> connectionsByKey;
    /** For some connections, address is Unresolved! */
    private final Map<InetSocketAddress, List<RpcConnection> > connectionsByAddress;
    /**
     * Also the minimum spacing between timeout checks.
     */
    private final long selectTimeout;
    private final long idleTimeout;
    private final long connectTimeout;
    private final Selector selector;
    /**
     * The hand-off from caller threads to the selector thread; each add is followed by
     * selector.wakeup() so the action is not left waiting for the select timeout.
     */
    private final ConcurrentLinkedQueue<ChannelAction> pendingActions;
    private final AvailabilityMonitor endpointMonitor;
    private final NamedThreadPool logger;
    /**
     * A single-slot tracker whose beginTask and endTask bracket each loop round, and whose
     * snapshot backs getRequestStats.
     */
    private final TrackedExecutor requestPump;
    /**
     * Shared by every connection this client creates, and reported through getPoolStats.
     */
    private final QueueMetrics connectionFactory;
    private final long requestTimeout;
    private final int maxRequests;
    private final boolean encryptAllTraffic;
    /**
     * Touched only by the selector thread, in run and checkTimeouts.
     */
    private long lastCheckTime;
    /** When true, this client is shut down. */
    private volatile boolean shutdownRequested;
    /**
     * Its beforeRun is called once on the selector thread before the first select.
     */
    private ThreadHook listener;
    private final SslContext tlsConfig;
    private String[] metricTags;

    /**
     * Opening the selector can throw IOException, so the client fails at construction instead of
     * in run.
     */
    public RpcClient(SslContext tlsConfig,
                     long requestTimeout,
                     long idleTimeout,
                     long connectTimeout,
                     int maxRequests,
                     String name,
                     ThreadHook listener,
                     AvailabilityMonitor endpointMonitor)
        throws IOException
    {
        super(name);
        this.listener = listener;
        this.requestPump = new TrackedExecutor(name, 1);
        this.connectionFactory = new QueueMetrics(name, maxRequests);
        this.endpointMonitor = endpointMonitor;
        this.idleTimeout = idleTimeout;
        this.connectTimeout = connectTimeout;
        this.tlsConfig = tlsConfig;
        this.encryptAllTraffic = forceEncryptConnections.get();
        this.logger = NamedThreadPool.createDefault("RPCClient");
        this.connectionsByKey = new ConcurrentHashMap<>();
        this.connectionsByAddress = new HashMap<>();
        this.selector = Selector.open();
        this.shutdownRequested = false;
        this.pendingActions = new ConcurrentLinkedQueue<>();
        // Half the smallest of the four timeouts. For example, 30000, 60000, 5000 and 20000 ms
        // give 5000 / 2 = 2500 ms. A minimum of 0 or 1 gives 0, and select(0) blocks until an
        // event or a wakeup.
        this.selectTimeout = Math.min(Math.min(Math.min(
                requestTimeout, idleTimeout),
                connectTimeout),
                RpcConnection.considerServerDeadAfter.getInMs()) / 2;
        this.maxRequests = maxRequests;
        this.requestTimeout = requestTimeout;

        // Registers this client for availability and restart callbacks, which arrive on the
        // monitor's threads.
        endpointMonitor.addListener(this);

        this.metricTags = new String[] { "client=" + name };
    }

    @Override
    public void onAvailabilityChanged(boolean available, InetSocketAddress address)
    {
        String reason = "Detected endpoint " + address + " to be unavailable via UDP pings";
        setEndpointAvailability(available, address, reason);
    }

    private void setEndpointAvailability(boolean available, InetSocketAddress address, String reason)
    {
        // Marks every connection to the address; an unavailable one is also reset on the selector
        // thread, which fails its queued requests with DEVICE_NOT_AVAILABLE.
        Collection<RpcConnection> connections = getConnections(address);
        for (RpcConnection connection : connections)
        {
            connection.setAvailable(available);

            if (!available)
            {
                ChannelAction action = ChannelAction.reset(connection,
                        RPC.ErrorType.DEVICE_NOT_AVAILABLE, reason);
                pendingActions.add(action);
                selector.wakeup();
            }
        }
    }

    @Override
    public void onServiceRestarted(long restartTime, InetSocketAddress address)
    {
        Collection<RpcConnection> connections = getConnections(address);

        for (RpcConnection connection : connections)
        {
            // Only connections for which recordKeepAlive(restartTime) returns true are reset; the
            // rest are left alone.
            if (connection.recordKeepAlive(restartTime))
            {
                closeDueToServerRestartMetric.increment();

                // reset the connection so that it reconnects to the restarted service
                ChannelAction action = ChannelAction.reset(connection,
                        RPC.ErrorType.DEVICE_NOT_AVAILABLE, "reconnect due to service restart");
                pendingActions.add(action);
                selector.wakeup();
            }
        }
    }

    private Collection<RpcConnection> getConnections(InetSocketAddress address)
    {
        List<RpcConnection> connections;
        synchronized (this)
        {
            // An address with no connections yields an empty list, so callers loop zero times.
            connections = connectionsByAddress.getOrDefault(address,
                    Collections.<RpcConnection> emptyList());
        }
        // A read-only view over the live copy-on-write list, so iterating it needs no lock and
        // sees a snapshot.
        return Collections.unmodifiableCollection(connections);
    }

    @Override
    public void sendRequest(RpcClientRequest request)
    {
        try
        {
            InetSocketAddress address;

            Endpoint target = request.getRpcTarget();
            address = target.getAddress();
            assert (address != null);

            // The host string from the request header is part of the key, so two target names on
            // the same address get separate connections.
            String host = request.getRequestHeader().getRequestHeader().getRpcTarget();
            long callid = request.getRequestHeader().getCallId();

            // allocate the buffers of the request
            request.allocateBuffers();

            // An IOException from any step before the hand-off to the connection fails the request
            // with INVALID_ARGUMENTS.
            request.log("RPCClient:sendRq:enqueue (%s)", callid);

            if (Logging.isDebug())
            {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "sending request %s no %d", request, callid);
            }

            // Requests with a shard id get FIFO connections. A connection is encrypted when the
            // target asks for it or when encryption is forced for all traffic.
            RpcConnection connection = getOrCreateConnection(host, request.getPriority(),
                    request.hasShardId(), address, target.getEncryptTraffic() || encryptAllTraffic);

            RpcClientRequest r = request;
            // Ownership passes to the connection here; clearing the local makes the catch blocks
            // skip request.fail for anything thrown from connection.sendRequest onward.
            request = null;

            // A non-null action is queued and the selector woken, so the channel itself is only
            // touched on the selector thread.
            ChannelAction action = connection.sendRequest(r);
            if (action != null)
            {
                pendingActions.add(action);
                selector.wakeup();
            }
        }
        catch (ErrorResponseException errorResponseException)
        {
            // This covers the shutdown error, which fails as RETRY, and the missing TLS
            // configuration, which fails as NETWORK_ERROR.
            if (request != null)
                request.fail(errorResponseException.getErrorType(),
                        errorResponseException.getMessage());
        }
        catch(IOException ioEx)
        {
            if (request != null)
                request.fail(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Request could not be serialized: " + ioEx);
        }
        catch(Throwable t)
        {
            // Any other Throwable, Errors included, is logged with its stack trace and fails the
            // request as IO_ERROR.
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Unexpected error during sendRequest: %s %s",
                    t, Codec.getStackTrace(t));
            if (request != null)
                request.fail(RPC.ErrorType.IO_ERROR,
                        "Unexpected error during sendRequest: " + t + " " + Codec.getStackTrace(t));
        }
    }

    private RpcConnection getOrCreateConnection(String host, int priority,
            boolean fifo, InetSocketAddress address, boolean encrypt)
            throws ErrorResponseException
    {
        // This is a cheap early exit; the flag is checked again under the lock because shutdown
        // can be set in between.
        if (shutdownRequested)
        {
            throw shuttingDownError;
        }

        ConnectionKey key = new ConnectionKey(host, priority, fifo, address, encrypt);
        // The common path is a lock-free hit in the concurrent map.
        RpcConnection c = connectionsByKey.get(key);
        if (c != null)
        {
            return c;
        }

        synchronized (this)
        {
            if (shutdownRequested)
            {
                throw shuttingDownError;
            }

            // This second lookup under the lock stops two threads that both missed above from each
            // creating a connection for the same key.
            c = connectionsByKey.get(key);
            if (c != null)
            {
                return c;
            }

            // Encryption needs both a TLS configuration and a non-null context.
            if (encrypt && (tlsConfig == null || tlsConfig.getContext() == null))
            {
                // encryption is required, but there is no TLS configuration
                throw new ErrorResponseException(RPC.ErrorType.NETWORK_ERROR,
                        "RPC target " + host + " requires encryption, but there " +
                        "is no TLS configuration. Please configure a CA.");
            }

            // Every connection shares this client's selector, request tracker and pool metrics.
            c = new RpcConnection(selector, address, tlsConfig, encrypt, requestTimeout, maxRequests,
                    requestPump, connectionFactory);
            connectionsByKey.put(key, c);

            // The address list is created on the first connection to an address and appended to
            // for later keys.
            List<RpcConnection> byAddress = connectionsByAddress.get(address);
            if (byAddress == null)
            {
                byAddress = new CopyOnWriteArrayList<RpcConnection>(
                        Arrays.asList(c));
                connectionsByAddress.put(address, byAddress);
            }
            else
            {
                boolean added = byAddress.add(c);
                assert (added);
            }

            if (address.isUnresolved())
            {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Created new connection %s to unresolved " +
                        "address %s. This will likely not work. Please check your local resolver settings " +
                        "and  Peldavik configuration.", key, address);
            }
        }

        // Monitoring starts outside the lock on every creation; when startMonitoring returns
        // false, the new connection begins marked unavailable.
        if (!endpointMonitor.startMonitoring(address))
        {
            c.setAvailable(false);
        }
        return c;
    }

    @Override
    public void run()
    {
        notifyStarted();

        // This seeds the throttle in checkTimeouts, so the first check runs one selectTimeout
        // after start.
        this.lastCheckTime = Clock.currentTimeMillis();

        this.listener.beforeRun();

        try
        {
            // The flag is volatile, so a shutdown from another thread is seen at the next loop
            // test.
            while (!this.shutdownRequested)
            {
                // compute step duration by smallest request timeout
                int events;
                try
                {
                    // The call returns early when sendRequest or a callback calls wakeup, or when
                    // shutdown interrupts the thread. Otherwise it waits at most selectTimeout,
                    // which keeps checkTimeouts running.
                    events = selector.select(selectTimeout);
                }
                catch (CancelledKeyException | IOException e)
                {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Exception while selecting: %s", e);
                    // On a select failure the round is skipped whole: queued actions and timeout
                    // checks wait for the next successful select.
                    continue;
                }

                requestPump.beginTask();

                // Polling continues until the queue is empty, so actions added while draining are
                // also handled in this round.
                ChannelAction action = pendingActions.poll();
                while (action != null)
                {
                    switch(action.type)
                    {
                    case RESET :
                        closeConnection(action.connection, action.errorType,
                                action.message);
                        break;

                    case CONNECT :
                        // Ignore Connection key if no longer connected.
                        if (!action.connection.hasTransport())
                        {
                            Logging.logMessage(Logging.LEVEL_ERROR, this,
                                    "channel is not connected to: %s",
                                    action.connection.getAddressString());
                            break;
                        }

                        try
                        {
                            // Registers the connection's channel with the selector. A channel that
                            // has already closed fails the connection's requests with IO_ERROR.
                            action.connection.registerSelector();
                        }
                        catch (ClosedChannelException e)
                        {
                            closeConnection(action.connection,
                                    RPC.ErrorType.IO_ERROR, "channel could not be registered: " + e.getMessage());
                            break;
                        }
                        break;

                    case WRITE :
                        // Ignore Connection key if no longer connected.
                        SelectionKey key = action.connection.getSelectionKey();
                        // A null key means the channel has no registration, so the write action is
                        // dropped.
                        if (key != null)
                        {
                            handleWrite(key);
                        }
                        break;
                    }

                    action = pendingActions.poll();
                }

                if (events > 0)
                {
                    Iterator<SelectionKey> keys;
                    // The selected-key set is not cleared by the selector, so each key must be
                    // removed after it is taken or it would be reported again next round.
                    keys = selector.selectedKeys().iterator();
                    while (keys.hasNext())
                    {
                        try
                        {
                            SelectionKey key = keys.next();
                            keys.remove();

                            // Connect, read and write readiness are handled in that order for the
                            // same key. If an earlier step cancels the key, the later readiness
                            // test throws CancelledKeyException, which is ignored below.
                            if (key.isConnectable())
                            {
                                handleConnect(key);
                            }
                            if (key.isReadable())
                            {
                                handleRead(key);
                            }
                            if (key.isWritable())
                            {
                                handleWrite(key);
                            }
                        }
                        catch (java.nio.channels.CancelledKeyException e)
                        {
                            // a connection may be removed by another thread while
                            // the key was accepted by select.
                        }
                    }
                }

                // Called every round; the method throttles itself to once per selectTimeout.
                checkTimeouts();

                requestPump.endTask();
            }
        }
        catch (Throwable t)
        {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "PBRPC Client CRASHED!");
            notifyCrashed(t);
        }

        // Both a normal shutdown and a crash reach this cleanup.
        synchronized (this)
        {
            // With the address map cleared, availability and restart callbacks find no connections
            // to reset.
            this.connectionsByAddress.clear();
        }
        // Every pooled connection is closed and its requests fail as CANCELLED; the key map itself
        // is not cleared.
        for (RpcConnection i : this.connectionsByKey.values())
        {
            closeConnection(i, RPC.ErrorType.CANCELLED, "RPC cancelled due to client shutdown");
        }

        try
        {
            // Closing the selector also deregisters every remaining key.
            this.selector.close();
        }
        catch (IOException e)
        {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Exception while closing selector: %s", e);
        }

        notifyStopped();
    }

    private void handleRead(SelectionKey key)
    {
        assert (key != null);

        // The key's attachment is the connection it belongs to.
        RpcConnection connection = (RpcConnection) key.attachment();
        try
        {
            // A failed read, including the server closing the socket, closes the connection and
            // fails its pending requests with IO_ERROR.
            connection.readResponses();
        }
        catch (CancelledKeyException | IOException | NotYetConnectedException e)
        {
            if (Logging.isDebug())
            {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Error during read(): %s", Codec.getStackTrace(e));
            }
            closeConnection(connection, RPC.ErrorType.IO_ERROR,
                    "server closed connection (" + e.getMessage() + ")");
        }
    }

    private void handleWrite(SelectionKey key)
    {
        assert (key != null);

        RpcConnection connection = (RpcConnection) key.attachment();
        try
        {
            // Write errors are handled the same way as read errors.
            connection.writeRequests();
        }
        catch (CancelledKeyException | IOException | NotYetConnectedException e)
        {
            if (Logging.isDebug())
            {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Error during write(): %s", Codec.getStackTrace(e));
            }
            closeConnection(connection, RPC.ErrorType.IO_ERROR,
                    "server closed connection (" + e.getMessage() + ")");
        }
    }

    private void handleConnect(SelectionKey key)
    {
        assert (key != null);

        RpcConnection connection = (RpcConnection) key.attachment();
        try
        {
            // Completes a non-blocking connect; failure means the server was not reachable, so
            // requests fail with NETWORK_ERROR.
            connection.finishConnect();
        }
        catch(CancelledKeyException | IOException | NotYetConnectedException e)
        {
            // this is an expected error in some cases, if the remote end is not
            // reachable.
            closeConnection(connection, RPC.ErrorType.NETWORK_ERROR,
                    "server '" + connection.getAddressString() + "' not reachable (" +
                    e.getMessage() + ")");
        }
    }

    /**
     * Drains the connection's requests and fails each with the given type and message. The
     * connection is left in both maps. This is the close path for RESET actions, I/O errors,
     * testing and shutdown.
     */
    private void closeConnection(RpcConnection connection, RPC.ErrorType errorType, String message)
    {
        Collection<RpcClientRequest> requests = null;
        try
        {
            requests = connection.closeAndDrain();
        }
        catch (Throwable t)
        {
            Logging.logMessage(Logging.LEVEL_ERROR, this, Codec.getStackTrace(t));
            assert (false);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "closing connection to %s with %d requests due to error " +
                        "(%s)", connection.getAddressString(), requests.size(), message);

        for (RpcClientRequest request : requests)
            request.fail(errorType, message);
    }

    /**
     * Runs on the selector thread. Each connection falls into at most one case, checked in order:
     * connect timeout, idle, missing keep-alive, RPC timeouts. Connections are only gathered
     * during the map walk; requests are failed after it.
     */
    private void checkTimeouts()
    {
        long time = Clock.currentTimeMillis();
        // With a selectTimeout of 2500 and a last check at 10000, a call at 11000 returns at once
        // and one at 12500 proceeds.
        if (time < this.lastCheckTime + selectTimeout)
        {
            return;
        }

        // These start as shared immutable empties and are swapped for mutable lists only when the
        // first item arrives, so a quiet round allocates nothing.
        Collection<RpcConnection> abortedConnections = Collections.emptyList();
        Collection<RpcConnection> inactiveConnections = Collections.emptyList();
        Collection<RpcConnection> rpcTimeoutConnections = Collections.emptyList();
        Collection<RpcConnection> serverDeadConnections = Collections.emptyList();
        Collection<RpcClientRequest> timedoutRequests = Collections.emptyList();
        Collection<InetSocketAddress> serverDeadAddresses = Collections.emptySet();

        // cleanup connections with timeouts
        Iterator<Map.Entry<ConnectionKey, RpcConnection>> connectionIterator;
        connectionIterator = this.connectionsByKey.entrySet().iterator();

        // determine oldest request across all connections
        long tO = 0;
        while (connectionIterator.hasNext())
        {
            Map.Entry<ConnectionKey, RpcConnection> entry = connectionIterator.next();
            RpcConnection connection = entry.getValue();

            // A positive start time marks a connect attempt in progress.
            long connectStartTime = connection.getConnectStartTime();

            // connect attempt is taking longer than permitted
            if (connectStartTime > 0 && connectTimeout < time - connectStartTime)
            {
                abortedConnectAttemptsMetric.increment();

                if (abortedConnections.isEmpty())
                    abortedConnections = new LinkedList<RpcConnection>();
                abortedConnections.add(connection);
                // The connection stays in both maps and only gets a reconnect delay; the returned
                // value is used only in the log.
                long nextConnectScheduledIn = connection.scheduleReconnect();

                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Could not establish connection to %s within %d ms, aborting attempt and failing to-be-sent " +
                                "requests. Next attempt will be delayed by at least %d ms.",
                        entry.getKey(), connectTimeout, nextConnectScheduledIn);
            }
            // close idle connection
            else if ((connection.getLastUsedTime() < time - idleTimeout) &&
                   connection.isIdle())
            {
                closedIdleConnectionsMetric.increment();

                if (Logging.isDebug())
                {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Removing idle connection");
                }
                if (inactiveConnections.isEmpty())
                    inactiveConnections = new LinkedList<RpcConnection>();
                inactiveConnections.add(connection);
                // Removing through the entry iterator takes the connection out of the key map, so
                // later requests build a fresh one.
                connectionIterator.remove();

                synchronized (this)
                {
                    boolean removed = this.connectionsByAddress.get(connection.getAddress()).remove(connection);
                    assert (removed);

                    if (this.connectionsByKey.isEmpty())
                    {
                        this.connectionsByAddress.remove(connection.getAddress());
                    }
                }
            }
            // suspect peer to be dead if it does not send keep-alive anymore.
            else if (connection.isServerDead(time))
            {
                if (serverDeadConnections.isEmpty())
                    serverDeadConnections = new LinkedList<RpcConnection>();
                if (serverDeadAddresses.isEmpty())
                    serverDeadAddresses = new HashSet<InetSocketAddress>();

                serverDeadConnections.add(connection);
                serverDeadAddresses.add(connection.getAddress());

                closeDueToMissingKeepAliveMetric.add(1L);
                if (connection.isSocketConnected())
                {
                    closeConnectedDueToMissingKeepAliveMetric.add(1L);
                }
            }
            else
            {
                // Only reached when none of the earlier cases applied.
                Collection<RpcClientRequest> requestsWithTimeout = connection.collectTimedOut(time);
                if (!requestsWithTimeout.isEmpty())
                {
                    // a connection with timed out requests is removed and closed
                    closedConnectionsWithTimeoutsMetric.increment();

                    if (timedoutRequests.isEmpty())
                    {
                        // The first non-empty collection from a connection is reused, and later
                        // ones are appended to it.
                        timedoutRequests = requestsWithTimeout;
                    }
                    else
                    {
                        timedoutRequests.addAll(requestsWithTimeout);
                    }

                    if (rpcTimeoutConnections.isEmpty())
                        rpcTimeoutConnections = new LinkedList<RpcConnection>();

                    rpcTimeoutConnections.add(connection);
                    connectionIterator.remove();

                    synchronized (this)
                    {
                        boolean removed = this.connectionsByAddress.get(connection.getAddress()).remove(connection);
                        assert (removed);

                        if (this.connectionsByKey.isEmpty())
                        {
                            this.connectionsByAddress.remove(connection.getAddress());
                        }
                    }
                }
            }
            long oldestRequest = connection.getOldestRequestTime();
            if (oldestRequest < tO)
            {
                tO = oldestRequest;
            }
        }

        // publish the age of the oldest request
        if (tO > 0)
        {
            oldestRequestAgeMetric.set(this.metricTags, time - tO);
        } else {
            oldestRequestAgeMetric.set(this.metricTags, 0.0);
        }

        // Aborted connect attempts lose their queued requests with NETWORK_ERROR, but the
        // connection object is kept for the scheduled reconnect.
        if (!abortedConnections.isEmpty())
        {
            failConnections(abortedConnections, RPC.ErrorType.NETWORK_ERROR,
                    "its connection's initial connect() attempt timed out (" + connectTimeout + " ms)");
        }

        if (!serverDeadConnections.isEmpty())
        {
            assert (!serverDeadAddresses.isEmpty());
            // This constant is true unless configured otherwise.
            if (resetConnectionsOnKeepAliveError.get())
            {
                // treat the whole endpoint as unavailable
                for (InetSocketAddress address : serverDeadAddresses)
                {
                    String reason = "Detected endpoint " + address
                            + " unavailable because a connection did not receive keep-alive messages within "
                            + RpcConnection.considerServerDeadAfter.getInMs() + " ms";
                    // Because this runs on the selector thread, the queued RESET actions are
                    // carried out at the start of the next round, and the wakeup makes that
                    // round's select return at once.
                    setEndpointAvailability(false, address, reason);
                }
            }
            else
            {
                // Only the connections that missed keep-alives are drained; other connections to
                // the same addresses are left open.
                failConnections(serverDeadConnections, RPC.ErrorType.NETWORK_ERROR,
                        "we did not get a keep-alive message from the server within "
                        + RpcConnection.considerServerDeadAfter.getInMs() + " ms");
            }
        }

        if (!inactiveConnections.isEmpty())
        {
            // Unlike failConnections, this path also stops availability monitoring for each
            // connection's address.
            closeConnections(inactiveConnections, RPC.ErrorType.NETWORK_ERROR,
                    "its connection was idle for too long (" + idleTimeout + " ms)");
        }

        if (!rpcTimeoutConnections.isEmpty())
        {
            closeConnections(rpcTimeoutConnections, RPC.ErrorType.NETWORK_ERROR,
                    "its connection had at least one request with RPC timeout");
        }

        if (!timedoutRequests.isEmpty())
        {
            String message = "RPC timed out after " + requestTimeout + " ms";
            for (RpcClientRequest request : timedoutRequests)
            {
                // A request's own timeout is used when it has one. For example, a client timeout
                // of 30000 and a request timeout of 5000 give "RPC timed out after 5000 ms".
                if (request.hasTimeout())
                {
                    // use the timeout of the request itself
                    failRequest(request, RPC.ErrorType.TIMEOUT, "RPC timed out after " + request.getTimeout() + " ms");
                }
                else
                {
                    failRequest(request, RPC.ErrorType.TIMEOUT, message);
                }
            }
        }

        // Updated only after a check that did not return early, so the throttle measures from the
        // last completed check.
        this.lastCheckTime = time;
    }

    private void failConnections(Collection<RpcConnection> connections,
            RPC.ErrorType errorType,
            String reason)
    {
        for (RpcConnection connection : connections)
        {
            // The socket and connection status are read before closeAndDrain, so the failure
            // reason describes the state before the close.
            String socketStatus = connection.describeSocket();
            String connectionstatus = connection.getStatusSummary();

            Collection<RpcClientRequest> requests = connection.closeAndDrain();
            // A connection with no requests is closed without building a message or logging
            // anything.
            if (requests.isEmpty())
                continue;

            String fullReason = reason + " (" + socketStatus + ", " + connectionstatus + ")";
            for (RpcClientRequest request : requests)
                failRequest(request, errorType, fullReason);
        }
    }

    private void closeConnections(Collection<RpcConnection> connections,
            RPC.ErrorType errorType, String reason)
    {
        for (RpcConnection c : connections)
        {
            String socketStatus = c.describeSocket();
            String connectionstatus = c.getStatusSummary();

            // device will not be monitored anymore.
            this.endpointMonitor.stopMonitoring(c.getAddress());

            Collection<RpcClientRequest> requests = c.closeAndDrain();
            if (requests.isEmpty())
                continue;

            String fullReason = reason + " (" + socketStatus + ", " + connectionstatus + ")";
            for (RpcClientRequest request : requests)
                failRequest(request, errorType, fullReason);
        }
    }

    private void failRequest(RpcClientRequest request, RPC.ErrorType errorType, String message)
    {
        // The log level is chosen by whether the header priority is negative.
        int priority = request.getRequestHeader().getRequestHeader().getPriority();
        Logging.logMessage(
                priority >= 0 ? 4 : 7,
                this,
                "Failing request (target %s/%s, %d/%d, callid %d, shard %d, priority %d, created %s ago, streaming %s), because %s",
                request.getRequestHeader().getRequestHeader().getRpcTarget(),
                request.getRpcTarget(),
                request.getRequestHeader().getRequestHeader().getInterfaceId(),
                request.getRequestHeader().getRequestHeader().getProcId(),
                request.getRequestHeader().getCallId(),
                request.getRequestHeader().getRequestHeader().getShardId(),
                priority,
                UnitFormatter.formatShortDuration(System.currentTimeMillis() - request.getStartMillis()),
                request.isInterimResponse(),
                message);

        // The caller's message is prefixed with "Failing request because " before it reaches the
        // request.
        request.fail(errorType, "Failing request because " + message);
    }

    @Override
    public void shutdown()
    {
        // Seen by the run loop and by getOrCreateConnection, which then rejects new requests.
        this.shutdownRequested = true;

        // Interrupting a thread blocked in Selector.select makes it return at once, so the loop
        // notices the flag without waiting for the timeout.
        this.interrupt();

        this.logger.shutdown();
    }

    public Map<String, String> getConnectionInfo()
    {
        // A TreeMap keeps entries sorted by the key's string form.
        Map<String, String> stats = new TreeMap<>();
        for (Map.Entry<ConnectionKey, RpcConnection> i : this.connectionsByKey.entrySet())
        {
            stats.put(i.getKey().toString(), i.getValue().toString());
        }
        return stats;
    }

    @Override
    public NamedThreadPool getLogger()
    {
        return this.logger;
    }

    /**
     * Runs on the caller's thread, not the selector thread, and leaves the connections in the
     * maps.
     */
    public void closeAllForTesting()
    {
        for (RpcConnection c : this.connectionsByKey.values())
        {
            closeConnection(c, RPC.ErrorType.CANCELLED, "Closed for testing");
        }
    }

    public List<String> getEndpointNames()
    {
        List<String> result = new ArrayList<>();
        for (RpcConnection c : this.connectionsByKey.values())
            result.add(c.getStatusSummary());
        return result;
    }

    @Override
    public RequestStats getRequestStats()
    {
        return requestPump.snapshot();
    }

    @Override
    public PoolStats getPoolStats()
    {
        // Passes an empty map to the snapshot.
        return this.connectionFactory.snapshot(Collections.emptyMap());
    }

    @Override
    public RpcClient[] getClients()
    {
        // A single client reports only itself.
        return new RpcClient[] { this };
    }
}
