package com.peldavik.rpc.admission;

import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.message.BufferSource;

/**
 * Every message must end with complete, and release must free its data; for control messages the
 * connection completes them itself when it cannot queue them.
 */
public interface OutgoingMessage extends BufferSource {

    /**
     * Release all underlying data.
     */
    public void release();
    
    public void onEnqueued();
    
    /**
     * Indicate the completion of the message.
     * 
     * @param success if true, the message has been send over the network
     */
    public void complete(boolean success);
    
    /**
     * Whether this is used internally by the framework (e.g. keep-alive).
     */
    public boolean isControlMessage();
    
    /**
     * The cost of the request if applicable. Can be zero.
     * 
     * @return cost of that request
     */
    public long getCost();
    
    /**
     * Whether the message expects a response.
     */
    public boolean expectsResponse();
    
    /**
     * May be null, as for keep-alives, which carry no request context.
     */
    public ExecutionContext getExecutionContext();
}
