/*
 * Holds one constant style block that the page header appends inside the head element. It sets
 * fonts, heading sizes and table layout, draws borders for tables of class mainTable or bordered,
 * and styles the landing menu cells and inverted links.
 */
package com.peldavik.statusserver;

/**
 * The style sheet shared by all status pages.
 */
public final class StatusPageStyles {

    /**
     * The class selectors must match the markup the pages emit, such as class="mainTable" on the
     * status tables.
     */
    private static final String STYLES =
            "<style type=\"text/css\">\n"
                    + "body { font-family: Verdana, Arial, sans-serif; font-size: 12px; }\n"
                    + "h1 { font-size: 20px; }\n"
                    + "h2 { font-size: 16px; }\n"
                    + "table { border-collapse: collapse; }\n"
                    + "td, th { padding: 2px 6px; vertical-align: top; text-align: left; }\n"
                    + "table.mainTable td, table.mainTable th, table.bordered td, table.bordered th"
                    + " { border: 1px solid #C0C0C0; }\n"
                    + "th { background-color: #E8E8E8; }\n"
                    + "td.landing_menu_item { padding: 4px; background-color: #404040; }\n"
                    + "a.inverted { color: #FFFFFF; text-decoration: none; }\n"
                    + "</style>\n";

    private StatusPageStyles() {
    }

    public static String getStyles() {
        return STYLES;
    }
}
