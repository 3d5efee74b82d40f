package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;

import java.io.File;
import java.net.CookieManager;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API as ApiService joins it, before a registry behind the test's licence, called over HTTP. */
class ApiServiceTest {

    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static ApiService api;
    private static URI uri;

    private static int freePort() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress())) {
            return tcp.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int registryPort = freePort();
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
        // The first user, made at the registry's user management by a service (as a tool would).
        RpcDispatcher pings = new RpcDispatcher(0, new InetAddress[] {InetAddress.getLoopbackAddress()}, "T");
        pings.start();
        ChannelFactoryManager clients = new RpcClientBuilder().setClientFactory(pings.getAvailabilityMonitor())
                .setRegistryAddresses(new String[] {"127.0.0.1:" + registryPort}).setClientName("test").build();
        clients.start();
        new RegistryClientFactory(clients.getDefaultChannelFactory())
                .createUserMgmtClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .createUser(USERMGMT.CreateUserRequest.newBuilder().setUserName("admin").setPassword("secret")
                        .setRole(USERDATAMODEL.UserRole.SUPER_USER).build());
        clients.shutdown();
        pings.shutdown();
        int apiPort = freePort();
        ConfigSource src = new ConfigSource();
        src.setProperty("hostname", "127.0.0.1");
        src.setProperty("registry", "127.0.0.1:" + registryPort);
        src.setProperty("rpc.bind_addresses", "127.0.0.1");
        src.setProperty("http.bind_address", "127.0.0.1");
        src.setProperty("api.bind_addresses", "127.0.0.1");
        src.setProperty("rpc.port", Integer.toString(freePort()));
        src.setProperty("http.port", Integer.toString(freePort()));
        src.setProperty("api.port", Integer.toString(apiPort));
        src.setProperty("uuid", "api-test");
        ApiConfig config = new ApiConfig(src);
        assertTrue(config.checkConfig());
        api = new ApiService(config);
        api.start();
        uri = URI.create("http://127.0.0.1:" + apiPort + "/");
    }

    @AfterAll
    static void stop() {
        if (api != null) {
            api.shutdown();
        }
        registry.shutdown();
    }

    /** One JSON-RPC call; the answer's result, or its error object when it has one. */
    private static JsonObject call(HttpClient http, String password, String method, String params) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}"));
        if (password != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", response.statusCode());
        if (response.statusCode() == 200) {
            answer = JsonParser.parseString(response.body()).getAsJsonObject();
        }
        return answer;
    }

    @Test
    void loggedInUserListsServicesAndChangesConfiguration() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        JsonArray services = call(http, "secret", "getServices", "[[], null]").getAsJsonArray("result");
        assertTrue(services.size() > 0, services.toString());

        // The session keeps the login: no Authorization header from here on.
        JsonObject set = call(http, null, "setConfiguration", "{\"configurationType\":\"SYSTEM_CONFIGURATION\","
                + "\"systemConfiguration\":{\"clusterConfiguration\":{\"clusterName\":\"test-cluster\"}}}");
        assertTrue(set.has("result"), set.toString());
        JsonObject read = call(http, null, "getConfigurations", "[\"SYSTEM_CONFIGURATION\", null]");
        assertEquals("test-cluster", read.getAsJsonObject("result").getAsJsonObject("systemConfiguration")
                .getAsJsonObject("clusterConfiguration").get("clusterName").getAsString(), read.toString());
    }

    @Test
    void wrongPasswordAndUnknownMethodAreRefused() throws Exception {
        HttpClient http = HttpClient.newBuilder().build();
        assertEquals(401, call(http, "wrong", "getServices", "[[], null]").get("status").getAsInt());
        JsonObject error = call(http, "secret", "noSuchMethod", "[]").getAsJsonObject("error");
        assertEquals(-32601, error.get("code").getAsInt());
    }

    @Test
    void accessKeyCreatedForAUserAndDeleted() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertTrue(call(http, "secret", "createUser", "{\"userName\":\"s3user\",\"password\":\"pw\"}").has("result"));
        JsonObject key = call(http, null, "createAccessKeyCredentials", "{\"userId\":\"s3user\"}")
                .getAsJsonObject("result").getAsJsonObject("accessKeyCredentials");
        String keyId = key.get("accessKeyId").getAsString();
        JsonObject user = call(http, null, "getUsers", "[[\"s3user\"]]").getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals(keyId, user.getAsJsonArray("accessKeyCredentials").get(0).getAsJsonObject()
                .get("accessKeyId").getAsString(), user.toString());
        assertTrue(call(http, null, "deleteAccessKeyCredentials", "{\"userId\":\"s3user\",\"accessKeyId\":\"" + keyId + "\"}")
                .has("result"));
        JsonObject again = call(http, null, "deleteAccessKeyCredentials",
                "{\"userId\":\"s3user\",\"accessKeyId\":\"" + keyId + "\"}").getAsJsonObject("error");
        assertEquals("ENTITY_NOT_FOUND", again.get("data").getAsString(), again.toString());
    }

    /** A list parameter of messages (here the labels to set) is read as those messages. */
    @Test
    void labelsSetAndRead() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        JsonObject set = call(http, "secret", "setLabels", "[[{\"name\":\"env\",\"entityId\":\"t1\","
                + "\"entityType\":\"TENANT\",\"namespace\":\"USER_DEFINED\",\"value\":\"prod\"}]]");
        assertTrue(set.has("result"), set.toString());
        JsonArray labels = call(http, null, "getLabels", "[\"USER_DEFINED\", \"t1\", \"TENANT\", null]")
                .getAsJsonArray("result");
        assertEquals("prod", labels.get(0).getAsJsonObject().get("value").getAsString(), labels.toString());
    }

    /** Directory settings tried with a user before they are stored: the registry's database checks the password. */
    @Test
    void directorySettingsTriedWithAUser() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        JsonObject accepted = call(http, "secret", "testConfigurationWithUser", "[{}, \"admin\", \"secret\"]");
        assertEquals("SUPER_USER", accepted.getAsJsonObject("result").get("userRole").getAsString(), accepted.toString());
        JsonObject refused = call(http, null, "testConfigurationWithUser", "[{}, \"admin\", \"wrong\"]");
        assertEquals("ACCESS_DENIED", refused.getAsJsonObject("error").get("data").getAsString(), refused.toString());
    }

    /** A quota set over the API is stored by the registry and read back with its limit. */
    @Test
    void quotaSetAndRead() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String tenant = "{\"type\":\"TENANT\",\"identifier\":\"quota-tenant\"}";
        JsonObject set = call(http, "secret", "setQuota", "[[{\"consumer\":[" + tenant + "],"
                + "\"limits\":[{\"type\":\"VOLUME_COUNT\",\"value\":7}]}]]");
        assertTrue(set.has("result"), set.toString());
        JsonArray quotas = call(http, null, "getQuota", "{\"onlyEntity\":[" + tenant + "]}").getAsJsonArray("result");
        JsonObject limit = quotas.get(0).getAsJsonObject().getAsJsonArray("limits").get(0).getAsJsonObject();
        assertEquals(7, limit.get("value").getAsLong(), quotas.toString());
        assertEquals("QUOTA", limit.get("limitType").getAsString(), quotas.toString());
    }
}
