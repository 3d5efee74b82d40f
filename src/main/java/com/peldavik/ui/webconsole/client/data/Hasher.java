package com.peldavik.ui.webconsole.client.data;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

public class Hasher {

  private int hashCode = 1;

  public void includeHashOf(String string) {
    hashCode = hashForJS(hashCode, string.hashCode());
  }

  public int getHashCode() {
    return hashCode;
  }

  /**
   * Computes h*31 + other (h<<5 is h*32); the | 0 truncates to 32 bits when run as JavaScript.
   * Example: 1 and 7 give 38.
   */
  public static int hashForJS(int hashCode, int otherHashCode) {
    return ((hashCode << 5) - hashCode + otherHashCode) | 0;
  }

  /*
   * Calculates a hash code over groups: each group ID (key) accumulates a hash of the device IDs
   * added to it, and the final hash combines every key with its accumulated hash.
   */
  public static class GroupHasher {

    private final Map<String, Integer> map = Maps.newHashMap();

    public void addKeyIdPair(String key, @Nullable String id) {
      Integer oldHash = map.get(key);
      if (oldHash == null) {
        // Each group's hash starts at 1, as in Hasher.
        oldHash = 1;
      }
      Integer newHash = Hasher.hashForJS(oldHash, id == null ? 0 : id.hashCode());
      map.put(key, newHash);
    }

    public int generateHashCode() {
      int hash = 1;
      // Combines entries in HashMap iteration order, so equal contents are expected but not
      // guaranteed to give the same hash.
      for (Map.Entry<String, Integer> entry : map.entrySet()) {
        hash = Hasher.hashForJS(hash, Hasher.hashForJS(entry.getKey().hashCode(),
            entry.getValue() == null ? 0 : entry.getValue()));
      }
      return hash;
    }

  }

}
