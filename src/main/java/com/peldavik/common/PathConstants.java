package com.peldavik.common;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

/**
 * Names and separators of paths within a volume, and a path split into its components: component
 * 0 is the root (empty for an absolute path, the volume id for a volume path), then one component
 * per name.
 */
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

  private final ByteString path;
  private final List<ByteString> components;

  /** Splits an absolute path, e.g. /a/b gives {"", a, b} and / gives {""}. */
  public PathConstants(ByteString path) {
    this.path = path;
    this.components = split(path);
  }

  /** A path relative to a volume's root, e.g. {vol, a/b} and {vol, /a/b} give {vol, a, b}. */
  public PathConstants(ByteString volumeId, ByteString relativePath) {
    // A separator is added only when missing, so {vol, "a"} and {vol, "/a"} both give "vol/a".
    this.path = volumeId.concat(relativePath.startsWith(SEPARATOR)
        ? relativePath : SEPARATOR.concat(relativePath));
    this.components = split(path);
  }

  private static List<ByteString> split(ByteString path) {
    List<ByteString> components = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < path.size(); i++) {
      // Splitting on single bytes works for UTF-8, because '/' never occurs inside a multi-byte
      // character. Empty names, as in "a//b", are kept.
      if (path.byteAt(i) == '/') {
        components.add(path.substring(start, i));
        start = i + 1;
      }
    }
    // A trailing separator adds no empty name.
    if (start < path.size() || components.isEmpty()) {
      // An empty path still yields one component, the empty root.
      components.add(path.substring(start));
    }
    return components;
  }

  public int getComponentCount() {
    return components.size();
  }

  public ByteString getComponent(int index) {
    return components.get(index);
  }

  public ByteString getLastComponent() {
    // The list is never empty, because split always returns at least one component.
    return components.get(components.size() - 1);
  }

  /** Whether the path leads into a snapshot: its first name is SNAPSHOT_DIRECTORY_NAME, followed by the snapshot's. */
  public boolean isSnapshotPath() {
    // Needs more than two components: the root, .snapshots and a snapshot name. "/.snapshots"
    // alone is not a snapshot path.
    return components.size() > 2 && components.get(1).equals(SNAPSHOT_DIRECTORY_NAME);
  }

  /** The name of the snapshot a snapshot path leads into. */
  public ByteString getSnapshotName() {
    // This is checked only with assertions enabled; otherwise a short path throws
    // IndexOutOfBoundsException below.
    assert isSnapshotPath() : path.toStringUtf8();
    return components.get(2);
  }

  @Override
  public String toString() {
    return path.toStringUtf8();
  }

  /** The components joined by SEPARATOR, e.g. {vol, a/b} gives vol/a/b. */
  public static ByteString join(ByteString[] components) {
    ByteString path = ByteString.EMPTY;
    for (int i = 0; i < components.length; i++) {
      // No leading separator is added, so {"", a} gives "/a". An empty array gives an empty path.
      path = i == 0 ? components[i] : path.concat(SEPARATOR).concat(components[i]);
    }
    return path;
  }
}
