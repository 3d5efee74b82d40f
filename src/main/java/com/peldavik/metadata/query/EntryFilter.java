/*
 * Evaluates a query filter against one file at a time: every predicate must hold, so the first one
 * that fails ends the check. Glob arguments are compiled once in the constructor into a list that
 * runs parallel to the filter's predicates, and matches looks each one up by the same index;
 * property values are read as text through a ValueExtractor.
 */
package com.peldavik.metadata.query;

import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCQUERYRUNNER;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches entries against a query filter: every predicate must hold, a predicate holding when the
 * entry's property, read by its type and compared as text, equals (or, for a glob, matches) one of
 * its arguments.
 */
class EntryFilter {

  private final MRCQUERYRUNNER.QueryFilter filter;
  private final ValueExtractor values;
  private final List<List<Pattern>> globs = new ArrayList<>();

  EntryFilter(MRCQUERYRUNNER.QueryFilter filter, PropertyResolver resolver) {
    this.filter = filter;
    this.values = new ValueExtractor(resolver);
    for (MRCQUERYRUNNER.QueryPredicate predicate : filter.getPredicateList()) {
      List<Pattern> patterns = new ArrayList<>();
      if (predicate.getOperator() == MRCQUERYRUNNER.QueryPredicate.Operator.STRING_MATCHES_GLOB) {
        for (String glob : predicate.getStringArgList()) {
          patterns.add(QueryFilters.globToPattern(glob));
        }
      }
      // Added even when empty, so that globs.get(i) stays aligned with predicate i.
      globs.add(patterns);
    }
  }

  boolean matches(FileView file, AccessSession session) {
    for (int i = 0; i < filter.getPredicateCount(); i++) {
      MRCQUERYRUNNER.QueryPredicate predicate = filter.getPredicate(i);
      String value = values.extractText(predicate.getProperty(), null, file, session);
      // A file that has no value for the property fails the predicate, whatever the operator.
      if (value == null || !holds(predicate, globs.get(i), value)) {
        return false;
      }
    }
    return true;
  }

  private static boolean holds(MRCQUERYRUNNER.QueryPredicate predicate, List<Pattern> globs,
      String value) {
    switch (predicate.getOperator()) {
      case STRING_EQUALS:
        return predicate.getStringArgList().contains(value);
      case STRING_MATCHES_GLOB:
        for (Pattern glob : globs) {
          if (glob.matcher(value).matches()) {
            return true;
          }
        }
        return false;
      // Operators other than equality and glob never hold, so such a predicate rejects every file.
      default:
        return false;
    }
  }
}
