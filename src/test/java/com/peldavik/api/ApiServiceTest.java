package com.peldavik.api;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.metadata.TestMetadataCluster;

import java.io.File;
import java.net.CookieManager;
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

    private static TestMetadataCluster cluster;
    private static ApiService api;
    private static URI uri;

    /**
     * Runs once for the class: all tests share one registry, one API service and its port, so a
     * user, quota or volume one test creates stays visible to the others.
     */
    @BeforeAll
    static void start() throws Exception {
        // The registry with its first user "admin", a data and a metadata service, as volumes need them.
        cluster = new TestMetadataCluster(dir);
        int registryPort = cluster.registryPort;
        // The port is picked before the service binds it, and the same number goes into the config
        // and into the URI.
        int apiPort = freePort();
        ConfigSource src = TestMetadataCluster.serviceConfig(registryPort, "api-test", new File(dir, "api-devices"));
        // Bound to loopback only, matching the host of the URI below.
        src.setProperty("api.bind_addresses", "127.0.0.1");
        src.setProperty("api.port", Integer.toString(apiPort));
        ApiConfig config = new ApiConfig(src);
        // A config that fails its check stops here, before any service is built.
        assertTrue(config.checkConfig());
        api = new ApiService(config);
        api.start();
        uri = URI.create("http://127.0.0.1:" + apiPort + "/");
    }

    @AfterAll
    static void stop() {
        // Each part is stopped only if it got created, so a start that failed partway still cleans
        // up what it had started.
        if (api != null) {
            api.shutdown();
        }
        if (cluster != null) {
            cluster.stop();
        }
    }

    /** One JSON-RPC call; the answer's result, or its error object when it has one. */
    private static JsonObject call(HttpClient http, String password, String method, String params) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}"));
        // With no password, no Authorization header is sent, and the call depends on the session
        // cookie of a client that has a CookieManager.
        if (password != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", response.statusCode());
        // Only a 200 answer is parsed. Any other answer becomes an object holding just the status,
        // e.g. {"status":401}, so a later lookup of "result" or "error" on it finds nothing.
        if (response.statusCode() == 200) {
            answer = JsonParser.parseString(response.body()).getAsJsonObject();
        }
        return answer;
    }

    @Test
    void loggedInUserListsServicesAndChangesConfiguration() throws Exception {
        // The CookieManager keeps the session cookie from the first, password-bearing call, and
        // the later calls with a null password rely on it.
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
        // No cookie handler, so each call has to authenticate on its own.
        HttpClient http = HttpClient.newBuilder().build();
        // A refused login is a 401 status, not a JSON-RPC error object.
        assertEquals(401, call(http, "wrong", "getServices", "[[], null]").get("status").getAsInt());
        JsonObject error = call(http, "secret", "noSuchMethod", "[]").getAsJsonObject("error");
        // -32601 is JSON-RPC 2.0's "method not found" code, answered even though the login
        // succeeded.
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
        // Deleting the same key a second time must fail, and the error's data names the failure.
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
        // Here "admin" and "secret" are the cluster's first user and its password, the same pair
        // every other test logs in with.
        JsonObject accepted = call(http, "secret", "testConfigurationWithUser", "[{}, \"admin\", \"secret\"]");
        assertEquals("SUPER_USER", accepted.getAsJsonObject("result").get("userRole").getAsString(), accepted.toString());
        JsonObject refused = call(http, null, "testConfigurationWithUser", "[{}, \"admin\", \"wrong\"]");
        assertEquals("ACCESS_DENIED", refused.getAsJsonObject("error").get("data").getAsString(), refused.toString());
    }

    /** A quota set over the API is stored by the registry and read back with its limit. */
    @Test
    void quotaSetAndRead() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The same consumer object is used to set the quota and to filter the read, so the first
        // quota returned is this tenant's.
        String tenant = "{\"type\":\"TENANT\",\"identifier\":\"quota-tenant\"}";
        JsonObject set = call(http, "secret", "setQuota", "[[{\"consumer\":[" + tenant + "],"
                + "\"limits\":[{\"type\":\"VOLUME_COUNT\",\"value\":7}]}]]");
        assertTrue(set.has("result"), set.toString());
        JsonArray quotas = call(http, null, "getQuota", "{\"onlyEntity\":[" + tenant + "]}").getAsJsonArray("result");
        JsonObject limit = quotas.get(0).getAsJsonObject().getAsJsonArray("limits").get(0).getAsJsonObject();
        assertEquals(7, limit.get("value").getAsLong(), quotas.toString());
        assertEquals("QUOTA", limit.get("limitType").getAsString(), quotas.toString());
    }

    /** A volume created over the API is placed on the metadata service and read back from the registry. */
    @Test
    void volumeCreatedAndRead() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        JsonObject created = call(http, "secret", "createVolume", "{\"name\":\"api-volume\",\"rootUserId\":\"admin\","
                + "\"domain\":\"" + cluster.admin.getTenantDomain() + "\"}");
        assertTrue(created.has("result"), created.toString());
        String uuid = created.get("result").getAsString();
        JsonObject volume = call(http, null, "getVolumeList", "{\"volumeUuid\":[\"" + uuid + "\"]}")
                .getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals("api-volume", volume.get("name").getAsString(), volume.toString());
        // The volume gets exactly one replica device in this cluster.
        assertEquals(1, volume.getAsJsonArray("replicaDeviceIds").size(), volume.toString());
    }
}
