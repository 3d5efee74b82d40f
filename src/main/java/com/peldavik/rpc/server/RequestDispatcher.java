/*
 * Takes a decoded RPC request, finds the skeleton registered under its interface id, parses the
 * request message declared for its proc id, checks the caller's identity when a provider is set,
 * and then runs the skeleton directly or through the invoker. dispatch catches whatever escapes
 * parsing, verification or the call and answers it with an error reply of a matching type. The two
 * exceptions are a redirect, which only sets the RPC target, and a class-loading mismatch, which
 * halts the process. handleRequest is the instance entry point. dispatch is static and takes the
 * provider and invoker as arguments, and parseRequest and replyInvalidArguments serve it.
 */
package com.peldavik.rpc.server;

import com.peldavik.proto.RPC;
import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.isDebug;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.RPC.ErrorType.ERRNO;
import static com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR;
import static com.peldavik.proto.RPC.ErrorType.INVALID_ARGUMENTS;
import static com.peldavik.proto.RPC.ErrorType.INVALID_INTERFACE_ID;
import static com.peldavik.proto.RPC.ErrorType.REDIRECT;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_NONE;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UninitializedMessageException;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.RequestHeader;
import com.peldavik.rpc.RpcInvoker;
import com.peldavik.rpc.RpcMethod;
import lombok.SneakyThrows;

import java.util.Map;

/**
 * Finds the skeleton by interface id and maps every failure to an RPC error reply.
 */
public class RequestDispatcher {

    /**
     * Optional; when null, dispatch calls the skeleton on the calling thread instead of handing it
     * over.
     */
    private final RpcInvoker context;
    private final IdentityProvider identityProvider;

    /**
     * Keyed by the interface id from the request header; a missing key rejects the request before
     * any parsing.
     */
    private final Map<Integer, RpcMethod> skeletons;

    public RequestDispatcher(RpcInvoker context,
            IdentityProvider identityProvider,
            Map<Integer, RpcMethod> skeletons) {
        this.context = context;
        this.identityProvider = identityProvider;
        this.skeletons = skeletons;
        // Logged once at construction; dispatch checks for null again on every request and then
        // skips identity verification.
        if (identityProvider == null) {
            logMessage(LEVEL_INFO, this, "No IdentityProvider for RPC server configured");
        }
    }

    /**
     * Records a start marker carrying call id, interface id and proc id on the request trace, then
     * resolves the skeleton and passes this instance's provider and invoker to dispatch.
     */
    public void handleRequest( RpcServerRequest request, byte[] deduplicationKey) {

        RPC.RPCHeader header = request.getHeader();
        RPC.RPCHeader.RequestHeader reqHeader = header.getRequestHeader();

        request.log(
                "start:RpcServer (%d:%d/%d)", header.getCallId(),
                header.getRequestHeader().getInterfaceId(), header.getRequestHeader().getProcId());

        if (isDebug()) {
            logMessage(LEVEL_DEBUG, this,
                    "Handing request callid=%d over to skeleton ", header.getCallId());
        }

        // For example, a request with interface id 20 and no entry for 20 gets
        // INVALID_INTERFACE_ID naming 20, and nothing else runs for it.
        RpcMethod skeleton = skeletons.get(reqHeader.getInterfaceId());

        // Unknown interface ids are answered at once; this usually means the client reached the
        // wrong service.
        if (skeleton == null) {
            request.sendError(INVALID_INTERFACE_ID, POSIX_ERROR_NONE,
                    "Invalid interface id (" + reqHeader.getInterfaceId() + "). " +
                    "You probably wanted to contact another service. " +
                    "Check the used address and port.");
            return;
        }

        if (isDebug()) {
            logMessage(LEVEL_DEBUG, this,
                    "Handing request callid=%d over to skeleton ", header.getCallId());
        }

        if (skeleton != null) {
            dispatch(identityProvider, this.context, request, header, skeleton);
        }

    }

