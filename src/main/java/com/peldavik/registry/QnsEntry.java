package com.peldavik.registry;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.PeldavikNameServiceConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Client of the Peldavik Name Service (QNS), an outside host. The cluster's record (its QNS id
 * below {@link #DOMAIN_SUFFIX}) holds the registry addresses; entries below it ("s3", "api",
 * "console") hold the addresses of those services. Records are written over HTTP at the URL of
 * the setting registry.qns.url, authenticated with the cluster's QNS secret. With no URL set,
 * every update fails with an IOException.
 */
public class QnsEntry {
    public static final StringConstant DOMAIN_SUFFIX =
        new StringConstant("registry.qns.domainSuffix", ".qns.local");
    private static final StringConstant serviceUrl =
        new StringConstant("registry.qns.url", "");
    private static final TimeConstant requestTimeout =
        new TimeConstant("registry.qns.requestTimeout", 30L, TimeUnit.SECONDS);

    private final HttpClient httpClient;
    /**
     * Null until setConfig is called. Both publish methods read its id and the request reads its
     * secret, so setConfig must come first or they fail with a NullPointerException.
     */
    private volatile PeldavikNameServiceConfig config;

    public QnsEntry(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setConfig(PeldavikNameServiceConfig config) {
        this.config = config;
    }

    /**
     * Points the cluster's own record at the IP addresses given (the ports are not part of a
     * name record). With replace the record holds exactly these addresses afterwards, otherwise
     * they are added to it.
     */
    public void publishAddresses(List<InetSocketAddress> addresses, boolean replace)
        throws IOException {
        List<String> ipAddresses = new ArrayList<>();
        for (InetSocketAddress address : addresses) {
            // Only the IP is kept, so two addresses that differ only in port give the same IP
            // twice. An unresolved address returns null from getAddress(), and this line then
            // throws.
            ipAddresses.add(address.getAddress().getHostAddress());
        }
        // With id c1 and the default suffix, the record name is c1.qns.local.
        updateRecord(config.getId() + DOMAIN_SUFFIX.get(), ipAddresses, replace);
    }

    /** Points the entry name.(qns id) at the IP addresses given, as publishAddresses does. */
    public void updateEntry(String entryName, List<String> ipAddresses, boolean replace)
        throws IOException {
        // With entry s3 and id c1, the record name is s3.c1.qns.local.
        updateRecord(entryName + "." + config.getId() + DOMAIN_SUFFIX.get(), ipAddresses,
            replace);
    }

    private void updateRecord(String recordName, List<String> ipAddresses, boolean replace)
        throws IOException {
        String baseUrl = serviceUrl.get();
        if (Strings.isNullOrEmpty(baseUrl)) {
            throw new IOException("No name service URL configured (registry.qns.url)");
        }
        // A slash is added only when missing, so a base of x and a base of x/ both give
        // x/records/c1.qns.local.
        String url = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "records/" + recordName;
        try {
            // PUT replaces the record and POST adds to it. The body lists the IPs one per line,
            // and an empty list sends an empty body.
            ContentResponse response = httpClient.newRequest(url)
                .method(replace ? HttpMethod.PUT : HttpMethod.POST)
                .headers(httpFields -> httpFields.put(HttpHeader.AUTHORIZATION,
                    "Bearer " + config.getSecret()))
                .body(new StringRequestContent("text/plain",
                    Joiner.on('\n').join(ipAddresses)))
                .timeout(requestTimeout.getInMs(), TimeUnit.MILLISECONDS)
                .send();
            // Only a 2xx answer succeeds: 204 passes, while 301, 404 or 500 throw.
            if (response.getStatus() / 100 != 2) {
                throw new IOException(String.format("Name service answered %d for %s",
                    response.getStatus(), recordName));
            }
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            // Interruption, timeout and transport failure all reach the caller as an IOException,
            // with the cause kept.
            throw new IOException("Could not reach the name service: " + e, e);
        }
        // Reached, and so logged, only after a 2xx answer.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Set name record %s to %s", recordName, ipAddresses);
    }
}
