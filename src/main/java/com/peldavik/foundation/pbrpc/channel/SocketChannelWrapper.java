/*
 * Forwards channel operations to a wrapped SocketChannel and supplies plaintext defaults for the
 * security and handshake hooks: no handshake needed, status COMPLETE, PLAINTEXT security and no
 * buffered data. Subclasses such as BufferingChannel override these. Both read methods record
 * whether the destination was left unfilled. Socket addresses are cached on first use to build an
 * unauthenticated client identity, and an arbitrary attachment object is carried alongside.
 */
package com.peldavik.foundation.pbrpc.channel;

import com.google.common.base.MoreObjects;
import com.peldavik.authorization.ClientIdentity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Simple wrapper for a nio {@link SocketChannel}. Can be used
 * directly (for plaintext sockets) or be further wrapped.
 */
public class SocketChannelWrapper {

    protected final SocketChannel channel;

    /**
     * True when the last read left space in the destination. Both read methods set it.
     */
    private boolean partialRead;

    protected Object attachment;

    /**
     * Resolved lazily by getClientIdentity and then reused. Volatile makes a value cached by one
     * thread visible to others.
     */
    private volatile InetSocketAddress remoteAddress;

    private volatile InetSocketAddress localAddress;

    /**
     * Package-private, so instances come from this package or subclasses. localAddress also starts
     * as null.
     */
    SocketChannelWrapper(final SocketChannel channel) {
        this.channel = channel;
        attachment = null;
        remoteAddress = null;
    }

    public SelectableChannel configureBlocking(final boolean block) throws IOException {
        return channel.configureBlocking(block);
    }

    public boolean connect(final SocketAddress remote) throws IOException {
        return channel.connect(remote);
    }

    public boolean finishConnect() throws IOException {
        return channel.finishConnect();
    }

    public boolean isConnectionPending() {
        return channel.isConnectionPending();
    }

    public void close() throws IOException {
        // The socket is closed before the channel itself.
        channel.socket().close();
        channel.close();
    }

    public SelectionKey keyFor(final Selector sel) {
        return channel.keyFor(sel);
    }

    public int read(final ByteBuffer dst) throws IOException {
        int r = channel.read(dst);
        // Derived from the buffer, not from r. A read returning 0 or -1 with space left also marks
        // the read partial.
        partialRead = dst.hasRemaining();
        return r;
    }

    public long readBuffers(final ByteBuffer[] dsts) throws IOException {
        long n = channel.read(dsts);
        // Only the last buffer is checked, because a scattering read fills buffers in order: room
        // left in the last one means the read stopped short.
        partialRead = BufferTransfer.lastHasRemaining(dsts);
        return n;
    }

    public boolean isPartialRead() {
        return partialRead;
    }

    public boolean hasBufferedData() {
        // Nothing is buffered at this level, unlike BufferingChannel.
        return false;
    }

    public SelectionKey register(final Selector sel, final int ops, final Object att) throws ClosedChannelException {
        return channel.register(sel, ops, att);
    }

    public Socket socket() {
        return channel.socket();
    }

    public SocketChannel getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("socketChannel", channel)
                          .omitNullValues()
                          .toString();
    }

    public ChannelSecurity getSecurity() {
        // A new plaintext descriptor is built on each call.
        return new ChannelSecurity(ChannelMode.PLAINTEXT);
    }

    public long write(final ByteBuffer[] buffers) throws IOException {
        return channel.write(buffers);
    }

    public boolean onReadable(final SelectionKey key) {
        // Plaintext channels need no extra work on readiness events, so this reports true at once.
        return true;
    }

    public boolean onWritable(final SelectionKey key) throws IOException {
        return true;
    }

    public boolean needsHandshake() {
        return false;
    }

    public boolean isHandshakePending() {
        return false;
    }

    public ClientIdentity getClientIdentity() throws IOException {
        // Addresses are fetched once and cached. A null address, as on an unconnected or closed
        // socket, raises IOException, while cached values keep being reused afterwards.
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
            if (remoteAddress == null) {
                throw new IOException("Could not establish remote socket address, already closed?");
            }
        }
        if (localAddress == null) {
            localAddress = (InetSocketAddress) channel.socket().getLocalSocketAddress();
            if (localAddress == null) {
                throw new IOException("Could not establish local socket address, already closed?");
            }
        }
        return ClientIdentity.createUnauthenticated(remoteAddress, localAddress);
    }

    public HandshakeStatus performHandshake() throws IOException {
        // Plaintext channels have no handshake, so it is always complete.
        return HandshakeStatus.COMPLETE;
    }

    public Object getAttachment() {
        return this.attachment;
    }

    public void setAttachment(final Object attachment) {
        this.attachment = attachment;
    }

}
