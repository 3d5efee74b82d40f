/*
 * Runs the web console's RPC servlet end to end: start() brings up a test registry with its first
 * user, lays out a war directory with the project's web.xml and a serialization policy written
 * from POLICY_TYPES, and starts WebconsoleService on free loopback ports. Each test sends GWT RPC
 * bodies built by Call over its own cookie-keeping HttpClient, so sessions never mix between
 * tests, and reads answers as text or through authorizationError. Call reads the static moduleBase
 * and policy, so it works only after start(). The tests also reach the status page through the
 * proxy and log in through an OpenID Connect redirect.
 */
package com.peldavik.webconsole;

import static com.peldavik.metadata.TestMetadataCluster.createFirstUser;
import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static com.peldavik.metadata.TestMetadataCluster.serviceConfig;
import static com.peldavik.metadata.TestMetadataCluster.startClients;
import static com.peldavik.metadata.TestMetadataCluster.startPings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gwt.user.server.Base64Utils;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.ui.webconsole.client.XssuiService;
import com.peldavik.ui.webconsole.shared.AuthorizationException;
import com.peldavik.ui.webconsole.shared.GlobalFeatureIdentifier;
import com.peldavik.ui.webconsole.shared.RemoteException;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.configs.NfsConfig;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;
import com.peldavik.ui.webconsole.shared.configs.SetNfsConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;
import com.peldavik.ui.webconsole.shared.configs.VirtualIp;
import com.peldavik.ui.webconsole.shared.configs.VirtualIpGroup;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.GetDeviceRequest;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.login.LoginResponse;
import com.peldavik.ui.webconsole.shared.login.UserRole;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRuleConfigRequest;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;
import com.peldavik.ui.webconsole.shared.policies.CreatePolicyRuleRequest;
import com.peldavik.ui.webconsole.shared.policies.FailureDomainPlacementPolicy;
import com.peldavik.ui.webconsole.shared.policies.FilterPolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.MetadataReplicationPolicy;
import com.peldavik.ui.webconsole.shared.policies.Policies;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicyScope;
import com.peldavik.ui.webconsole.shared.policies.TagBasedPlacementPolicy;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.NetworkEndpoint;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web console's RPC servlet as WebconsoleService joins it (its war: web.xml of the webapp),
 * before a registry behind the test's licence, called with GWT RPC requests as the client sends them.
 * The GWT compile, which writes the serialization policy beside the module, is not part of the test
 * run: the test writes the policy of the types its calls carry.
 */
class WebconsoleServletTest {

    /**
     * Names the policy file, written as TESTPOLICY.gwt.rpc under the module directory, and is the
     * strong name every Call sends; the two must match for the servlet to find the policy for a
     * request.
     */
    private static final String STRONG_NAME = "TESTPOLICY";
    /**
     * The types the calls below carry, as the GWT compile lists them in the policy; without Throwable's
     * fields (its message), which GWT reads by reflection, closed to it on this JVM unless java.lang is
     * opened to it.
     */
    private static final Class<?>[] POLICY_TYPES = {String.class, Integer.class, ArrayList.class, RemoteException.class, AuthorizationException.class,
        AuthorizationException.AuthorizationErrorType.class, LoginResponse.class, UserRole.class,
        GetServiceRequest.class, ServiceDescriptor.class, ServiceDescriptor.ServiceType.class, NetworkEndpoint.class,
        NetworkEndpoint.Protocol.class, SmtpServerConfig.class, DnsServerConfig.class, NotificationRuleConfigRequest.class,
        NotificationRule.class, NotificationRule.Severity.class, NotificationRule.NotificationSource.class,
        NotificationTarget.class, NotificationTarget.TargetType.class, Boolean.class, CreatePolicyRuleRequest.class,
        PolicyRule.class, PolicyScope.class, Policies.class, MetadataReplicationPolicy.class, PolicyPreset.class,
        FilterPolicyRulesRequest.class, FailureDomainPlacementPolicy.class, FailureDomainPlacementPolicy.Type.class,
        TagBasedPlacementPolicy.class, TagBasedPlacementPolicy.AutomaticConstraints.class, NfsConfig.class,
        SetNfsConfigRequest.class, VirtualIpGroup.class, VirtualIp.class, SecurityConfig.class, HashMap.class,
        GlobalFeatureIdentifier.class, License.LicenseCategory.class, SystemMetricRequest.class, GetLabelsRequest.class,
        GetLabelsRequest.RequestScope.class, GetDeviceRequest.class, DeviceDescriptor.class,
        DeviceDescriptor.DeviceHardwareType.class, DeviceDescriptor.DeviceStatus.class, DeviceDescriptor.LEDStatus.class,
        DeviceDescriptor.MountState.class, DeviceContent.class,
        DeviceContent.ContentType.class};

