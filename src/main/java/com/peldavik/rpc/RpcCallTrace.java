/*
 * Builds a readable HTML record of one RPC call and its retries. The constructor fixes the header
 * data: the method name taken from the request's message type, the call's index and total, start
 * time, call id, priority and the escaped one-line request. Each attempt is then recorded in three
 * steps: addAttempt stores its id and start time, addAttemptTarget its target, and addResponse its
 * outcome and end time. toHtml reads the lists by position to print one line pair per attempt.
 * Every mutator and reader locks the trace, so recording and rendering never interleave.
 */
package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.html.HtmlEscapers;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.IsoTimestamp;
import com.peldavik.util.ProtoText;
import com.peldavik.util.UnitFormatter;

import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Records each attempt of one RPC call for HTML debug output.
 */
public class RpcCallTrace {
  private static final DateTimeFormatter timestampFormatter =
      DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy");
  /**
   * Placeholders in order: method name, call index, call total, formatted start time, call id,
   * priority, request text.
   */
  private static final String headerFormat =
      "<pre style=\"font-size: 10pt\">"
          + "%s (%d/%d), %s CallId: %d Priority: %d\n"
          + "Request: %s\n";
  /**
   * Placeholders in order: 1-based attempt number, attempt id, target, formatted start time,
   * priority, response text with its duration.
   */
  private static final String attemptFormat =
      " Attempt %d, CallId %d: %s, %s Priority: %d\n" + " Response: %s\n";
  private final int callId;
  private final long startTimeMs;
  private final String methodName;
  private final int callIndex;
  private final int callTotal;
  private final int priority;
  private final String requestText;

  // Parallel lists, one entry per attempt:
  private final List attemptTargets;
  private final List attemptResponses;
  private final List attemptIds;
  private final List attemptStartTimes;
  private final List attemptEndTimes;

  public RpcCallTrace(
      int callId,
      long startTimeMs,
      int callIndex,
      int callTotal,
      int priority,
      Message parameters) {
    this.callId = callId;
    this.startTimeMs = startTimeMs;
    this.callIndex = callIndex;
    this.callTotal = callTotal;
    this.priority = priority;
    // Newlines are flattened so the request prints on one line.
    this.requestText =
        HtmlEscapers.htmlEscaper().escape(ProtoText.format(parameters).replaceAll("\n", " "));
    this.methodName = parameters.getDescriptorForType().getName();

    this.attemptTargets = Lists.newArrayList();
    this.attemptResponses = Lists.newArrayList();
    this.attemptIds = Lists.newArrayList();
    this.attemptStartTimes = Lists.newArrayList();
    this.attemptEndTimes = Lists.newArrayList();
  }

  /**
   * The start time pairs by position with the end time that addResponse appends, so responses must
   * arrive in attempt order.
   */
  synchronized void addAttempt(long attemptCallIndex) {
    this.attemptIds.add(attemptCallIndex);
    this.attemptStartTimes.add(Clock.currentTimeMillis());
  }

  synchronized void addAttemptTarget(String rpcTarget) {
    this.attemptTargets.add(rpcTarget);
  }

  /**
   * A null error response means success and is printed as "success".
   */
  synchronized void addResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    // Null is stored rather than a word so that toHtml decides how to print it; an empty escaped
    // string would also print as success.
    if (errorResponse == null) {
      this.attemptResponses.add(null);
    } else {
      this.attemptResponses.add(
          HtmlEscapers.htmlEscaper()
              .escape(TextFormat.printToUnicodeString(errorResponse).replaceAll("\n", " ")));
    }
    this.attemptEndTimes.add(Clock.currentTimeMillis());
  }

  /**
   * The call counts as retried only once a second attempt exists.
   */
  public synchronized boolean isRetried() {
    return attemptIds.size() > 1;
  }

  public synchronized String toHtml() {
    StringBuilder b =
        new StringBuilder(
            String.format(
                headerFormat,
                methodName,
                callIndex,
                callTotal,
                IsoTimestamp.getIsoTimestamp(startTimeMs, timestampFormatter)
                    + " ("
                    + startTimeMs
                    + ")",
                callId,
                priority,
                requestText));
    // The loop runs over the recorded targets, and the id and start time at the same index are
    // read alongside each one.
    for (int index = 0; index < attemptTargets.size(); index++) {
      // An attempt with no response yet prints "waiting for response" and no duration; otherwise,
      // for example, a start at 2000 and an end at 2040 gives a 40 ms duration.
      b.append(
          String.format(
              attemptFormat,
              index + 1,
              attemptIds.get(index),
              attemptTargets.get(index),
              IsoTimestamp.getIsoTimestamp(
                      (Long) attemptStartTimes.get(index), timestampFormatter)
                      + " ("
                      + attemptStartTimes.get(index)
                      + ")",
              priority,
              (attemptResponses.size() > index)
                  ? (Strings.isNullOrEmpty((String) attemptResponses.get(index))
                          ? "success"
                          : attemptResponses.get(index))
                      + " duration: "
                      + UnitFormatter.formatShortDuration(
                          (Long) attemptEndTimes.get(index)
                              - (Long) attemptStartTimes.get(index))
                  : "waiting for response"));
    }
    // The total runs from the first start to the last end. Example: a start at 1000 and a last end
    // at 1250 gives 250 ms.
    if (!(attemptStartTimes.isEmpty() || attemptEndTimes.isEmpty())) {
      // If the newest attempt is still waiting, the last end time belongs to an earlier attempt,
      // so the total stops there.
      b.append(
          "Total duration: "
              + UnitFormatter.formatShortDuration(
                  (Long) attemptEndTimes.get(attemptEndTimes.size() - 1)
                      - (Long) attemptStartTimes.get(0)));
    }
    // Closes the pre element opened by the header format.
    b.append("</pre>");
    return b.toString();
  }
}
