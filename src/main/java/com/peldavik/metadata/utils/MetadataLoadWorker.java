/*
 * Drives a metadata load test from one thread: it sets up a per-thread subdirectory and a request
 * builder for the chosen operation, then sends fileCount requests and reports each latency to the
 * load generator. With a local metadataStore, runBatch sends requests in order and drains them in
 * groups. Otherwise run starts five asynchronous requests, and each RequestCompletionCallback
 * sends the next one through issueNextRequest. The callback threads share filesDone and finished
 * under the worker's monitor, and awaitFinished blocks until finished is set. The builders must be
 * set up in run before any request is issued.
 */
package com.peldavik.metadata.utils;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL.CreateOrOpenRequest;
import com.peldavik.proto.MRCLOWLEVEL.GetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL.GetAttrResponse;
import com.peldavik.proto.MRCLOWLEVEL.LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL.LookupResponse;
import com.peldavik.proto.MRCLOWLEVEL.MkdirRequest;
import com.peldavik.proto.MRCLOWLEVEL.MkdirResponse;
import com.peldavik.proto.MRCLOWLEVEL.openResponse;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.RpcFuture;

import java.util.LinkedList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

class MetadataLoadWorker extends Thread {
    final OperationType mode;
    final MetadataLoadGenerator loadGenerator;
    private final String volumeUuid;
    private final MRCLOWLEVELServiceClient client;
    private final int threadIndex;
    private final int fileCount;
    public volatile double ratio;
    /**
     * Only the builder that matches mode is created in run; the other two stay null and must not
     * be touched by the request paths of that mode.
     */
    private MRCLOWLEVEL.GetAttrRequest.Builder getAttrBuilder;
    private MRCLOWLEVEL.LookupRequest.Builder lookupBuilder;
    private MRCLOWLEVEL.CreateOrOpenRequest.Builder createOrOpenBuilder;
    /**
     * Incremented under the monitor in issueNextRequest; the file name is taken from it while the
     * lock is held.
     */
    private volatile int filesDone;
    /**
     * Set under the worker's monitor, by issueNextRequest or runBatch; awaitFinished waits on it.
     */
    private boolean finished;

    public MetadataLoadWorker(MetadataLoadGenerator loadGenerator, int threadIndex, OperationType mode,
            MRCLOWLEVELServiceClient client, int fileCount, String volumeUuid) {
        super("TestThread-" + threadIndex);
        this.loadGenerator = loadGenerator;
        this.threadIndex = threadIndex;
        this.mode = mode;
        this.client = client;
        this.fileCount = fileCount;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void run() {
        try {
            long parentId;
            // OPEN_RO, OPEN_RW and LOOKUP only look this name up below the root, so the directory
            // must already exist, for example from an earlier CREATE run.
            String subdirName = "thread-" + threadIndex;
            switch (mode) {
            case CREATE: {

                try {
                    // Each thread creates its own subdirectory below the root

                    MRCLOWLEVEL.MkdirRequest req = MRCLOWLEVEL.MkdirRequest.newBuilder().setVolumeUuid(volumeUuid)
                            .setParentId(1L).setName(ByteString.copyFromUtf8(subdirName))
                            .setMode(0777).build();
                    if (loadGenerator.metadataStore != null) {
                        // Retries at once, with no delay, while the store reports
                        // UNKNOWN_RPC_TARGET; any ERRNO error is treated as the directory already
                        // being there, and its id is looked up instead.
                        while (true) {
                            try {
                                RpcFuture control = RpcFuture.createDefault();
                                loadGenerator.metadataStore.mkdir(req, control);
                                parentId = ((MRCLOWLEVEL.MkdirResponse) control.awaitResponse()).getStat().getFileId();
                                break;
                            } catch (ErrorResponseException e) {
                                if (e.getErrorType() == RPC.ErrorType.ERRNO) {
                                    parentId = lookupFileId(client, volumeUuid, subdirName);
                                    break;
                                } else if (e.getErrorType() == RPC.ErrorType.UNKNOWN_RPC_TARGET) {
                                    // we will retry
                                    continue;
                                } else {
                                    throw e;
                                }
                            }
                        }
                    } else {
                        // On the remote path an existing directory arrives as a
                        // PosixErrorException with EEXIST, which the catch below turns into a
                        // lookup of the id.
                        MRCLOWLEVEL.MkdirResponse dirInfo = client.mkdir(req);
                        parentId = dirInfo.getStat().getFileId();
                    }

                } catch (PosixErrorException e) {
                    if (e.getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EEXIST)
                        parentId = lookupFileId(client, volumeUuid, subdirName);
                    else
                        throw e;
                }

                System.out.println("Creating " + fileCount + " files in subdirectory " + subdirName);

                // The parent and flags are fixed here; each request later sets only its own file
                // name.
                createOrOpenBuilder = MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volumeUuid)
                        .setParentId(parentId).setMode(0700)
                        .setFlags(258);
                break;
            }
            case OPEN_RO: {
                parentId = lookupFileId(client, volumeUuid, subdirName);

                System.out.println("Opening " + fileCount + " files in subdirectory " + subdirName
                        + " w/ RDONLY flag");

                createOrOpenBuilder = MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volumeUuid)
                        .setParentId(parentId).setMode(0700).setFlags(0);
                break;
            }
            case OPEN_RW: {
                parentId = lookupFileId(client, volumeUuid, subdirName);

                System.out.println("Opening " + fileCount + " files in subdirectory " + subdirName
                        + " w/ RDWR flag");

                createOrOpenBuilder = MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volumeUuid)
                        .setParentId(parentId).setMode(0700).setFlags(2);
                break;
            }
            // GETATTR sets no parent: its requests ask for random file ids rather than names.
            case GETATTR:
                System.out.println("Getting attributes by ID for " + fileCount + " files in subdirectory "
                        + subdirName);
                getAttrBuilder = MRCLOWLEVEL.GetAttrRequest.newBuilder().setVolumeUuid(volumeUuid);
                break;
            case LOOKUP:
                parentId = lookupFileId(client, volumeUuid, subdirName);
                System.out.println("Performing lookups by name for " + fileCount + " files in subdirectory "
                        + subdirName);
                lookupBuilder = MRCLOWLEVEL.LookupRequest.newBuilder().setVolumeUuid(volumeUuid)
                        .setParentId(parentId);
                break;
            }

