package com.peldavik.common.nettest;

import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.NETWORKTESTMGMT;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Follows the connection test jobs the registry streams to one service and hands each response to
 * the {@link ConnectionTester}.
 */
class NetworkTestStream extends RefreshingService<
        NETWORKTESTMGMT.StreamConnectionTestJobsRequest, NETWORKTESTMGMT.StreamConnectionTestJobsResponse> {
    private final ConnectionTester tester;
    private final String serviceUuid;

    NetworkTestStream(ConnectionTester tester, String name, String uuid,
                      NETWORKTESTMGMT.StreamConnectionTestJobsResponse responsePrototype,
                      ScheduledExecutorService executor, String serviceUuid) {
        // name and uuid go to RefreshingService. serviceUuid is kept only for the description
        // below.
        super(name, uuid, responsePrototype, executor);
        this.tester = tester;
        this.serviceUuid = serviceUuid;
    }

    @Override
    protected void sendStreamRequest(NETWORKTESTMGMT.StreamConnectionTestJobsRequest request,
                                     RpcControl control) {
        // The tester owns the management client, and this stream only sends its requests through
        // it.
        tester.getManagementClient().streamConnectionTestJobs(request, control);
    }

    @Override
    protected void handleResponse(NETWORKTESTMGMT.StreamConnectionTestJobsResponse response,
                                  boolean full) {
        // Every response carries jobs to run; jobs already handed over are not sent again.
        tester.onResponse(response);
    }

    @Override
    protected String getServiceDescription() {
        // For example, serviceUuid "s1" gives "registry (jobs of service s1)".
        return "registry (jobs of service " + serviceUuid + ")";
    }
}
