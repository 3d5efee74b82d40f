package com.peldavik.metadata.dump;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders block files by the number the pattern captures, so blockfile_2.idx comes before
 * blockfile_10.idx; if either name does not match, both are compared as plain paths.
 */
class IndexFileComparator implements Comparator<File> {

  private final Pattern pattern;

  IndexFileComparator(Pattern pattern) {
    this.pattern = pattern;
  }

  @Override
  public int compare(File o1, File o2) {
    Matcher matcher1 = pattern.matcher(o1.getName());
    Matcher matcher2 = pattern.matcher(o2.getName());
    if (matcher1.matches() && matcher2.matches()) {
      // Group 1 must be the number; a value outside the int range throws NumberFormatException.
      return Integer.compare(Integer.parseInt(matcher1.group(1)),
          Integer.parseInt(matcher2.group(1)));
    }
    // If either name does not match, both files compare as full paths, so "blockfile_10.idx" sorts
    // before "blockfile_2.idx".
    return o1.compareTo(o2);
  }
}
