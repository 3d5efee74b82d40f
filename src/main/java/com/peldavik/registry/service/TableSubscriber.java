/*
 * Holds ReplicaTable copies keyed by table handle. subscribe creates a table on first use and adds
 * the listener. start schedules refresh, which sends one asynchronous configuration request per
 * subscribed table. Each response's callback rebuilds that table's rows and notifies its
 * listeners. A failed fetch leaves the previous rows in place. Only handles mapped in both
 * configurationType and rowsOf can be subscribed, so the two switches must be extended together.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps copies of registry tables ({@link ReplicaTable}) fetched from the registry's configuration
 * service every refresh interval, and tells each table's listeners after every fetch.
 */
public class TableSubscriber {

    private static final TimeConstant refreshInterval =
            new TimeConstant("registry.tableSubscriber.refreshInterval", 30, TimeUnit.SECONDS);

    private final String uuid;
    private final ScheduledExecutorService executor;
    private final CONFIGURATIONServiceClient client;
    /**
     * The map is concurrent because subscribe can add while refresh iterates. A table added during
     * an iteration may only be fetched in the next round.
     */
    private final Map<DIRDATAMODEL.TableHandle, ReplicaTable> tables = new ConcurrentHashMap<>();
    private ScheduledFuture<?> refreshTask;

    public TableSubscriber(String uuid, ScheduledExecutorService executor, CONFIGURATIONServiceClient client) {
        this.uuid = uuid;
        this.executor = executor;
        this.client = client;
    }

    /** Adds a listener of the table; subscribe before {@link #start()}. */
    public ReplicaTable subscribe(DIRDATAMODEL.TableHandle handle, Message prototype,
                                  RegistryConfigListener listener) {
        // Called only for its check. An unsupported handle throws here, before any table is
        // created or listener added.
        configurationType(handle);
        // One table per handle. A later subscriber's prototype for the same handle is ignored.
        ReplicaTable table = tables.computeIfAbsent(handle, h -> new ReplicaTable(prototype));
        table.addListener(listener);
        return table;
    }

    public synchronized void start() {
        if (refreshTask == null) {
            // An initial delay of 0 fetches every subscribed table right away. The delay counts
            // from the end of refresh, which returns once the requests are sent, not when they are
            // answered.
            refreshTask = executor.scheduleWithFixedDelay(this::refresh, 0,
                    refreshInterval.getInMs(), TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    void refresh() {
        for (Map.Entry<DIRDATAMODEL.TableHandle, ReplicaTable> e : tables.entrySet()) {
            RpcControl control = new RpcControl(CONFIGURATION.GetGlobalConfigurationResponse.getDefaultInstance());
            // The lambda captures this entry's handle and table. Each response therefore updates
            // the table it was requested for, even if responses arrive out of order.
            control.setDefaultExecutorListener(c -> update(e.getKey(), e.getValue(), c));
            client.getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                    .setConfiguration(configurationType(e.getKey())).build(), control);
        }
    }

    private void update(DIRDATAMODEL.TableHandle handle, ReplicaTable table, RpcControl control) {
        try {
            CONFIGURATION.GetGlobalConfigurationResponse response =
                    (CONFIGURATION.GetGlobalConfigurationResponse) control.getResponse();
            // A fresh map on each fetch, so rows missing from the response do not linger from the
            // last copy.
            ConcurrentHashMap<ByteString, ByteString> rows = new ConcurrentHashMap<>();
            List<? extends Message> messages = rowsOf(handle, response);
            // The rows carry no key of their own: they are kept by their position.
            for (int i = 0; i < messages.size(); i++) {
                // Example: three virtual IPs become keys "0", "1" and "2". If the first is
                // removed, the other two shift down one key each.
                rows.put(ByteString.copyFromUtf8(Integer.toString(i)), messages.get(i).toByteString());
            }
            // The rows are set before listeners run, so listeners read the new copy.
            table.setTable(rows);
            // Listeners are told after every successful fetch, even when the rows did not change.
            table.notifyListeners();
        } catch (PBRPCException e) {
            // The last copy stays in place until the next fetch succeeds.
            Logging.logMessage(Logging.LEVEL_NOTICE, this, "Service %s could not refresh table %s: %s", uuid, handle, e.getMessage());
        }
    }

    /**
     * The mapping from table handle to request type. Any handle without a case is rejected both at
     * subscribe and here.
     */
    private static CONFIGURATION.GlobalConfigurationType configurationType(DIRDATAMODEL.TableHandle handle) {
        switch (handle) {
            case VIRTUAL_IP_CONFIGURATION:
                return CONFIGURATION.GlobalConfigurationType.VIRTUAL_IP;
            default:
                throw new IllegalArgumentException("Table " + handle + " cannot be subscribed to");
        }
    }

    private static List<? extends Message> rowsOf(DIRDATAMODEL.TableHandle handle,
                                                  CONFIGURATION.GetGlobalConfigurationResponse response) {
        // Picks the response's repeated field for the handle. It must agree with
        // configurationType, or the rows would come from a field the request did not ask for.
        switch (handle) {
            case VIRTUAL_IP_CONFIGURATION:
                return response.getVirtualIpsList();
            default:
                throw new IllegalArgumentException("Table " + handle + " cannot be subscribed to");
        }
    }
}
