/*
 * Builds a boolean expression tree from an infix list of filter tokens and evaluates it against
 * one value. transformToTree makes a shunting-yard pass with two stacks. Conditions go onto the
 * operand stack. AND, OR, NOT and opening parentheses wait on the operator stack, and each
 * operator popped from there becomes a node over the top operands. evaluate then walks the
 * finished tree in post order, running each leaf condition on the given value and combining the
 * results at the operator nodes.
 */
package com.peldavik.ui.webconsole.client.parser.filter.tree;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.peldavik.webconsole.parser.filter.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

public class ParseTree<T> {

    private Node<T> root;

    /**
     * Operand stack of the conversion; each letTreeGrow call replaces the top one or two nodes
     * with a new operator node that holds them as children.
     */
    public static class OperandStuck<T> extends Stack<Node<T>> {

        private static final long serialVersionUID = 1L;

        public void letTreeGrow(TokenEntity<T> operator) {
            if (operator.getKey() == Parser.QueryToken.Key.NOT) {
                push(createOneEdgeNode(operator));
            } else {
                push(createTwoEdgeNode(operator));
            }
        }

        private Node<T> createTwoEdgeNode(TokenEntity<T> operator) {
            // Pops right before left because the right operand was pushed last; with only one node
            // on the stack the left child stays null, and only an empty stack is rejected here.
            Node<T> rightOperand = isEmpty() ? null : pop();
            Node<T> leftOperand = isEmpty() ? null : pop();
            Preconditions.checkArgument(rightOperand != null || leftOperand != null,
                    "Invalid query syntax: query must contain condition");

            Node<T> node = new Node<>(operator);
            node.setRight(rightOperand);
            node.setLeft(leftOperand);
            return node;
        }

        private Node<T> createOneEdgeNode(TokenEntity<T> operator) {
            Node<T> rightOperand = isEmpty() ? null : pop();
            Preconditions.checkArgument(rightOperand != null, "Invalid query syntax: query must contain condition");

            Node<T> node = new Node<>(operator);
            node.setRight(rightOperand);
            return node;
        }
    }

    private ParseTree(Node<T> root) {
        this.root = root;
    }

    @Nullable
    public Boolean evaluate(T predicateParameter) {
        return evaluateInPostOrder(root, predicateParameter);
    }

    @Nullable
    @VisibleForTesting
    static <T> Boolean evaluateInPostOrder(Node<T> node, T predicateParameter) {
        if (node == null) {
            return null;
        }
        if (node.getLeft() == null && node.getRight() == null) {
            // reached leaf node
            Preconditions.checkArgument(node.getToken() != null && node.getToken().getCondition() != null,
                    "Invalid leaf node: condition must not be null");
            return node.getToken().evaluateCondition(predicateParameter);
        }

        Boolean left = evaluateInPostOrder(node.getLeft(), predicateParameter);
        Boolean right = evaluateInPostOrder(node.getRight(), predicateParameter);

        // A node with children but no key demands results from both children and returns the left
        // one.
        if (!(node.getToken() != null && node.getToken().getKey() != null)) {
            // an intermediate node needs a key to combine left and right interim values
            Preconditions.checkArgument(left != null && right != null,
                    "Invalid parent node: the key (AND, OR, NOT) must be specified");
            // return left if only left was evaluated, right otherwise
            return left == null ? right : left;
        }

        // NOT needs one evaluated child and AND and OR need both, so an AND node built with only
        // one child fails here.
        Preconditions.checkArgument(node.getToken().getKey() == Parser.QueryToken.Key.NOT ? left != null || right != null : left != null
                        && right != null,
                "Invalid parent node: missing siblings");

        if (node.getToken().getKey() != null) {
            switch (node.getToken().getKey()) {
                case NOT:
                    // NOT nodes built by createOneEdgeNode have only a right child, so the right
                    // result is the one negated.
                    return left != null ? !left : !right;
                case AND:
                    return left & right;
                case OR:
                    return left | right;
                default:
                    throw new IllegalStateException("Unknown token key: " + node.getToken().getKey());
            }
        }
        return null;
    }

    @VisibleForTesting
    String getEvaluationOrderArrayAsStringForTesting() {
        List<String> evaluationOrderQualifiers = new ArrayList<>();
        populateArrayInPostOrderForTesting(root, evaluationOrderQualifiers);
        return evaluationOrderQualifiers.toString();
    }