    /**
     * Java uses the first matching catch, so the specific branches sit above the RuntimeException
     * and Throwable catch-alls, which answer with INTERNAL_SERVER_ERROR; dispatch sends no success
     * reply itself.
     */
    public static void dispatch(
            IdentityProvider identityProvider,
            RpcInvoker invoker,
            RpcServerRequest request,
            RPC.RPCHeader header,
            RpcMethod skeleton) {

        RPC.RPCHeader.RequestHeader reqHeader = header.getRequestHeader();
        Message parsedRequest = null;
        // never assigned, logged as "null"
        Object remoteAddress = null;
        try {
            // The request type comes from the skeleton's declaration for this proc id; exceptions
            // thrown while parsing end in the matching catch below.
            parsedRequest =
                    parseRequest(request, skeleton.getDeclaration().getRequestMessageForProc(reqHeader.getProcId()));
            // The parsed request is attached before verification so later error paths can see it.
            request.setRequestMessage(parsedRequest);
            // These trace markers bracket the verify and skeleton phases, so their order matches
            // the steps they time.
            request.log("RpcServer:startVerify");
            if (identityProvider != null) {
                // Runs before the skeleton, so an identity failure stops the call and takes the
                // error path.
                identityProvider.determineConnectionIdentity(request.getClientIdentity());
            }
            request.log("RpcServer:startSkeleton");
            // Without an invoker the skeleton is called directly on this thread.
            if (invoker == null) {
                // The attachment buffer is passed along with the parsed message, so a procedure
                // gets both its message and any bulk data.
                skeleton.call(reqHeader.getProcId(), request, parsedRequest, request.getAttachmentBuffer());
            } else {
                invoker.invoke(skeleton, reqHeader.getProcId(), request, parsedRequest,
                        request.getAttachmentBuffer());
            }
            // Reached only when the skeleton or invoker returns without throwing; any reply is
            // then up to the skeleton.
            request.log("RpcServer:done");
        } catch (ErrorResponseException ex) {
            // A redirect is not an error reply; setting the target leaves the response to the
            // request.
            if (ex.getErrorType() == REDIRECT) {
                request.setRpcTarget(ex.getErrorResponse().getRedirectTarget());
            } else {
                // Every other error type goes back as the exception's own error response,
                // unchanged.
                request.sendErrorResponse(ex.getErrorResponse());
            }
        } catch (IllegalArgumentException e) {
            // Only message-less exceptions get a stack trace, since the reply text would carry no
            // detail.
            if (Strings.isNullOrEmpty(e.getMessage())) {
                logError(RequestDispatcher.class, "Request " + reqHeader.getInterfaceId() + "/" +
                        reqHeader.getProcId() + " from " + remoteAddress + " resulted in " +
                        "IllegalArgumentException", e);
            }
            // This case and the two parse failures below all reply INVALID_ARGUMENTS through
            // replyInvalidArguments and differ only in the leading text.
            replyInvalidArguments(request, "Received request with invalid arguments", e);
        } catch (InvalidProtocolBufferException e) {
            replyInvalidArguments(request, "Received invalid request", e);
        } catch (UninitializedMessageException e) {
            replyInvalidArguments(request, "Received uninitialized request", e);
        } catch (PosixErrorException peex) {
            // The POSIX errno from the exception travels in the reply with error type ERRNO, with
            // the exception's text after "Error: ".
            request.sendError(ERRNO, peex.getPosixError(), "Error: " + peex.toString());
        } catch (PBRPCException pbrpcEx) {
            // The exception already carries a complete error response, which is sent as is.
            request.sendErrorResponse(pbrpcEx.getErrorResponse());
        } catch (RuntimeException ex) {
            Throwable cause = ex.getCause();
            // Error responses wrapped in a runtime exception are still sent as their own response.
            if (cause instanceof ErrorResponseException) {
                request.sendErrorResponse(((ErrorResponseException) cause).getErrorResponse());
            } else {
                // Logged with its stack trace and answered with the interface and proc ids, e.g.
                // "Internal server error for 3/7: java.lang.NullPointerException".
                logError(RequestDispatcher.class, "Uncaught exception while processing " +
                        "request " + reqHeader.getInterfaceId() + "/" + reqHeader.getProcId() + " from " +
                        remoteAddress, ex);
                request.sendError(INTERNAL_SERVER_ERROR, POSIX_ERROR_NONE,
                        "Internal server error for " +
                        reqHeader.getInterfaceId() + "/" + reqHeader.getProcId() + ": " + ex.toString());
            }
        } catch (AssertionError t) {
            // AssertionError is an Error, not a RuntimeException, so this branch is what sends it
            // to FatalErrorHandler instead of the Throwable branch.
            logError(RequestDispatcher.class, "An assertion has failed while processing request " +
                    reqHeader.getInterfaceId() + "/" + reqHeader.getProcId() + " from " +
                    remoteAddress, t);
            request.sendError(INTERNAL_SERVER_ERROR, POSIX_ERROR_NONE, "Internal server error for " +
                    reqHeader.getInterfaceId() + "/" + reqHeader.getProcId() + ": " + t.toString());
            // The client is answered before the fatal handler runs.
            FatalErrorHandler.handle(t);
        } catch (NoClassDefFoundError e) {
          // No reply is sent to this client; the process stops with exit status 1.
          logMessage(LEVEL_WARN,RequestDispatcher.class,"Peldavik Service binary doesn't "
                  + "match the current runtime version! Stopping now to allow systemd to restart "
                  + "with the latest binary from disk.");
          // halt skips shutdown hooks so the process stops at once on a class-loading mismatch.
          Runtime.getRuntime().halt(1);
        } catch (Throwable t) {
            // Catches the remaining Errors and checked throwables; they are answered like a
            // runtime exception, without calling the fatal handler.
            logError(RequestDispatcher.class, "Uncaught throwable while processing request " +
                    reqHeader.getInterfaceId() + "/" + reqHeader.getProcId() + " from " +
                    remoteAddress, t);
            request.sendError(INTERNAL_SERVER_ERROR, POSIX_ERROR_NONE, "Internal server error for " +
                    reqHeader.getInterfaceId() + "/" + reqHeader.getProcId() + ": " + t.toString());

        }
    }


