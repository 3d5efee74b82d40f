package com.peldavik.flease;

import com.peldavik.flease.message.Message2;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyMetricInstance;

/**
 * Sends the proposer's messages: a message for a member whose stage runs on this thread is queued
 * to it, any other goes through the sender, timed.
 */
class MessageSendHook
  implements MessageSender
  {
  final FleaseExecutor thread;
  final LatencyMetricInstance sendMetric;
  final MessageSender sender;

  MessageSendHook(FleaseExecutor thread, LatencyMetricInstance sendMetric, MessageSender sender) {
    this.thread = thread;
    this.sendMetric = sendMetric;
    this.sender = sender;
    }

  @Override
  public void sendMessage(Message2 message, Membership recipient) {
    // A recipient whose stage runs on this thread bypasses the sender: a copy addressed to it is
    // queued, and nothing is timed.
    if (thread.getStage(recipient) != null) {
      thread.enqueue(message.copyTo(recipient));
      return;
      }
    HistogramTimer timer = sendMetric.start();
    try {
      sender.sendMessage(message, recipient);
      }
    finally {
      timer.stop();
      }
    }
  }
