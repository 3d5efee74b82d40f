/*
 * Reports whether stopping an operation has been requested.
 */
package com.peldavik.foundation.concurrent;

public interface Abortable {

  boolean isAbortRequested();
}
