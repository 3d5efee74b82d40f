/*
 * Serves one JSON-RPC 2.0 call per POST. authenticate finds the caller's credentials in the HTTP
 * session, logging in again when the request carries basic credentials. doPost then parses the
 * body, runs the named method through the JsonRpcRegistry inside a delegation scope for that
 * caller, and writes a result or error object. The session attribute under CREDENTIALS_ATTRIBUTE
 * is the only state kept between requests.
 */
package com.peldavik.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.json.rpc.JsonRpcRegistry;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * The JSON-RPC 2.0 endpoint of the API service: one call per POST, run with the credentials of the
 * user of the HTTP session. A session gets its user from HTTP basic authentication (checked by the
 * registry's user management); a request with an Authorization header logs in again.
 */
public class JsonServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the RPC.UserCredentials of the session's last successful login; a refused login
     * removes them.
     */
    static final String CREDENTIALS_ATTRIBUTE = "credentials";

    /**
     * These are the standard JSON-RPC 2.0 error codes; -32000 lies in the range the specification
     * leaves to server errors.
     */
    private static final int PARSE_ERROR = -32700;
    private static final int INVALID_REQUEST = -32600;
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int INVALID_PARAMS = -32602;
    private static final int SERVER_ERROR = -32000;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ManagementInterface managementInterface = (ManagementInterface)
                getServletContext().getAttribute(ApiService.mgmtInterfaceName);
        JsonRpcRegistry registry = (JsonRpcRegistry)
                getServletContext().getAttribute(ApiService.jsonRpcHandlerName);

        RPC.UserCredentials credentials = authenticate(request, managementInterface);
        // Without a user the body is never read; the 401 with a Basic challenge lets the client
        // retry with credentials.
        if (credentials == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"api\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        JsonObject call;
        try (InputStreamReader reader = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)) {
            // Gson's parseReader gives JsonNull for an empty body, so an empty POST, like a batch
            // array, is answered with INVALID_REQUEST rather than PARSE_ERROR.
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                send(response, error(JsonNull.INSTANCE, INVALID_REQUEST, "A call must be a JSON object"));
                return;
            }
            call = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            send(response, error(JsonNull.INSTANCE, PARSE_ERROR, "Invalid JSON: " + e.getMessage()));
            return;
        }
        JsonElement id = call.has("id") ? call.get("id") : JsonNull.INSTANCE;
        if (!call.has("method") || !call.get("method").isJsonPrimitive()) {
            send(response, error(id, INVALID_REQUEST, "The call names no method"));
            return;
        }

        JsonObject answer;
        // try-with-resources closes the scope on every path, so the thread drops the caller's
        // delegation even when the call throws.
        try (RpcControl.Scope scope = RpcControl.withDelegation(credentials)) {
            JsonElement result = registry.invoke(call.get("method").getAsString(), call.get("params"));
            answer = new JsonObject();
            answer.addProperty("jsonrpc", "2.0");
            // Gson's add stores JsonNull for a null result, so a method with nothing to return
            // still answers with "result": null.
            answer.add("result", result);
            answer.add("id", id);
        } catch (JsonRpcRegistry.CallException e) {
            answer = error(id, e.isUnknownMethod() ? METHOD_NOT_FOUND : INVALID_PARAMS, e.getMessage());
        } catch (IllegalArgumentException e) {
            answer = error(id, INVALID_PARAMS, e.getMessage());
        } catch (PBRPCException e) {
            answer = error(id, SERVER_ERROR, e.getMessage());
            // The error type goes into data as text, so errors that share SERVER_ERROR can still
            // be told apart.
            answer.getAsJsonObject("error").addProperty("data", String.valueOf(e.getErrorType()));
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "JSON-RPC call %s of %s failed: %s", call.get("method"),
                    credentials.getUsername(), e);
            answer = error(id, SERVER_ERROR, String.valueOf(e.getMessage()));
        }
        // send sets no status, so every answer that gets this far, errors included, goes out as
        // HTTP 200.
        send(response, answer);
    }

    /** The session's user, after a login if the request carries basic authentication; else null. */
    private RPC.UserCredentials authenticate(HttpServletRequest request,
            ManagementInterface managementInterface) {
        HttpSession session = request.getSession(true);
        String header = request.getHeader("Authorization");
        // Only the exact prefix "Basic " triggers a login; any other Authorization header falls
        // through to the user stored in the session.
        if (header != null && header.startsWith("Basic ")) {
            String userAndPassword;
            try {
                userAndPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // Bad Base64 refuses the request but leaves an earlier login in the session in
                // place.
                return null;
            }
            // The split is at the first colon, so a password may contain colons but a user name
            // can't: "ops:a:b" gives user "ops" and password "a:b".
            int colon = userAndPassword.indexOf(':');
            if (colon < 0) {
                return null;
            }
            try {
                RPC.UserCredentials credentials = managementInterface.authenticate(
                        userAndPassword.substring(0, colon), userAndPassword.substring(colon + 1));
                // A new session id after login stops an id handed out before the login from
                // carrying the logged-in user.
                request.changeSessionId();
                session.setAttribute(CREDENTIALS_ATTRIBUTE, credentials);
                return credentials;
            } catch (PBRPCException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Login of %s from %s refused: %s",
                        userAndPassword.substring(0, colon), request.getRemoteAddr(), e.getMessage());
                // A refused login also ends any earlier login of the same session, and the request
                // gets a 401.
                session.removeAttribute(CREDENTIALS_ATTRIBUTE);
                return null;
            }
        }
        return (RPC.UserCredentials) session.getAttribute(CREDENTIALS_ATTRIBUTE);
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("error", error);
        answer.add("id", id);
        return answer;
    }

    private static void send(HttpServletResponse response, JsonObject answer) throws IOException {
        response.setContentType(ApiService.jsonContentType);
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(answer.toString());
    }
}
