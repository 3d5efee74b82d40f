package com.peldavik.copy;

import com.peldavik.proto.RPC;

/** Creating the file on the destination failed; recorded as a creation error of the file. */
public class CreateFileError extends TaskResult {
  private final Response response;

  public CreateFileError(RPC.RPCHeader.ErrorResponse error) {
    // Wrapped so that callers reach the failed create's error through getResponse().getError().
    this.response = new Response(error);
  }

  public Response getResponse() {
    return response;
  }

  @Override
  public String toString() {
    // The error must not be null; toString reads its message.
    return "CreateFileError(" + response.getError().getErrorMessage() + ")";
  }

  /** The failed create request's response. */
  public static class Response {
    private final RPC.RPCHeader.ErrorResponse error;

    Response(RPC.RPCHeader.ErrorResponse error) {
      this.error = error;
    }

    public RPC.RPCHeader.ErrorResponse getError() {
      return error;
    }
  }
}