    /**
     * JUnit fills this static field once for the class; registry data, the war, the device
     * directory and Jetty's temp directory all live under it.
     */
    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static WebconsoleService webconsole;
    /**
     * The module's URL, ending in "/xssui/"; every Call sends it as its first string, and the
     * servlet, proxy and oauth paths are built on it.
     */
    private static String moduleBase;
    /**
     * The same policy text, parsed inside the test, which Call uses for type signatures and field
     * order so requests match what the servlet reads.
     */
    private static SerializationPolicy policy;
    /**
     * The service's own HTTP status port, reached both directly and through the console's proxy.
     */
    private static int statusPort;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;

    @BeforeAll
    static void start() throws Exception {
        int registryPort = freePort();
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
        // The first user, made at the registry's user management by a service (as a tool would).
        pings = startPings();
        // The clients are built on the ping dispatcher and point at registryPort, so both the
        // registry and the pings must be running first; the first user is then created through
        // these clients.
        clients = startClients(pings, registryPort);
        createFirstUser(new RegistryClientFactory(clients.getDefaultChannelFactory()));

        // the war: the webapp's web.xml and the serialization policy under the module's path
        File war = new File(dir, "war");
        File webInf = new File(war, "WEB-INF");
        File module = new File(war, "xssui");
        // Both directories must be newly created, since mkdirs returns false for one that already
        // exists.
        assertTrue(webInf.mkdirs() && module.mkdirs());
        // The source path is relative to the working directory, so the test has to run from the
        // project root.
        Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(), new File(webInf, "web.xml").toPath());
        StringBuilder policyText = new StringBuilder();
        for (Class<?> type : POLICY_TYPES) {
            // One line per type, its binary name followed by "true"; Class.getName gives the "$"
            // form that nested types such as AuthorizationException.AuthorizationErrorType need.
            policyText.append(type.getName()).append(", true\n");
        }
        Files.writeString(new File(module, STRONG_NAME + ".gwt.rpc").toPath(), policyText);
        policy = SerializationPolicyLoader.loadFromStream(
                new ByteArrayInputStream(policyText.toString().getBytes(StandardCharsets.UTF_8)), null);

