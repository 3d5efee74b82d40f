/*
 * Schema step for version 4; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration4 extends UnavailableMigration {

    public Migration4() {
        super(4);
    }
}
