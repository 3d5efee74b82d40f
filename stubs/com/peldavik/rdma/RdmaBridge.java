package com.peldavik.rdma;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the JNI class of the native RDMA layer (verbs contexts, queue pairs, completion
 * queues), which needs RDMA hardware and the project's native library: neither can be had here
 * (see {@link RdmaSupport}, which reports RDMA as unavailable). With no devices there are no verbs
 * contexts, no queue pair ever connects, sends go nowhere and every batch is empty.
 */
public final class RdmaBridge {

    private RdmaBridge() {}

    /** A received message (request on the server side, response on the client side). */
    public static class Message {
        public int contextId;
        public long queuePairNum;
        public long traceStartNanos;
        public boolean sendFailed;
        public ByteBuffer headerBuffer;
        public int headerBufferPosition;
        public int headerBufferLimit;
        public ByteBuffer messageBuffer;
        public int messageBufferPosition;
        public int messageBufferLimit;
        public ByteBuffer dataBuffer;
        public int dataBufferPosition;
        public int dataBufferLimit;
        private boolean valid;

        public boolean isValid() {
            return valid;
        }

        public void reset() {
            valid = false;
            sendFailed = false;
            headerBuffer = messageBuffer = dataBuffer = null;
            headerBufferPosition = headerBufferLimit = 0;
            messageBufferPosition = messageBufferLimit = 0;
            dataBufferPosition = dataBufferLimit = 0;
        }
    }

    /** The completion of a server response send. */
    public static class ServerSendCompletion {
        public Object responseObject;
        public boolean success;

        public void reset() {
            responseObject = null;
            success = false;
        }
    }

    private static volatile boolean serverRunning;

    public static int getNumberOfVerbsContexts() {
        return 0;
    }

    public static void createAndStartServer(int numCompletionHandlers) {
        serverRunning = true;
    }

    public static void initiateServerShutdown() {
        serverRunning = false;
    }

    public static boolean checkServerShutdownComplete() {
        return !serverRunning;
    }

    public static void deleteServer() {
        serverRunning = false;
    }

    public static void createAndStartClient(String[] ipAddresses, int numCompletionHandlers) {
    }

    public static void stopClient() {
    }

    public static void deleteClient() {
    }

    /** No device: the connect request gets no response (length 0). */
    public static int connectQueuePair(byte[] sourceAddress, ByteBuffer request, ByteBuffer response,
            int[] localQueuePairNum) {
        return 0;
    }

    public static void sendRequest(String host, int port, int ibTrafficClass, int ibServiceLevel,
            int roceDscp, String rpcTarget, int callId, int priority, boolean hasShard, long shardId,
            ByteBuffer[] buffers, int[] offsets, int[] capacities) {
    }

    /** @throws IOException if the buffers are not from the RDMA buffer pool */
    public static void sendServerResponse(int contextId, long queuePairNum, ByteBuffer[] buffers,
            int[] offsets, int[] capacities, Object response, int sequenceNumber) throws IOException {
    }

    public static void sendKeepAlive(int contextId, long queuePairNum) {
    }

    public static void setTargetBlocked(String rpcTarget, int priority, boolean isFifo, boolean blocked) {
    }

    public static int getNextServerMessageBatch(Message[] messages, int completionQueueIndex) {
        return 0;
    }

    public static int getNextClientMessageBatch(Message[] messages, int completionQueueIndex) {
        return 0;
    }

    public static int getNextServerSendCompletionBatch(ServerSendCompletion[] completions) {
        return 0;
    }

    public static String getContextInfo(int contextIndex) {
        return "no RDMA device";
    }

    public static String getQueuePairStatus(int contextIndex, long queuePairNum) {
        return "no RDMA device";
    }

    public static boolean removeQueuePairIfDead(int contextIndex, long queuePairNum) {
        return true;
    }
}
