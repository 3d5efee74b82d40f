/*
 * Schema step for version 9; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration9 extends UnavailableMigration {

    public Migration9() {
        super(9);
    }
}
