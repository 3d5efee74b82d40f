/*
 * Tallies file copy status entries into caller-owned arrays, which the caller reads once the visit
 * ends: slot 0 holds finished or failed copies, slot 1 queued ones and slot 2 running ones, each
 * with a count and a text listing.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.FileCopyStatus;

class FileCopyStatusCollector implements FileCopyStatusVisitor {
  final boolean[] hasEntries;
  final int[] counts;
  final String[] prettyStatus;
  final VolumesStatusPage page;

  FileCopyStatusCollector(VolumesStatusPage page, boolean[] hasEntries, int[] counts, String[] prettyStatus) {
    this.page = page;
    this.hasEntries = hasEntries;
    this.counts = counts;
    this.prettyStatus = prettyStatus;
  }

  @Override
  public void visit(String path, MRCDATAMODEL.FileCopyStatus status) {
    // Set for any visited entry, including a status that falls to the default branch and is not
    // counted.
    hasEntries[0] = true;
    switch (status.getCopyStatus()) {
      case FAILED_DO_NOT_RETRY:
      case FINISHED_COPIED:
      case FINISHED_ENOENT:
        counts[0]++;
        // The check follows the increment, so only the first nine entries per slot are listed; the
        // tenth raises the count to 10 and is left out.
        if (counts[0] < 10) {
          prettyStatus[0] += path + "\n" + status + "\n";
        }
        break;
      case QUEUED:
        counts[1]++;
        if (counts[1] < 10) {
          prettyStatus[1] += path + "\n" + status + "\n";
        }
        break;
      case OBSOLETE_RUNNING:
        counts[2]++;
        if (counts[2] < 10) {
          prettyStatus[2] += path + "\n" + status + "\n";
        }
        break;
      default:
    }
  }
}
