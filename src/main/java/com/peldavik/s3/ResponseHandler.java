package com.peldavik.s3;

import com.peldavik.http.ErrorMapper;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.s3.acl2.S3ErrorCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the error answer of a remote S3 endpoint into an RPC error: missing objects become
 * ENOENT, refused access EACCES, server-side failures a retry and anything else an I/O error. The
 * S3 error code in the body, where one is given, decides over the HTTP status (an upload commit
 * may answer 200 with an error body).
 */
public class ResponseHandler implements ErrorMapper {
    private static final Pattern CODE = Pattern.compile("<Code>([^<]+)</Code>");

    @Override
    public RPC.RPCHeader.ErrorResponse mapError(String content, int status, String uri, String method,
            String contentEncoding) {
        S3ErrorCode code = parseCode(content);
        int effectiveStatus = code != null ? code.getHttpStatusCode() : status;
        String message = String.format("S3 %s %s failed with HTTP %d%s", method, uri, status,
                code != null ? " (" + code.name() + ")" : "");
        if (effectiveStatus == 404) {
            return ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_ENOENT, message);
        } else if (effectiveStatus == 401 || effectiveStatus == 403) {
            return ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_EACCES, message);
        } else if (effectiveStatus >= 500) {
            return ErrorResponses.retry(message);
        }
        return ErrorResponses.ioError(message);
    }

    private static S3ErrorCode parseCode(String content) {
        if (content == null) {
            return null;
        }
        Matcher matcher = CODE.matcher(content);
        if (!matcher.find()) {
            return null;
        }
        for (S3ErrorCode code : S3ErrorCode.values()) {
            if (code.name().equals(matcher.group(1).trim())) {
                return code;
            }
        }
        return null;
    }
}
