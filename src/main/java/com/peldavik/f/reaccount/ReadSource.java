package com.peldavik.f.reaccount;

/** The two reads a reaccounting waits for before it writes the new accounting. */
enum ReadSource {
  /**
   * The read of the volume checkpoint.
   */
  CHECKPOINT,
  /**
   * The read of the database log.
   */
  DATABASE_LOG
}
