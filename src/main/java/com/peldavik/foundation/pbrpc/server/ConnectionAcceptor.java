/*
 * Listens for incoming TCP connections on one or more local addresses and hands each accepted
 * socket, wrapped for plain or TLS transport, to a handler function supplied by the owner. The
 * constructor opens and binds one non-blocking server socket per address and registers all of them
 * with a single selector. The run loop, on this thread, selects until shutdown sets the stop flag,
 * and handleAccept configures each new socket before passing it on. On a normal stop or a crash,
 * the selector and every listening socket are closed before the lifecycle state is reported.
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.channel.BufferingChannel;
import com.peldavik.foundation.pbrpc.channel.SocketChannelWrapper;
import com.peldavik.foundation.pbrpc.channel.SslTransport;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.function.Function;

import lombok.SneakyThrows;

public class ConnectionAcceptor extends LifecycleThread {

    /**
     * Backlog passed to bind for each listening socket, 4096 unless configured otherwise.
     */
    private static final IntegerConstant ACCEPT_QUEUE_LENGTH = new IntegerConstant("rpc.server.acceptQueueLength", 4096);

    /**
     * When true, run applies the socket-worker CPU pinning hook to this thread before it reports
     * started.
     */
    private static final BooleanConstant PIN_ACCEPTOR_TO_CORES =
            new BooleanConstant("rpc.server.pinAcceptorToCores",      true);

    /**
     * A value of -1 leaves the operating system's default send buffer on accepted sockets.
     */
    private static final IntegerConstant SEND_BUFFER_SIZE =
            new IntegerConstant("rpc.server.sendBufferSize", -1);
    /**
     * A value of -1 leaves the operating system's default receive buffer on accepted sockets.
     */
    private static final IntegerConstant RECEIVE_BUFFER_SIZE =
            new IntegerConstant("rpc.server.receiveBufferSize", -1);

    /**
     * One bound listening socket per entry of the address array given to the constructor.
     */
    private final ServerSocketChannel[] channels;

    private final Selector selector;
    /**
     * Volatile because shutdown writes it from another thread while run reads it between selects.
     */
    private volatile boolean stopped;

    private final int port;
    /**
     * Receives each accepted connection as a SocketChannelWrapper; its return value is ignored.
     */
    private final Function connectionHandler;
    /**
     * Null means accepted sockets are wrapped for plain transport; otherwise they go through TLS.
     */
    private final SslOptions securityContext;

    @SneakyThrows
    public ConnectionAcceptor(int port, InetAddress[] addresses, SslOptions ctx,
            Function connectionHandler, String serverLabel) {
        // The thread name joins the label, a fixed marker and the port; a label of "osd-" and port
        // 32640 give "osd-Rl@32640". Bind and open failures are checked IOExceptions that
        // SneakyThrows lets escape the constructor undeclared.
        super(serverLabel + "Rl@" + port);

        this.port = port;
        this.connectionHandler = connectionHandler;
        securityContext = ctx;

        // without explicit addresses, listen on the wildcard address
        if (addresses == null || addresses.length == 0) {
            // A single null entry is bound below as InetSocketAddress(port), the wildcard address
            // on that port.
            addresses = new InetAddress[1];
        }
        channels = new ServerSocketChannel[addresses.length];
        for (int i = 0; i < channels.length; i++) {
            final ServerSocketChannel channel = ServerSocketChannel.open();
            channel.configureBlocking(false);
            // Reuse-address is set before bind so a restart can bind a port whose old connections
            // are still in TIME_WAIT.
            channel.socket().setReuseAddress(true);
            channel.socket().bind(addresses[i] == null ? new InetSocketAddress(port) : new InetSocketAddress(addresses[i], port),
                    ACCEPT_QUEUE_LENGTH.get());
            channels[i] = channel;
        }
        // All listening sockets share one selector, so a single thread serves every address.
        selector = Selector.open();
        for (ServerSocketChannel channel : channels) {
            channel.register(selector, SelectionKey.OP_ACCEPT);
        }
    }

    @Override
    public void shutdown() {
        stopped = true;
        // Interrupting a thread blocked in Selector.select makes select return, so the loop sees
        // the stop flag without waiting for a new connection.
        interrupt();
    }

    @Override
    public void run() {
        // Pinning runs before notifyStarted, so the thread is placed on its CPUs before anyone
        // waiting for startup proceeds.
        if (PIN_ACCEPTOR_TO_CORES.get()) {
            CpuPinningManager.getInstance().getSocketWorkerCpus().threadHook().beforeRun();
        }

        notifyStarted();

        if (Logging.isInfo()) {
            String label = "";
            if (securityContext != null) {
                // A null security context leaves the label empty; otherwise it says whether IP
                // authentication is accepted alongside X.509.
                if (!securityContext.isX509Only()) {
                    label = "X.509 (with and without encryption) and IP authentication enabled";
                } else {
                    label = "X.509 (with and without encryption) authentication enabled";
                }
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "RPC Server listening on port %d %s", port, label);
        }

        try {
            while (!stopped) {
                int n = 0;
                try {
                    // Blocks until at least one listening socket has a pending connection, or the
                    // selector is woken or interrupted.
                    n = selector.select();
                } catch (final CancelledKeyException ex) {
                    // ignored
                } catch (final IOException ex) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Exception while selecting: %s", ex
                            .toString());
                    // A selection failure skips this round and selects again; the loop only ends
                    // through the stop flag or a Throwable.
                    continue;
                }
                if (n > 0) {
                    final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                    while (keys.hasNext()) {
                        final SelectionKey key = keys.next();
                        // The selector never clears its selected-key set itself; without this
                        // removal the same key would be handled again on the next round.
                        keys.remove();
                        try {
                            // select on an invalid key can throw a
                            // CancelledKeyException.
                            if (key.isValid() && key.isAcceptable()) {
                                handleAccept(key);
                            }
                        } catch (final CancelledKeyException ex) {
                            // ignored
                        }
                    }
                }
            }

            // Reached only after shutdown; closing the selector before the sockets releases their
            // registrations.
            selector.close();
            for (ServerSocketChannel channel : channels) {
                channel.close();
            }

            if (Logging.isInfo()) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "PBRPC Server %d shutdown complete", port);
            }

            notifyStopped();
        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "PBRPC Server %d CRASHED: %s", port, e);
            try {
                if (selector.isOpen()) {
                    selector.close();
                }
            } catch (Throwable e1) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Exception while closing selector: %s", e1);
            }
            for (ServerSocketChannel channel : channels) { 
                try {
                    channel.close();
                } catch (Throwable e1) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "Exception while closing socket: %s", e1);
                }
            }
            // A BindException ends the whole process with status 1; any other Throwable is
            // reported through notifyCrashed.
            if (e instanceof BindException) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Could not bind socket to local port %d: %s. Check with netstat which process is listening on this port and kill it.",
                        port, e);
                ProcessExit.exit(1);
            } else {
                notifyCrashed(e);
            }
        }
    }

    private void handleAccept(SelectionKey key) {
        SocketChannel channel = null;
        try {
            // On a non-blocking server socket, accept returns null when no connection is pending;
            // the asserts assume the readiness reported by select still holds.
            channel = ((ServerSocketChannel) key.channel()).accept();
            assert channel != null;
            assert channel.getRemoteAddress() != null;

            // Accepted sockets are put into non-blocking mode before the wrapper and handler
            // receive them.
            channel.configureBlocking(false);
            // Disables Nagle's algorithm so small RPC messages go out without waiting to be
            // coalesced.
            channel.socket().setTcpNoDelay(true);

            if (SEND_BUFFER_SIZE.get() != -1) {
                channel.socket().setSendBufferSize(SEND_BUFFER_SIZE.get());
                // The size is read back because the operating system may round or cap the
                // requested value; a mismatch only logs a warning and the socket is kept.
                if (channel.socket().getSendBufferSize() != SEND_BUFFER_SIZE.get()) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "could not set socket send buffer size to %d, using default size of %d",
                            SEND_BUFFER_SIZE.get(), channel.socket().getSendBufferSize());
                }
            }

            if (RECEIVE_BUFFER_SIZE.get() != -1) {
                channel.socket().setReceiveBufferSize(RECEIVE_BUFFER_SIZE.get());
                if (channel.socket().getReceiveBufferSize() != RECEIVE_BUFFER_SIZE.get()) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "could not set socket receive buffer size to %d, using default size of %d",
                            RECEIVE_BUFFER_SIZE.get(), channel.socket().getReceiveBufferSize());
                }
            }

            assert channel.socket().getRemoteSocketAddress() != null;

            SocketChannelWrapper wrapper;
            if (securityContext == null) {
                wrapper = new BufferingChannel(channel);
            } else {
                // The TLS wrapper gets the same x509Only flag that the startup log reports, plus a
                // fixed false flag.
                wrapper = new SslTransport(channel, securityContext, securityContext.isX509Only(), false);
            }
            // The handler runs on this acceptor thread, so a slow handler delays every later
            // accept.
            connectionHandler.apply(wrapper);

            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "connect from client at %s", channel.socket()
                        .getRemoteSocketAddress());
            }
        } catch (final ClosedChannelException ex) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "cannot establish connection: %s", ex.toString());
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        } catch (final IOException ex) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "cannot establish connection: %s", ex.toString());
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }
    }
}
