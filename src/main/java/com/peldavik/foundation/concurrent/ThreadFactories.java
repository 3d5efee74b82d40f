/*
 * Builds Guava thread factories whose threads are numbered after the given prefix, as prefix-0,
 * prefix-1 and so on, and carry the given uncaught exception handler.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.ThreadFactory;

class ThreadFactories {
  private ThreadFactories() {}

  static ThreadFactory createThreadFactory(
      String threadNamePrefix, UncaughtExceptionHandler exceptionHandler) {
    return new ThreadFactoryBuilder()
        .setUncaughtExceptionHandler(exceptionHandler)
        .setNameFormat(threadNamePrefix + "-%d")
        .build();
  }
}
