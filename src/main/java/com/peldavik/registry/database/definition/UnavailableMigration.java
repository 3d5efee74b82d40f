package com.peldavik.registry.database.definition;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.TableRegistry;

/**
 * A schema step whose table changes this build does not hold: it names the version it brings and
 * refuses to migrate a database older than that version. A database created at the current
 * version runs no step.
 */
abstract class UnavailableMigration implements Migration {

    private final long version;

    UnavailableMigration(long version) {
        this.version = version;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void apply(TableRegistry database) throws ErrorResponseException {
        // Always throws NOT_IMPLEMENTED. The message names the target version, for example "schema
        // version 3" for Migration3.
        throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                "Cannot migrate the registry database to schema version " + version
                        + ": this build holds no migration from older schema versions");
    }
}
