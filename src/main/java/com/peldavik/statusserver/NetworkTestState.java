package com.peldavik.statusserver;

import com.google.common.collect.Multimap;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult;
import com.peldavik.proto.NETWORKTESTMGMT.GetNetworkTestResultResponse;

import java.util.Collection;

/**
 * State of a running network connection test, as shown by {@link NetworkTestPage}.
 */
public interface NetworkTestState {

    /** DONE once no job is pending any more, IN_PROGRESS before. */
    GetNetworkTestResultResponse.Status getStatus();

    /** The services taking part in the test. */
    Collection<String> getHosts();

    /** Jobs sent and not yet reported, by test id. */
    Multimap<String, ConnectionTestJob> getPendingJobs();

    /** Aggregated results of completed jobs, by test id. */
    Multimap<String, ConnectionTestJobResult> getJobResults();

    /** Every job result reported, in the order received. */
    Collection<ConnectionTestJobResult> getRawResults();
}
