/*
 * Schema step for version 5; its apply refuses as not implemented.
 */
package com.peldavik.registry.database.definition;

public class Migration5 extends UnavailableMigration {

    public Migration5() {
        super(5);
    }
}
