/*
 * Schema step for version 6; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration6 extends UnavailableMigration {

    public Migration6() {
        super(6);
    }
}
