/*
 * Schema step for version 10; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration10 extends UnavailableMigration {

    public Migration10() {
        super(10);
    }
}
