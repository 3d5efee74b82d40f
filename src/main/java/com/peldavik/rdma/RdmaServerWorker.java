/*
 * Worker loop for one completion queue of the native RDMA server. Each pass does the following:
 * fetches up to 1000 request messages; turns each into an RpcServerRequest bound to its queue
 * pair; does admission and in-flight accounting; and dispatches the parsed requests as one batch.
 * It then fetches a batch of send completions and completes the matching responses. The message
 * and completion objects are allocated once and reset after use, since the native calls fill them
 * in place. The loop runs until shutdown() clears the flag, which is checked once per pass.
 */
package com.peldavik.rdma;

import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RequestDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.foundation.pbrpc.server.RpcServerResponse;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.RpcTarget;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Polls request messages and send completions from the native RDMA server
 * and passes requests up to the request dispatcher for processing.
 */
class RdmaServerWorker implements Runnable {
	/**
	 * Size of both preallocated arrays, and so the most messages or completions taken per native
	 * call.
	 */
	private static final int MESSAGE_BATCH_SIZE = 1000;

	private final RequestDispatcher requestHandler;
	private final QueuePairRegistry registry;
	private final RdmaBufferFactory bufferFactory;
	private final int completionQueueIndex;
	private final ThreadHook threadContext;
	private final AdmissionControl admissionControl;
	private final RequestHistory requestSink;
	/**
	 * Set false by shutdown() from another thread; volatile so the loop sees the change.
	 */
	private volatile boolean running;

	RdmaServerWorker(RequestDispatcher handler, AdmissionControl admissionControl, RequestHistory requestSink,
			int workerId, ThreadHook ctx, RdmaBufferFactory bufferFactory, QueuePairRegistry registry) {
		this.requestHandler = handler;
		this.admissionControl = admissionControl;
		this.requestSink = requestSink;
		this.completionQueueIndex = workerId;
		this.threadContext = ctx;
		this.bufferFactory = bufferFactory;
		this.registry = registry;
		this.running = true;
	}

	public void shutdown() {
		this.running = false;
	}

