/*
 * Names the system attributes and maps each one to and from its UTF-8 ByteString spelling, so raw
 * attribute names from requests can be matched without decoding them. The static block fills both
 * maps once at class initialization from each constant's name; for example, the bytes of "file_id"
 * resolve to file_id.
 */
package com.peldavik.metadata.ops;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.Map;

/* System attribute names */
public enum SystemAttribute {
  chown_non_root,
  current_snapshot_version,
  enforce_placement,
  error_status,
  file_id,
  info,
  minority_repaired,
  num_files,
  num_dirs,
  num_specialfiles,
  physical_layout,
  quotas,
  reflink_to_file_id,
  retention_policy,
  retention_lock,
  retention_timestamp,
  target_replication_factor,
  tiering_filter_policy,
  used_space,
  versions,
  whoami;

  /**
   * These maps are written only by the static block. Lookups need an exact, case-sensitive byte
   * match.
   */
  private static final Map<ByteString, SystemAttribute> byteStringToAttribute = Maps.newHashMap();
  private static final Map<SystemAttribute, ByteString> attributeToByteString = Maps.newHashMap();

  /**
   * Overloads the built-in String valueOf for ByteString input. Any name not spelled exactly like
   * a constant throws IllegalArgumentException, with the name's UTF-8 text in the message.
   */
  public static SystemAttribute valueOf( ByteString attribute) {
    SystemAttribute systemAttribute = byteStringToAttribute.get( attribute);
    if(systemAttribute == null)
      throw new IllegalArgumentException( "invalid system attribute: "
              + attribute.toStringUtf8());
    return systemAttribute;
  }

  /**
   * Returns the cached encoding, so callers don't re-encode the name on each use.
   */
  public ByteString getName() {
    return attributeToByteString.get( this);
  }

  static {
    for(SystemAttribute systemAttribute : values()) {
      ByteString attributeName = ByteString.copyFromUtf8(systemAttribute.name());
      byteStringToAttribute.put( attributeName, systemAttribute);
      attributeToByteString.put( systemAttribute, attributeName);
    }
  }

}
