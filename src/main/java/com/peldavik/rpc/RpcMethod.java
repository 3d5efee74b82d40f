package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/** Interface that is implemented by each RPC method. */
public interface RpcMethod {
  /** Returns the declaration of this method. */
  RpcDeclaration getDeclaration();

  /** Executes the method for a request. */
  void call(
      int deviceThrottlingIndex,
      RpcContext rpcContext,
      Message parameters,
      ReusableBuffer payload)
      throws RetryableException, ErrorResponseException, IOException, InterruptedException;
}
