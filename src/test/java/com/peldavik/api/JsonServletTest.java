/*
 * Sends real HTTP requests to an embedded Jetty server on a loopback port. The server hosts
 * JsonServlet, and a Settings listener gives it a password check and a registry holding one lambda
 * implementation. The post helper adds Basic credentials only when a password is given. The test
 * checks the echoed id, a result built from the caller's delegation credentials, the content type,
 * HTTP 401 for a missing or wrong password, and the error code for an unknown method.
 */
package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.json.rpc.JsonRpcRegistry;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.RPC;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

/** A JSON-RPC call through the API service's servlet, as ApiService wires it, to the implementation and back. */
class JsonServletTest {

    /** The registered implementation: answers with the user its call ran for. */
    public interface Labels {
        MGMTAPI.Label stamp(MGMTAPI.Label label);
    }

    /**
     * Password check handed to the servlet through Settings. Any password other than the one
     * hard-coded here is refused with ACCESS_DENIED, and a match yields credentials that hold only
     * the given user name.
     */
    private static final ManagementInterface USERS = new ManagementInterface() {
        @Override
        public ManagementSession getRpcImplementation() {
            return null;
        }

        @Override
        public RPC.UserCredentials authenticate(String user, String password) throws PBRPCException {
            if (!password.equals("secret")) {
                throw new PBRPCException(RPC.ErrorType.ACCESS_DENIED, "wrong password");
            }
            return RPC.UserCredentials.newBuilder().setUsername(user).build();
        }

        @Override
        public RPC.UserCredentials authenticate(com.peldavik.proto.USERMGMT.AuthenticateRequest request) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Posts the body to the server root. A null password sends no Authorization header at all.
     * Otherwise the header is Basic with the Base64 of the fixed user name, a colon and the
     * password, encoded in UTF-8.
     */
    private static HttpResponse<String> post(int port, String password, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (password != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(("alice:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void callRunsWithTheAuthenticatedUser() throws Exception {
        JsonRpcRegistry registry = new JsonRpcRegistry();
        // The result copies the incoming label and sets its value to the user name from the
        // thread's delegation credentials, so the reply shows which user the call ran as.
        registry.register((Labels) label -> label.toBuilder()
                .setValue(RpcControl.getDelegationCredentialsForThread().getUsername()).build());
        Server server = new Server();
        // No port is set, so Jetty binds a free ephemeral port, and getLocalPort gives the real
        // port only after start has run.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(JsonServlet.class, "/");
        context.addEventListener(new Settings(null, USERS, registry));
        server.setHandler(context);
        server.start();
        try {
            int port = connector.getLocalPort();
            // The name field of the params object fills the Label argument, and id 7 must come
            // back unchanged in the answer.
            String call = "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"stamp\",\"params\":{\"name\":\"owner\"}}";

            HttpResponse<String> answer = post(port, "secret", call);
            JsonObject json = JsonParser.parseString(answer.body()).getAsJsonObject();
            assertEquals(7, json.get("id").getAsInt());
            assertEquals("owner", json.getAsJsonObject("result").get("name").getAsString());
            assertEquals("alice", json.getAsJsonObject("result").get("value").getAsString());
            // startsWith lets the header carry a charset parameter after the media type.
            assertTrue(answer.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));

            assertEquals(401, post(port, null, call).statusCode());
            assertEquals(401, post(port, "wrong", call).statusCode());

            JsonObject unknown = JsonParser.parseString(post(port, "secret",
                    "{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"nope\"}").body()).getAsJsonObject();
            // -32601 is the JSON-RPC error code for a method that does not exist.
            assertEquals(-32601, unknown.getAsJsonObject("error").get("code").getAsInt());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
