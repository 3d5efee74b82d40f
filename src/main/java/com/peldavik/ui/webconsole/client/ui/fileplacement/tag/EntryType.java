/*
 * Single key that TagScopesContainer uses to address the tag cell.
 */
package com.peldavik.ui.webconsole.client.ui.fileplacement.tag;

public enum EntryType {
  TAG
}
