package com.peldavik.client;

/** The file operations the client's latency metric is qualified by. */
enum FileOperation {
  READ,
  WRITE,
  FSYNC,
  CLOSE
}
