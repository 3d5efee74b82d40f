package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.common.queryengine.PropertyReader;
import com.peldavik.common.queryengine.PropertyRegistry;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;
import lombok.SneakyThrows;

import java.util.BitSet;

/**
 * Reads a property of a file, by the property's type ({@link PropertyRegistry}), as a result column,
 * a group value or a number.
 */
class ValueExtractor {

  /** The group value of a file that has no value for the property. */
  private static final Object NO_VALUE = new Object();

  private final PropertyResolver resolver;

  ValueExtractor(PropertyResolver resolver) {
    this.resolver = resolver;
  }

  /** The value as a result column; empty when the file has none. */
  ByteString extract(QueryProperty property, String name, FileView file, AccessSession session) {
    // The reader comes from the registry here; extractLong takes it from the caller.
    Object value = read(property, PropertyRegistry.readerFor(property), name, file, session);
    if (value == null) {
      // An empty column looks the same as an empty string value.
      return ByteString.EMPTY;
    }
    if (value instanceof ByteString) {
      return (ByteString) value;
    }
    // Other values as their text, e.g. Long 42 as "42", true as "true".
    return ByteString.copyFromUtf8(value.toString());
  }

  /** The value compared to group files: equal for files of one group. */
  Object extractGroupValue(QueryProperty property, String name, FileView file,
      AccessSession session) {
    Object value = read(property, PropertyRegistry.readerFor(property), name, file, session);
    // Files without a value share NO_VALUE, one group that equals no real value.
    return value == null ? NO_VALUE : value;
  }

  /** The value as text, as a filter compares it; null when the file has none. */
  String extractText(QueryProperty property, String name, FileView file, AccessSession session) {
    Object value = read(property, PropertyRegistry.readerFor(property), name, file, session);
    if (value instanceof ByteString) {
      return ((ByteString) value).toStringUtf8();
    }
    return value == null ? null : value.toString();
  }

  /** The value of a group as written to the result. */
  ByteString extractGroupKey(QueryProperty property, String name, FileView file,
      AccessSession session) {
    return extract(property, name, file, session);
  }

  /**
   * The value as a number: a boolean as 0 or 1, device references as their count; null when the
   * file has none.
   */
  Long extractLong(QueryProperty property, PropertyReader reader, String name, FileView file,
      AccessSession session) {
    Object value = read(property, reader, name, file, session);
    if (value instanceof Boolean) {
      return (Boolean) value ? 1L : 0L;
    }
    if (value instanceof BitSet) {
      // The count of set bits, e.g. devices {0, 3, 5} give 3.
      return (long) ((BitSet) value).cardinality();
    }
    if (value instanceof Long || value == null) {
      // A missing value stays null, not 0.
      return (Long) value;
    }
    // Any other type, such as a string, is read once more through the long getter.
    return resolver.getLongProperty(property, name, file);
  }

  /**
   * Checked exceptions of the resolver pass through undeclared.
   */
  @SneakyThrows
  private Object read(QueryProperty property, PropertyReader reader, String name, FileView file,
      AccessSession session) {
    switch (reader) {
      case LONG:
        // The name goes only to LONG and the default; the session only to BOOLEAN, RAW_STRING and
        // the default.
        return resolver.getLongProperty(property, name, file);
      case BOOLEAN:
        return resolver.getBooleanProperty(property, file, session);
      case RAW_STRING:
        return resolver.getRawStringProperty(property, file, session);
      case DEVICE_REFERENCES:
        return resolver.getDeviceReferences(property, file);
      default:
        return resolver.getStringProperty(property, name, file, session);
    }
  }
}
