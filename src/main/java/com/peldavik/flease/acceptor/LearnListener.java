package com.peldavik.flease.acceptor;

import com.google.protobuf.ByteString;

/** Told by an acceptor about each lease it learns. */
public interface LearnListener
  {
  /**
   * @param holder the new lease holder, null with timeoutMs 0 when no lease is valid
   * @param timeoutMs absolute end of the lease, in ms
   */
  void onLearned(ByteString cellId, String holder, long timeoutMs);
  }
