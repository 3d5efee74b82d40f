package com.peldavik.rpc;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.RPC;
import lombok.SneakyThrows;

/**
 * Argument checks whose failure reaches the RPC caller as an INVALID_ARGUMENTS error.
 */
public final class RpcPreconditions {

    private RpcPreconditions() {
    }

    /**
     * @throws PBRPCException with INVALID_ARGUMENTS and the formatted message if the condition is
     *     false
     */
    @SneakyThrows
    public static void checkArgument(boolean condition, String format, Object... args) {
        // With no args the format is used verbatim, so such a message may contain a literal %.
        if (!condition) {
            // @SneakyThrows lets this exception leave without a throws clause, even if it is
            // checked.
            throw new PBRPCException(RPC.ErrorType.INVALID_ARGUMENTS,
                    args.length == 0 ? format : String.format(format, args));
        }
    }
}