            // A local store takes the synchronous batch path; without one, requests go over the
            // client asynchronously.
            if (loadGenerator.metadataStore != null) {
                runBatch();
            } else {
                // Five starting requests; each completion issues one more, so up to five stay
                // outstanding until all file numbers are claimed.
                for (int i = 0; i < 5; i++)
                    issueNextRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Runtime.getRuntime().exit(1);
        }
    }

    /**
     * Claims the next file number under the monitor, then sends one request for it with a callback
     * that times it and calls back into this method. It runs both on the worker thread and on
     * callback threads, so the claim and the shared builders are locked.
     */
    void issueNextRequest() {
        RpcControl control = null;
        int fileNo;
        synchronized (this) {
            // The first call that finds every number claimed sets finished and wakes
            // awaitFinished; later calls return at once. With fileCount 3, the first three calls
            // get 1, 2 and 3, and the fourth call finishes.
            if (filesDone == fileCount) {
                if (!finished) {
                    finished = true;
                    notifyAll();
                }
                return;
            } else if (filesDone > fileCount) {
                return;
            } else
                fileNo = ++filesDone;
        }

        switch (mode) {
        case CREATE:
        case OPEN_RO:
        case OPEN_RW:
            control = new RpcControl(MRCLOWLEVEL.openResponse.getDefaultInstance());
            break;
        case GETATTR:
            control = new RpcControl(MRCLOWLEVEL.GetAttrResponse.getDefaultInstance());
            break;
        case LOOKUP:
            control = new RpcControl(MRCLOWLEVEL.LookupResponse.getDefaultInstance());
            break;
        }

        // Uses the slot number claimed under the lock, so each request gets its own name.
        final ByteString fileName = ByteString.copyFromUtf8("file." + Integer.toString(fileNo));
        // Random id from 2 to fileCount + 1, for example 2 to 11 when fileCount is 10; it is used
        // as the GETATTR target and in its error message.
        final int fileIndex = ThreadLocalRandom.current().nextInt(fileCount) + 2;

        final Stopwatch timer = Stopwatch.createUnstarted();
        // The listener gets the stopwatch before it starts, so the latency it reads later is
        // measured from the send below.
        control.setListener(new RequestCompletionCallback(this, timer, fileIndex, fileName));

        switch (mode) {
        case CREATE:
        case OPEN_RO:
        case OPEN_RW:
            MRCLOWLEVEL.CreateOrOpenRequest request;
            // Callback threads may build from the same builder at once; the lock keeps setting the
            // name and building one step, so a request never carries another request's name.
            synchronized (createOrOpenBuilder) {
                request = createOrOpenBuilder.setFileName(fileName).build();
            }
            // Started after the build, so only the RPC itself is timed.
            timer.start();
            client.createOrOpen(request, control);
            break;
        case GETATTR:
            MRCLOWLEVEL.GetAttrRequest getAttrRequest;
            synchronized (getAttrBuilder) {
                getAttrRequest = getAttrBuilder.setFileOrDirectoryId(fileIndex).build();
            }
            timer.start();
            client.getAttr(getAttrRequest, control);
            break;
        case LOOKUP:
            MRCLOWLEVEL.LookupRequest lookupRequest;
            synchronized (lookupBuilder) {
                lookupRequest = lookupBuilder.setName(fileName).build();
            }
            timer.start();
            client.lookupEntry(lookupRequest, control);
            break;
        }
    }

    /**
     * Sends fileCount requests to the local store, keeping a list of pending futures in send
     * order. Once more than 100 are pending, it awaits the oldest until 50 remain and records
     * their latencies. Any failure prints a trace and ends the process.
     */
    void runBatch() {
        try {
            LinkedList<PendingRequest> requests = Lists.newLinkedList();
            int i = 0;
            // i advances only after a successful send, so names run from file.0 to file.(fileCount
            // - 1), each sent once.
            while (i < fileCount) {
                PendingRequest req = new PendingRequest(this);
                requests.add(req);
                // Retry the same request until it has been sent
                while (true) {
                    try {
                        // The same PendingRequest is reused on retry, and its stopwatch is
                        // restarted, so only the attempt that went through is timed.
                        req.startTimer();
                        switch (mode) {
                        case CREATE:
                        case OPEN_RO:
                        case OPEN_RW:
                            createOrOpenBuilder
                                    .setFileName(ByteString.copyFromUtf8("file." + Integer.toString(i)));
                            loadGenerator.metadataStore
                                    .createOrOpen(createOrOpenBuilder.build(), req.rpcControl);
                            break;
                        case GETATTR:
                            int fileIndex = ThreadLocalRandom.current().nextInt(fileCount) + 2;
                            getAttrBuilder.setFileOrDirectoryId(fileIndex);
                            loadGenerator.metadataStore.getAttr(getAttrBuilder.build(), req.rpcControl);
                            break;
                        case LOOKUP:
                            lookupBuilder.setName(ByteString.copyFromUtf8("file." + Integer.toString(i)));
                            loadGenerator.metadataStore.lookupEntry(lookupBuilder.build(), req.rpcControl);
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        // RetryableException comes undeclared
                        if (!(e instanceof RetryableException)) {
                            // Any other exception reaches the outer catch and exits the process.
                            throw e;
                        }
                        continue;
                    }
                    try {
                        // With 101 pending, the 51 oldest are awaited in order, leaving 50.
                        if (requests.size() > 100) {
                            while (requests.size() > 50) {
                                PendingRequest first = requests.removeFirst();
                                first.rpcControl.awaitResponse();
                                this.loadGenerator.recordLatency(first.stopwatch.elapsed(TimeUnit.MICROSECONDS));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                    i++;
                    break;
                }
            }
            // The requests still pending are awaited, but their latencies are not recorded.
            for (PendingRequest req : requests) {
                try {
                    req.rpcControl.awaitResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
            // Set only after every batched response has arrived.
            synchronized (this) {
                finished = true;
                notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Blocks until finished is true; an interrupt is ignored and the wait starts again, and the
     * loop also covers spurious wakeups.
     */
    public void awaitFinished() {
        while (true) {
            synchronized (this) {
                if (!finished) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // retry shortly
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Looks dirName up below parent id 1, the same parent used for the mkdir in run, and returns
     * the found entry's file id; the local store path waits for the response.
     */
    private long lookupFileId(MRCLOWLEVELServiceClient conn, String volumeUuid, String dirName) {
        MRCLOWLEVEL.LookupRequest lookupReq = MRCLOWLEVEL.LookupRequest.newBuilder().setVolumeUuid(volumeUuid)
                .setParentId(1L).setName(ByteString.copyFromUtf8(dirName)).build();
        if (loadGenerator.metadataStore != null) {
            RpcFuture control = RpcFuture.createDefault();
            loadGenerator.metadataStore.lookupEntry(lookupReq, control);
            return ((MRCLOWLEVEL.GetAttrResponse) control.awaitResponse()).getStat().getFileId();
        } else {
            return conn.lookupEntry(lookupReq).getStat().getFileId();
        }
    }
}
