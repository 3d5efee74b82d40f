package com.peldavik.ui.webconsole.client.parser.filter.tree;

// WIP web14
public class Node<T> {
}
