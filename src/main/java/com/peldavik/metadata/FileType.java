/*
 * Enumerates file kinds: regular files, directories, symlinks, FIFOs, block and character devices,
 * sockets.
 */
package com.peldavik.metadata;

public enum FileType {

  FILE,
  DIRECTORY,
  SYMLINK,
  FIFO_FILE,
  BLOCK_DEVICE,
  CHARACTER_DEVICE,
  SOCKET_FILE
}
