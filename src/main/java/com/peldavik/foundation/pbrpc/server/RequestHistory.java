/*
 * Keeps two bounded in-memory lists of the requests the server saw, one filled by recordRequest
 * and one by recordError, but only while enabled, and turns snapshots of them into readable text.
 * Each list is guarded by its own monitor, and the oldest entry is dropped once it exceeds 100.
 * Readers copy a list under its lock and then format the copy outside it, so slow formatting never
 * blocks recording. Formatting resolves the method name if a resolver is set and prints header
 * fields, the request and the response, hiding any message text that contains "password".
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.proto.RPC;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.server.MethodNameResolver;
import com.peldavik.util.ProtoText;
import com.peldavik.util.UnitFormatter;

import java.util.LinkedList;
import java.util.List;

/**
 * Records the last 100 requests and errors while enabled.
 */
public class RequestHistory {
  
  /**
   * Add-then-trim keeps the newest 100: the 101st add grows the size to 101, and remove(0) drops
   * the oldest.
   */
  private static final int MAX_ENTRIES = 100;
  
  /**
   * Raw lists of RpcServerRequest; with a LinkedList, remove(0) does not shift the remaining
   * entries.
   */
  private final List recentRequests = new LinkedList();
  private final List recentErrors = new LinkedList();

  /**
   * While null, every formatted entry shows "n/a" as its method name.
   */
  private MethodNameResolver nameResolver = null;

  /**
   * Volatile so recording threads see a toggle without taking either list lock.
   */
  private volatile boolean enabled = false;

  public void setNameResolver(MethodNameResolver nameResolver) {
    this.nameResolver = nameResolver;
  }

  public void recordRequest(RpcServerRequest req) {
    if (!enabled)
      return;
    
    synchronized(recentRequests) {
      recentRequests.add(req);
      if (recentRequests.size() > MAX_ENTRIES)
        recentRequests.remove(0);
    }
  }
  
  public void recordError(RpcServerRequest req, RPC.RPCHeader.ErrorResponse errorResponse) {
    if (!enabled)
      return;
    
    synchronized(recentErrors) {
      // The error list stores the request, not the ErrorResponse; the error text shown later comes
      // from the request's sent response header.
      recentErrors.add(req);
      if (recentErrors.size() > MAX_ENTRIES)
        recentErrors.remove(0);
    }
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    // Disabling empties both lists, so re-enabling starts from nothing.
    if (!enabled) {
      synchronized(recentRequests) {
        recentRequests.clear();
      }
      synchronized(recentErrors) {
        recentErrors.clear();
      }
    }
  }
  
  public boolean isEnabled() {
    return this.enabled;
  }

  public List getRecentErrors() {
    // Copying under the lock and formatting afterwards keeps protobuf text rendering out of the
    // critical section.
    final List snapshot = Lists.newArrayListWithCapacity(MAX_ENTRIES);
    synchronized(recentErrors) {
      snapshot.addAll(recentErrors);
    }
    return formatRequests(snapshot);
  }

  public List getRecentRequests() {
    final List snapshot = Lists.newArrayListWithCapacity(MAX_ENTRIES);
    synchronized(recentRequests) {
      snapshot.addAll(recentRequests);
    }
    return formatRequests(snapshot);
  }
  
  /**
   * Every element must be an RpcServerRequest or the cast throws; the result has one string per
   * request, in input order.
   */
  public List formatRequests(List lst) {
    final List formatted = Lists.newArrayListWithCapacity(MAX_ENTRIES);
    for (final Object obj : lst) {
      final RpcServerRequest req = (RpcServerRequest) obj;

      String request;
      if (req.getRequestMessage() == null) {
        request = "none/not parsed";
      } else {
        request = ProtoText.format(req.getRequestMessage());
      }

      // The whole request text is replaced, not just the matching field.
      if (request.contains("password")) {
        request = "[HIDDEN]";
      }

      final RpcServerResponse sentResponse = req.getSentResponse();
      final boolean sendOk = req.isSentOk();

      String response = "none";
      if (sentResponse != null) {
        String responseMessage;
        if (sentResponse.getMessage() != null) {
          responseMessage = ProtoText.format(sentResponse.getMessage());
        } else {
          responseMessage = "null";
        }
        if (responseMessage.contains("password")) {
          responseMessage = "[HIDDEN]";
        }

        // Microseconds from request creation to response enqueue; for example a 12,345,000 ns gap
        // gives 12345, which is above 9999 and goes to UnitFormatter, while 850 prints as "850µs".
        final long duration = (sentResponse.getStartNanos() - req.getRequestTimestamp()) / 1000;
        response = "Response  : " + sentResponse.getRpcHeader().getMessageType().toString() + " "
            + TextFormat.shortDebugString(sentResponse.getRpcHeader().getErrorResponse()) + "\n"
            + (sendOk ? "" : "(error during send)\n") + "Duration  : " +
            (duration > 9999 ? UnitFormatter.formatMicrosDuration(duration) : (duration + "\u00b5s")) +
            "\nResp. msg.: " + responseMessage +
            "\nResp. size: " + (sentResponse.getMessage() != null ? sentResponse.getMessage().getSerializedSize() + " bytes" : "n/a") +
            "\nResp. data: " + sentResponse.getDataSize() + " bytes";
      }

      String methodName = "n/a";
      if (nameResolver != null) {
        methodName = nameResolver.describeProcedure(req.getHeader().getRequestHeader().getInterfaceId(),
                req.getHeader().getRequestHeader().getProcId());
      }
      
      // The data size is -1 once the attachment is null, which is the case after a response is
      // dispatched, because dispatchResponse frees and nulls the buffers.
      formatted.add(
          methodName + " (" + req.getHeader().getRequestHeader().getInterfaceId() +
          "/" + req.getHeader().getRequestHeader().getProcId() + ") for " +
          req.getHeader().getRequestHeader().getRpcTarget() +
          ", from " + req.getConnection().getRemoteAddress() + req.getConnection().getDescription() +
          ", CallId: " + req.getHeader().getCallId() +
          (req.getHeader().getRequestHeader().hasShardId() ? ", ShardId " + req.getHeader().getRequestHeader().getShardId() : "") +
          (req.getHeader().getRequestHeader().getTraceCall() ? " (traced)" : "") +
          " Priority: " + req.getHeader().getRequestHeader().getPriority() +
          "\nRequest   : " + request + " - data " + ((req.getAttachmentBuffer() != null) ? req.getAttachmentBuffer().limit() : -1) +
          " bytes\n" +
          response
        
      );
    }
    
    return formatted;
  }

}
