package com.peldavik.s3.acl2;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/** The server-side encryption settings stored with an object (its "s3.enc." attributes). */
public class Encryption {
  private final ImmutableMap<String, String> metadata;

  public Encryption(Map<String, String> metadata) {
    // Copied into an immutable map, so later changes to the caller's map do not reach it; null
    // keys or values are rejected.
    this.metadata = ImmutableMap.copyOf(metadata);
  }
}