        int webPort = freePort();
        ConfigSource src = serviceConfig(registryPort, "webconsole-test", new File(dir, "webconsole-devices"));
        src.setProperty("webconsole.bind_addresses", "127.0.0.1");
        statusPort = freePort();
        src.setProperty("http.port", Integer.toString(statusPort));
        src.setProperty("webconsole.port", Integer.toString(webPort));
        src.setProperty("webconsole.jetty_temp_dir", new File(dir, "jetty").getPath());
        Settings settings = new Settings(src);
        // checkConfig must accept these properties before the service is built; a false result
        // fails the setup.
        assertTrue(settings.checkConfig());
        // As WebconsoleService.main joins it.
        webconsole = new WebconsoleService(settings);
        // The war is launched before start(), and moduleBase is set only once both have returned.
        webconsole.launchWebConsole(war.getPath());
        webconsole.start();
        moduleBase = "http://127.0.0.1:" + webPort + "/xssui/";
    }

    @AfterAll
    static void stop() {
        // webconsole stays null when setup fails before it is built; the shutdowns then run in
        // reverse order of the start.
        if (webconsole != null) {
            webconsole.shutdown();
        }
        clients.shutdown();
        pings.shutdown();
        registry.shutdown();
    }

    /** A GWT RPC request (format 7) as the client writes it: string table, then the call's tokens. */
    private static final class Call {
        /**
         * The string table; tokens refer to an entry by its 1-based position, and 0 stands for
         * null.
         */
        private final List<String> strings = new ArrayList<>();
        /**
         * Everything after the string table: the header references, then the parameter values in
         * order.
         */
        private final List<String> tokens = new ArrayList<>();

        /**
         * Writes the header every request starts with: module base, strong name, service
         * interface, method name, the parameter count and each parameter's type name. Values
         * follow through value(), one per type and in the same order.
         */
        Call(String method, Class<?>... parameterTypes) {
            tokens.add(str(moduleBase));
            tokens.add(str(STRONG_NAME));
            tokens.add(str(XssuiService.class.getName()));
            tokens.add(str(method));
            tokens.add(Integer.toString(parameterTypes.length));
            for (Class<?> type : parameterTypes) {
                tokens.add(str(type.getName()));
            }
        }

        /**
         * Adds a string to the table once and returns its 1-based reference; a repeated string
         * reuses its entry, so str(moduleBase), the first call on an empty table, gives "1".
         */
        private String str(String s) {
            int index = strings.indexOf(s);
            if (index < 0) {
                strings.add(s);
                index = strings.size() - 1;
            }
            return Integer.toString(index + 1);
        }

        /**
         * Primitives are written inline without a type reference: boolean as 1 or 0, int in
         * decimal, long as GWT's Base64 text. A String is a table reference or 0 for null;
         * anything else goes to object(), which writes its type first.
         */
        Call value(Class<?> type, Object value) throws Exception {
            if (type == boolean.class) {
                tokens.add((Boolean) value ? "1" : "0");
            } else if (type == int.class) {
                tokens.add(value.toString());
            } else if (type == long.class) {
                tokens.add(Base64Utils.toBase64((Long) value));
            } else if (type == String.class) {
                tokens.add(value == null ? "0" : str((String) value));
            } else {
                object(value);
            }
            return this;
        }

        /**
         * Writes an object as its type reference followed by its content: the boxed value, a
         * string reference, an ArrayList's size and then its elements, an enum's ordinal, or else
         * each serialized field through value() with the field's declared type, recursing into
         * nested objects; null is a lone 0.
         */
        private void object(Object value) throws Exception {
            if (value == null) {
                tokens.add("0");
                return;
            }
            tokens.add(str(SerializabilityUtil.encodeSerializedInstanceReference(value.getClass(), policy)));
            if (value instanceof Boolean) {
                tokens.add((Boolean) value ? "1" : "0");
            } else if (value instanceof Integer) {
                tokens.add(value.toString());
            } else if (value instanceof String) {
                tokens.add(str((String) value));
            } else if (value instanceof ArrayList) {
                tokens.add(Integer.toString(((ArrayList<?>) value).size()));
                for (Object element : (ArrayList<?>) value) {
                    object(element);
                }
            } else if (value instanceof Enum) {
                tokens.add(Integer.toString(((Enum<?>) value).ordinal()));
            } else {
                // The policy decides which fields are written and in what order; that order has to
                // match the servlet's reader, or every later field is read as the wrong one.
                for (Field field : SerializabilityUtil.applyFieldSerializationPolicy(value.getClass(), policy)) {
                    // The fields are private, so reflection has to open each one before reading
                    // it.
                    field.setAccessible(true);
                    value(field.getType(), field.get(value));
                }
            }
        }

        /** The answer's text: "//OK[...]" or "//EX[...]". */
        String send(HttpClient http) throws Exception {
            // Version 7, flags 0, the table size, the table and the tokens, each ended by "|". For
            // getSmtpServerConfig the table holds module base, strong name, interface and method,
            // giving "7|0|4|…|1|2|3|4|0|", where the last 0 is the parameter count.
            String body = "7|0|" + strings.size() + "|" + String.join("|", strings) + "|" + String.join("|", tokens) + "|";
            // The servlet is reached at xtreemstorage under the module base, with the content type
            // GWT clients post.
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(moduleBase + "xtreemstorage"))
                    .header("Content-Type", "text/x-gwt-rpc; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            // A thrown service exception still comes back as 200 with a //EX body; any other
            // status fails the test with the body in the message.
            assertTrue(response.statusCode() == 200, response.statusCode() + " " + response.body());
            return response.body();
        }
    }

    /**
     * The error type of an answer that threw an AuthorizationException (its fields in name order:
     * error, isOidc), read as the client reads the answer: from the end, the string table before
     * the flags and version.
     */
    private static AuthorizationException.AuthorizationErrorType authorizationError(String answer) {
        assertTrue(answer.startsWith("//EX"), answer);
        // After the four-character prefix the answer is a JSON array read back to front: version
        // last, flags before it, the string table third from the end, and the thrown object's type
        // reference just before the table.
        JsonArray tokens = JsonParser.parseString(answer.substring(4)).getAsJsonArray();
        JsonArray stringTable = tokens.get(tokens.size() - 3).getAsJsonArray();
        int next = tokens.size() - 4;
        // String references count from 1, and the type signature carries a suffix after "/", which
        // is split off before the class name is compared.
        assertEquals(AuthorizationException.class.getName(),
                stringTable.get(tokens.get(next).getAsInt() - 1).getAsString().split("/")[0], answer);
        // the error field: the enum's type, then its ordinal
        return AuthorizationException.AuthorizationErrorType.values()[tokens.get(next - 2).getAsInt()];
    }

    /**
     * Logs in as admin; the HttpClient's cookie store keeps the session for the calls after it.
     */
    private static String login(HttpClient http, String password) throws Exception {
        return new Call("userLogin", String.class, String.class).value(String.class, "admin")
                .value(String.class, password).send(http);
    }

    @Test
    void loggedInUserReadsServicesAndConfiguration() throws Exception {
        // A new CookieManager per test keeps this test's session apart from those of the other
        // tests.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // before a login, a call is refused as not logged in
        String refused = new Call("getServices", GetServiceRequest.class)
                .value(GetServiceRequest.class, new GetServiceRequest.Builder().build()).send(http);
        // Without any session the refusal is NOT_LOGGED_IN, unlike the NOT_AUTHORIZED of a wrong
        // password.
        assertEquals(AuthorizationException.AuthorizationErrorType.NOT_LOGGED_IN, authorizationError(refused));

        String login = login(http, "secret");
        // with the licence's features, which the client reads for every page
        assertTrue(login.startsWith("//OK") && login.contains("admin") && login.contains(GlobalFeatureIdentifier.class.getName()),
                login);

        String services = new Call("getServices", GetServiceRequest.class)
                .value(GetServiceRequest.class, new GetServiceRequest.Builder().build()).send(http);
        // The console runs under the service name given to serviceConfig, so the list must include
        // "webconsole-test".
        assertTrue(services.startsWith("//OK") && services.contains("webconsole-test"), services);

        // the SMTP page: stored through the API and read back
        SmtpServerConfig smtp = new SmtpServerConfig.Builder().host("mail.localdomain").port(2525)
                .defaultSender("console@localdomain").useTls(false).build();
        String set = new Call("setSmtpServerConfig", SmtpServerConfig.class).value(SmtpServerConfig.class, smtp).send(http);
        assertTrue(set.startsWith("//OK"), set);
        // another page stored after it leaves the SMTP page as it was
        DnsServerConfig dns = new DnsServerConfig.Builder().enable(false).domain("cluster.localdomain").build();
        set = new Call("setDnsServerConfig", DnsServerConfig.class).value(DnsServerConfig.class, dns).send(http);
        assertTrue(set.startsWith("//OK"), set);
        // The DNS config is read before the SMTP one, so the SMTP check sees the state after a
        // later write to another page.
        String readDns = new Call("getDnsServerConfig").send(http);
        assertTrue(readDns.startsWith("//OK") && readDns.contains("cluster.localdomain"), readDns);
        String read = new Call("getSmtpServerConfig").send(http);
        assertTrue(read.startsWith("//OK") && read.contains("mail.localdomain") && read.contains("console@localdomain"),
                read);

        // a notification rule saved from the page, then listed with its target
        NotificationRuleConfigRequest rules = new NotificationRuleConfigRequest();
        rules.addCreateRule(new NotificationRule.Builder().filterSeverity(NotificationRule.Severity.ERROR)
                .addFilterSources(NotificationRule.NotificationSource.ALERT_MANAGER)
                .addNotificationTarget(new NotificationTarget.Builder().targetType(NotificationTarget.TargetType.EMAIL)
                        .emailAddress("ops@localdomain").build())
                .build());
        set = new Call("saveNotificationRules", NotificationRuleConfigRequest.class)
                .value(NotificationRuleConfigRequest.class, rules).send(http);
        assertTrue(set.startsWith("//OK"), set);
        String listed = new Call("getNotificationRules").send(http);
        assertTrue(listed.startsWith("//OK") && listed.contains("ops@localdomain"), listed);

        // a policy rule made on the policies page, listed back beside the default rule with its scope
        PolicyRule rule = new PolicyRule.Builder().name("three metadata replicas")
                .scope(new PolicyScope.Builder().global(true).build())
                .policies(new Policies.Builder().metadataReplication(
                        new MetadataReplicationPolicy.Builder().replicationFactor(3).build()).build()).build();
        set = new Call("createPolicyRule", CreatePolicyRuleRequest.class).value(CreatePolicyRuleRequest.class,
                new CreatePolicyRuleRequest.Builder().policyRule(rule).build()).send(http);
        assertTrue(set.startsWith("//OK"), set);
        listed = new Call("getPolicyRules", FilterPolicyRulesRequest.class)
                .value(FilterPolicyRulesRequest.class, new FilterPolicyRulesRequest.Builder().build()).send(http);
        // "Metadata placement" is nowhere in the request, so finding it shows the server's own
        // rule in the same answer.
        assertTrue(listed.startsWith("//OK") && listed.contains("three metadata replicas")
                && listed.contains("Metadata placement") && listed.contains(PolicyScope.class.getName()), listed);

        // the web console's own status page, through the proxy as the service list links it
        HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(moduleBase + "proxy/webconsole-test/"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // the status server asks for its token, which the proxy hands on
        HttpResponse<String> direct = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + statusPort + "/"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // Asked directly, without the token, the status server refuses with 401, while the proxied
        // page, sent with the logged-in session, gets 200; loginWithWrongPasswordIsRefused shows
        // the proxy answering 401 without a login.
        assertEquals(401, direct.statusCode());
        assertEquals(200, page.statusCode(), page.body());
    }

    /**
     * Calls of the dashboard, the volumes and the devices page: a metric no bundle serves answers
     * nothing, the labels of all tenants and volumes are listed, a device comes with its contents.
     */
    @Test
    void dashboardVolumesAndDevicesPagesAnswer() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertTrue(login(http, "secret").startsWith("//OK"));
        // Wrapped in an ArrayList because object() encodes only ArrayList as a list, and the
        // policy lists that class but not the class List.of returns.
        ArrayList<SystemMetricRequest> metrics = new ArrayList<>(List.of(
                new SystemMetricRequest.Builder().metricName("/no/such/metric").build()));
        // The declared parameter type is List, while the value is written with its runtime type,
        // ArrayList.
        String answer = new Call("requestSystemMetrics", List.class).value(List.class, metrics).send(http);
        assertTrue(answer.startsWith("//OK"), answer);
        answer = new Call("getLabels", GetLabelsRequest.class).value(GetLabelsRequest.class,
                new GetLabelsRequest.Builder().scope(GetLabelsRequest.RequestScope.TENANT_AND_VOLUME).build()).send(http);
        assertTrue(answer.startsWith("//OK"), answer);
        answer = new Call("getDevices", GetDeviceRequest.class)
                .value(GetDeviceRequest.class, new GetDeviceRequest.Builder().build()).send(http);
        // A device listing carries DeviceContent entries, so their type name shows up in the
        // answer's string table.
        assertTrue(answer.startsWith("//OK") && answer.contains(DeviceContent.class.getName()), answer);
    }

    /** The NFS page: a virtual IP group saved, listed with its id and interface, then deleted by its id. */
    @Test
    void nfsPageKeepsVirtualIpGroupsByTheirIds() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertTrue(login(http, "secret").startsWith("//OK"));
        // Again an ArrayList, for the same reason as the metric requests.
        ArrayList<VirtualIpGroup> groups = new ArrayList<>(List.of(new VirtualIpGroup.Builder().id("vip-group-1")
                .interfaceName("nfs-if0").addVirtualIp(new VirtualIp.Builder().ip("fd00::17").build()).build()));
        String set = new Call("setNfsConfig", SetNfsConfigRequest.class).value(SetNfsConfigRequest.class,
                new SetNfsConfigRequest.Builder().virtualIpGroups(groups).build()).send(http);
        assertTrue(set.startsWith("//OK"), set);
        String read = new Call("getNfsConfig").send(http);
        assertTrue(read.startsWith("//OK") && read.contains("vip-group-1") && read.contains("nfs-if0")
                && read.contains("fd00::17"), read);

        // Deletion goes by group id alone, through vipGroupsToDelete in an otherwise empty
        // request.
        set = new Call("setNfsConfig", SetNfsConfigRequest.class).value(SetNfsConfigRequest.class,
                new SetNfsConfigRequest.Builder().vipGroupsToDelete(new ArrayList<>(List.of("vip-group-1"))).build())
                .send(http);
        assertTrue(set.startsWith("//OK"), set);
        read = new Call("getNfsConfig").send(http);
        // After the delete the id no longer appears anywhere in the answer.
        assertTrue(read.startsWith("//OK") && !read.contains("vip-group-1"), read);
    }

    /** The security page: the maximum access key lifetime set, then read back. */
    @Test
    void securityPageKeepsTheAccessKeyLifetime() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertTrue(login(http, "secret").startsWith("//OK"));
        long lifetime = 7776000L;
        String set = new Call("setSecurityConfig", SecurityConfig.class).value(SecurityConfig.class,
                new SecurityConfig.Builder().maxAccessKeyLifetimeS(lifetime).build()).send(http);
        assertTrue(set.startsWith("//OK"), set);
        String read = new Call("getSecurityConfig").send(http);
        // A long comes back as quoted Base64 text, so the check looks for the encoded value in
        // quotes.
        assertTrue(read.startsWith("//OK") && read.contains("\"" + Base64Utils.toBase64(lifetime) + "\""), read);
    }

    @Test
    void loginWithWrongPasswordIsRefused() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String refused = login(http, "wrong");
        // A wrong password gives NOT_AUTHORIZED and leaves the session without a login: the next
        // call is refused as NOT_LOGGED_IN and the proxy answers 401.
        assertEquals(AuthorizationException.AuthorizationErrorType.NOT_AUTHORIZED, authorizationError(refused));
        String services = new Call("getServices", GetServiceRequest.class)
                .value(GetServiceRequest.class, new GetServiceRequest.Builder().build()).send(http);
        assertEquals(AuthorizationException.AuthorizationErrorType.NOT_LOGGED_IN, authorizationError(services));
        assertEquals(401, http.send(HttpRequest.newBuilder(URI.create(moduleBase + "proxy/webconsole-test/")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /** A login takes a new session id: the one the client held before it does not carry the login. */
    @Test
    void loginTakesANewSessionId() throws Exception {
        CookieManager cookies = new CookieManager();
        HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
        assertTrue(login(http, "secret").startsWith("//OK"));
        // Takes the value of the first stored cookie before logging in again; after the second
        // login it must differ.
        String before = cookies.getCookieStore().getCookies().get(0).getValue();
        assertTrue(login(http, "secret").startsWith("//OK"));
        assertNotEquals(before, cookies.getCookieStore().getCookies().get(0).getValue());
    }

    private static String base64(String json) {
        // URL-safe Base64 without padding, the encoding of each segment of a JWT.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits the raw query at "&" and each pair at its first "=", decoding only the value; every
     * pair needs a "=", and a repeated name keeps its last value.
     */
    private static Map<String, String> query(String location) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : URI.create(location).getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /**
     * An OpenID Connect login: the directory of the system configuration names an identity provider,
     * here a stand-in on this machine whose token endpoint answers the code with an (unsigned) ID token.
     */
    @Test
    void openIdConnectLoginThroughTheRedirect() throws Exception {
        // Port 0 lets the system pick a free port, read back for the issuer URL.
        HttpServer idp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String issuer = "http://127.0.0.1:" + idp.getAddress().getPort();
        // One-element arrays give the handlers state the test can change: nonce is set after each
        // authorization redirect and read when the token endpoint is called, and claims is kept
        // for the userinfo endpoint.
        String[] nonce = new String[1];
        String[] claims = new String[1];
        idp.createContext("/token", exchange -> {
            // Only a request body holding code=good gets 200; any other code gets 400.
            boolean good = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("code=good");
            long now = System.currentTimeMillis() / 1000;
            // aud equals the client id "console", and the claim mapping below reads the username
            // from "name" and the role from "role"; the token expires 60 seconds after issue and
            // echoes the nonce the console sent.
            claims[0] = "{\"iss\":\"" + issuer + "\",\"aud\":\"console\",\"sub\":\"u-1\",\"name\":\"alice\","
                    + "\"role\":\"SUPER_USER\",\"iat\":" + now + ",\"exp\":" + (now + 60) + ",\"nonce\":\"" + nonce[0] + "\"}";
            // The ID token is a header and a claims segment followed by an empty third segment,
            // matching the declared alg none.
            byte[] answer = ("{\"access_token\":\"at\",\"token_type\":\"Bearer\",\"id_token\":\""
                    + base64("{\"alg\":\"none\"}") + "." + base64(claims[0]) + ".\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(good ? 200 : 400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        idp.createContext("/userinfo", exchange -> {
            // Only the access token "at" that the token endpoint hands out gets the claims; any
            // other authorization gets 401 and an empty object.
            boolean bearer = "Bearer at".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] answer = (bearer ? claims[0] : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(bearer ? 200 : 401, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        idp.start();
        try {
            CONFIGURATIONServiceClient configuration = new RegistryClientFactory(clients.getDefaultChannelFactory())
                    .createConfigurationClient(RetryOptions.RetryBehavior.INTERACTIVE);
            // The scope runs the configuration calls as admin with the SUPER_USER role, under
            // which the global configuration is read and changed.
            try (RpcControl.Scope scope = RpcControl.withDelegation(RPC.UserCredentials.newBuilder().setUsername("admin")
                    .setRole(USERDATAMODEL.UserRole.SUPER_USER.name()).build())) {
                // The current system configuration is read first and the provider added to it, so
                // the update keeps its other settings.
                GLOBALCONFIGURATION.SystemConfiguration system = configuration.getGlobalConfiguration(
                        CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                                .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION).build())
                        .getSystemConfiguration();
                configuration.updateGlobalConfiguration(CONFIGURATION.UpdateGlobalConfigurationRequest.newBuilder()
                        .setSystemConfiguration(system.toBuilder().addOidc(
                                GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.newBuilder().setId("idp").setName("idp")
                                        .setProvider(GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.Provider.newBuilder()
                                                .setIssuer(issuer).setAuthorizationEndpoint(issuer + "/authorize")
                                                .setTokenEndpoint(issuer + "/token").setUserinfoEndpoint(issuer + "/userinfo"))
                                        .setClient(GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.Client.newBuilder()
                                                .setClientId("console").setClientSecret("s3cret"))
                                        .setClaimMapping(GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.ClaimMapping
                                                .newBuilder().setUsername("name").setRole("role"))))
                        .build());
            }
            HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            // oauth/code starts the login with a 302 to the provider's authorization endpoint,
            // carrying redirect_uri, state and nonce as query parameters.
            HttpResponse<String> start = http.send(HttpRequest.newBuilder(URI.create(moduleBase + "oauth/code")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(302, start.statusCode(), start.body());
            String location = start.headers().firstValue("Location").get();
            assertTrue(location.startsWith(issuer + "/authorize?"), location);
            Map<String, String> authorize = query(location);
            assertEquals(moduleBase + "oauth/redirect", authorize.get("redirect_uri"));
            // The nonce is kept for the token endpoint, which has to echo it in the ID token.
            nonce[0] = authorize.get("nonce");

            // the provider's answer with another state is refused, and the client is told so
            http.send(HttpRequest.newBuilder(URI.create(moduleBase + "oauth/redirect?code=good&state=other")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(AuthorizationException.AuthorizationErrorType.NOT_AUTHORIZED,
                    authorizationError(new Call("checkUserLoggedIn").send(http)));

            // A second start issues a new state and nonce, so both are read again before the
            // callback.
            location = http.send(HttpRequest.newBuilder(URI.create(moduleBase + "oauth/code")).build(),
                    HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").get();
            authorize = query(location);
            nonce[0] = authorize.get("nonce");
            HttpResponse<String> redirect = http.send(HttpRequest.newBuilder(URI.create(moduleBase
                    + "oauth/redirect?code=good&state=" + authorize.get("state"))).build(), HttpResponse.BodyHandlers.ofString());
            // With the right state and code the callback ends in another redirect, and the session
            // is then logged in under the mapped name "alice".
            assertEquals(302, redirect.statusCode());
            String loggedIn = new Call("checkUserLoggedIn").send(http);
            assertTrue(loggedIn.startsWith("//OK") && loggedIn.contains("alice"), loggedIn);
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails; 0 means no
            // wait for open exchanges.
            idp.stop(0);
        }
    }
}
