package com.peldavik.foundation.pbrpc.channel;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.X509Credentials;
import com.peldavik.foundation.SslContext;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A TLS connection over a non-blocking {@link SocketChannel}, driven by an {@link SSLEngine}.
 *
 * The handshake runs inside read, write and needsHandshake as the socket allows; reads and writes
 * return 0 until it is complete. A server in negotiate mode (not X.509 only) also takes plaintext
 * connections: when the first byte from the client does not start a TLS handshake record, the
 * connection stays plaintext and the client is authenticated by its IP address.
 */
public class SslTransport extends SocketChannelWrapper {

    /** Content type of a TLS handshake record, the first byte a TLS client sends. */
    private static final byte TLS_HANDSHAKE_RECORD = 22;

    /**
     * An empty source for wrap, used when only handshake or close_notify records need producing.
     */
    private static final ByteBuffer[] NO_DATA = new ByteBuffer[] { ByteBuffer.allocate(0) };

    /** One TLS context per server configuration; building it reads all certificates. */
    private static final Map<SslOptions, SSLContext> serverContexts = new WeakHashMap<>();

    private final SSLEngine engine;
    private final boolean clientMode;
    /** Server only: plaintext connections are refused. */
    private final boolean x509Only;

    private ByteBuffer netIn;
    private ByteBuffer netOut;
    private ByteBuffer appIn;

    /** Server in negotiate mode: the client has not sent its first byte yet. */
    private boolean undecided;
    private boolean plaintext;
    private boolean handshakeStarted;
    private boolean handshakeDone;
    private boolean readPartial;
    /** A failed handshake; reported by the next read or write. */
    private IOException failure;

    /** Server side: the TLS setup of the listening port. */
    public SslTransport(SocketChannel channel, SslOptions options, boolean x509Only, boolean clientMode) {
        // Only a server that is not X.509-only accepts plaintext, so only such a server waits for
        // the first byte.
        this(channel, serverContext(options), x509Only, clientMode, !clientMode && !x509Only);
    }

    /**
     * Client side: TLS is always spoken when a context is given, so the certificate authenticates
     * the client; sslEnabled (the target asks for encryption) needs nothing more, as every TLS
     * connection is encrypted.
     */
    public SslTransport(SocketChannel channel, SslContext context, boolean sslEnabled, boolean clientMode) {
        this(channel, context.getContext(), false, clientMode, false);
    }

