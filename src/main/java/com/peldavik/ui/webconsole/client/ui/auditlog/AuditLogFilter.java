/*
 * Holds audit log filter criteria and converts them to and from two string forms: space-separated
 * text typed into a filter box, and a dollar-separated URL fragment. Each part is a PREFIX:value
 * pair for subject type, subject ID or since. Parsing puts any unprefixed part into the keyword
 * field, while serialization writes only the three prefixed fields. Filters built separately can
 * be combined with merge, where the argument's set fields win.
 */
package com.peldavik.ui.webconsole.client.ui.auditlog;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

public class AuditLogFilter {
  private static final String EMPTY_STRING = "";
  private static final String FILTER_BOX_SEPARATOR = " ";
  public static final String URL_FORMAT_SEPARATOR = "$";
  public static final String PREFIX_SEPARATOR = ":";

  public enum Prefix {
    TYPE, ID, SINCE
  };
  private String subjectType;
  private String subjectId;
  private String since;
  private String anyKeyword;
  
  public String getSubjectType() {
    return subjectType;
  }
  
  public void setSubjectType(String subjectType) {
    this.subjectType = subjectType;
  }
  
  public String getSubjectId() {
    return subjectId;
  }
  
  public void setSubjectId(String subjectId) {
    this.subjectId = subjectId;
  }
  
  public String getSince() {
    return since;
  }
  
  public void setSince(String since) {
    this.since = since;
  }
  
  public String getAnyKeyword() {
    return anyKeyword;
  }
  
  public void setAnyKeyword(String anyKeyword) {
    this.anyKeyword = anyKeyword;
  }
  
  /**
   * Null or empty counts as valid. Otherwise the value is uppercased before the SubjectType
   * lookup, so matching ignores case, and any exception from valueOf marks the type as invalid.
   */
  public boolean hasInvalidSubjectType() {
    if (!Strings.isNullOrEmpty(subjectType)) {
      try {
        AuditEvent.SubjectType.valueOf(subjectType.toUpperCase());
      } catch (Exception e) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Only non-null fields of the argument overwrite this filter, so an empty string still replaces
   * a value while null keeps it.
   */
  public void merge(AuditLogFilter filter) {
    if(filter.getSubjectType() != null) {
      subjectType = filter.getSubjectType();
    }
    if(filter.getSubjectId() != null) {
      subjectId = filter.getSubjectId();
    }
    if(filter.getSince() != null) {
      since = filter.getSince();
    }
    if(filter.getAnyKeyword() != null) {
      anyKeyword = filter.getAnyKeyword();
    }
  }
  
  public static final String parseToUrl(AuditLogFilter filter) {
    return parseToTypedTextOrUrl(filter, URL_FORMAT_SEPARATOR);
  }

  public static final String parseToTypedText(AuditLogFilter filter) {
    return parseToTypedTextOrUrl(filter, FILTER_BOX_SEPARATOR);
  }

  public static final AuditLogFilter getFilterFromTypedText(String text) {
    return getFilterFromTypedTextOrUrl(text, FILTER_BOX_SEPARATOR);
  }

  public static final AuditLogFilter getFilterFromUrl(String text) {
    return getFilterFromTypedTextOrUrl(text, URL_FORMAT_SEPARATOR);
  }

  /**
   * Prefix detection ignores case, but only the text between the first and second colon becomes
   * the value. "type:VOLUME" sets the subject type to "VOLUME", and "since:12:30" sets since to
   * "12". "ID:" sets an empty string, because split drops trailing empty results and leaves no
   * second element.
   */
  private static AuditLogFilter updateFilter(AuditLogFilter filter, String part) {
    String[] split = part.split("\\" + PREFIX_SEPARATOR);
    String value = split.length > 1 ? split[1] : null;
    if (part.toUpperCase().startsWith(Prefix.TYPE.name() + PREFIX_SEPARATOR)) {
      filter.setSubjectType(value != null ? value : "");
    } else if (part.toUpperCase().startsWith(
        Prefix.ID.name() + PREFIX_SEPARATOR)) {
      filter.setSubjectId(value != null ? value : "");
    } else if (part.toUpperCase().startsWith(
        Prefix.SINCE.name() + PREFIX_SEPARATOR)) {
      filter.setSince(value != null ? value : "");
    } else {
      // Unprefixed parts replace the keyword rather than add to it, so "foo bar" ends with the
      // keyword "bar".
      filter.setAnyKeyword(part);
    }
    return filter;
  }

  private static final AuditLogFilter getFilterFromTypedTextOrUrl(String text,
      String separator) {
    AuditLogFilter filter = new AuditLogFilter();
    // The separator is escaped because split takes a regex, in which "$" alone would match end of
    // input. Text without a separator is parsed as a single part.
    if (text.contains(separator)) {
      String[] parts = text.split("\\" + separator);
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];
        filter = updateFilter(filter, part);
      }
    } else {
      filter = updateFilter(filter, text);
    }
    return filter;
  }

  private static final String parseToTypedTextOrUrl(AuditLogFilter filter,
      String separator) {
    if (filter == null) {
      return EMPTY_STRING;
    } else {
      // A null filter gives an empty string. Each non-null field is written with a leading
      // separator, and an empty value prints as a bare prefix such as "TYPE:". replaceFirst then
      // drops the separator before the first field. Example: type VOLUME, ID abc and since null
      // build "$TYPE:VOLUME$ID:abc", which is returned as "TYPE:VOLUME$ID:abc".
      return (((filter.getSubjectType() == null) ? EMPTY_STRING : separator
          + Prefix.TYPE.name().concat(PREFIX_SEPARATOR)
              .concat((filter.getSubjectType() == null)
                  || Strings.isNullOrEmpty(filter.getSubjectType()) ? EMPTY_STRING
                  : filter.getSubjectType()))
          + ((filter.getSubjectId() == null) ? EMPTY_STRING : separator
              + Prefix.ID.name()
                  .concat(PREFIX_SEPARATOR)
                  .concat(
                      (filter.getSubjectId() == null)
                          || Strings.isNullOrEmpty(filter.getSubjectId()) ? EMPTY_STRING
                          : filter.getSubjectId()))
          + ((filter.getSince() == null) ? EMPTY_STRING : separator
              + Prefix.SINCE.name().concat(PREFIX_SEPARATOR)
                  .concat((filter.getSince() == null)
                      || Strings.isNullOrEmpty(filter.getSince()) ? EMPTY_STRING
                      : filter.getSince()))).replaceFirst("\\" + separator,
          "");
    }
  }
}
