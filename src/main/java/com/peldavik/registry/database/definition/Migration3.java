/*
 * Schema step for version 3; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration3 extends UnavailableMigration {

    public Migration3() {
        super(3);
    }
}
