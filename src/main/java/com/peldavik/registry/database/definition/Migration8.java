/*
 * Schema step for version 8; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration8 extends UnavailableMigration {

    public Migration8() {
        super(8);
    }
}
