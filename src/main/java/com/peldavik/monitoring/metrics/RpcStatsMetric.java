package com.peldavik.monitoring.metrics;

import com.peldavik.metrics.Histogram;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC;

import java.util.Arrays;

/**
 * The responses of an RPC server, counted per interface and procedure by their error type (0 for
 * a success): one counter map per "interface-id=..,proc-id=.." qualifier, its labels the error
 * type numbers.
 */
public class RpcStatsMetric extends Histogram {

    /**
     * Computed once per class load and shared by every instance.
     */
    private static final long[] ERROR_TYPES = errorTypes();

    public RpcStatsMetric(String name, String helpText) {
        super(name, helpText, ERROR_TYPES, Unit.NO_UNIT);
    }

    /**
     * Counts one response. A request whose header was not parsed is counted without qualifiers.
     */
    public void record(RPC.RPCHeader requestHeader, RPC.RPCHeader responseHeader) {
        // 0 stands for success and is the first bucket.
        int errorType = 0;
        if (responseHeader.getMessageType() == RPC.MessageType.RPC_RESPONSE_ERROR) {
            errorType = responseHeader.getErrorResponse().getErrorType().getNumber();
        }
        // Without a request header the response still counts, under the error type alone.
        if (requestHeader == null) {
            record(errorType);
            return;
        }
        RPC.RPCHeader.RequestHeader request = requestHeader.getRequestHeader();
        // Example qualifiers: "interface-id=3", "proc-id=7".
        record(errorType, "interface-id=" + request.getInterfaceId(), "proc-id=" + request.getProcId());
    }

    private static long[] errorTypes() {
        RPC.ErrorType[] types = RPC.ErrorType.values();
        // One slot more than there are error types; slot 0 stays 0 for successes.
        long[] numbers = new long[types.length + 1];
        for (int i = 0; i < types.length; i++) {
            numbers[i + 1] = types[i].getNumber();
        }
        // Sorted ascending, whatever order the enum numbers come in.
        Arrays.sort(numbers);
        return numbers;
    }
}
