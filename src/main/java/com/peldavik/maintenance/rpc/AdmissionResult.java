package com.peldavik.maintenance.rpc;

/** What a {@link RequestQueue} answers when a request asks to be sent. */
enum AdmissionResult {
    /** The request holds a slot and may be sent now. */
    CAN_SEND,
    /** The request waits in the queue until a slot frees up. */
    QUEUED,
    /** The request should be sent to another target. */
    SWITCH_TARGET
}
