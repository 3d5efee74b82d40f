package com.peldavik.common.queryengine.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * One comparison: the literal, the comparison and (except for 'exists') the value node, in that
 * order, negated by an odd number of 'not's.
 */
public class QueryGroup {

    /**
     * Condition picks elements by type, so their order does not change its result.
     */
    final List<Object> elements = new ArrayList<Object>();
    private boolean negated;

    void add(Object element) {
        elements.add(element);
    }

    boolean isNegated() {
        return negated;
    }

    /**
     * Set by the parser; a negated group makes toConjunction return null.
     */
    void setNegated(boolean negated) {
        this.negated = negated;
    }
}
