/*
 * Carries two values of possibly different types, fixed once by the constructor and never checked
 * for null.
 */
package com.peldavik.ui.webconsole.client.utils;

/**
 * Two values handed on together.
 */
public class Pair<A, B> {

  private final A left;
  private final B right;

  public Pair(A left, B right) {
    this.left = left;
    this.right = right;
  }

  public A getLeft() {
    return left;
  }

  public B getRight() {
    return right;
  }
}