    /**
     * Builds one text used both for the warning log and for the reply, e.g. "Received invalid
     * request for 5/2 from <unknown>: <exception>. This might be..." when the address lookup
     * fails.
     */
    private static void replyInvalidArguments(RpcServerRequest request,
            String error, Exception ex) {
        RPC.RPCHeader.RequestHeader rHeader = request.getHeader().getRequestHeader();
        String remoteAddr = "<unknown>";
        try {
            // Looking up the address may fail; the message then shows "<unknown>".
            remoteAddr = request.getClientIdentity().getClientAddress().toString();
        } catch (ErrorResponseException e) {
            // the address is only used for the message
        }
        String errorMsg = error + " for " + rHeader.getInterfaceId() + "/" +
                rHeader.getProcId() + " from " + remoteAddr + ": " + ex + ". This might be due to a " +
                "protocol incompatibility between a client and a service, or between two " +
                "services. Please check versions and update.";
        // Logged at warning level without a stack trace; the exception appears only through its
        // toString.
        logMessage(LEVEL_WARN, RequestDispatcher.class, errorMsg);
        request.sendError(INVALID_ARGUMENTS, POSIX_ERROR_NONE, errorMsg);
    }

    @SneakyThrows
    private static Message parseRequest(RpcServerRequest request,
            Message defaultInstance) {
        Message parsedRequest;
        // The payload is read up front but used only when the procedure declares a request
        // message.
        ReusableBuffer rb = request.getPayload();
        // A null default instance means the procedure takes no request message; the skeleton then
        // gets null.
        if (defaultInstance == null) {
            if (isDebug()) {
                logMessage(LEVEL_DEBUG, RequestDispatcher.class,
                        "parsed request: empty message (emptyRequest)");
            }
            parsedRequest = null;
        } else {
            if (rb == null) {
                // Without a payload the default instance of the message type is used, so every
                // field is at its default.
                parsedRequest = defaultInstance.getDefaultInstanceForType();
            } else {
                if (isDebug()) {
                    logMessage(LEVEL_DEBUG, RequestDispatcher.class, "parsed request: %s",
                            defaultInstance.getClass().getSimpleName());
                }
                try {
                    request.log("RpcServerWorker::deserializeRequest::start");
                    // Parses the payload's underlying buffer as the type of defaultInstance, so
                    // the result has the declared request type.
                    parsedRequest = RpcMessage.parseMessage(rb.getBuffer(), defaultInstance);
                    request.log("RpcServerWorker::deserializeRequest::end");
                } catch (ErrorResponseException ere) {
                    logMessage(LEVEL_ERROR, RequestDispatcher.class,
                            "Received corrupt RPC: %s", ere.toString());
                    // Rethrown after logging so dispatch sends the corresponding error reply.
                    throw ere;
                }
            }
        }
        // Null is a valid result for procedures without a request message; dispatch passes it on
        // to setRequestMessage and the skeleton.
        return parsedRequest;
    }

}
