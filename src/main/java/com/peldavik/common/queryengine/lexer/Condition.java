/*
 * Flattens a parsed QueryGroup into a name, an operator and a list of unquoted string values that
 * callers such as QueryText read through the getters.
 */
package com.peldavik.common.queryengine.lexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One comparison of a query as plain values: the name it tests, the operator and the values (one,
 * the members of a list, or none for 'exists'), unquoted.
 */
public class Condition {

    private final String name;
    private final ComparisonOperator operator;
    private final List<String> values;

    /**
     * Later elements of the same kind overwrite earlier ones, and name or operator stays null if
     * the group has none. The group's negation is not kept here, which is why toConjunction turns
     * down negated groups before it builds a Condition.
     */
    Condition(QueryGroup group) {
        String name = null;
        ComparisonOperator operator = null;
        List<String> values = new ArrayList<String>();
        for (Object element : group.elements) {
            if (element instanceof Literal) {
                name = ((Literal) element).name;
            } else if (element instanceof Comparison) {
                operator = ((Comparison) element).operator;
            } else if (element instanceof ValueNode) {
                addValues((ValueNode) element, values);
            }
        }
        this.name = name;
        this.operator = operator;
        // Callers get a read-only view and cannot add values.
        this.values = Collections.unmodifiableList(values);
    }

    /**
     * Lists are flattened recursively in the order written, so a list holding "a" and b yields the
     * values a and b.
     */
    private static void addValues(ValueNode value, List<String> values) {
        if (value.type == ValueType.LIST) {
            for (ValueNode member : value.values) {
                addValues(member, values);
            }
        } else if (value.type == ValueType.QUOTED_TEXT && value.text.length() >= 2) {
            values.add(value.text.substring(1, value.text.length() - 1));
        } else {
            values.add(value.text);
        }
    }

    public String getName() {
        return name;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public List<String> getValues() {
        return values;
    }
}
