/*
 * Runs one network test at a time over the registered directory, metadata and storage services.
 * startNetworkTest collects their uuids into a new NetworkTestManager. The manager sends jobs back
 * through send, which writes to the job stream each service opened with streamConnectionTestJobs.
 * reportConnectionTestJobResult hands results to the manager. The manager field is read and
 * replaced only in synchronized methods, while the stream methods touch only the subscription
 * manager.
 */
package com.peldavik.registry.networktest;

import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.subscription.StreamErrorSource;
import com.peldavik.common.subscription.SubscriptionEvent;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMTServiceSkeleton;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The registry's side of the network test: runs a {@link NetworkTestManager} over the registered
 * services that run a connection tester (registries, metadata and data services), streams each
 * service its jobs and hands the reported results to the manager.
 */
public class NetworkTestManagementService extends NETWORKTESTMGMTServiceSkeleton
        implements BucketRequest, StreamErrorSource {

    private final ServiceRegistrationQuery services;
    /**
     * Holds subscriptions keyed by service uuid, delivered through the given executor.
     */
    private final SubscriptionManager jobStreams;
    /**
     * Null until the first test; the last manager stays after it ends, so its results can still be
     * read.
     */
    private NetworkTestManager manager;

    public NetworkTestManagementService(ServiceRegistrationQuery services, Executor executor) {
        this.services = services;
        this.jobStreams = new SubscriptionManager("connection test jobs", executor);
    }

    @Override
    public synchronized void startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        List<String> testedServices = new ArrayList<>();
        // Only these three service types take part, added in the order findServices returns them.
        for (NetworkServiceRegistration service : services.findServices(Sets.newHashSet(
                NetworkServiceRegistration.ServiceType.DIRECTORY_SERVICE,
                NetworkServiceRegistration.ServiceType.METADATA_SERVICE,
                NetworkServiceRegistration.ServiceType.STORAGE_SERVICE))) {
            testedServices.add(service.getUuid());
        }
        // Example: with one registered service the request is rejected, naming 1 as the count.
        ErrorResponses.checkArgument(testedServices.size() >= 2,
                "A network test needs at least two services, %d registered", testedServices.size());
        // A new test may replace the manager only when there is none, it was cancelled, or it
        // reports DONE; the count check runs first.
        ErrorResponses.checkState(manager == null
                        || manager.cancelled
                        || manager.getStatus() == NETWORKTESTMGMT.GetNetworkTestResultResponse.Status.DONE,
                "A network test is running");
        manager = new NetworkTestManager(testedServices, this);
        // Started under the lock, before the response is sent.
        manager.start();
        ctx.sendResponse(NETWORKTESTMGMT.StartNetworkTestResponse.getDefaultInstance(), null);
    }

    @Override
    public synchronized void cancelNetworkTest(NETWORKTESTMGMT.CancelNetworkTestRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // With no test started, cancelling still answers with an empty response.
        if (manager != null) {
            manager.cancel();
        }
        ctx.sendResponse(NETWORKTESTMGMT.CancelNetworkTestResponse.getDefaultInstance(), null);
    }

    @Override
    public synchronized void getNetworkTestResult(NETWORKTESTMGMT.GetNetworkTestResultRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // Before any test has started, this fails as not found.
        ErrorResponses.checkFound(manager, "No network test was started");
        ctx.sendResponse(NETWORKTESTMGMT.GetNetworkTestResultResponse.newBuilder()
                .setStatus(manager.getStatus())
                .addAllResult(manager.getResults())
                .addAllTextResult(manager.summaries)
                .build(), null);
    }

    /**
     * The stream of a service is kept under its uuid; it starts with a response without jobs, and
     * the jobs for the service are sent on it.
     */
    @Override
    public void streamConnectionTestJobs(NETWORKTESTMGMT.StreamConnectionTestJobsRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // Subscribes under the service's uuid, with that uuid as its only topic.
        jobStreams.subscribe(request.getServiceUuid(), Collections.singleton(request.getServiceUuid()),
                ctx, this, null);
        // The empty default response from getErrorMessage is the first message on the stream.
        jobStreams.send(request.getServiceUuid(), new SubscriptionEvent(getErrorMessage(), false));
    }

    @Override
    public synchronized void reportConnectionTestJobResult(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest request,
                                                           RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // Reports that arrive before any test started are acknowledged and dropped.
        if (manager != null) {
            manager.handleReport(request);
        }
        ctx.sendResponse(NETWORKTESTMGMT.ReportConnectionTestJobResultResponse.getDefaultInstance(), null);
    }

    @Override
    public void send(String service, NETWORKTESTMGMT.ConnectionTestJob job) {
        // Each job goes in its own response holding only that job, on the stream of that uuid.
        jobStreams.send(service, new SubscriptionEvent(NETWORKTESTMGMT.StreamConnectionTestJobsResponse.newBuilder()
                .addConnectionTestJob(job).build(), false));
    }

    @Override
    public Message getErrorMessage() {
        return NETWORKTESTMGMT.StreamConnectionTestJobsResponse.getDefaultInstance();
    }
}
