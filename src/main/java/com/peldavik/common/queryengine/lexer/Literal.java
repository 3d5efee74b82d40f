package com.peldavik.common.queryengine.lexer;

/** The name a comparison tests, e.g. "size" in "size > 10". */
public class Literal {

    final String name;
    final Token token;

    Literal(Token token) {
        // The name is the token's text exactly as read.
        this.name = token.image;
        this.token = token;
    }
}
