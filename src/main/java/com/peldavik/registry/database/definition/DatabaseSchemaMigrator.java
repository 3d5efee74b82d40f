/*
 * Brings the registry database to a target schema version when onPrimaryChanged is called with
 * clearDatabase true. It first clears a table named by a setting, if one is set, and then applies
 * the registered migrations one version at a time, storing each version reached in the
 * version-information table. It then runs the post-migration tasks and prunes the secondary
 * indexes of every table. Migrations and tasks must be registered before the first call that
 * proceeds, because once everything succeeds the initialized flag turns later calls into no-ops.
 * Retryable errors leave the flag unset so the next call tries again, while other errors are
 * logged and passed to FatalErrorHandler.
 */
package com.peldavik.registry.database.definition;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.constants.StringConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRDATAMODEL.VersionInformation;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TableRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules and runs required one-time database schema migrations.
 */
public class DatabaseSchemaMigrator implements DatabaseListener {

    /**
     * An empty value, the default, means no table is cleared.
     */
    private static final StringConstant CLEAR_TABLE_NAME_SETTING = new StringConstant(
            "registry.database.clearTableName", "");

    /**
     * Reports the expected version, set in the constructor, and the effective version after each
     * write.
     */
    private static final Metric SCHEMA_VERSION_METRIC =
            new Metric("/registry/database/schema_version",
                       Metrics.MetricDescription.Unit.NO_UNIT,
                       "Currently effective registry database schema version");

    public static final String VERSION_INFO_KEY = "versionInfoKey";

    /**
     * The version assumed when no version record is stored; every migration's version must be
     * above it.
     */
    private static final long INITIAL_VERSION = 0;

    private final TableRegistry database;
    private final long targetVersion;
    /**
     * Several migrations may share one version; ArrayListMultimap keeps insertion order, so they
     * run in the order they were added.
     */
    private final Multimap<Long, Migration> migrations;
    private final List<PostMigrationTask> postMigrationTasks;
    /**
     * Set only after migration and index pruning both finish; once true, onPrimaryChanged returns
     * at once.
     */
    private volatile boolean initialized;
    /**
     * Set when the last clearing attempt failed with an expected error and must be retried.
     */
    private boolean clearPending;

    public DatabaseSchemaMigrator(TableRegistry database, long targetVersion) {
        this.database = database;
        this.targetVersion = targetVersion;
        this.migrations = ArrayListMultimap.create();
        this.postMigrationTasks = new ArrayList<>();
        this.initialized = false;

        SCHEMA_VERSION_METRIC.set("type=expected", targetVersion);
    }

    public void addMigration(Migration migration) {
        // with target version V, migrations will be applied starting with INITIAL_VERSION
        // applied in order V_SOURCE, V_SOURCE+1, .., V_TARGET-1, V_TARGET.
        // so only versions V_INITIAL_VERSION < V_SOURCE <= V_TARGET can be migrated
        long targetVersion = migration.getVersion();
        // These checks run only with assertions enabled; with a target of 3 they accept versions
        // 1, 2 and 3. A migration for version V runs when moving from V-1 to V.
        assert INITIAL_VERSION < targetVersion
                : "targetVersion must be > initial version " + INITIAL_VERSION;
        assert targetVersion <= this.targetVersion
                : "targetVersion must be <= target version " + this.targetVersion;
        this.migrations.put(targetVersion, migration);
    }

    public void addPostMigrationTask(PostMigrationTask postMigrationTask) {
        this.postMigrationTasks.add(postMigrationTask);
    }

