/*
 * Base for callbacks that take replica results: the final dispatch forwards straight to the
 * subclass's handleResult, so subclasses cannot change that step.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

public abstract class AbstractCallback<T> extends ResponseSink<T> {
   /**
    * One shared instance, created at class load and returned by every getInstance call.
    */
   private static final AbstractCallback instance = new NoOpResponseHandler();

   public final void dispatch(ReplicaResults results, ExecutionPolicy executionPolicy) {
      handleResult(results, executionPolicy);
   }

   public abstract void handleResult(ReplicaResults results, ExecutionPolicy executionPolicy);

   public static AbstractCallback getInstance() { return instance; }
}
