/*
 * Pins a replicated file for a replication operation. Construction increments pinCount and, when a
 * references tracker exists, registers a REPLICATION_EVENT. close() decrements the pin, records
 * the reference-change time and unregisters the event.
 */
package com.peldavik.data.capability;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.Clock;

import java.io.Closeable;

/**
 * Exposes parts of the interface of {@link ReplicatedFile} that relate to reference counting.
 *
 */
public class ReplicationFileRef implements Closeable {
  final ReplicatedFile file;

  private final Long eventId;
  /**
   * When false, close() updates lastReferenceChange but leaves lastAccessTime unchanged, so this
   * reference does not refresh the file's access time.
   */
  private final boolean updatesAccessTime;
  private volatile boolean closed;

  ReplicationFileRef(ReplicatedFile file, boolean updatesAccessTime) {
    this.file = file;
    this.updatesAccessTime = updatesAccessTime;
    file.pinCount.increment();
    if (file.references != null) {
      eventId = file.references.newEventId();
      file.references.register(eventId, ReferenceEventType.REPLICATION_EVENT);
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
    // A second close throws IllegalStateException, which keeps pinCount balanced.
    Preconditions.checkState(!closed, "Open file reference has already been closed. (%s)", file);

    long now = Clock.currentTimeMillis();
    file.lastReferenceChange = now;
    if (updatesAccessTime) {
      file.lastAccessTime = now;
    }
    file.pinCount.decrement();
    closed = true;
    if (file.references != null) {
      assert eventId != null;
      file.references.unregister(eventId);
    }
  }
}
