package com.peldavik.foundation;

/** Is told of the life cycle of a component: when it started, when it stopped and when it failed for good. */
public interface FailureListener {

    void onStartup();

    void onShutdown();

    void onFailure(Throwable failure);
}
