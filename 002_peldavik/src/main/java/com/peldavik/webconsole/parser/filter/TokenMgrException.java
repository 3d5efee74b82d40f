package com.peldavik.webconsole.parser.filter;

// WIP web14
public class TokenMgrException {
}
