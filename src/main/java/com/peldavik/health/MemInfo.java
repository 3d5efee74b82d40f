package com.peldavik.health;

/**
 * Values read from /proc/meminfo, in bytes; values not found stay 0.
 */
class MemInfo {
  /**
   * Zero also stands for a value not found, so a real zero cannot be told apart from a missing
   * one.
   */
  long memTotal;
  long memFree;
  long memAvailable;
  long swapFree;
  long swapTotal;
}
