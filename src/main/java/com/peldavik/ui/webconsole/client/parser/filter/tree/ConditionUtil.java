/*
 * Static helpers for turning a parsed condition block into usable parts. One rejects blocks whose
 * parameter, operator or value is missing; the other strips list and quote punctuation from a
 * condition value's text according to its type.
 */
package com.peldavik.ui.webconsole.client.parser.filter.tree;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.webconsole.parser.filter.Parser;

public class ConditionUtil {

    private ConditionUtil() {
        // this is only a utility class
    }

    /**
     * Throws IllegalArgumentException on the first missing part, checked in the order parameter,
     * operator, value text, value type; an empty parameter or value image counts as missing.
     */
    public static void checkPreconditions(Parser.ConditionBlock conditionBlock) {
        Preconditions.checkArgument(conditionBlock.getParameter() != null && !Strings
                .isNullOrEmpty(conditionBlock.getParameter().getImage()), "Condition parameter must not be null");
        Preconditions.checkArgument(conditionBlock.getOperator() != null && conditionBlock.getOperator().getOperator()
                != null, "Condition operator must not be null");
        Preconditions.checkArgument(conditionBlock.getValue() != null && !Strings
                .isNullOrEmpty(conditionBlock.getValue().getImage()), "Condition value must not be null");
        Preconditions.checkArgument(conditionBlock.getValue().getType() != null, "Condition value type must "
                + "not be null");
    }

    public static String extractValue(Parser.ConditionValue value) {
        switch (value.getType()) {
            case FUNCTION:
                return value.getImage();
            case LIST:
                // Removes every parenthesis and double quote but keeps the commas, so ("a","b")
                // becomes a,b.
                return value.getImage().replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("\"", "");
            case QUOTED_TEXT:
                return value.getImage().replaceAll("\"", "");
            case TEXT:
                return value.getImage();
            default:
                throw new IllegalStateException("Unknown condition value type: " + value.getType());
        }
    }
}
