package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

/**
 * Kinds of Peldavik storage that can be configured; only REGISTRY is defined.
 */
public enum PeldavikStorageOption {
    REGISTRY
}
