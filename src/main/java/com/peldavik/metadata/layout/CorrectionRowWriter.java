package com.peldavik.metadata.layout;

import java.util.function.Consumer;

/**
 * Appends a table row for one correction of a stripe (maintenance or rebalance) to the placement
 * page.
 */
class CorrectionRowWriter implements Consumer<PlacementSegment> {
    final FilePlacementPage page;
    final StringBuilder builder;

    CorrectionRowWriter(FilePlacementPage page, StringBuilder builder) {
        this.page = page;
        this.builder = builder;
    }

    @Override
    public void accept(PlacementSegment item) {
        builder.append("<tr><td>");
        // The description is appended unescaped, so its text lands in the page as HTML.
        builder.append(page.describeCorrection(item));
        builder.append("</td></tr>\n");
    }
}
