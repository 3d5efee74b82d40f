/*
 * Receives an error object of no fixed type when an operation fails.
 */
package com.peldavik.foundation.concurrent;

public interface ErrorHandler {

  void onError(Object err);
}
