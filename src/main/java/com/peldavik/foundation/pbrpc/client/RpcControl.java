/*
 * Tracks one client RPC from the caller's side. Outcomes arrive through onResponse and onError (or
 * handleMessageResponse and setError). They are stored as interim and final responses and handed
 * out by awaitResponse and getResponse, which block on the ConditionWaiter until a response, a
 * send failure or a cancellation is present. An optional ResponseCallback is notified on each
 * delivery, either on the delivering thread or through an executor. Thread-local holders carry
 * delegation credentials, delegation bytes and retry behavior, which each new instance captures at
 * construction; Scope puts the previous values back.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.proto.RPC;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.Message;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ConditionWaiter;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.ResponseListener;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.util.Codec;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Use to get notified of failures and/or get the result of a RPC.
 */
public class RpcControl extends ConditionWaiter implements RpcCancellable, ResponseListener {
    /**
     * Read once, when the class initializes; 20 is the default if the constant is not configured.
     */
    private static final IntegerConstant executorPoolSize =
            new IntegerConstant("rpc.defaultExecutorThreadPoolSize", 20);

    /**
     * Runs the listeners registered through setDefaultExecutorListener.
     */
    private static final ExecutorService defaultExecutor = Executors.newFixedThreadPool(executorPoolSize.get(),
                                                                                        new ThreadFactoryBuilder()
                                                                                                .setDaemon(true)
                                                                                                .setNameFormat(RpcControl.class
                                                                                                                       .getSimpleName() + "-%d")
                                                                                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                                                                                .build()
                                                                                       );

    /**
     * Per-thread defaults: set by the with... and setDelegation... methods, read by the
     * constructor, and restored by Scope.close.
     */
    static final ThreadLocal<RPC.UserCredentials>  delegationCredentialsHolder;
    static final ThreadLocal<RetryOptions.RetryBehavior> retryBehaviorHolder;
    static final ThreadLocal<byte[]>               delegationBytesHolder;

    private static final AtomicIntegerFieldUpdater<RpcControl> stateUpdater;

    private final Message request;

    /**
     * Set at most once through setRetryOptions; volatile because it is not guarded by the monitor.
     */
    private volatile RetryOptions retryOptions;
    /**
     * listenerExecutorName is what notifyListener passes to rpcContext.enqueue before submitting a
     * task.
     */
    ResponseCallback        listener;
    private MessageLookup          statusListener;
    private String          errorMessage;
    private RPC.ErrorType   errorType;
    /**
     * Set only by fail, and only once; awaitResponse checks it before any stored response.
     */
    private boolean         sendFailed;
    String listenerExecutorName;

    private static String defaultExecutorName = "RpcControl-DefaultExecutor";
    private static String customExecutorName = "RpcControl-CustomExecutor";
    private static String directExecutorName = "RpcControl-DirectExecutor";

    /**
     * At most one final response; interim responses queue in arrival order and are created lazily
     * on the first one.
     */
    private RpcResponse     finalResponse;
    private Queue<RpcResponse>  interimResponses;

    /* Already returned response */
    private RpcResponse     currentResponse;

    private RPC.UserCredentials    delegationCredentials;
    private final RPC.UserCredentials    defaultCredentials;
    private final byte[]               delegationBytes;
    private final RetryOptions.RetryBehavior defaultRetryBehavior;

    /**
     * -1 means unset and clearRpcTimeout sets 0. queueNanos and networkNanos stay -1 until
     * onStatus runs.
     */
    private long            rpcTimeout;
    private long            queueNanos;
    private long            networkNanos;

    // updated through stateUpdater, which looks this field up by its name
    private volatile int    kB;
    private volatile InetSocketAddress remoteAddress;
    /**
     * Once set by awaitResponse, later awaits fail at once and handleResponse drops any late
     * reply.
     */
    private volatile boolean timedOut;
    private boolean         cancelled;
    private Executor        executor;


    private StackTraceElement[] creationStackTrace;

    // NB: captured from the caller's context
    final ExecutionContext rpcContext;

    static {
        delegationCredentialsHolder = new ThreadLocal<>();
        retryBehaviorHolder = new ThreadLocal<>();
        delegationBytesHolder = new ThreadLocal<>();
        stateUpdater = AtomicIntegerFieldUpdater.newUpdater(RpcControl.class, "kB");
    }

