/*
 * Lifecycle and registration contract for something that serves TaskQueue instances.
 */
package com.peldavik.foundation.concurrent;

public interface ExecutionQueue {


    public void start();

    public void shutdown();

    public void register(TaskQueue tasks);

    public void unregister(TaskQueue tasks);

}
