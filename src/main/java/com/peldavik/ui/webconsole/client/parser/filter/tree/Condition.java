/*
 * Single-method predicate that each leaf of the filter parse tree runs on the value being
 * filtered.
 */
package com.peldavik.ui.webconsole.client.parser.filter.tree;

public interface Condition<T> {

    boolean evaluate(T value);
}
