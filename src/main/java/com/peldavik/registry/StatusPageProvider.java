package com.peldavik.registry;

/**
 * A registry component that shows its state as an HTML fragment on a status page.
 */
public interface StatusPageProvider {

    /**
     * Returns a fragment for embedding in a status page, not a complete HTML document.
     */
    String renderHtml();
}
