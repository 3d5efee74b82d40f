/*
 * Sends one WARN firing notification through a NotificationSender that reads its rules from a
 * registry table and mails through a small SMTP listener on a loopback port. The listener runs on
 * its own thread and writes what it receives into shared lists that the test reads after send
 * returns. Three rules with different severities and sources are stored, and only the first one's
 * address is expected as a recipient. The test also checks the mail subject and the body built
 * from the notification's templates.
 */
package com.peldavik.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.model.FiringNotification;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationRule;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationSource;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationTarget;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.Severity;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TableRegistry2;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Notifications sent through the notification rules of a registry table to an SMTP listener. */
class NotificationSenderTest {

    /**
     * JUnit gives each test a new empty folder for the registry database.
     */
    @TempDir
    File dir;

    /** Answers SMTP sessions until the socket closes; records the RCPT lines and the message texts. */
    static void serveMails(ServerSocket server, List<String> rcpt, StringBuffer data) {
        // Once the test closes the socket, accept throws, serveOneMail swallows the exception, and
        // this loop sees isClosed and stops.
        while (!server.isClosed()) {
            serveOneMail(server, rcpt, data);
        }
    }

    static void serveOneMail(ServerSocket server, List<String> rcpt, StringBuffer data) {
        // Handles one connection: it sends the 220 greeting, answers each command line, and
        // returns on QUIT or when the client closes.
        try (Socket s = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            out.print("220 localhost\r\n");
            out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                // Only the matching is done on the uppercased copy; the address below is cut from
                // the original line, so its case is kept.
                String cmd = line.toUpperCase();
                if (cmd.startsWith("DATA")) {
                    out.print("354 go on\r\n");
                    out.flush();
                    // readLine strips the CRLF, so each body line is recorded with a plain '\n';
                    // reading stops at the lone "." line or at end of stream.
                    for (String d; (d = in.readLine()) != null && !d.equals("."); ) {
                        data.append(d).append('\n');
                    }
                    // The body is recorded before this reply goes out, so a client that waits for
                    // the reply finds the data already stored.
                    out.print("250 queued\r\n");
                } else if (cmd.startsWith("QUIT")) {
                    out.print("221 bye\r\n");
                    out.flush();
                    return;
                } else {
                    if (cmd.startsWith("RCPT")) {
                        rcpt.add(line.substring(line.indexOf(':') + 1).trim());
                    }
                    out.print("250 ok\r\n");
                }
                out.flush();
            }
        } catch (Exception closed) {
            // the test is over
        }
    }

    /**
     * Builds a rule with one email target; if no sources are given, no filter source is added, as
     * for r3.
     */
    private static NotificationRule rule(String uuid, Severity severity, String mail, NotificationSource... sources) {
        NotificationRule.Builder rule = NotificationRule.newBuilder().setUuid(uuid).setSeverity(severity)
                .addNotificationTarget(NotificationTarget.newBuilder()
                        .setTargetType(NotificationTarget.TargetType.EMAIL).setEmailAddress(mail));
        for (NotificationSource source : sources) {
            rule.addFilterSource(source);
        }
        return rule.build();
    }

    @Test
    void warningMailedToTheRuleThatTakesItsSourceAndSeverity() throws Exception {
        DatabaseSystemApi system = TestRegistryDatabase.start(dir);
        // Port 0 lets the system pick a free port, and binding to loopback keeps the listener
        // local; the backlog is 1.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The registry is built with only the notification rules table, and getVersion is
            // overridden to return 1.
            Table2 rules = new TableRegistry2(new Database(system.getStore(), "registry"),
                    new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run), new TableDefinition[] {
                    TableDefinition.exclusive(TableHandle.NOTIFICATION_RULES, 31, NotificationRule.getDefaultInstance())}) {
                @Override
                public int getVersion() {
                    return 1;
                }
            }.getTable(TableHandle.NOTIFICATION_RULES);
            rules.store("r1", rule("r1", Severity.WARN, "ops@example.test", NotificationSource.ALERT_MANAGER));
            rules.store("r2", rule("r2", Severity.INFO, "quota@example.test", NotificationSource.QUOTA_MANAGER));
            rules.store("r3", rule("r3", Severity.ERROR, "pager@example.test"));

            // Both containers are written by the listener thread and read by the test thread,
            // hence thread-safe types.
            List<String> rcpt = new CopyOnWriteArrayList<>();
            StringBuffer data = new StringBuffer();
            Thread listener = new Thread(() -> serveMails(smtp, rcpt, data));
            // As a daemon, a listener still blocked in accept cannot keep the JVM alive.
            listener.setDaemon(true);
            listener.start();
            // Points mail delivery at the listener's actual port on 127.0.0.1.
            ConfigurationSource configuration = new ConfigurationSource(SystemConfiguration.newBuilder()
                    .setSmtp(SystemConfiguration.SmtpServerConfig.newBuilder()
                            .setHost("127.0.0.1").setPort(smtp.getLocalPort())
                            .setDefaultSender("registry@example.test"))
                    .build());

            NotificationSender sender = new NotificationSender();
            sender.connect(rules, configuration, null, null);
            // Worked example: the entity map gives device-id "7" and the parameter list gives
            // %(0)s "90", so the description becomes "Device 7 is 90% used." and the 1000L
            // timestamp appears as 1970-01-01T00:00:01Z.
            sender.send(new FiringNotification(
                    ImmutableList.of(ImmutableMap.of("device-id", "7")), ImmutableList.of(),
                    "Disk almost full", "Device %(device-id)s is %(0)s% used.", "Add disks beside %(device-id)s.",
                    Severity.WARN, "rule-1", "alert-1", List.of("90"), 1000L));

            // Only r1 is expected to receive mail; r2 and r3 get no RCPT for this WARN
            // notification.
            assertEquals(List.of("<ops@example.test>"), rcpt);
            // Passing the whole received text as the message shows it when the assertion fails.
            assertTrue(data.toString().contains("Subject: [WARN] Disk almost full"), data.toString());
            // the text is the formatter's, its placeholders filled from the entity and the rule's parameters
            assertTrue(data.toString().contains("Dear alert alert-1,\n\nDisk almost full\n"
                    + "Active since: 1970-01-01T00:00:01Z\nAffected entities: \n * Device 7 is 90% used.\n"
                    + "   Suggested action: Add disks beside 7.\n"), data.toString());
        } finally {
            // Runs after the try-with-resources has closed the listener socket, so the database is
            // shut down even when an assertion fails.
            system.shutdown();
        }
    }
}
