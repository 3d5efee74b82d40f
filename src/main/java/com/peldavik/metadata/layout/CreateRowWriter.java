package com.peldavik.metadata.layout;

import java.util.function.Consumer;

/**
 * Appends a table row for one file or segment create decision to the placement page.
 */
class CreateRowWriter implements Consumer<PlacementRequest> {
    final FilePlacementPage page;
    final StringBuilder builder;

    CreateRowWriter(FilePlacementPage page, StringBuilder builder) {
        this.page = page;
        this.builder = builder;
    }

    @Override
    public void accept(PlacementRequest item) {
        builder.append("<tr><td>");
        // The description is appended unescaped, so its text lands in the page as HTML.
        builder.append(page.describeCreate(item));
        builder.append("</td></tr>\n");
    }
}
