package com.peldavik.foundation;

/** Receives the fatal errors in place of the fatal error handler's default (halting). */
public interface ExceptionCallback {

    void handle(Throwable throwable);
}