    private SslTransport(SocketChannel channel, SSLContext context, boolean x509Only, boolean clientMode,
                         boolean negotiate) {
        super(channel);
        this.clientMode = clientMode;
        this.x509Only = x509Only;
        this.undecided = negotiate;
        engine = context.createSSLEngine();
        engine.setUseClientMode(clientMode);
        if (!clientMode) {
            if (x509Only) {
                // Need makes the handshake fail without a client certificate. Want lets a client
                // without one through, and getClientIdentity then falls back to the address.
                engine.setNeedClientAuth(true);
            } else {
                engine.setWantClientAuth(true);
            }
        }
        int packetSize = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(packetSize);
        netOut = ByteBuffer.allocate(packetSize);
        // Buffer modes are an invariant: netIn and appIn stay in write mode (data before position)
        // and netOut stays in read mode between calls. netOut starts flipped, so it is empty and
        // flush sends nothing.
        netOut.flip();
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    private static SSLContext serverContext(SslOptions options) {
        // WeakHashMap is not thread-safe, so lookups are synchronized. The lock also keeps two
        // connections from building the same context at once.
        synchronized (serverContexts) {
            return serverContexts.computeIfAbsent(options, SslOptions::createSslContext);
        }
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        return (int) readBuffers(new ByteBuffer[] { dst });
    }

    @Override
    public long readBuffers(final ByteBuffer[] dsts) throws IOException {
        if (!handshake()) {
            // Marks the read as partial so the caller tries again once the handshake can advance.
            readPartial = true;
            return 0;
        }
        if (plaintext) {
            // Bytes read while looking for a TLS handshake are handed out first.
            long n = drain(netIn, dsts);
            if (BufferTransfer.lastHasRemaining(dsts)) {
                long r = super.readBuffers(dsts);
                if (r < 0) {
                    // Bytes already delivered are returned first; end of stream is reported by the
                    // next call.
                    return n == 0 ? r : n;
                }
                n += r;
            }
            readPartial = BufferTransfer.lastHasRemaining(dsts);
            return n;
        }
        long n = drain(appIn, dsts);
        if (BufferTransfer.lastHasRemaining(dsts)) {
            // unwrap runs even when r is 0 or -1, because netIn may already hold complete records.
            int r = channel.read(netIn);
            boolean closed = unwrap();
            n += drain(appIn, dsts);
            // -1 is returned only when no data was delivered; decrypted data that arrived before
            // the close is handed out first.
            if ((r < 0 || closed) && n == 0) {
                return -1;
            }
        }
        readPartial = BufferTransfer.lastHasRemaining(dsts);
        return n;
    }

    @Override
    public boolean isPartialRead() {
        return readPartial;
    }

    @Override
    public boolean hasBufferedData() {
        // In plaintext mode, netIn can still hold bytes read while deciding between TLS and
        // plaintext.
        return plaintext ? netIn.position() > 0 : appIn.position() > 0;
    }

    /** Returns the number of application bytes taken from the buffers. */
    @Override
    public long write(final ByteBuffer[] buffers) throws IOException {
        if (!handshake()) {
            return 0;
        }
        if (plaintext) {
            return super.write(buffers);
        }
        long consumed = 0;
        // Bytes are wrapped only after earlier records are fully sent. The loop ends when the
        // socket blocks or the input is used up. Records still in netOut are sent by a later
        // write, flush or performHandshake.
        while (flush() && BufferTransfer.totalRemaining(buffers) > 0) {
            // compact switches netOut to write mode while keeping unsent bytes. flip in finally
            // restores read mode even if wrap throws.
            netOut.compact();
            SSLEngineResult result;
            try {
                result = engine.wrap(buffers, netOut);
            } finally {
                netOut.flip();
            }
            consumed += result.bytesConsumed();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                throw new IOException("TLS connection closed");
            }
        }
        return consumed;
    }

    @Override
    public boolean needsHandshake() {
        try {
            return !handshake();
        } catch (IOException e) {
            // reported by the next read or write
            return false;
        }
    }

    @Override
    public boolean isHandshakePending() {
        return !plaintext && !handshakeDone;
    }

    /** Writes what TLS still holds; COMPLETE once nothing is left to send. */
    @Override
    public HandshakeStatus performHandshake() throws IOException {
        if (!handshake()) {
            return HandshakeStatus.INCOMPLETE;
        }
        if (plaintext) {
            return HandshakeStatus.COMPLETE;
        }
        if (netIn.position() > 0) {
            // records that arrived with the end of the handshake become buffered data
            unwrap();
        }
        return flush() ? HandshakeStatus.COMPLETE : HandshakeStatus.INCOMPLETE;
    }

    @Override
    public void close() throws IOException {
        // close_notify is sent only once the engine has started. Plaintext connections and ones
        // still waiting for their first byte just close the socket. The flush is a single
        // non-blocking attempt and may send only part.
        if (handshakeStarted && !plaintext) {
            engine.closeOutbound();
            try {
                netOut.compact();
                try {
                    engine.wrap(NO_DATA, netOut);
                } finally {
                    netOut.flip();
                }
                flush();
            } catch (IOException e) {
                // the connection is closed anyway
            }
        }
        super.close();
    }

