/*
 * Generic tree of nodes, each holding data, a caller-supplied level number and a mutable child
 * list. The query methods walk recursively in pre-order from the root or from a given node,
 * collecting nodes into a fresh list. They compare the levels stored on the nodes rather than
 * counting depth, so callers must set levels consistently when building the tree.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple {@link Tree} Implementation for generic {@link Node} data
 */
public class Tree<T> {

    /**
     * Children are kept in insertion order, and getChildren returns the live list, so changes made
     * through it alter the tree.
     */
    public static final class Node<T> {

        /**
         * level of node in tree
         */
        private int nodeLevel;

        /**
         * data of node
         */
        private T data;

        /**
         * {@link List} of children belonging to {@link Node}
         */
        private List<Node<T>> children = Lists.newArrayList();

        /**
         * Basic Constructor
         *
         * @param data
         */
        public Node(T data, int nodeLevel) {
            this.setData(data);
            this.setNodeLevel(nodeLevel);
        }

        public void addChild(Node<T> node) {
            this.children.add(node);
        }

        public void removeChildren() {
            this.children.clear();
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }

        public int getNodeLevel() {
            return nodeLevel;
        }

        public void setNodeLevel(int nodeLevel) {
            this.nodeLevel = nodeLevel;
        }

        public List<Node<T>> getChildren() {
            return children;
        }

        public void setChildren(List<Node<T>> children) {
            this.children = children;
        }

    }

    /**
     * Root of Tree
     */
    private Node<T> root;

    /**
     * Tree height
     */
    private int height;

    /**
     * Basic Constructor
     *
     * @param rootNode
     */
    public Tree(Node<T> rootNode) {
        this.setRoot(rootNode);
    }

    public Node<T> getRoot() {
        return root;
    }

    public void setRoot(Node<T> root) {
        this.root = root;
    }

    /**
     * The result starts with the root itself, followed by every descendant in pre-order; root A
     * with children B and C, and D under B, gives A, B, D, C.
     */
    public List<Node<T>> getAllChildren() {
        List<Node<T>> targetList = Lists.newArrayList();
        Preconditions.checkArgument(root != null, "Error: root of tree is set to null");
        scanTree(root, targetList);
        return targetList;
    }

    /**
     * Selects by stored level, so a node given level 2 is returned wherever it sits in the
     * structure.
     */
    public List<Node<T>> getSiblingsOnLevel(int level) {
        List<Node<T>> targetList = Lists.newArrayList();
        Preconditions.checkArgument(root != null, "Error: root of tree is set to null");
        scanTreeOnLevel(root, targetList, level);
        return targetList;
    }

    /**
     * Returns the given node followed by its whole subtree in pre-order.
     */
    public List<Node<T>> getBranchListForNode(Node<T> node) {
        List<Node<T>> targetList = Lists.newArrayList();
        Preconditions.checkArgument(node != null, "Error: node of tree is set to null");
        scanTree(node, targetList);
        return targetList;
    }

    /**
     * Height is the largest stored level reachable from the root, accumulated in the height field.
     * The field is reset first so a previous maximum does not carry over; when all levels are zero
     * or below, the result is 0.
     */
    public int getHeight() {
        this.height = 0;
        scanTreeForHeight(root);
        return height;
    }

    private void scanTree(Node<T> currentNode, List<Node<T>> targetList) {
        targetList.add(currentNode);
        for (Node<T> child : currentNode.getChildren()) {
            scanTree(child, targetList);
        }
    }

    private void scanTreeOnLevel(Node<T> currentNode, List<Node<T>> targetList, int level) {
        if (currentNode.getNodeLevel() == level) {
            targetList.add(currentNode);
        }
        for (Node<T> child : currentNode.getChildren()) {
            scanTreeOnLevel(child, targetList, level);
        }
    }

    private void scanTreeForHeight(Node<T> currentNode) {
        if (currentNode.getNodeLevel() > this.height) {
            this.height = currentNode.getNodeLevel();
        }
        for (Node<T> child : currentNode.getChildren()) {
            scanTreeForHeight(child);
        }
    }
}
