/*
 * Schema step reporting version 10; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration11 extends UnavailableMigration {

    public Migration11() {
        super(10);
    }
}
