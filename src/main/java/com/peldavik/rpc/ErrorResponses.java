/*
 * Static factories for the protobuf ErrorResponse message, one per error type, plus check helpers
 * that throw ErrorResponseException when a condition fails and describe, which renders a response
 * as text. Each builder sets only the fields its method names; errno, debug info and redirect
 * target stay unset unless set explicitly. Messages are built from plain strings, from format
 * strings with arguments, or from a throwable's text and stack trace.
 */
package com.peldavik.rpc;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.Codec;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.IllegalFormatException;

public final class ErrorResponses {

    private ErrorResponses() {
    }

    /**
     * Sets all four fields; protobuf builder setters reject null, so a null message or debug info
     * throws NullPointerException.
     */
    public static ErrorResponse create(ErrorType errorType,
            POSIXErrno errno, String errorMessage, String debugInfo) {
        return ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setPosixErrno(errno)
                .setErrorMessage(errorMessage)
                .setDebugInfo(debugInfo)
                .build();
    }

    public static ErrorResponse createFromThrowable(ErrorType errorType,
            POSIXErrno errno, String errorMessage, Throwable th) {
        return ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setPosixErrno(errno)
                .setErrorMessage(errorMessage)
                .setDebugInfo(Codec.getStackTrace(th))
                .build();
    }

    public static ErrorResponse createWithErrno(ErrorType errorType,
            POSIXErrno errno, String errorMessage) {
        return ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setPosixErrno(errno)
                .setErrorMessage(errorMessage)
                .build();
    }

    /**
     * The message is formatted only when arguments are given, so a lone "%" in a message without
     * arguments stays literal. A bad format falls back to appending the arguments: "count %d" with
     * argument "x" gives "count %d [x]". No errno is set.
     */
    public static ErrorResponse getErrorResponse(ErrorType errorType, String message,
            Object... args) {

        if (args != null && args.length > 0) {
            String newMessage = message;
            try {
                newMessage = String.format(message, args);
            } catch (IllegalFormatException e) {
                newMessage = message + " " + Arrays.toString(args);
            }
            message = newMessage;
        }

        return ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setErrorMessage(message)
                .build();
    }


    /**
     * The message uses String.valueOf and the debug info holds the full stack trace.
     */
    public static ErrorResponse fromThrowable(ErrorType errorType, Throwable th) {
        return ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setErrorMessage(String.valueOf(th))
                .setDebugInfo(Codec.getStackTrace(th))
                .build();
    }

