/*
 * Wires an AlertManager to rule and alert tables of a registry database started in a temporary
 * folder, and checks that one fired alert is seen as firing both in the alert store and in the
 * manager's own list. Each test gets a fresh database from setUp, which tearDown shuts down.
 */
package com.peldavik.alerting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.accounting.RuleRepository;
import com.peldavik.registry.database.definition.DirectoryTables;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alert manager over the registry's rules and alerts tables, kept in a folder, as the registry
 * joins them (RegistryServer sets the tables, AutomationMonitor builds the manager).
 */
class AlertManagerTest {

    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private RuleRepository rules;
    private AlertStore alerts;
    private AlertManager manager;

    @BeforeEach
    void setUp() throws Exception {
        system = TestRegistryDatabase.start(dir);
        // Runnable::run runs each handed-over task directly on the calling thread, so table
        // updates take effect before the next line.
        DirectoryTables tables = new DirectoryTables(new Database(system.getStore(), "registry"),
                new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run));
        rules = new RuleRepository();
        rules.setTable(tables.getTable(TableHandle.RULES));
        alerts = new AlertStore();
        alerts.setTable(tables.getTable(TableHandle.ALERTS));
        manager = new AlertManager(rules, alerts, new AlertNotifier(null));
    }

    @AfterEach
    void tearDown() throws Exception {
        // If start threw, system is still null and there is nothing to shut down.
        if (system != null) {
            system.shutdown();
        }
    }

    @Test
    void manualTestAlertFiresInMemoryAsInTheStore() {
        // The rule must exist, with its alert config enabled, before an alert can be fired against
        // its identifier.
        rules.storeRule(AUTOMATION.RuleDescriptor.newBuilder().setRuleIdentifier("r1")
                .setAlertConfig(AUTOMATION.AlertConfiguration.newBuilder().setEnabled(true)).build());

        // Fires under rule "r1" with the alert identifier "r1.test", which is the key the store
        // lookup below uses.
        manager.fireAlert("r1", "r1.test");

        assertEquals(AUTOMATION.AlertState.FIRING, alerts.getAlert("r1.test").getCurrentState());
        // Index 0 holds because this is the only alert fired in a fresh database.
        assertEquals(AUTOMATION.AlertState.FIRING, manager.getAlerts().get(0).getAlertState());
    }
}
