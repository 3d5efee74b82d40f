/*
 * Converts a serialized response buffer into a callback outcome. callOnSuccess parses the bytes
 * with the parser of the prototype message and passes the parsed message to onSuccess. callOnError
 * parses them as an ErrorResponse and passes that to onFailure. Any Throwable raised while parsing
 * or while calling the callback is logged and reported through onFailure as an
 * INTERNAL_SERVER_ERROR response.
 */
package com.peldavik.client;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.foundation.ByteBufferInputStream;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.nio.ByteBuffer;

/**
 * Translates serialized JNI response bytes into callback.onSuccess / onFailure calls.
 */
public class JniCallback<T> {
  private final Callback callback;
  private final Message prototype;

  public JniCallback(Callback callback, Message prototype) {
    this.callback = callback;
    this.prototype = prototype;
  }

  public void callOnSuccess(ByteBuffer response) {
    try {
      // The prototype only supplies the parser for the expected message type; its own field values
      // play no part in the result.
      callback.onSuccess(prototype.getParserForType().parseFrom(new ByteBufferInputStream(response)));
    } catch (Throwable t) {
      Logging.logError(Logging.LEVEL_ERROR, this, t);
      callback.onFailure(internalServerError(t));
    }
  }

  public void callOnError(ByteBuffer response) {
    try {
      callback.onFailure(RPC.RPCHeader.ErrorResponse.parseFrom(new ByteBufferInputStream(response)));
    } catch (Throwable t) {
      Logging.logError(Logging.LEVEL_ERROR, this, t);
      callback.onFailure(internalServerError(t));
    }
  }

  /**
   * The error message is String.valueOf(throwable), which is the throwable's toString (class name
   * plus message), or "null" for a null argument.
   */
  private static RPC.RPCHeader.ErrorResponse internalServerError(Throwable throwable) {
    return RPC.RPCHeader.ErrorResponse.newBuilder()
        .setErrorType(RPC.ErrorType.INTERNAL_SERVER_ERROR)
        .setErrorMessage(String.valueOf(throwable))
        .build();
  }
}
