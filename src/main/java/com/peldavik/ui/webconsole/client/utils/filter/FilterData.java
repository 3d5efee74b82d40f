package com.peldavik.ui.webconsole.client.utils.filter;

import static com.peldavik.ui.webconsole.client.utils.filter.FilterConstants.PARAMETER_PREFIX_SEPARATOR;
import static com.peldavik.ui.webconsole.client.utils.filter.FilterConstants.PARAMETER_PREFIX_SEPARATOR_WITH_FOLLOWING_WHITESPACES;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.http.client.URL;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants.Format;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Parses filter text or a URI fragment into ordered key/value sections plus free text, and writes
 * it back in either format.
 */
public class FilterData {

  // map: Key: the filter key, Value: the list of values belonging to the key
  // The filter uses the next format to save multiple sections:
  // Example: First section = SERVICE:POOL Second section = REGION:SanJose
  // URI format = First TYPE:NAME, Second TYPE:STATUS $ SERVICE:POOL, REGION:SanJose
  // Textbox format = First TYPE:NAME, Second TYPE:STATUS SERVICE:POOL, REGION:SanJose
  @Nullable private Map<String, List<String>> map;

  /**
   * Only applicable if doesn't contain the key:([optional blank space]) regex <br>
   * Example: 'search=blabla' would place fullText = 'search=blabla'
   */
  @Nullable private String fullText;

  protected FilterData(@Nullable String input, Format format) {
    initialize(input, format);
  }

  /** Remove specified key {@link #map}. */
  public void removeParameter(String key) {
    if (map == null) {
      return;
    }
    map.remove(key);
  }

  // ******* Formatter methods ****** //

  public String toTextFormat() {
    return getFormatted(Format.FILTERBOX_TEXT);
  }

  public String toUrlFormat() {
    return getFormatted(Format.URI_FRAGMENT);
  }

  /**
   * @param format Either {@link Format#FILTERBOX_TEXT} or {@link Format#URI_FRAGMENT}
   * @return String formatted and ready to be used as query string of the URL or textbox or any
   *     other text field if the format is {@link Format#FILTERBOX_TEXT}
   */
  protected String getFormatted(Format format) {
    // Nothing to output: with no keys and no free text the result is an empty string in both
    // formats.
    if ((map == null || map.isEmpty()) && Strings.isNullOrEmpty(fullText)) {
      return "";
    }
    List<String> sections = Lists.newArrayList();
    if (map != null && !map.isEmpty()) {
      for (Map.Entry<String, List<String>> entry : map.entrySet()) {
        String key = entry.getKey();

        List<String> value = entry.getValue();
        // Null values are skipped; with LinkedHashMap the keys come out in first-seen order.
        String sectionValue = key + PARAMETER_PREFIX_SEPARATOR + Joiner.on(format.getValuesSeparator()).skipNulls().join(value);

        sections.add(sectionValue);
      }
    }
    if (!Strings.isNullOrEmpty(fullText)) {
      // Free text always goes after every key section.
      sections.add(fullText);
    }
    return Joiner.on(format.getParameterSeparator()).join(sections);

  }

  /** @return the values of the filter for a given filter key, or null if none can be found. */
  @Nullable
  protected List<String> getValuesByKey(String key) {
    // Returns null rather than an empty list when nothing has been parsed.
    if (map == null || map.isEmpty()) {
      return null;
    }
    return map.get(key);
  }

  // ******* Parsing methods ****** //

  /** Parse the input as {@link Format} type. */
  private void initialize(@Nullable String input, Format format) {
    if (Strings.isNullOrEmpty(input)) {
      // input is null so nothing to parse.
      return;
    }
    if (format == Format.URI_FRAGMENT) {
      // URI input is decoded before any splitting, so encoded separators act as real separators.
      input = URL.decode(input);
    }
    // Remove spaces after ':' --> 'filter:  ready' becomes 'filter:ready'
    // and drop whitespaces around the values separator, but only if a key is present.
    // Exception when using the Search method, we don't remove whitespaces (when searching "abc d",
    // we do NOT want it to be "abcd"!)
    boolean isSearch = input.contains(PARAMETER_PREFIX_SEPARATOR);
    String removeWhiteSpacesAfterColon = input.replaceAll(PARAMETER_PREFIX_SEPARATOR_WITH_FOLLOWING_WHITESPACES, PARAMETER_PREFIX_SEPARATOR);
    // Separator whitespace is only stripped when the input has a ":" key, so a plain search keeps
    // its spaces.
    String result = isSearch ? removeWhiteSpacesAfterColon.replaceAll(format.getRegexForValuesSeparatorSurroundedByWhitespaces(), format.getValuesSeparator()) : removeWhiteSpacesAfterColon;
    // separate different filter types if present
    if (result.contains(format.getParameterSeparator())) {
      // The separator is escaped because split takes a regex; unescaped "$" would match end of
      // input, so URI fragments would never split.
      String[] split = result.split("\\" + format.getParameterSeparator());
      for (int i = 0; i < split.length; i++) {
        setFilter(split[i], format);
      }
    } else { // only one section present in the filter
      setFilter(result, format);
    }
  }

  /**
   * Either updates the fulltext if the filter does not contain the PARAMETER_PREFIX_SEPARATOR or
   * performs a key value relation when splits into [key, filter] - format is not relevant then
   */
  private void setFilter(String filter, Format format) {
    if (!filter.contains(PARAMETER_PREFIX_SEPARATOR)) {
      // Free-text pieces collect in order, joined by a single space, so "abc d" stays as typed.
      fullText = (fullText == null) ? filter : fullText + " " + filter;
      return;
    }
    // Only the text before the first and between the first and second ":" is kept; "a:b:c" yields
    // key "A" and values from "b", dropping "c".
    String[] split = filter.split("\\" + PARAMETER_PREFIX_SEPARATOR);
    // Is nothing returned?
    if (split.length == 0 || Strings.isNullOrEmpty(split[0])) {
      return;
    }
    // When nothing comes after ":" set blank list instead of [''] - keys should be case insensitive
    String key = split[0].toUpperCase();
    String values = split.length > 1 ? split[1] : "";

    // Create map when it doesn't exist yet
    if (map == null) {
      map = new LinkedHashMap<>();
    }
    List<String> listForTheKey = map.get(key);
    if (listForTheKey == null) {
      listForTheKey = new ArrayList<>();
    }
    // keep separate items from the value in a list
    map.put(key, listForTheKey);
    if (Strings.isNullOrEmpty(values)) {
      return;
    }
    // Empty items are dropped, so "TYPE:a,,b" gives [a, b]; repeated keys append to the existing
    // list.
    listForTheKey.addAll(Splitter.on(format.getValuesSeparator()).omitEmptyStrings().splitToList(values));
  }

  protected @Nullable String getFullText() {
    return fullText;
  }

}
