package com.peldavik.common.queryengine.lexer;

/** One node of a {@link QueryTree}: a connector, a bracket or a comparison group. */
public class QueryNode {

    final Connector connector;
    final Bracket bracket;
    final QueryGroup group;

    QueryNode(Connector connector) {
        this(connector, null, null);
    }

    QueryNode(Bracket bracket) {
        this(null, bracket, null);
    }

    QueryNode(QueryGroup group) {
        this(null, null, group);
    }

    /**
     * Each constructor sets one field and leaves the other two null; readers test which is set.
     */
    private QueryNode(Connector connector, Bracket bracket, QueryGroup group) {
        this.connector = connector;
        this.bracket = bracket;
        this.group = group;
    }
}