    public static ErrorResponse fromInternalError(Throwable th) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.INTERNAL_SERVER_ERROR)
                .setErrorMessage(th.toString())
                .setDebugInfo(Codec.getStackTrace(th))
                .build();
    }

    public static ErrorResponse internalError(String errorMessage) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.INTERNAL_SERVER_ERROR)
                .setErrorMessage(errorMessage)
                .build();
    }

    /**
     * Unlike internalError, this sets the errno field explicitly to POSIX_ERROR_NONE.
     */
    public static ErrorResponse internalErrorNoErrno(String errorMessage) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.INTERNAL_SERVER_ERROR)
                .setPosixErrno(POSIXErrno.POSIX_ERROR_NONE)
                .setErrorMessage(errorMessage)
                .build();
    }

    /**
     * Formats only when arguments are given; unlike getErrorResponse there is no fallback, so an
     * IllegalFormatException reaches the caller.
     */
    public static ErrorResponse objectChecksumMismatch(String format, Object... args) {
        String errorMessage = format;
        if (args != null && args.length != 0) {
            errorMessage = String.format(format, args);
        }
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.OBJECT_CHECKSUM_MISMATCH)
                .setErrorMessage(errorMessage)
                .build();
    }

    public static ErrorResponse deviceNotAvailable(String errorMessage) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.DEVICE_NOT_AVAILABLE)
                .setErrorMessage(errorMessage)
                .build();
    }

    /**
     * For objectId 7, expected 3 and actual 5 the message is "o#:7 expected:3 actual:5".
     */
    public static ErrorResponse objectVersionMismatch(long objectId, long expectedVersion,
            long actualVersion) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.OBJECT_VERSION_MISMATCH)
                .setErrorMessage("o#:" + objectId
                        + " expected:" + expectedVersion + " actual:" + actualVersion)
                .build();
    }

    /**
     * Gives "TYPE: message", with "/ERRNO" after the type when the errno is not POSIX_ERROR_NONE,
     * and the debug info on a new line after ";" when present. A null response gives "no error".
     */
    public static String describe(ErrorResponse er) {
        if (er == null) {
            return "no error";
        }
        return er.getErrorType() +
                (er.getPosixErrno() == POSIXErrno.POSIX_ERROR_NONE
                        ? "" : "/" + er.getPosixErrno())
                + ": " + er.getErrorMessage()
                + (er.hasDebugInfo() ? ";\n" + er.getDebugInfo() : "");
    }

    public static ErrorResponse queueFull(String message) {
        return ErrorResponse.newBuilder().setErrorType(ErrorType.QUEUE_FULL).
                setErrorMessage(message).build();
    }

    /**
     * Built once and shared by every caller of getEmptyResponse; protobuf messages are immutable,
     * so the instance cannot be changed.
     */
    private final static ErrorResponse emptyResponse = retry("");

    public static ErrorResponse getEmptyResponse() {
        return emptyResponse;
    }

    public static ErrorResponse ioError(String errorMessage) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.IO_ERROR)
                .setErrorMessage(errorMessage)
                .build();
    }

    /**
     * Always formats, so any "%" in the format is interpreted and a bad format throws
     * IllegalFormatException.
     */
    public static ErrorResponse storageErrorFormatted(String msgFormat, Object... args) {
        return storageError(String.format(msgFormat, args));
    }

    public static ErrorResponse storageError(String errorMessage) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.STORAGE_ERROR)
                .setErrorMessage(errorMessage)
                .build();
    }

    public static ErrorResponse storageErrorWithErrno(POSIXErrno errno, String errorMessage) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.STORAGE_ERROR)
                .setErrorMessage(errorMessage)
                .setPosixErrno(errno)
                .build();
    }

    /**
     * Always formats: retryFormatted("busy %d", 3) gives a RETRY response with message "busy 3".
     */
    public static ErrorResponse retryFormatted(String msgFormat, Object... args) {
        return retry(String.format(msgFormat, args));
    }

    public static ErrorResponse retry(String msg) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.RETRY)
                .setErrorMessage(msg)
                .build();
    }

    public static ErrorResponse invalidArguments(String msg) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.INVALID_ARGUMENTS)
                .setErrorMessage(msg)
                .build();
    }

    public static ErrorResponse entityNotFound(String msg) {
        // Checked only when Java assertions are enabled; otherwise an empty message passes
        // through.
        assert !Strings.isNullOrEmpty(msg);
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.ENTITY_NOT_FOUND)
                .setErrorMessage(msg)
                .build();
    }

    /**
     * A null or empty message is replaced by "failed with POSIX errno " followed by the errno.
     */
    public static ErrorResponse errnoError(POSIXErrno errno, String msg) {
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.ERRNO)
                .setPosixErrno(errno)
                .setErrorMessage(Strings.isNullOrEmpty(msg)
                        ? "failed with POSIX errno " + errno : msg)
                .build();
    }

    /**
     * Converts the given POSIX exception into an errno error response.
     */
    public static ErrorResponse fromPosixException(PosixErrorException ex) {
        // Through errnoError, an exception with no message still yields the default errno text.
        return ErrorResponses.errnoError(ex.getPosixError(), ex.getMessage());
    }

    public static ErrorResponse redirect(String target) {
        // Only the redirect target is set, with no error message; the non-empty check runs only
        // with assertions enabled.
        assert !Strings.isNullOrEmpty(target);
        return ErrorResponse.newBuilder()
                .setErrorType(ErrorType.REDIRECT)
                .setRedirectTarget(target)
                .build();
    }

    /**
     * Throws {@link ErrorResponseException} of {@link ErrorType#ACCESS_DENIED}
     * if expression is false.
     */
    @SneakyThrows
    public static void checkAccess(boolean expression,
            String messageTemplate,
            Object... messageArgs) {
        // SneakyThrows lets the checked exception leave all the check methods without a throws
        // clause; the template and arguments go to the exception unformatted.
        if (!expression) {
            throw new ErrorResponseException(ErrorType.ACCESS_DENIED,
                    messageTemplate, messageArgs);
        }
    }

    /**
     * Throws {@link ErrorResponseException} of {@link ErrorType#INVALID_ARGUMENTS}
     * if expression is false.
     */
    @SneakyThrows
    public static void checkArgument(boolean expression,
            String messageTemplate,
            Object... messageArgs) {
        if (!expression) {
            throw new ErrorResponseException(ErrorType.INVALID_ARGUMENTS,
                    messageTemplate, messageArgs);
        }
    }

    /**
     * Throws {@link ErrorResponseException} of {@link ErrorType#ENTITY_NOT_FOUND}
     * if expression is null.
     */
    @SneakyThrows
    public static void checkFound(Object expression,
            String messageTemplate,
            Object... messageArgs) {
        if (expression == null) {
            throw new ErrorResponseException(ErrorType.ENTITY_NOT_FOUND,
                    messageTemplate, messageArgs);
        }
    }

    /**
     * Throws {@link ErrorResponseException} of {@link ErrorType#INVALID_STATE}
     * if expression is false.
     */
    @SneakyThrows
    public static void checkState(boolean expression,
            String messageTemplate,
            Object... messageArgs) {
        if (!expression) {
            throw new ErrorResponseException(ErrorType.INVALID_STATE,
                    messageTemplate, messageArgs);
        }
    }

    public static ErrorResponse fromIOException(IOException ex) {
        // A PBRPCException already carries a response, which is returned as is. POSIX errors
        // become ERRNO responses without debug info, and anything else becomes IO_ERROR with the
        // stack trace. A null message is replaced by an empty one because the protobuf setter
        // rejects null.
        if (ex instanceof PBRPCException) {
            return ((PBRPCException) ex).getErrorResponse();
        } else if (ex instanceof PosixErrorException) {
            return ErrorResponses.createWithErrno(ErrorType.ERRNO,
                    ((PosixErrorException) ex).getPosixError(),
                    ex.getMessage() == null ? "" : ex.getMessage());
        } else {
            return ErrorResponses.createFromThrowable(
                    ErrorType.IO_ERROR,
                    POSIXErrno.POSIX_ERROR_NONE,
                    ex.getMessage() == null ? "" : ex.getMessage(),
                    ex);
        }
    }

}
