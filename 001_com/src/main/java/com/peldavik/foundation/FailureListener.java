package com.peldavik.foundation;

/** Is told when a component failed for good. */
public interface FailureListener {

    void onFailure(Throwable failure);
}
