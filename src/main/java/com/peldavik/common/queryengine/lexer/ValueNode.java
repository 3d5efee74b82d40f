package com.peldavik.common.queryengine.lexer;

import java.util.Collections;
import java.util.List;

/**
 * The value of a comparison: a single value, or a list of values written "[a, b]". The text is the
 * value as written (a quoted text keeps its quotes; a list is rebuilt with ", " between values).
 */
public class ValueNode {

    final ValueType type;
    final List<ValueNode> values;
    final Token token;
    final String text;

    ValueNode(ValueType type, Token token) {
        this.type = type;
        // A single value has no members.
        this.values = Collections.emptyList();
        this.token = token;
        this.text = token.image;
    }

    ValueNode(ValueType type, List<ValueNode> values, Token beginList) {
        this.type = type;
        this.values = values;
        // A list node keeps its opening bracket token.
        this.token = beginList;
        StringBuilder builder = new StringBuilder("[");
        for (ValueNode value : values) {
            // Past "[" means a value was added: a and "b c" give [a, "b c"].
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(value.text);
        }
        this.text = builder.append(']').toString();
    }
}
