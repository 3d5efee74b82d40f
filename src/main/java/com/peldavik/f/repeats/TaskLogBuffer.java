/*
 * Collects text lines for a task and, on flush, joins them with newlines into the newest entry of
 * a history holding at most 10 RepeatedEventRecord objects. Callers add lines with addPendingLine,
 * then call flush with a timestamp. Adding, flushing and toString synchronize on the buffer.
 */
package com.peldavik.f.repeats;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

public class TaskLogBuffer {
	private static final int MAX_HISTORY_SIZE = 10;

	private final ArrayDeque history = new ArrayDeque(MAX_HISTORY_SIZE);
	private final List pendingLines = Lists.newLinkedList();

	public synchronized void addPendingLine(String line) {
		pendingLines.add(line);
	}

	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator iter = history.iterator();
		while (iter.hasNext()) {
			// Each record is followed by a blank line, so records print as separate paragraphs.
			sb.append(iter.next().toString() + "\n\n");
		}
		return sb.toString();
	}

	public synchronized void flush(long sysTime_ms) {
		if (pendingLines.isEmpty()) {
			return;
		}
		String text = Joiner.on("\n").join(pendingLines);
		RepeatedEventRecord lastEvent = (RepeatedEventRecord) history.peekLast();
		// The joined text goes first to the newest record's addOccurrence. A new record is
		// appended only when there is none or it returns false, and the oldest record is evicted
		// once 10 are held.
		if (lastEvent == null || !lastEvent.addOccurrence(sysTime_ms, text)) {
			if (history.size() == MAX_HISTORY_SIZE) {
				history.removeFirst();
			}

			history.add(new RepeatedEventRecord(sysTime_ms, text));
		}

		// Pending lines are cleared only after a successful merge or append, so an empty buffer
		// makes flush a no-op.
		pendingLines.clear();
	}

	public List getPendingLines() {
		return pendingLines;
	}
}
