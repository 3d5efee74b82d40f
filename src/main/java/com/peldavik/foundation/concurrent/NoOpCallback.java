/*
 * Singleton callback whose result and error handlers do nothing.
 */
package com.peldavik.foundation.concurrent;

public class NoOpCallback extends Callback {

    private static final Callback INSTANCE = new NoOpCallback();

    private NoOpCallback() {
        // Calls cancel during construction, so the shared instance starts out cancelled.
        cancel();
    }

    @Override
    public void handle(Object o) {

    }

    @Override
    public void onError(Object error) {
    }

    public static Callback instance() {
        return INSTANCE;
    }
}
