/*
 * Schema step reporting version 10; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration12 extends UnavailableMigration {

    public Migration12() {
        super(10);
    }
}
