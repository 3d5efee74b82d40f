/*
 * Formats volume snapshots as suggestion strings of the form name ( v.version ) and parses the box
 * text back into a name and a version. setOracle fills the suggest oracle from a snapshot
 * collection and remembers the suggestion when the collection holds exactly one snapshot;
 * presetValueIfOnlyOneSuggestion later writes that suggestion into the box. Both getters reparse
 * the current text on every call, so generateOracleInput and extractEntryFromSuggestionBoxInput
 * must agree on PREFIX_FOR_ORACLE and SUFFIX_FOR_ORACLE.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nullable;

public class SnapshotSuggestionBox extends SuggestBoxXssuiStyle {

  /**
   * Holds the formatted suggestion only when the last setOracle call received exactly one
   * snapshot; otherwise it is null.
   */
  private String presetValueIfOnlyOneSuggestion;

  /**
   * The parser locates these markers with contains, indexOf and lastIndexOf, so changing either
   * one also changes which text the getters can read.
   */
  private static final String PREFIX_FOR_ORACLE = "( v.";
  private static final String SUFFIX_FOR_ORACLE = " )";

  /**
   * Parsed form of the box text. The version stays null when its text is absent or not a valid
   * long, for example null or "abc".
   */
  public static class SnapshotBoxEntry {

    private String snapshotName;
    private Long snapshotVersion;

    public SnapshotBoxEntry(String snapshotName, String snapshotVersion) {
      this.snapshotName = snapshotName;
      try {
        // Long.valueOf throws NumberFormatException for null as well as for non-numeric text, so
        // both cases leave snapshotVersion null.
        this.snapshotVersion = Long.valueOf(snapshotVersion);
      } catch (NumberFormatException e) {
      }
    }

    public String getSnapshotName() {
      return snapshotName;
    }

    public Long getSnapshotVersion() {
      return snapshotVersion;
    }
  }

  public void setOracle(Collection<VolumeSnapshot> snapshots) {
    // The cast needs the base box's oracle to be a MultiWordSuggestOracle; any other oracle type
    // throws ClassCastException here.
    MultiWordSuggestOracle suggestOracle = (MultiWordSuggestOracle) getSuggestOracle();
    // Both the old suggestions and the preset are cleared first, so a new collection fully
    // replaces the old one and a null collection leaves no suggestions at all.
    suggestOracle.clear();
    presetValueIfOnlyOneSuggestion = null;
    if (snapshots == null) {
      return;
    }
    for (VolumeSnapshot snapshot : snapshots) {
      final String oracleInput = generateOracleInput(snapshot.getName(), snapshot.getVersion());
      suggestOracle.add(oracleInput);
      // The size is the same on every pass of the loop, so the preset is set only for a
      // one-element collection.
      if (snapshots.size() == 1) {
        presetValueIfOnlyOneSuggestion = oracleInput;
      }
    }
  }

  public void setText(final String snapshotName, final long snapshotVersion) {
    this.setText(generateOracleInput(snapshotName, snapshotVersion));
  }

  /**
   * Returns false after setOracle received null, an empty collection or several snapshots, and
   * leaves the box text unchanged in that case.
   */
  public boolean presetValueIfOnlyOneSuggestion() {
    if (presetValueIfOnlyOneSuggestion == null) {
      return false;
    }
    setText(presetValueIfOnlyOneSuggestion);
    return true;
  }

  @Nullable
  public Long getValueAsSnapshotVersion() {
    final SnapshotBoxEntry snapshotBoxEntry = extractEntryFromSuggestionBoxInput(super.getText());
    return Objects.isNull(snapshotBoxEntry) ? null : snapshotBoxEntry.getSnapshotVersion();
  }

  @Nullable
  public String getValueAsSnapshotName() {
    final SnapshotBoxEntry snapshotBoxEntry = extractEntryFromSuggestionBoxInput(super.getText());
    return Objects.isNull(snapshotBoxEntry) ? null : snapshotBoxEntry.getSnapshotName();
  }

  @Nullable
  private static SnapshotBoxEntry extractEntryFromSuggestionBoxInput(String suggestBoxInput) {

    // Null or empty text yields no entry, so both getters return null.
    if (Strings.isNullOrEmpty(suggestBoxInput)) {
      return null;
    }

    // the user input is in format of "snapshot_name ( v.version )", we need to extract them out
    // separately
    String snapshotName;
    String snapshotVersion = null;

    // Hand-typed text that lacks either marker is taken whole as the name, with a null version;
    // typing "42" gives the name "42".
    final boolean isInExpectedFormat =
        suggestBoxInput.contains(PREFIX_FOR_ORACLE) && suggestBoxInput.contains(SUFFIX_FOR_ORACLE);

    // The name ends at the first prefix while the version is read after the last one, so "a ( v.1
    // ) ( v.2 )" gives the name "a" and the version text "2".
    snapshotName =
        suggestBoxInput
            .substring(
                0, isInExpectedFormat ? suggestBoxInput.indexOf(PREFIX_FOR_ORACLE) : suggestBoxInput.length())
            .trim();

    if (isInExpectedFormat) {
      snapshotVersion =
          suggestBoxInput
              .substring(
                  suggestBoxInput.lastIndexOf(PREFIX_FOR_ORACLE) + PREFIX_FOR_ORACLE.length(),
                  suggestBoxInput.lastIndexOf(SUFFIX_FOR_ORACLE))
              .trim();
    }

    return new SnapshotBoxEntry(snapshotName, snapshotVersion);
  }

  private static String generateOracleInput(String snapshotName, long snapshotVersion) {
    // A null name is shown as "UNDEFINED"; the name "daily" with version 7 gives "daily ( v.7 )",
    // which the parser turns back into "daily" and 7.
    final String displayedName = Objects.isNull(snapshotName) ? "UNDEFINED" : snapshotName;
    return displayedName + " " + PREFIX_FOR_ORACLE + snapshotVersion + SUFFIX_FOR_ORACLE;
  }
}
