package com.peldavik.metadata.accounting;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The kinds of usage entries in the accounting index. A key of the index is the one-byte prefix of
 * its kind followed by the kind's own key: a user or group name, a device or external storage
 * connection id (8 bytes), a failure domain type number (4 bytes), or a volume key.
 */
public enum IndexKind {
  /**
   * These prefix bytes are stored in the index keys, and load finds entries only by them. Changing
   * one leaves existing entries unread.
   */
  USER((byte) 'u'),
  GROUP((byte) 'g'),
  DEVICE((byte) 'd'),
  EXTERNAL((byte) 'e'),
  FAILURE_DOMAIN((byte) 'f'),
  VOLUME_UNLINKED_FILES((byte) 'v');

  private final byte prefix;

  IndexKind(byte prefix) {
    this.prefix = prefix;
  }

  public byte[] addPrefixToKey(byte[] key) {
    byte[] prefixed = new byte[key.length + 1];
    prefixed[0] = prefix;
    System.arraycopy(key, 0, prefixed, 1, key.length);
    return prefixed;
  }

  public byte[] addPrefixToKey(ByteString key) {
    return addPrefixToKey(key.toByteArray());
  }

  public byte[] removePrefixFromKey(byte[] key) {
    // Checked only when assertions are enabled. Otherwise the first byte is dropped, whatever it
    // is.
    assert key.length > 0 && key[0] == prefix : "key " + Arrays.toString(key) + " is not of kind " + this;
    return Arrays.copyOfRange(key, 1, key.length);
  }

  /**
   * The entity a prefixed key of this kind names, as usage reports carry it: the key without its
   * prefix (a device id as its 8 bytes, a failure domain type as its 4, as the registry reads them).
   */
  public ByteString toEntityBytes(byte[] key) {
    // The result is a copy and does not share the caller's array.
    return ByteString.copyFrom(removePrefixFromKey(key));
  }

  /** The kind of a prefixed key, null for a key of no kind. */
  public static IndexKind valueOf(byte[] key) {
    if (key == null || key.length == 0) {
      return null;
    }
    for (IndexKind kind : values()) {
      if (kind.prefix == key[0]) {
        return kind;
      }
    }
    return null;
  }

  /** A readable form of a prefixed key, e.g. "USER:alice" or "DEVICE:12". */
  public static String keyToString(byte[] key) {
    IndexKind kind = valueOf(key);
    if (kind == null) {
      // A key of no kind is shown whole as UTF-8 text, first byte included.
      return new String(key, StandardCharsets.UTF_8);
    }
    byte[] rest = kind.removePrefixFromKey(key);
    switch (kind) {
      case DEVICE:
      case EXTERNAL:
        // Read as a big-endian long: 'd' followed by 0,0,0,0,0,0,0,12 gives "DEVICE:12". Any other
        // length prints the bytes as a list.
        return kind + ":" + (rest.length == Longs.BYTES ? Longs.fromByteArray(rest) : Arrays.toString(rest));
      case FAILURE_DOMAIN:
        return kind + ":" + (rest.length == Ints.BYTES ? Ints.fromByteArray(rest) : Arrays.toString(rest));
      default:
        return kind + ":" + new String(rest, StandardCharsets.UTF_8);
    }
  }
}
