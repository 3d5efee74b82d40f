/*
 * Mutable holder for the content area's left offset in pixels, passed along in LayoutChangeEvent.
 */
package com.peldavik.ui.webconsole.client.events;

public class AppLayout {

    private int contentLeftInPx;

    public int getContentLeftInPx() {
        return contentLeftInPx;
    }

    public void setContentLeftInPx(int contentLeftInPx) {
        this.contentLeftInPx = contentLeftInPx;
    }


}
