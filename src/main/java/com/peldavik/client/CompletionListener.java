package com.peldavik.client;

/** Told when an OperationRunner has finished its run. */
interface CompletionListener {
  void onCompleted();
}
