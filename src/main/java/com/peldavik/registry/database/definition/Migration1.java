/*
 * Schema step for version 1; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration1 extends UnavailableMigration {

    public Migration1() {
        super(1);
    }
}
