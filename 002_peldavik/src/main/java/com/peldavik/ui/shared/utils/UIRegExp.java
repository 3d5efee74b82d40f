package com.peldavik.ui.shared.utils;

// WIP web14
public class UIRegExp {
}
