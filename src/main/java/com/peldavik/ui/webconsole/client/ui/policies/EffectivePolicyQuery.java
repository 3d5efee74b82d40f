package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Wraps an effective policy query that is typed in text box or set via an url.</br>
 * The parser {@link #parseToUrl()} and {@link #parseToTypedText()} produce:</br>
 *
 * <pre>
 * global:true -> global:y
 * global:false -> global:n
 *
 * fpath:/test/ is kept as fpath:/test/
 *
 * other text is appended as it is
 * </pre>
 *
 * This is the direct counterpart of {@link #getQueryFromTypedText(String)} and
 * {@link #getQueryFromUrl(String)} .</br>
 * In general, UI components should state the query type and their keywords in toolTips (eg. new-line
 * separated).
 */
@Deprecated
public class EffectivePolicyQuery {
  /**
   * Returned by parseToTypedTextOrUrl for a null query, so callers always get a string.
   */
  private static final String EMPTY_STRING = "";
  private static final String FILTER_BOX_SEPARATOR = " ";
  /**
   * Joins parts in url form; parsing escapes it before String.split because "$" is a regex anchor.
   */
  public static final String URL_FORMAT_SEPARATOR = "$";
  public static final String PREFIX_SEPARATOR = ":";
  /**
   * Only an exact "y" parses as true, so any other value after "global:", including "true", sets
   * global to false.
   */
  public static final String BOOLEAN_TRUE = "y";
  private static final String BOOLEAN_FALSE = "n";

  /**
   * Identifies the type of the value attribute in this filter query.
   */
  public enum Prefix {
    GLOBAL("global"),
    T_ID("tid"),
    V_ID("vid"),
    F_PATH("fpath");

    private String value;

    private Prefix(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    public String getValueWithSeparator() {
      return value + PREFIX_SEPARATOR;
    }
  }

  /**
   * Null means the query has no global part and nothing is written for it; false is written as
   * "global:n".
   */
  private Boolean global;
  private String tenantId;
  private String volumeId;
  private String filePath;
  private String volltext;

  /**
   * The <code>volltext</code> is the part of the query without a {@link Prefix prefix}.
   */
  public String getVolltext() {
    return volltext;
  }

  public void setVolltext(String value) {
    this.volltext = value;
  }

  public Boolean isGlobal() {
    return global;
  }

  public void setGlobal(Boolean global) {
    this.global = global;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String value) {
    this.tenantId = value;
  }

  public String getVolumeId() {
    return volumeId;
  }

  public void setVolumeId(String volumeId) {
    this.volumeId = volumeId;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  /**
   * @return the current filter instance in url format
   *         <code>"xy:value$ab:othervalue"</code>.
   */
  public String parseToUrl() {
    return parseToTypedTextOrUrl(this, URL_FORMAT_SEPARATOR);
  }

  /**
   * @return the current filter instance in the user friendly filter box
   *         representation <code>"xy:value ab:othervalue"</code>.
   */
  public String parseToTypedText() {
    return parseToTypedTextOrUrl(this, FILTER_BOX_SEPARATOR);
  }

  /**
   * @return true if query contains one of the supported prefixes
   */
  public boolean hasQuery() {
    // Volltext alone does not count: a query of only free text returns false here.
    return global != null || !Strings.isNullOrEmpty(tenantId) || !Strings.isNullOrEmpty(volumeId)
            || !Strings.isNullOrEmpty(filePath);
  }

  //
  // Static Helper
  //

  /**
   * Parses the user friendly filter box representation <b>"xy:value ab:othervalue"</b> into a
   * query. Returns an empty query for <code>null</code>.
   */
  public final static EffectivePolicyQuery getQueryFromTypedText(String text) {
    return getQueryFromTypedTextOrUrl(text, FILTER_BOX_SEPARATOR);
  }

  public final static EffectivePolicyQuery getQueryFromUrl(String text) {
    return getQueryFromTypedTextOrUrl(text, URL_FORMAT_SEPARATOR);
  }

  /**
   * Text without the separator is handled as one part; otherwise every part is parsed in order, so
   * a later part with the same prefix overwrites an earlier one.
   */
  private final static EffectivePolicyQuery getQueryFromTypedTextOrUrl(String text, String separator) {
    EffectivePolicyQuery query = new EffectivePolicyQuery();

    if (text == null) {
      return query;
    }

    // trim white spaces after ":" then split at the separator
    text = text.replaceAll(PREFIX_SEPARATOR + "\\s+", PREFIX_SEPARATOR);
    if (!text.contains(separator)) {
      updateQuery(query, text);
    } else {
      // The separator is escaped because both "$" and " " go into a regex; for the
      // single-character separators used here this matches them literally.
      String[] searchArray = text.split("\\" + separator);
      for (int i = 0; i < searchArray.length; i++) {
        String currentQuery = searchArray[i];
        updateQuery(query, currentQuery);
      }
    }
    return query;
  }

  private static void updateQuery(EffectivePolicyQuery query, String currentQuery) {
    // A part without ":" becomes volltext, and each such part is appended to the last, so
    // "foo bar" keeps "foo bar".
    if (!currentQuery.contains(PREFIX_SEPARATOR)) {
      query.setVolltext(Strings.isNullOrEmpty(query.getVolltext()) ? currentQuery
              : query.getVolltext() + FILTER_BOX_SEPARATOR + currentQuery);
    } else {

      // Only the text between the first and second ":" is kept, so "fpath:/a:b" gives "/a"; "tid:"
      // splits into one element and is skipped below.
      String[] split = currentQuery.split("\\" + PREFIX_SEPARATOR);
      if (split.length < 2) {
        // seems to be a invalid query skip
        return;
      }
      String value = split[1];
      if (value == null) {
        // seems to be a invalid query skip
        return;
      }

      // Prefix matching is case sensitive: "TID:5" reaches the final branch and is ignored.
      if (currentQuery.startsWith(Prefix.GLOBAL.getValueWithSeparator())) {
        query.setGlobal(value.equals(BOOLEAN_TRUE));
      } else if (currentQuery.startsWith(Prefix.T_ID.getValueWithSeparator())) {
        query.setTenantId(value);
      } else if (currentQuery.startsWith(Prefix.V_ID.getValueWithSeparator())) {
        query.setVolumeId(value);
      } else if (currentQuery.startsWith(Prefix.F_PATH.getValueWithSeparator())) {
        query.setFilePath(value);
      } else {
        // ignore unknown keyword
      }
    }
  }

  private final static String parseToTypedTextOrUrl(EffectivePolicyQuery query, String separator) {
    if (query == null) {
      return EMPTY_STRING;
    }

    // Parts are always written in the fixed order global, tid, vid, fpath, then volltext, whatever
    // order they were typed in.
    List<String> searchQueries = Lists.newArrayList();
    if (query.isGlobal() != null) {
      searchQueries.add(Prefix.GLOBAL.getValueWithSeparator()
              + (query.isGlobal().booleanValue() == true ? BOOLEAN_TRUE : BOOLEAN_FALSE));
    }
    if (!Strings.isNullOrEmpty(query.getTenantId())) {
      searchQueries.add(Prefix.T_ID.getValueWithSeparator() + query.getTenantId());
    }
    if (!Strings.isNullOrEmpty(query.getVolumeId())) {
      searchQueries.add(Prefix.V_ID.getValueWithSeparator() + query.getVolumeId());
    }
    if (!Strings.isNullOrEmpty(query.getFilePath())) {
      searchQueries.add(Prefix.F_PATH.getValueWithSeparator() + query.getFilePath());
    }
    if (!Strings.isNullOrEmpty(query.getVolltext())) {
      searchQueries.add(query.getVolltext());
    }
    // With no parts set this yields an empty string.
    return Joiner.on(separator).join(searchQueries);
  }
}