    @Nullable
    public static <T> ParseTree<T> transformToTree(List<TokenEntity<T>> queryTokenEntities) {
        if (queryTokenEntities == null || queryTokenEntities.isEmpty()) {
            return null;
        }

        Stack<TokenEntity<T>> syntaxNodesStack = new Stack<>();
        OperandStuck<T> expressionNodesStack = new OperandStuck<>();

        for (TokenEntity<T> currentEntity : queryTokenEntities) {
            if (currentEntity.getCondition() != null) {
                // operand (condition)
                expressionNodesStack.push(new Node<>(currentEntity));
                continue;
            }
            if (currentEntity.getKey() != null) {
                if (syntaxNodesStack.isEmpty()) {
                    syntaxNodesStack.push(currentEntity);
                } else {
                    TokenEntity<T> topOfStack = syntaxNodesStack.peek();
                    // Before an operator is pushed, every stacked operator of equal or higher
                    // precedence down to the nearest opening parenthesis is popped and built, so
                    // equal precedence groups left to right: A AND B OR C gives post order A, B,
                    // AND, C, OR.
                    while (!topOfStack.isOpeningParenthesis()
                            && currentEntity.getPrecedence() <= topOfStack.getPrecedence()) {
                        // operator with higher or equalled precedence in stack
                        expressionNodesStack.letTreeGrow(syntaxNodesStack.pop());
                        if (syntaxNodesStack.isEmpty()) {
                            break;
                        }
                        topOfStack = syntaxNodesStack.peek();
                    }
                    syntaxNodesStack.push(currentEntity);
                }
            }
            if (currentEntity.isOpeningParenthesis()) {
                // "(" -> left parenthesis
                syntaxNodesStack.push(currentEntity);
                continue;
            }
            if (currentEntity.isClosingParenthesis()) {
                // ")" -> right parenthesis
                Preconditions.checkArgument(!syntaxNodesStack.isEmpty(),
                        "Invalid query syntax: missing open parenthesis");

                TokenEntity<T> topOfStack = syntaxNodesStack.peek();
                // An opening parenthesis directly on top means the group held no operators, so it
                // is simply discarded.
                if (topOfStack.isOpeningParenthesis()) {
                    // empty parenthesis expression
                    syntaxNodesStack.pop();
                } else {
                    // Builds nodes from stacked operators until the matching opening parenthesis
                    // is popped, so A AND (B OR C) makes the OR node before AND takes it as its
                    // right operand.
                    while (!topOfStack.isOpeningParenthesis()) {
                        Preconditions.checkArgument(!syntaxNodesStack.isEmpty(), "Invalid query syntax: missing open parenthesis");
                        topOfStack = syntaxNodesStack.pop();
                        if (topOfStack.isOpeningParenthesis()) {
                            break; // stop at opening parentheses
                        }
                        expressionNodesStack.letTreeGrow(topOfStack);   // grow tree while inner parenthesized operation != "("
                    }
                }
            }
        }
        // add remaining operations to expressionNodesStack
        while (!syntaxNodesStack.isEmpty()) {
            // Operators still waiting after the last token are applied top first; the last one
            // applied becomes the root.
            expressionNodesStack.letTreeGrow(syntaxNodesStack.pop());
        }
        // constructed tree exists only in expressionNodesStack
        Node<T> root = expressionNodesStack.pop();
        // Exactly one node must remain; a leftover node means two operands lacked a connecting
        // operator, and a list of only parentheses leaves nothing, so the pop before this throws
        // EmptyStackException.
        Preconditions.checkArgument(expressionNodesStack.isEmpty(), "Invalid query syntax: query is missing conjunction "
                + "key for expression");
        return new ParseTree<>(root);
    }

    @VisibleForTesting
    static <T> void populateArrayInPostOrderForTesting(Node<T> root, List<String> evaluationArray) {
        if (root == null) {
            return;
        }
        if (root.getLeft() == null && root.getRight() == null) {
            // reached leaf node
            evaluationArray.add(root.getToken() == null ? "null" : root.getToken().getQualifier());
            return;
        }
        populateArrayInPostOrderForTesting(root.getLeft(), evaluationArray);
        populateArrayInPostOrderForTesting(root.getRight(), evaluationArray);

        evaluationArray.add(root.getToken() == null ? "null" : root.getToken().getQualifier());
    }
}
