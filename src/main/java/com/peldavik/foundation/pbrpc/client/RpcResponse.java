package com.peldavik.foundation.pbrpc.client;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import lombok.SneakyThrows;

/**
 * The response to an RPC. It consist of two parts, a framework response
 * header and an RPC specific payload, in form of a protobuffer message. The
 * RPC specific payload is only present if no error occurred on the server side
 * (see
 * {@link RPC.RPCHeader.ErrorResponse})
 * referenced in the framework response header.
 *
 * Note that the RPC specific payload is parsed lazily by {@link #parseMessage(Message)}.
 */
public class RpcResponse {
    
    private Message message;
    
    ReusableBuffer responseBuffer;
    
    private ReusableBuffer requestBuffer;
    
    boolean reuse;

    private RPC.RPCHeader.ErrorResponse errorResponse;
    
    /**
     * Only the client package builds payload-bearing responses; the reuse flag is stored as given
     * and is only read back.
     */
    RpcResponse(ReusableBuffer requestBuffer, ReusableBuffer responseBuffer, boolean reuse) {
        this.requestBuffer = requestBuffer;
        this.responseBuffer = responseBuffer;
        this.reuse = reuse;
    }
    
    public RpcResponse(RPC.RPCHeader.ErrorResponse errorResponse) { this.errorResponse = errorResponse; }

    public boolean isReuse() { return reuse; }
    
    public RPC.RPCHeader.ErrorResponse getErrorResponse() { return errorResponse; }

    public Message getMessage() { return message; }
    
    public ReusableBuffer getResponseBuffer() { return responseBuffer; }
    
    @SneakyThrows
    void parseMessage(Message defaultInstance) {
        // Parsing runs at most once per response; a response built from an error response never
        // carries a payload to parse.
        assert message == null;
        assert errorResponse == null;

        
        try {
            // With no payload buffer, the caller still gets a message object: the empty default
            // instance of the expected type.
            if (requestBuffer == null) {
                message = defaultInstance.getDefaultInstanceForType();
            } else {
                message = RpcMessage.parseMessage(requestBuffer.getBuffer(), defaultInstance);
            }
        } catch (ErrorResponseException err) {
            throw new PBRPCException(err);
        } finally {
            // The buffer goes back to the pool on success and on failure alike, and nulling it
            // keeps a second call from freeing it twice.
            BufferPool.free(requestBuffer);
            requestBuffer = null;
        }
    }
}
