package com.peldavik.statusserver;

/**
 * A section of the landing page about one system aspect; refresh() samples it periodically and
 * toHtml() shows the latest sample.
 */
interface StatusSection {

    /**
     * Runs apart from page requests. A section that builds its HTML in toHtml() may do nothing
     * here.
     */
    void refresh();

    String toHtml();
}