    /**
     * The thread-local values are copied here, so changing them after construction does not affect
     * this instance.
     */
    public RpcControl(Message request) {
        this.request = request;
        this.defaultCredentials = delegationCredentialsHolder.get();
        this.defaultRetryBehavior = retryBehaviorHolder.get();
        this.delegationBytes = delegationBytesHolder.get();
        rpcContext = ExecutionContext.current();

        rpcTimeout = -1;
        networkNanos = -1;
        queueNanos = -1;
    }

    @Override
    public synchronized boolean cancel() {
        if (cancelled) {
            return false;
        }

        cancelled = true;

        if (!hasResponse()) {
            fail(RPC.ErrorType.CANCELLED, "RPC cancelled by " + Thread.currentThread().toString());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Registers a listener that is invoked directly on the thread that
     * delivers the response.
     */
    public synchronized void setListener(ResponseCallback listener) {
        // A null executor makes notifyListener run the listener on the thread that delivers the
        // response.
        registerListener(null, directExecutorName, listener);
    }

    public synchronized void setDefaultExecutorListener(ResponseCallback listener) {
        registerListener(defaultExecutor, defaultExecutorName, listener);
    }

    /**
     * Registers a listener that is invoked on the given executor.
     */
    public synchronized void setExecutorListener(Executor executor, ResponseCallback listener) {
        registerListener(executor, customExecutorName, listener);
    }

    /**
     * Only one listener may be registered. If an outcome already arrived, the listener is notified
     * immediately, so registering late does not miss it.
     */
    private synchronized void registerListener(Executor executor, String executorName, ResponseCallback listener) {
        assert this.listener == null : "listener already set: " + listener;

        this.listener = listener;
        this.executor = executor;
        this.listenerExecutorName = executorName;

        if (hasResponse() || sendFailed) {
            notifyListener();
        }
    }

    public synchronized void setStatusListener(MessageLookup messageLookup) {
        this.statusListener = messageLookup;
    }

    public synchronized MessageLookup getStatusListener() {
        return statusListener;
    }

    /**
     * Clears the delegation credentials of the current thread. The returned
     * scope holds the previous credentials.
     */
    public static RpcControl.Scope withNoDelegation() {
        return withDelegation(null);
    }

    /**
     * Only the credentials change, but the Scope still records the current bytes and retry
     * behavior, so closing it restores all three.
     */
    public static RpcControl.Scope withDelegation(RPC.UserCredentials delegateCredentials) {
        RPC.UserCredentials oldDelegation = delegationCredentialsHolder.get();
        byte[] oldBytes = delegationBytesHolder.get();
        delegationCredentialsHolder.set(delegateCredentials);
        return new RpcControl.Scope(oldDelegation, oldBytes, retryBehaviorHolder.get());
    }

    public static RpcControl.Scope withDelegationBytes(RPC.UserCredentials delegateCredentials, byte[] delegationBytes) {
        RPC.UserCredentials oldDelegation = delegationCredentialsHolder.get();
        byte[] oldBytes = delegationBytesHolder.get();
        delegationCredentialsHolder.set(delegateCredentials);
        delegationBytesHolder.set(delegationBytes);
        return new RpcControl.Scope(oldDelegation, oldBytes, retryBehaviorHolder.get());
    }

    /** Sets delegation credentials for use by all RPCs originating from current thread.
     *
     * If possible, use {@link #withDelegation(RPC.UserCredentials)} or a similar method that returns a scope
     * holding the previous delegation credentials.
     * */
    public static void setDelegationForThread(RPC.UserCredentials delegateCredentials) {
        delegationCredentialsHolder.set(delegateCredentials);
    }

    public static void setDelegationForThreadWithBytes(RPC.UserCredentials delegateCredentials, byte[] delegationBytes) {
        delegationCredentialsHolder.set(delegateCredentials);
        delegationBytesHolder.set(delegationBytes);
    }

    /**
     * Retry behavior is left untouched.
     */
    public static void clearDelegationForThread() {
        delegationCredentialsHolder.remove();
        delegationBytesHolder.remove();
    }

    public void setDelegationCredentials(RPC.UserCredentials withDelegation) {
        this.delegationCredentials = withDelegation;
    }

    /**
     * The scope holds the previous retry behavior; the credentials, which stay as they are, are
     * restored to the same values.
     */
    public static RpcControl.Scope withRetryBehavior(RetryOptions.RetryBehavior retryBehavior) {
        RetryOptions.RetryBehavior oldRetryBehavior = retryBehaviorHolder.get();
        retryBehaviorHolder.set(retryBehavior);
        return new RpcControl.Scope(delegationCredentialsHolder.get(), delegationBytesHolder.get(), oldRetryBehavior);
    }

    /**
     * Takes precedence over the retry behavior captured from the creating thread.
     * @param retryOptions custom retry policy
     */
    public void setRetryOptions(RetryOptions retryOptions) {
        assert this.retryOptions == null : "You are not allowed to override the existing retry policy.";
        this.retryOptions = retryOptions;
    }

    public static RpcControl.Scope withDelegationAndRetry(RPC.UserCredentials credentials, RetryOptions.RetryBehavior retryBehavior) {
        RPC.UserCredentials oldDelegation = delegationCredentialsHolder.get();
        byte[] oldBytes = delegationBytesHolder.get();
        delegationCredentialsHolder.set(credentials);

        RetryOptions.RetryBehavior oldRetryBehavior = retryBehaviorHolder.get();
        retryBehaviorHolder.set(retryBehavior);
        return new RpcControl.Scope(oldDelegation, oldBytes, oldRetryBehavior);
    }

    public byte[] getDelegationBytes() {
        // Valid only with no per-instance override and with thread credentials captured at
        // construction.
        assert delegationCredentials == null;
        assert defaultCredentials != null;

        return this.delegationBytes;
    }

    public static RPC.UserCredentials getDelegationCredentialsForThread() {
        return delegationCredentialsHolder.get();
    }

    public RPC.UserCredentials getDelegationCredentials() {
        // The per-instance override beats the credentials captured from the thread.
        if (delegationCredentials != null) {
            return delegationCredentials;
        } else {
            return defaultCredentials;
        }
    }

    public RetryOptions getRetryOptions() {
        // Order of precedence: explicit options, then the behavior captured at construction,
        // otherwise null.
        if (retryOptions != null) {
            return retryOptions;
        } else if (defaultRetryBehavior != null) {
            return RetryOptions.forBehavior(defaultRetryBehavior);
        } else {
            return null;
        }
    }

    /**
     * @see RpcControl#getResponse(long)
     */
    public Message getResponse() throws PBRPCException {
        return getResponse(0);
    }

    /**
     * Any number of interim responses of the same type to the request may be returned by this method before the final
     * response is returned.
     *
     * If the final response is an error response, this method does not return the response message, but raises
     * PBRPCException for the error in the response.
     *
     * @param msTimeout Time to wait for the response in milliseconds
     * @return parsed message
     */
    public synchronized Message getResponse(long msTimeout) throws PBRPCException {
        return awaitResponse(msTimeout).getMessage();
    }

    public RpcResponse getResponseObject() throws PBRPCException {
        return awaitResponse(0);
    }


    @SneakyThrows
    public synchronized RpcResponse awaitResponse(long msTimeout) {
        if (currentResponse != null && !currentResponse.reuse) {
            return currentResponse;
        }
        // NB: discard the current response
        currentResponse = null;

        if (timedOut) {
            throw new PBRPCException(ErrorResponses.getErrorResponse(RPC.ErrorType.TIMEOUT,
                    "The request has already timed out."));
        }

        waitForResponse(msTimeout);

        if (sendFailed) {
            throw new PBRPCException(ErrorResponses.getErrorResponse(errorType, errorMessage));
        }

        if (!hasResponse()) {
            if (cancelled) {
                throw new PBRPCException(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED, "RPC has been cancelled"));
            }

            timedOut = true;
            throw new PBRPCException(ErrorResponses.getErrorResponse(RPC.ErrorType.TIMEOUT, "No response received within " + msTimeout + " milliseconds"));
        }

        currentResponse = takeResponse();
        return currentResponse;
    }

    // throws PBRPCException (PosixErrorException for ERRNO errors) for error responses and cancelled requests
    private synchronized RpcResponse takeResponse() throws IOException {
        RpcResponse msg = null;
        if (interimResponses != null && !interimResponses.isEmpty()) {
            msg = interimResponses.poll();
        } else if (finalResponse != null) {
            RPC.RPCHeader.ErrorResponse errorResponse = finalResponse.getErrorResponse();
            if (errorResponse != null) {
                throwForErrorResponse(errorResponse);

                assert false;  // throwForErrorResponse() does not return for error responses
            }
            msg = finalResponse;
        } else if (cancelled) {
            throw new PBRPCException(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED, "RPC has been cancelled"));
        } else {
            assert false : "Woken up without available message";
        }

        // finalResponse is not cleared here, so hasResponse stays true after the final response is
        // taken.
        msg.parseMessage(this.request);
        return msg;
    }

