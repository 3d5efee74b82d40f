/*
 * Collects the responses to one request that was sent to several endpoints and reports a single
 * outcome to the RpcControl. The first success is forwarded at once, and every later callback is
 * ignored. Both send failures and error responses count toward the endpoint total, and the kind of
 * callback that arrives last decides the final report. With two endpoints, a send failure followed
 * by an error response produces a merged error header. The reverse order produces an IO_ERROR
 * built by buildErrorMessage.
 */
package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.RPCHeader;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Aggregates responses from multiple targets and calls the response callback of the first one. */
class ResponseAggregator implements ResponseListener {
  private final RpcControl control;
  private final List targets;
  /**
   * Set only on success; reaching the error total does not set it.
   */
  private boolean completed;
  private final List errors;
  private final List errorHeaders;
  private final RpcErrorHandler aggregator;

  ResponseAggregator(RpcControl control, List targets, RpcErrorHandler aggregator) {
    this.control = control;
    this.targets = targets;
    this.aggregator = aggregator;
    completed = false;
    errors = new ArrayList<>();
    errorHeaders = new ArrayList<>();
  }

  @Override
  public void onError(InetSocketAddress host, RPC.ErrorType error, String errorMessage) {
    // A success has already been reported, so late failures are dropped.
    if (completed) {
      return;
    }

    errors.add(errorMessage);
    if (Logging.isDebug()) {
      Logging.logMessage(
          Logging.LEVEL_DEBUG,
          this,
          "could not send request (%d/%d): [%s] %s",
          errors.size(),
          targets.size(),
          error,
          errorMessage);
    }
    // Example: with three endpoints, the third failure triggers the report, combining all three
    // messages.
    if (errors.size() == targets.size()) {
      control.onError(
          host, RPC.ErrorType.IO_ERROR, MultiTargetSender.buildErrorMessage(targets, errors));
    }
  }

  @Override
  public void onResponse(
      InetSocketAddress host,
      RPC.RPCHeader header,
      ReusableBuffer recycledRequest,
      ReusableBuffer data) {
    if (completed) {
      return;
    }

    // Passes the winning response through unchanged, including its buffers.
    if (header.getMessageType() == RPC.MessageType.RPC_RESPONSE_SUCCESS) {
      completed = true;
      control.onResponse(host, header, recycledRequest, data);
    } else {
      // Falls back to the error type's name when the response carries no message, so every failure
      // adds one entry.
      errors.add(
          header.getErrorResponse().hasErrorMessage()
              ? header.getErrorResponse().getErrorMessage()
              : header.getErrorResponse().getErrorType().toString());
      errorHeaders.add(header);
      if (Logging.isDebug()) {
        Logging.logMessage(
            Logging.LEVEL_DEBUG,
            this,
            "received error response (%d/%d/%d): %s",
            errors.size(),
            targets.size(),
            errorHeaders.size(),
            header);
      }
      if (errors.size() == targets.size()) {
        assert (errorHeaders.size() > 0);
        // The handler merges all error headers collected so far; the host and buffers passed on
        // come from the last response.
        header = aggregator.mergeErrors(targets, errors, errorHeaders);
        control.onResponse(host, header, recycledRequest, data);
      }
    }
  }
}
