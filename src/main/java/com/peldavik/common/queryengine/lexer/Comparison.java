package com.peldavik.common.queryengine.lexer;

/** The operator of a comparison, with the token it was read from. */
public class Comparison {

    final ComparisonOperator operator;
    final Token token;

    /**
     * The token gives the operator's place in the query.
     */
    Comparison(ComparisonOperator operator, Token token) {
        this.operator = operator;
        this.token = token;
    }
}