    /**
     * @return the remote address as "direct:host:port", or null if it is not known
     */
    public String describeRemoteAddress() {
        // A local copy of the volatile field keeps the null check and the formatting on the same
        // value.
        InetSocketAddress addr = remoteAddress;
        if (addr == null) {
            return null;
        }

        return "direct:" + addr.getHostString() + ":" + addr.getPort();
    }

    @Override
    protected boolean isSatisfied() {
        // The ConditionWaiter stops waiting once any of these holds.
        return hasResponse() || sendFailed || cancelled;
    }

    private synchronized void waitForResponse(long msTimeout) throws PBRPCException {
        try {
            awaitTimeout(msTimeout);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interruption is reported as a NETWORK_ERROR.
            Thread.currentThread().interrupt();
            throw new PBRPCException(ErrorResponses.getErrorResponse(RPC.ErrorType.NETWORK_ERROR, "RpcControl wait was interrupted"));
        }
    }

    private synchronized boolean hasResponse() {
        // A current response with the reuse flag also counts as available.
        return finalResponse != null || (currentResponse != null && currentResponse.reuse) || (interimResponses != null && !interimResponses.isEmpty());
    }

    /**
     * Called when a response is received. Stores the response, invokes the
     * listener and wakes up a waiting thread.
     *
     * Calling this method with neither payload nor error message is allowed.
     * It typically occurs when a non-error response message is a valid protobuf-message
     * with all default values. Such messages are serialized into zero-length payloads.
     *
     * @param header  response header with status info; cannot be null
     * @param message response payload; may be null
     * @param attachment Binary data attached to the message; may be null
     */
    synchronized void handleResponse(RPC.RPCHeader header, ReusableBuffer message, ReusableBuffer attachment) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "response received");
        }

        if (timedOut || cancelled) {
            BufferPool.free(attachment);
            BufferPool.free(message);
            return;
        }

        if (header.getInterimResponse()) {
            assert finalResponse == null : "Interim response after final response received";
            assert header.getMessageType() == RPC.MessageType.RPC_RESPONSE_SUCCESS;

            if (interimResponses == null) {
                interimResponses = new ArrayDeque<>();
            }
            interimResponses.add(new RpcResponse(message, attachment, true));
        } else {
            assert finalResponse == null : "Duplicate response received";
            if (header.getMessageType() == RPC.MessageType.RPC_RESPONSE_SUCCESS) {
                finalResponse = new RpcResponse(message, attachment, false);
            } else {
                assert message == null;
                assert attachment == null;
                finalResponse = new RpcResponse(header.getErrorResponse());
            }
        }

        notifyListener();
        this.notify();
    }

    synchronized void fail(RPC.ErrorType error, String msg) {
        // First failure wins; later calls do not overwrite the error type or message.
        if (sendFailed) {
            return;
        }

        sendFailed = true;
        this.errorType = error;
        this.errorMessage = msg;

        notifyListener();
        this.notify();
    }

    public static RpcControl create(Message request) {
        return new RpcControl(request);
    }

    public synchronized boolean isSendFailed() {
        return sendFailed;
    }

    public void onCompleted() {
    }

    /**
     * Invoke stub handler when processing completes
     */
    private void notifyListener() {
        // Called only from synchronized methods, so a direct listener runs while this object's
        // monitor is held, with the caller's ExecutionContext attached. Executor listeners get a
        // ResponseTask. If the executor rejects it, getResponse is called with its outcome
        // ignored, and a warning naming the request type is logged.
        if (listener == null) {
            return;
        }

        if (executor == null) {
            try(ContextScope ignored = ExecutionContext.attach(rpcContext)) {
                listener.handleResponse(this);
            } catch (Exception e) {
                assert false : "Executing RPC response listener code caused exception: " + Codec.getStackTrace(e);
                Logging.logError(this, "Error during response callback handling", e);
            }
        } else {
            try {
                ResponseTask responseTask = new ResponseTask(this);
                if (rpcContext != null) {
                    rpcContext.enqueue(listenerExecutorName);
                }
                executor.execute(responseTask);
            } catch (RejectedExecutionException ignored) {
                try {
                    getResponse();
                } catch (Throwable t) {
                    // ignore
                }
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "A response of type %s could not be processed due to the termination of the listener executor",
                        request.getClass().getName());
            }
        }
    }

    /**
     * Every branch throws. ERRNO becomes PosixErrorException, and for POSIX_ERROR_NONE the message
     * is replaced with a denial text that is logged at info. ACCESS_DENIED becomes
     * AccessDeniedException. Every other type becomes PBRPCException, with TIMEOUT logged as a
     * warning naming the remote address.
     */
    private void throwForErrorResponse(RPC.RPCHeader.ErrorResponse error) throws IOException {
        String errMessage = "";

        switch (error.getErrorType()) {
            case ERRNO:
                if (error.getPosixErrno().equals(RPC.POSIXErrno.POSIX_ERROR_NONE)) {
                    errMessage = "The server denied the requested operation. Error value: " + error.getErrorType().name() + " Error message: " + error.getErrorMessage();
                    Logging.logMessage(Logging.LEVEL_INFO, this, errMessage);
                    throw new PosixErrorException(error.getPosixErrno(), errMessage);
                }

                throw new PosixErrorException(error.getPosixErrno(), error.getErrorMessage());
            case INTERNAL_SERVER_ERROR:
                errMessage = "The server returned an internal server error: %s";
                Logging.logMessage(Logging.LEVEL_INFO, this, errMessage, error.getErrorMessage());
                throw new PBRPCException(error);
            case ACCESS_DENIED:
                Logging.logMessage(Logging.LEVEL_DEBUG, error, "The server denied the access: %s ", error.getErrorMessage());
                throw new AccessDeniedException(error.getErrorMessage());

            case TIMEOUT:
                errMessage = "RPC request to %s timed out";
                Logging.logMessage(Logging.LEVEL_WARN, this, errMessage, remoteAddress == null ? "<unspecified>" : remoteAddress);
                throw new PBRPCException(error);
            default:
                throw new PBRPCException(error);
        }
    }

    // -------------------------------------------------------------------------
    // implements ResponseListener

    @Override
    public void onResponse(InetSocketAddress address, RPC.RPCHeader response, ReusableBuffer message, ReusableBuffer attachment) {
        // The address is stored before delivery, so describeRemoteAddress and the timeout log can
        // name the peer.
        this.remoteAddress = address;
        handleResponse(response, message, attachment);
    }

    @Override
    public void onError(InetSocketAddress address, RPC.ErrorType type, String message) {
        this.remoteAddress = address;
        fail(type, message);
    }

    // -------------------------------------------------------------------------

    public void handleMessageResponse(RPC.RPCHeader header, Message response, ReusableBuffer attachment) {
        ReusableBuffer buffer = null;

        if (response != null && response.getSerializedSize() > 0) {
            assert header.getMessageType() != RPC.MessageType.RPC_RESPONSE_ERROR :
                    "RPC error responses may not carry messages";

            buffer = BufferPool.allocate(response.getSerializedSize() + 6);
            try {
                RpcMessage.writeWithChecksum(response, buffer.getBuffer());
                buffer.flip();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        handleResponse(header, buffer, attachment);
    }

    public void setError(RPC.ErrorType errorType, String message) {
        fail(errorType, message);
    }

    public ResponseCallback getListener() {
        return listener;
    }

    public void clearExecutor() {
        // Later notifications then run directly on the delivering thread.
        this.executor = null;
    }

    public void setRpcTimeout(long timeoutNanos) {
        // The value is in nanoseconds; the assertion rejects 1000 or less.
        assert timeoutNanos > 1000 : timeoutNanos;
        this.rpcTimeout = timeoutNanos;
    }

    public void clearRpcTimeout() {
        this.rpcTimeout = 0;
    }

    public long getRpcTimeout() {
        return this.rpcTimeout;
    }

    public long getQueueNanos() {
        return queueNanos;
    }

    public long getNetworkNanos() {
        return networkNanos;
    }

    @Override
    public void onStatus(long queueNanos, long networkNanos) {
        this.networkNanos = networkNanos;
        this.queueNanos = queueNanos;
    }

    /**
     * Holds the thread's delegation credentials, delegation bytes and retry behavior as they were
     * before a with...() call, and puts them back on close.
     */
    public static final class Scope implements AutoCloseable {
        private final RPC.UserCredentials credentials;
        private final byte[] bytes;
        private final RetryOptions.RetryBehavior retryBehavior;

        Scope(RPC.UserCredentials credentials, byte[] bytes, RetryOptions.RetryBehavior retryBehavior) {
            this.credentials = credentials;
            this.bytes = bytes;
            this.retryBehavior = retryBehavior;
        }

        @Override
        public void close() {
            delegationCredentialsHolder.set(credentials);
            delegationBytesHolder.set(bytes);
            retryBehaviorHolder.set(retryBehavior);
        }
    }

}
