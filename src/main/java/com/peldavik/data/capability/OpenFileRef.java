/*
 * Tracks one in-flight request against a replicated file. Construction increments requestsInFlight
 * and operationCount and, if a references tracker exists, registers an RPC_REQUEST event. close()
 * reverses the in-flight count, stamps the access times and unregisters the event.
 */
package com.peldavik.data.capability;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.Clock;

import java.io.Closeable;

/**
 * Exposes parts of the interface of {@link ReplicatedFile} that relate to reference counting.
 *
 */
public class OpenFileRef implements Closeable {
  final ReplicatedFile file;

  private final Long eventId;
  private volatile boolean closed;

  OpenFileRef(ReplicatedFile file) {
    this.file = file;
    file.requestsInFlight.incrementAndGet();
    file.operationCount.increment();
    if (file.references != null) {
      eventId = file.references.newEventId();
      file.references.register(eventId, ReferenceEventType.RPC_REQUEST);
    } else {
      eventId = null;
    }
  }

  public ReplicatedFile getFile() {
    Preconditions.checkState(!closed, "Open file reference has already been closed. (%s)", file);
    return file;
  }

  @Override
  public void close() {
    // Closing twice throws IllegalStateException; operationCount is not decremented, so it counts
    // every request over the handle's life.
    Preconditions.checkState(!closed, "Open file reference has already been closed. (%s)", file);

    long now = Clock.currentTimeMillis();
    file.lastReferenceChange = now;
    file.lastAccessTime = now;
    file.requestsInFlight.decrementAndGet();
    closed = true;
    if (file.references != null) {
      assert eventId != null;
      file.references.unregister(eventId);
    }
  }
}
