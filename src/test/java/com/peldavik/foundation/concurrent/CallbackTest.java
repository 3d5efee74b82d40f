/*
 * Checks a fan-in callback that waits for a set number of parts before reporting once to a
 * delegate: one success with no value if every part succeeded, or one error once every part has
 * answered, and nothing at all after cancel. Recorder is the delegate; it keeps what reaches its
 * handle and onError methods.
 */
package com.peldavik.foundation.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CallbackTest {

    /** Records what reaches it. */
    static class Recorder extends Callback<Object, RPC.RPCHeader.ErrorResponse> {
        final List<Object> results = new ArrayList<>();
        final List<RPC.RPCHeader.ErrorResponse> errors = new ArrayList<>();

        @Override
        public void handle(Object result) {
            results.add(result);
        }

        @Override
        public void onError(RPC.RPCHeader.ErrorResponse error) {
            errors.add(error);
        }
    }

    /**
     * Builds an IO_ERROR response carrying the given message.
     */
    private static RPC.RPCHeader.ErrorResponse error(String message) {
        return RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(RPC.ErrorType.IO_ERROR).setErrorMessage(message).build();
    }

    @Test
    void fanInReportsOneErrorToTheDelegateAfterAllPartsAnswered() {
        Recorder delegate = new Recorder();
        FanInCallback fanIn = new FanInCallback(3, delegate);
        fanIn.onSuccess("a");
        fanIn.onFailure(error("part 2 failed"));
        // The error is held back while one of the three parts has not yet answered.
        assertEquals(0, delegate.errors.size());
        fanIn.onSuccess("c");

        assertEquals(0, delegate.results.size());
        assertEquals(1, delegate.errors.size());
        // The delegate gets the failing part's error as it was, even though the other parts
        // succeeded.
        assertEquals("part 2 failed", delegate.errors.get(0).getErrorMessage());
    }

    @Test
    void fanInPassesOneResultAfterAllPartsSucceeded() {
        Recorder delegate = new Recorder();
        FanInCallback fanIn = new FanInCallback(2, delegate);
        fanIn.onSuccess("a");
        fanIn.onSuccess("b");
        assertEquals(1, delegate.results.size());
        // The delegate receives null as the result, not either part's value.
        assertNull(delegate.results.get(0));
        assertEquals(0, delegate.errors.size());
    }

    @Test
    void cancelledCallbackDropsResultsAndErrors() {
        Recorder delegate = new Recorder();
        FanInCallback fanIn = new FanInCallback(1, delegate);
        fanIn.cancel();
        fanIn.onFailure(error("late"));
        // Cancelling the fan-in also stops its delegate: a result sent straight to the delegate
        // afterwards is dropped too.
        delegate.onSuccess("late");
        assertEquals(0, delegate.results.size());
        assertEquals(0, delegate.errors.size());
    }
}
