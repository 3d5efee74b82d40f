package com.peldavik.ui.webconsole.client.parser.filter.tree;

/**
 * A node of a {@link ParseTree}: a condition (leaf) or a logical operator with its operands. A
 * unary operator (NOT) has only a right operand.
 */
public class Node<T> {

  private final TokenEntity<T> token;
  /**
   * Null until set; a leaf has neither operand, and a NOT has only a right one.
   */
  private Node<T> left;
  private Node<T> right;

  public Node(TokenEntity<T> token) {
    this.token = token;
  }

  public TokenEntity<T> getToken() {
    return token;
  }

  public Node<T> getLeft() {
    return left;
  }

  public void setLeft(Node<T> left) {
    this.left = left;
  }

  public Node<T> getRight() {
    return right;
  }

  public void setRight(Node<T> right) {
    this.right = right;
  }
}