    @Override
    public void onPrimaryChanged(boolean clearDatabase, DIRTYPES.DatabaseSequenceNumber nextSequenceNumber) {
        if (!(clearDatabase)) return;

        if ((initialized)) return;
        clearTable();
        // After a retryable clearing failure, nothing is migrated; clearTable resets the flag on
        // its next run and tries the clear again.
        if (clearPending) return;
        try {
            migrateSchema();
            generateSecondaryIndices();
            initialized = true;
        } catch (ErrorResponseException e) {
            // A retryable error returns quietly with initialized still false; the next call
            // resumes from the stored version, so steps already recorded are not repeated.
            if (ErrorClassifier.isRetryableException(e)) return;

            Logging.logMessage(Logging.LEVEL_ERROR, this,
                               "Failed to process database schema: %s", e);
            FatalErrorHandler.handle(
                    new Exception("Failed to process database schema: " + e));
        }
    }

    private void clearTable() {
        clearPending = false;
        final String clearTableName = CLEAR_TABLE_NAME_SETTING.get();

        if ((clearTableName == null || clearTableName.isEmpty())) return;

        try {
            TableClearer.clearTable(clearTableName, database);
        } catch (ErrorResponseException e) {
            // Only retryable errors are kept for retry; any other error goes to FatalErrorHandler.
            clearPending = ErrorClassifier.isRetryableException(e);
            if (clearPending) return;

            Logging.logMessage(Logging.LEVEL_ERROR, this,
                               "Failed clear database table %s: %s", clearTableName, e);
            String message = "Failed clear database table " + clearTableName;
            FatalErrorHandler.handle(new Exception(message, e));
        }
    }

    private void generateSecondaryIndices() {
        for (Table2 table : database.getAllTables()) {
            try {
                table.pruneSecondaryIndexes();
            } catch (ErrorResponseException e) {
                // A retryable error skips only this table; the loop goes on and onPrimaryChanged
                // still marks initialization done.
                if (ErrorClassifier.isRetryableException(e)) continue;

                Logging.logMessage(Logging.LEVEL_ERROR, this,
                                   "Failed to generate secondary indices for database table %s: %s",
                                   table.getIndex(), e);
                FatalErrorHandler.handle(
                        new Exception("Failed to generate secondary indices for database table: " + e, e));
            }
        }
    }

    void migrateSchema() throws ErrorResponseException {
        Table2 table = database.getTable(DIRDATAMODEL.TableHandle.VERSION_INFORMATION);

        // With stored version 1 and target 3, the version-2 migrations run and 2 is stored, then
        // the version-3 migrations run and 3 is stored. A stored version at or above the target
        // runs no migrations.
        for (long currentVersion = readSchemaVersion(table); currentVersion < targetVersion; ++currentVersion) {
            long nextVersion = currentVersion + 1;
            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "Migrating database schema from version %s to %s.",
                               currentVersion, nextVersion);

            for (Migration migration : migrations.get(nextVersion)) {
                migration.apply(database);
            }
            // if the migration crashes, the db version will still be at
            // currentVersion and the migration will start afresh.
            // if the migration succeeds, the version will be updated
            // and no migration step will be executed again.
            writeSchemaVersion(table, nextVersion);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "Successfully migrated database schema from version %s to %s.",
                               currentVersion, nextVersion);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                           "Database schema has version %s.", targetVersion);

        // Post-migration tasks run every time migrateSchema completes, whether or not any
        // migration ran.
        for (PostMigrationTask postMigrationTask : postMigrationTasks) {
            postMigrationTask.run(database);
        }
    }

    private static long readSchemaVersion(Table2 table) {
        DIRDATAMODEL.VersionInformation versionInformation =
                (DIRDATAMODEL.VersionInformation) table.get(VERSION_INFO_KEY);
        // A missing record counts as version 0, so every registered migration applies.
        if ((versionInformation == null)) return INITIAL_VERSION;

        return versionInformation.getDatabaseVersion();
    }

    private static void writeSchemaVersion(Table2 table, long schemaVersion) {
        // Overwrites the single version record under its fixed key and then updates the
        // effective-version metric.
        table.store(VERSION_INFO_KEY, DIRDATAMODEL.VersionInformation.newBuilder()
                .setDatabaseVersion(schemaVersion).build());

        SCHEMA_VERSION_METRIC.set("type=effective", schemaVersion);
    }
}
