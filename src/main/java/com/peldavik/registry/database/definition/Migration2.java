/*
 * Schema step for version 2; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration2 extends UnavailableMigration {

    public Migration2() {
        super(2);
    }
}