	@Override
	public void run() {
		// Runs the thread hook on the worker's own thread before anything else.
		threadContext.beforeRun();
		List<RpcServerRequest> tmp = new ArrayList<>();
		RdmaBridge.Message[] messages = new RdmaBridge.Message[MESSAGE_BATCH_SIZE];
		for (int i = 0; i < messages.length; ++i) {
			messages[i] = new RdmaBridge.Message();
		}
		RdmaBridge.ServerSendCompletion[] completions = new RdmaBridge.ServerSendCompletion[MESSAGE_BATCH_SIZE];
		for (int i = 0; i < completions.length; ++i) {
			completions[i] = new RdmaBridge.ServerSendCompletion();
		}
		while (running) {
			// Returns how many leading entries of messages were filled for this completion queue.
			int batchSize = RdmaBridge.getNextServerMessageBatch(messages, completionQueueIndex);
			// Iterate through reusable objects and process the batch.
			for (int i = 0; i < batchSize; ++i) {
				RdmaBridge.Message message = messages[i];
				if (!message.isValid()) {
					Logging.logMessage(Logging.LEVEL_ERROR, this, "Unexpected invalid message");
					// Stops the whole batch at the first invalid entry; later entries in it are
					// neither processed nor reset.
					break;
				}
				RpcServerRequest request = null;
				try {
					RdmaQueuePair queuePairContext = registry.getQueuePair(message.contextId, message.queuePairNum);
					request = new RpcServerRequest(queuePairContext, message.traceStartNanos);
					// Attached to the request so the queue pair, when responding, can tell whether
					// the request was counted and which sequence number comes next.
					final RequestRegistration registration = new RequestRegistration(registry);
					request.setAttached(registration);
					// Absent message or data buffers stay null through convertBuffer.
					request.parseRequestBuffer(
							convertBuffer(bufferFactory, message.headerBuffer, message.headerBufferPosition,
									message.headerBufferLimit),
									convertBuffer(bufferFactory, message.messageBuffer, message.messageBufferPosition,
											message.messageBufferLimit),
											convertBuffer(bufferFactory, message.dataBuffer, message.dataBufferPosition,
													message.dataBufferLimit));
					// The header is handed to the queue pair before getInfo() is read below.
					queuePairContext.initFromHeader(request.getHeader().getRequestHeader());

					if (Logging.isDebug()) {
						Logging.logMessage(Logging.LEVEL_DEBUG, this,
								"Message parsed, passing up: %s", request.toString());
					}
					// Account the request as in flight before it is passed on.
					RpcTarget target = queuePairContext.getInfo();
					if (target != null) {
						// A refused admission blocks the target in the native layer, but the
						// request is still counted and dispatched.
						if (!admissionControl.tryAdmit(target, new AdmissionCallback(this, target))) {
							RdmaBridge.setTargetBlocked(target.getRpcTarget(), target.getPriority(),target.getIsFifo(),
									true /* block */);
						}
						queuePairContext.onRequestStarted(request.getTotalDataSize());
						// Each flag is set right after its counter changes, so the response path
						// undoes exactly what was done here.
						registration.registered = true;
						admissionControl.addBytesInFlight(target, request.getTotalDataSize());
						registration.admitted = true;
					} else {
						// Without target info nothing is counted and both flags stay false, so the
						// response later releases nothing.
						Logging.logMessage(Logging.LEVEL_ERROR, this,
								"No admission key after after header %s", request.getHeader().getRequestHeader());
					}

					if (Logging.isDebug()) {
						Logging.logMessage(Logging.LEVEL_DEBUG, this,
								"Received call_id=%d with %s %d bytes: %s",
								request.getHeader().getCallId(),
								(request.getAttachmentBuffer() != null) ? "data" : "no data",
										(request.getAttachmentBuffer() != null) ? request.getAttachmentBuffer().remaining() : 0,
												request);
					}
					requestSink.recordRequest(request);
					tmp.add(request);
				} catch (IOException e) {
					Logging.logMessage(Logging.LEVEL_ERROR, this,
							"Request (via RDMA) handling error %s", e.toString());
					if (request != null) {
						request.sendError(RPC.ErrorType.INTERNAL_SERVER_ERROR,
								RPC.POSIXErrno.POSIX_ERROR_NONE,
								"Could not process request: " + e.toString());
					}
				} catch (Throwable t) {
					FatalErrorHandler.handle(t);
				}
				// Reset on every path except the invalid-message break, so the slot is clean for
				// the next batch.
				message.reset();
			}

			// Dispatches only after the whole batch is parsed, then clears the list for reuse.
			if (batchSize != 0) {
				requestHandler.dispatchRequests(tmp);
				tmp.clear();
			}
			// Send completions are drained on every pass, even when no messages arrived.
			int sendCompletions = RdmaBridge.getNextServerSendCompletionBatch(completions);
			for (int i = 0; i < sendCompletions; ++i) {
				RdmaBridge.ServerSendCompletion completion = completions[i];
				RpcServerResponse responseObject = (RpcServerResponse) completion.responseObject;
				responseObject.complete(completion.success);
				completion.reset();
				if (Logging.isDebug()) {
					Logging.logMessage(Logging.LEVEL_DEBUG, this,
							"Sent response for call_id=%d",
							responseObject.getRpcHeader().getCallId());
				}
			}
		}
	}

	/**
	 * Wraps a native buffer range as a ReusableBuffer, passing null through.
	 */
	private ReusableBuffer convertBuffer(RdmaBufferFactory bufferFactory, ByteBuffer origBuffer, int origOffset, int origSize) {
		if (origBuffer == null) {
			return null;
		}
		return bufferFactory.wrap(origBuffer, origOffset, origSize);
	}
}
