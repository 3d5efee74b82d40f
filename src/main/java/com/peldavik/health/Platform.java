/*
 * Enumerates the distribution families detectPlatform can map to, plus UNKNOWN.
 */
package com.peldavik.health;

public enum Platform {
    REDHAT, ROCKY, DEBIAN, SUSE, UNKNOWN
}
