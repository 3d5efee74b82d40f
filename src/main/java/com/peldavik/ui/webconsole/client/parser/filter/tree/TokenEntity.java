/*
 * Holds one token of a filter query as a conjunction key, a parenthesis action or a condition.
 * Each constructor sets one of the three and leaves the others null, and ParseTree tells the kinds
 * apart by which one is non-null. getPrecedence ranks the keys for tree building.
 */
package com.peldavik.ui.webconsole.client.parser.filter.tree;

import com.google.common.annotations.VisibleForTesting;
import com.peldavik.webconsole.parser.filter.Parser;

public class TokenEntity<T> {

    // highest precedence, given to NOT
    private static final int MAX_PRECEDENCE = 10;
    private Parser.QueryToken.Key key;
    private Condition<T> condition;
    private Parser.QueryToken.Action action;

    public TokenEntity(Parser.QueryToken.Key key) {
        this.key = key;
    }

    public TokenEntity(Parser.QueryToken.Action action) {
        this.action = action;
    }

    public TokenEntity(Condition<T> condition) {
        this.condition = condition;
    }

    public Parser.QueryToken.Key getKey() {
        return key;
    }

    public Parser.QueryToken.Action getAction() {
        return action;
    }

    public Condition<T> getCondition() {
        return condition;
    }

    /**
     * Valid only for condition tokens; a key or action token has no condition, so calling this
     * throws NullPointerException.
     */
    public boolean evaluateCondition(T predicateParameter) {
        return condition.evaluate(predicateParameter);
    }

    @VisibleForTesting
    public String getQualifier() {
        if (key != null) {
            return key.name();
        } else if (action != null) {
            return action.name();
        } else if (condition != null) {
            return condition.toString();
        } else {
            return "undefined";
        }
    }

    /**
     * NOT binds tightest at 10, then AND at 9 and OR at 8, so NOT A OR B AND C reads as (NOT A) OR
     * (B AND C); non-key tokens throw.
     */
    public int getPrecedence() {
        if(key != null) {
            switch (key) {
                case NOT:
                    return MAX_PRECEDENCE;
                case AND:
                    return MAX_PRECEDENCE - 1;
                case OR:
                    return MAX_PRECEDENCE - 2;
                default:
                    throw new IllegalStateException("Unknown query conjunction key: " + key);
            }
        } else {
            throw new IllegalStateException("Precedence can be determined only for conjunction keys");
        }
    }

    public boolean isOpeningParenthesis() {
        return action != null && action == Parser.QueryToken.Action.OPEN_NESTED_EXPRESSION;
    }

    public boolean isClosingParenthesis() {
        return action != null && action == Parser.QueryToken.Action.CLOSE_NESTED_EXPRESSION;
    }
}
