package com.peldavik.ui.webconsole.shared.policies;

// WIP web14
public class XAttr {
}
