/*
 * A Runnable that runs an RPC's response listener inside the RPC's execution context. First it
 * takes the RPC off its listener executor's queue, then it calls the listener. A listener
 * exception fails an assertion when assertions are enabled; otherwise it is only logged.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.Codec;

/**
 * Invokes the RPC response callback within the context of the RPC.
 */
class ResponseTask implements Runnable
{
    final RpcControl control;

    ResponseTask(RpcControl control)
    {
        this.control = control;
    }

    @Override
    public void run()
    {
        // The context is attached for the listener call, and try-with-resources closes the scope
        // on both normal and exceptional exit.
        try (ContextScope ctx = ExecutionContext.attach(control.rpcContext))
        {
            // the queueing that notifyListener started ends here
            if (control.rpcContext != null)
            {
                control.rpcContext.dequeue(control.listenerExecutorName);
            }

            control.listener.handleResponse(this.control);
        }
        catch (Exception e)
        {
            // With assertions enabled this throws AssertionError out of run, so the logError below
            // only runs when assertions are off.
            assert false : "Executing RPC response listener code caused exception: "
                + Codec.getStackTrace(e);
            Logging.logError(this, "Error during response callback handling", e);
        }
    }
}
