/*
 * Routes incoming RPC requests to a PartitionedExecutor chosen by the request's target bytes;
 * targets are added with registerTarget and removed with unregisterTarget. For each request it
 * first builds a TaskBuilder. A per-interface BufferHandler inspects the payload, or without one
 * the header's shard id becomes the priority. It then submits a RouteTask with a
 * RouteErrorCallback inside a root execution context. Unknown targets get a device-not-available
 * error response, unless direct execution is enabled; then the request runs at once on the calling
 * thread. drain reports zero, and start, refresh and shutdown have empty bodies.
 */
package com.peldavik.foundation.concurrent;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.rpc.ErrorReportingInvoker;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.server.RequestDispatcher;
import com.peldavik.rpc.server.ServerLifecycle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Routes incoming RPC requests to the executor registered for their target.
 */
public class RpcRouter implements ServerLifecycle {

    private final ConcurrentMap targets;
    private final Map handlersByInterface;
    final RequestDispatcher dispatcher;
    /**
     * Set only by enableDirectExecution. Once true, requests for unregistered targets run inline
     * instead of being rejected.
     */
    private boolean directExecution;

    public RpcRouter(IdentityProvider identityProvider,
            Map dummy,
            Map handlersByInterface) {
        this.handlersByInterface = handlersByInterface;
        // dummy is passed straight to RequestDispatcher and not read here.
        this.dispatcher = new RequestDispatcher(new ErrorReportingInvoker(), identityProvider, dummy);
        targets = new ConcurrentHashMap();
    }

    /**
     * Make this RPC instance invoke functions in the RPC thread for unregistered targets. For tests only.
     */
    public void enableDirectExecution() {
        this.directExecution = true;
    }

    /**
     * Routes a request to the executor registered for its target.
     *
     * @param call the request to route
     */
    @Override
    public void enqueue(RpcServerRequest call) {
        // The key is the raw target bytes, so they must equal the UTF-8 encoding that
        // registerTarget stores.
        PartitionedExecutor queue = (PartitionedExecutor) targets.get(call.getRpcTargetBytes());
        if (queue == null) {
            if (directExecution) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Attention: using direct execution for tests, target %s", call.getRpcTarget());
                TaskBuilder task = createInvocation(call);
                // The inline run happens inside a root context for the request; the callback
                // passed ignores both results and errors.
                try (ContextScope scope = ExecutionContext.enterRoot(call)) {
                    task.build(new DirectRouteTask(this, call), NoOpCallback.instance()).runWithContext();
                }
                return;
            }
            // The request is answered with an error and never reaches an executor.
            call.sendErrorResponse(ErrorResponses.deviceNotAvailable("Target " + call.getRpcTarget() + " not registered, can't route to device"));
            return;
        }
        TaskBuilder task = createInvocation(call);
        try (ContextScope scope = ExecutionContext.enterRoot(call)) {
            // The root scope closes as soon as submit returns.
            queue.submit(task.build(new RouteTask(this, call), new RouteErrorCallback(this, call)));
        }
    }

    public void registerTarget(String target, PartitionedExecutor queue) {
        // Replaces any executor already registered under the same name.
        targets.put(ByteString.copyFromUtf8(target), queue);
    }

    public void unregisterTarget(String target) {
        targets.remove(ByteString.copyFromUtf8(target));
    }

    @Override
    public int drain(long timeoutMillis) {
        return 0;
    }

    @Override
    public void start() {
    }

    public void refresh() {
    }

    @Override
    public void shutdown() {

    }

    private TaskBuilder createInvocation(RpcServerRequest call) {

        TaskBuilder task = new TaskBuilder();

        int interfaceId = call.getHeader().getRequestHeader().getInterfaceId();
        BufferHandler handler = (BufferHandler) handlersByInterface.get(interfaceId);
        // Example: with no handler, a request whose header carries shard id 5 gets priority 5;
        // without a shard id the priority is left unset.
        if (handler == null) {
            // Without a handler, only the shard id from the header is used, if present.
            if (call.getHeader().getRequestHeader().hasShardId()) {
                task.setPriority((int) call.getHeader().getRequestHeader().getShardId());
            }
            return task;
        }

        int procId = call.getHeader().getRequestHeader().getProcId();
        try {
            // The handler fills in the task from the procedure id, the payload buffer and the
            // attachment's remaining bytes (0 when there is no attachment).
            handler.processBuffer(
                    procId,
                    call.getPayload().getBuffer(),
                    call.getAttachmentBuffer() == null ? 0L : call.getAttachmentBuffer().remaining(),
                    task);
        } catch (IOException ex) {
            // A parse failure is only logged; the task is still returned with whatever was already
            // set, so the request is routed anyway.
            Logging.logError(
                    Logging.LEVEL_ERROR,
                    this,
                    ex,
                    "ShardName extraction from message for RPC %d:%d failed, because %s",
                    interfaceId,
                    procId,
                    ex);
        }

        return task;
    }
}