    @Override
    public ChannelSecurity getSecurity() {
        if (plaintext) {
            return new ChannelSecurity(ChannelMode.PLAINTEXT);
        }
        // Also UNKNOWN while a negotiate-mode server still waits for the first byte.
        if (!handshakeDone) {
            return new ChannelSecurity(ChannelMode.UNKNOWN);
        }
        String peer;
        try {
            peer = engine.getSession().getPeerPrincipal().getName();
        } catch (SSLPeerUnverifiedException e) {
            // An empty peer means TLS without a client certificate, which is possible when client
            // auth is only wanted.
            peer = "";
        }
        return new ChannelSecurity(x509Only ? ChannelMode.AUTHENTICATE : ChannelMode.NEGOTIATE,
                engine.getSession().getCipherSuite(), peer, true);
    }

    /**
     * A peer with a verified certificate is identified by it; others (plaintext, or TLS without a
     * client certificate) are left to the IdentityProvider.
     */
    @Override
    public ClientIdentity getClientIdentity() throws IOException {
        ClientIdentity plain = super.getClientIdentity();
        if (plaintext || !handshakeDone) {
            return plain;
        }
        Certificate[] chain;
        try {
            chain = engine.getSession().getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            return plain;
        }
        // The first certificate of the chain is the peer's own.
        X509Certificate cert = (X509Certificate) chain[0];
        String subject = cert.getSubjectX500Principal().getName();
        X509Credentials credentials = new X509Credentials(fingerprint(cert), subject);
        return ClientIdentity.createForX509((InetSocketAddress) socket().getRemoteSocketAddress(),
                (InetSocketAddress) socket().getLocalSocketAddress(), credentials,
                X509Credentials.getServiceType(subject));
    }

