package com.peldavik.common.queryengine.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed query: its nodes in the order written (operators, brackets and comparison groups), the
 * query text rebuilt from the tokens with single spaces, and the 'not' tokens read.
 */
public class QueryTree {

    final List<QueryNode> nodes = new ArrayList<QueryNode>();
    /**
     * Every 'not' token read, also those of groups whose negations cancel out.
     */
    final List<Token> negations = new ArrayList<Token>();
    private final StringBuilder text = new StringBuilder();

    void add(QueryNode node) {
        nodes.add(node);
    }

    void addNegations(List<Token> tokens) {
        negations.addAll(tokens);
    }

    void appendText(String part) {
        // Empty parts are skipped, so no double spaces: "size", ">", "10" give "size > 10".
        if (part.isEmpty()) {
            return;
        }
        if (text.length() > 0) {
            text.append(' ');
        }
        text.append(part);
    }

    public String getText() {
        return text.toString();
    }

    /**
     * The comparisons of a query that joins them with 'and' only (brackets allowed), in the order
     * written; null if the query uses 'or' or 'not', which a conjunction cannot express.
     */
    public List<Condition> toConjunction() {
        List<Condition> conditions = new ArrayList<Condition>();
        for (QueryNode node : nodes) {
            // Returns at the first such node; AND and bracket nodes are skipped, so grouping is
            // dropped.
            if (node.connector == Connector.OR || node.connector == Connector.NOT
                    || (node.group != null && node.group.isNegated())) {
                return null;
            }
            if (node.group != null) {
                conditions.add(new Condition(node.group));
            }
        }
        // A query with no comparisons gives an empty list, not null.
        return conditions;
    }
}
