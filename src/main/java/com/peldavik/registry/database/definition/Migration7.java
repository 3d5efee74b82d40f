/*
 * Schema step for version 7; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration7 extends UnavailableMigration {

    public Migration7() {
        super(7);
    }
}
