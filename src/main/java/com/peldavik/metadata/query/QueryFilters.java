package com.peldavik.metadata.query;

import com.peldavik.proto.MRCQUERYRUNNER;

import java.util.regex.Pattern;

/** Reads and changes the predicates of a query filter (all of which must hold). */
final class QueryFilters {

  private QueryFilters() {
  }

  /** The first predicate on the property with the operator, null if there is none. */
  static MRCQUERYRUNNER.QueryPredicate findPredicate(MRCQUERYRUNNER.QueryFilter filter,
      MRCQUERYRUNNER.QueryProperty property, MRCQUERYRUNNER.QueryPredicate.Operator operator) {
    for (MRCQUERYRUNNER.QueryPredicate predicate : filter.getPredicateList()) {
      // Later duplicates are ignored.
      if (predicate.getProperty() == property && predicate.getOperator() == operator) {
        return predicate;
      }
    }
    return null;
  }

  /** The filter without the given predicate. */
  static MRCQUERYRUNNER.QueryFilter removePredicate(MRCQUERYRUNNER.QueryFilter filter,
      MRCQUERYRUNNER.QueryPredicate predicate) {
    // clearPredicate keeps the filter's other fields.
    MRCQUERYRUNNER.QueryFilter.Builder builder = filter.toBuilder().clearPredicate();
    boolean removed = false;
    for (MRCQUERYRUNNER.QueryPredicate p : filter.getPredicateList()) {
      // Protobuf value equality; only the first equal predicate is removed, and duplicates stay.
      if (!removed && p.equals(predicate)) {
        removed = true;
        continue;
      }
      builder.addPredicate(p);
    }
    return builder.build();
  }

  /** The filter with the predicate added (a null filter stays null: nothing matches). */
  static MRCQUERYRUNNER.QueryFilter withPredicate(MRCQUERYRUNNER.QueryFilter filter,
      MRCQUERYRUNNER.QueryPredicate predicate) {
    // Kept null rather than becoming a filter of one predicate, which would match entries.
    if (filter == null) {
      return null;
    }
    return filter.toBuilder().addPredicate(predicate).build();
  }

  /** A glob as a pattern: '*' any text (also across '/'), '?' one character. */
  static Pattern globToPattern(String glob) {
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    for (char c : glob.toCharArray()) {
      if (c == '*' || c == '?') {
        if (literal.length() > 0) {
          regex.append(Pattern.quote(literal.toString()));
          literal.setLength(0);
        }
        // No escaping: every '*' and '?' is a wildcard. Example: "a.b*" becomes \Qa.b\E.*,
        // matching "a.bc" but not "aXbc".
        regex.append(c == '*' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    if (literal.length() > 0) {
      regex.append(Pattern.quote(literal.toString()));
    }
    // DOTALL lets '*' and '?' match line breaks too. An empty glob matches only empty text.
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }
}
