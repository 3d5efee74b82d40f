package com.peldavik.health;

/**
 * Values read from the first line of /proc/self/stat; values not parsed stay 0.
 */
class ProcStat {
  /**
   * Zero also stands for a value not parsed.
   */
  long majorFaults;
  long systemTime;
  long userTime;
  long residentPages;
  long virtualSize;
}
