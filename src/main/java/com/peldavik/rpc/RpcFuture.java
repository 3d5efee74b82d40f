/*
 * Collects the outcome of an RPC and lets a thread block until it arrives. A response method
 * stores the message and buffers, an error method builds an IOException, and each one wakes
 * waiters through the object's monitor; awaitResponse then returns the message or throws the
 * error. The factory methods differ in the ClientIdentity and delegation credentials they attach,
 * and each instance takes the next number from a shared counter as its request id. Attachments,
 * callbacks and session tokens are accepted but not stored.
 */
package com.peldavik.rpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.POSIXErrno;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

/**
 * Wrapper for receiving responses from RPC servers. Obtain a reference to an RpcFuture,
 * use it to make the RPC, then call {@link RpcFuture#awaitResponse()} to wait for the response.
 */
public class RpcFuture implements RpcContext {

    /**
     * Shared by all instances, so the first future created gets request id 1 and later ones count
     * up from there.
     */
    private static AtomicLong idSequence = new AtomicLong();

    private ClientIdentity identity;
    private final RPC.UserCredentials delegationCredentials;
    private long startNanos;
    private long requestId;

    private Message result;
    private List responseBuffers;
    private IOException error;
    private String rpcTarget;

    private RpcFuture()
    {
        // Uses an anonymous identity for a fixed address and no delegation credentials.
        this(new InetSocketAddress("240.1.1.1", 9999));
    }

    private RpcFuture(InetSocketAddress remote)
    {
        this.identity = ClientIdentity.createAnonymousForTesting(remote);
        this.delegationCredentials = null;
        // startNanos comes from System.nanoTime, so getRequestTimestamp only has meaning relative
        // to other nanoTime readings.
        this.startNanos = System.nanoTime();
        this.requestId = idSequence.incrementAndGet();
    }


    public RpcFuture(ClientIdentity identity, RPC.UserCredentials delegationCredentials)
    {
        this.identity = identity;
        this.delegationCredentials = delegationCredentials;
        this.startNanos = System.nanoTime();
        this.requestId = idSequence.incrementAndGet();
    }

    public static RpcFuture forServiceWithCredentials(InetSocketAddress service, RPC.UserCredentials delegated)
    {
        ClientIdentity id = ClientIdentity.createForServiceForTesting(service);
        return new RpcFuture(id, delegated);
    }

    public static RpcFuture createDefault()
    {
        return new RpcFuture();
    }

    public static RpcFuture forAddresses(InetSocketAddress local, InetSocketAddress remote)
    {
        return new RpcFuture(local);
    }

    public static RpcFuture forHostWithCredentials(String host, RPC.UserCredentials delegated)
    {
        ClientIdentity id = ClientIdentity.createAnonymousForTesting(
                new InetSocketAddress(host, 1234));
        return new RpcFuture(id, delegated);
    }

    public static RpcFuture forTrustedClient(RPC.UserCredentials delegated)
    {
        ClientIdentity id = ClientIdentity.createForTrustedClientNoDelegationForTesting();
        return new RpcFuture(id, delegated);
    }

    public static RpcFuture forService(InetSocketAddress service)
    {
        ClientIdentity id = ClientIdentity.createForServiceForTesting(service);
        return new RpcFuture(id, null);
    }


    public static RpcFuture forServicePair(InetSocketAddress service, InetSocketAddress peer)
    {
        ClientIdentity id = ClientIdentity.createForServiceForTesting(service, peer);
        return new RpcFuture(id, null);
    }

    public static RpcFuture forDefaultService()
    {
        ClientIdentity id = ClientIdentity.createForServiceForTesting();
        return new RpcFuture(id, null);
    }

    public static RpcFuture forServiceType(ClientIdentity.ServiceType serviceType)
    {
        ClientIdentity id = ClientIdentity.createForServiceWithTypeForTesting(serviceType);
        return new RpcFuture(id, null);
    }

    public static RpcFuture forX509Peer(String subject, String issuer)
    {
        ClientIdentity id = ClientIdentity.createForX509PeerForTesting(subject, issuer);
        return new RpcFuture(id, null);
    }