    private static ByteString fingerprint(X509Certificate cert) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            // The fingerprint is the lowercase hex text of the SHA-256 of the DER encoding, 64
            // characters, stored as its UTF-8 bytes.
            return ByteString.copyFromUtf8(BaseEncoding.base16().lowerCase().encode(digest));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IOException("cannot compute certificate fingerprint", e);
        }
    }

    /** Advances the handshake as far as the socket allows; true once data can flow. */
    private boolean handshake() throws IOException {
        if (failure != null) {
            throw failure;
        }
        if (plaintext || handshakeDone) {
            return true;
        }
        try {
            if (undecided) {
                // The first bytes stay in netIn. Either the engine unwraps them as TLS, or drain
                // hands them out as plaintext.
                if (channel.read(netIn) < 0) {
                    throw new IOException("connection closed before the first byte");
                }
                // Nothing has arrived yet, so the transport stays undecided and the next call
                // reads again.
                if (netIn.position() == 0) {
                    return false;
                }
                undecided = false;
                if (netIn.get(0) != TLS_HANDSHAKE_RECORD) {
                    plaintext = true;
                    return true;
                }
            }
            if (!handshakeStarted) {
                engine.beginHandshake();
                handshakeStarted = true;
            }
            while (true) {
                switch (engine.getHandshakeStatus()) {
                    case NEED_TASK:
                        Runnable task;
                        // Delegated tasks run on the calling thread, which may block it for the
                        // duration of the task.
                        while ((task = engine.getDelegatedTask()) != null) {
                            task.run();
                        }
                        break;
                    case NEED_WRAP:
                        // Earlier handshake records must be sent before wrapping more, since
                        // netOut holds one packet.
                        if (!flush()) {
                            return false;
                        }
                        netOut.compact();
                        try {
                            engine.wrap(NO_DATA, netOut);
                        } finally {
                            netOut.flip();
                        }
                        // The result is ignored here. Unsent bytes block the next NEED_WRAP and
                        // the completion branch until they are out.
                        flush();
                        break;
                    case NEED_UNWRAP:
                    case NEED_UNWRAP_AGAIN:
                        // unwrap is tried even when r is 0, because an earlier read may have left
                        // a complete record.
                        int r = channel.read(netIn);
                        netIn.flip();
                        SSLEngineResult result;
                        try {
                            result = engine.unwrap(netIn, appIn);
                        } finally {
                            // compact returns netIn to write mode and keeps the bytes the engine
                            // did not consume.
                            netIn.compact();
                        }
                        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                            throw new IOException("TLS handshake: connection closed by peer");
                        }
                        if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                            appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
                        }
                        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                            if (r < 0) {
                                throw new IOException("TLS handshake: connection closed by peer");
                            }
                            // An underflow with a full buffer means the record is larger than
                            // netIn, so more reads cannot help until it grows.
                            if (!netIn.hasRemaining()) {
                                netIn = enlarge(netIn, engine.getSession().getPacketBufferSize());
                            }
                            // Reading more bytes and unwrapping again is worthwhile only if this
                            // read returned some.
                            if (r == 0) {
                                return false;
                            }
                        }
                        break;
                    default:
                        // FINISHED or NOT_HANDSHAKING
                        if (!flush()) {
                            return false;
                        }
                        handshakeDone = true;
                        if (Logging.isDebug()) {
                            Logging.logMessage(Logging.LEVEL_DEBUG, this, "TLS handshake with %s complete (%s)",
                                    socket().getRemoteSocketAddress(), engine.getSession().getCipherSuite());
                        }
                        return true;
                }
            }
        } catch (IOException e) {
            // The failure is kept so every later call throws the same exception without touching
            // the engine again.
            failure = e;
            Logging.logMessage(Logging.LEVEL_WARN, this, "TLS connection with %s failed: %s",
                    socket().getRemoteSocketAddress(), e.toString());
            throw e;
        }
    }

    /** Decrypts what netIn holds into appIn; true if the peer closed the TLS connection. */
    private boolean unwrap() throws IOException {
        netIn.flip();
        try {
            while (netIn.hasRemaining()) {
                SSLEngineResult result = engine.unwrap(netIn, appIn);
                switch (result.getStatus()) {
                    case BUFFER_OVERFLOW:
                        appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
                        break;
                    case BUFFER_UNDERFLOW:
                        // Position 0 with limit equal to capacity means netIn is full of one
                        // incomplete record. It is grown in write mode and flipped back so the
                        // finally block's compact still applies.
                        if (netIn.position() == 0 && netIn.limit() == netIn.capacity()) {
                            netIn.compact();
                            netIn = enlarge(netIn, engine.getSession().getPacketBufferSize());
                            netIn.flip();
                        }
                        // The partial record stays in netIn for the next read.
                        return false;
                    case CLOSED:
                        return true;
                    default:
                        break;
                }
            }
            return false;
        } finally {
            netIn.compact();
        }
    }

    /** Sends what netOut holds; true when nothing is left. */
    private boolean flush() throws IOException {
        while (netOut.hasRemaining()) {
            // 0 means the socket send buffer is full; the rest is sent by a later call.
            if (channel.write(netOut) <= 0) {
                return false;
            }
        }
        return true;
    }

    /** Moves data from a buffer in write mode into dsts; returns the bytes moved. */
    private static long drain(ByteBuffer src, ByteBuffer[] dsts) {
        // In write mode, position 0 means the buffer is empty.
        if (src.position() == 0) {
            return 0;
        }
        src.flip();
        long n = 0;
        try {
            for (ByteBuffer dst : dsts) {
                while (dst.hasRemaining() && src.hasRemaining()) {
                    int count = Math.min(dst.remaining(), src.remaining());
                    // A limited duplicate is copied because put(ByteBuffer) throws when the source
                    // has more remaining bytes than dst has room for.
                    ByteBuffer slice = src.duplicate();
                    slice.limit(slice.position() + count);
                    dst.put(slice);
                    src.position(src.position() + count);
                    n += count;
                }
            }
        } finally {
            // compact moves the undelivered bytes to the front and leaves src in write mode.
            src.compact();
        }
        return n;
    }

    private static ByteBuffer enlarge(ByteBuffer buffer, int size) {
        // The buffer must be in write mode; the result is in write mode with the old data at the
        // front. For example, capacity 1000 and size 800 give a new capacity of 2000.
        ByteBuffer larger = ByteBuffer.allocate(Math.max(size, buffer.capacity() * 2));
        buffer.flip();
        larger.put(buffer);
        return larger;
    }
}
