/*
 * Declares native test hooks in the bridgejni library that count and can make fail the postSend
 * and postReceive calls, report their work request ids, and inject completion events and incoming
 * requests for a given side index.
 */
package com.peldavik.rdma;

public class RdmaTestBridge {
    static {
        // Runs once when the class is loaded; if the library cannot be found, the first use of the
        // class fails with UnsatisfiedLinkError.
        System.loadLibrary("bridgejni");
    }

    static final int SEND_FLAGS_NONE = 0;
    static final int RETRY_COUNT = 12;
    static final int RECEIVE_FLAGS_NONE = 0;
    static final int ONE_VALUE = 1;
    static final int BUFFER_SIZE = 128;
    static final int MAX_SGE = 5;

    static native void initialize();

    //////
    // postSend mocking

    static native int getTimesPostSendWasCalled();

    static native void resetPostSend();

    static native void failNextPostSend(boolean x);

    static native long getLastPostSendWrId(int i);

    //////
    // postReceive mocking


    static native int getTimesPostReceiveWasCalled();

    static native void resetPostReceive();

    static native void failNextPostReceive(boolean x);

    static native long getLastPostReceiveWrId(int i);

    //////
    // complete events

    static native void addCompletionEvent(int sideIndex, long wrId, long qpNum, int opCode, int status, long byteCount, boolean isValid, long timeToAnswer);

    //////
    // requests

    static native void receiveRequest(int sideIndex, long qp, long the_wrId, byte[] data);
}
