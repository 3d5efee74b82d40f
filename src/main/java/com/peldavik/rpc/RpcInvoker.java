/*
 * Runs an RpcMethod for a request; its arguments and declared exceptions mirror RpcMethod.call,
 * with the method passed in and the context named response.
 */
package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/** Invokes an RPC method for a request. */
public interface RpcInvoker {
  void invoke(
          RpcMethod rpcMethod,
          int deviceThrottlingIndex,
          RpcContext response,
          Message parameters,
          ReusableBuffer payload)
      throws RetryableException, ErrorResponseException, IOException, InterruptedException;
}
