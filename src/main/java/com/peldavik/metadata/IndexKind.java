/*
 * Kinds of index, each printing a readable label such as "file id index" through toString instead
 * of the constant name.
 */
package com.peldavik.metadata;

public enum IndexKind {
  UNKNOWN("unknown"),
  DIRECTORY_TREE_INDEX("directory tree index"),
  FILE_ID_INDEX("file id index");

  private final String label;

  private IndexKind(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
