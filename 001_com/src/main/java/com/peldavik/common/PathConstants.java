package com.peldavik.common;

import com.google.protobuf.ByteString;

/** Names and separators of paths within a volume. */
public final class PathConstants {
  public static final ByteString SEPARATOR = ByteString.copyFromUtf8("/");

  /** The path of a volume's root directory. */
  public static final ByteString ROOT = SEPARATOR;

  /** The directory in the root that holds files whose parent was lost. */
  public static final ByteString LOST_AND_FOUND_NAME = ByteString.copyFromUtf8("lost+found");

  /** The virtual directory in the root that lists a volume's snapshots. */
  public static final ByteString SNAPSHOT_DIRECTORY_NAME = ByteString.copyFromUtf8(".snapshots");

  /** Stands for the ancestors of a file whose parent chain cannot be followed. */
  public static final ByteString UNREACHABLE_PARENT = ByteString.copyFromUtf8("<unreachable>");

  private PathConstants() {
  }

  /** The components joined by SEPARATOR, e.g. {vol, a/b} gives vol/a/b. */
  public static ByteString join(ByteString[] components) {
    ByteString path = ByteString.EMPTY;
    for (int i = 0; i < components.length; i++) {
      path = i == 0 ? components[i] : path.concat(SEPARATOR).concat(components[i]);
    }
    return path;
  }
}