    /** Wait for the result. Blocks the current thread. */
    @SneakyThrows
    public synchronized Message awaitResponse() {
        // Loops because wait can return spuriously; an error takes precedence if both an error and
        // a result were set, and @SneakyThrows lets the checked IOException escape undeclared.
        while (result == null && error == null)
            wait();
        if (error != null)
            throw error;
        assert result != null;
        return result;
    }

    public List getResponseBuffers() {
        return responseBuffers;
    }

    @Override
    public synchronized void sendError(RPC.ErrorType type, POSIXErrno errno,
                                       String message, String debugMessage) {
        // POSIX_ERROR_NONE means no errno applies, so the ErrorType is kept in a PBRPCException;
        // any other errno yields a PosixErrorException that keeps only the errno and the message.
        if (errno == POSIXErrno.POSIX_ERROR_NONE) {
            error = new PBRPCException(
                    RPC.RPCHeader.ErrorResponse.newBuilder()
                            .setErrorType(type)
                            .setPosixErrno(errno)
                            .setErrorMessage(message)
                            .setDebugInfo(debugMessage)
                            .build());
        } else {
            error = new PosixErrorException(errno, message);
        }
        notifyAll();
    }

    @Override
    public synchronized void sendError(RPC.ErrorType type, POSIXErrno errno, String message) {
        // Same choice as the four-argument form, but with no debug info.
        if (errno == POSIXErrno.POSIX_ERROR_NONE) {
            error = new PBRPCException(
                    RPC.RPCHeader.ErrorResponse.newBuilder()
                            .setErrorType(type)
                            .setPosixErrno(errno)
                            .setErrorMessage(message)
                            .build());
        } else {
            error = new PosixErrorException(errno, message);
        }
        notifyAll();
    }

    @Override
    public synchronized void setRpcTarget(String rpcTarget)
    {
        // Being given a target completes the future with a REDIRECT error that names it and does
        // not store it; only setRpcTarget2 sets the value that getRpcTarget returns.
        error = new PBRPCException(
                RPC.RPCHeader.ErrorResponse.newBuilder()
                        .setErrorType(RPC.ErrorType.REDIRECT)
                        .setRedirectTarget(rpcTarget)
                        .build());
        notifyAll();
    }

    @Override
    public synchronized void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
        error = new PBRPCException(errorResponse);
        notifyAll();
    }

    @Override
    public synchronized void sendResponse(Message response, List buffers) {
        assert response != null;
        // Each completion call overwrites earlier fields instead of being ignored; if an error is
        // also set, awaitResponse throws it and the stored result is not returned.
        this.result = response;
        this.responseBuffers = buffers;
        notifyAll();
    }

    @Override
    public RPC.UserCredentials getDelegationCredentials()
    {
        return delegationCredentials;
    }

    @Override
    public ClientIdentity getClientIdentity() {
        return identity;
    }

    @Override
    public String getRpcTarget()
    {
        // Returns "local:" until setRpcTarget2 supplies a target.
        if (rpcTarget != null) {
            return rpcTarget;
        } else {
            return "local:";
        }
    }

    @Override
    public ByteString getRpcTargetBytes()
    {
        // Encodes the current target string as UTF-8 on every call.
        return ByteString.copyFromUtf8(getRpcTarget());
    }

    public void setRpcTarget2(String rpcTarget) {
        this.rpcTarget = rpcTarget;
    }

    @Override
    public void setSessionToken(byte[] sessionToken) {
        // no-op
    }

    @Override
    public synchronized void sendResponseWithTrace(Message response, List buffers,
                                                   Callback handler) {
        assert response != null;
        // Stores the response exactly as sendResponse does; the handler is not kept.
        this.result = response;
        this.responseBuffers = buffers;
        notifyAll();
    }

    @Override
    public long getRequestTimestamp()
    {
        return startNanos;
    }

    public void setStartNanos(long startNanos)
    {
        this.startNanos = startNanos;
    }

    @Override
    public long getRequestId()
    {
        return requestId;
    }

    public void setRequestId(long requestId)
    {
        this.requestId = requestId;
    }

    @Override
    public void setCallback(final CancelHandle cancelHandle) {

    }

    @Override
    public void setAttachment(Object attachment) {
        // no-op
    }

    @Override
    public Object getAttachment() {
        return null;
    }
}
