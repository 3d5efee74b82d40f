package com.peldavik.api.supportdump;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.HttpClient2;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Dumps one service: the diagnostic pages of its status server (fetched with the status server
 * token the service registered) in one archive, uploaded for the cluster when an upload location
 * is configured.
 */
public class ResourceListener {

    /** The status pages a service dump holds. */
    static final String[] DUMPED_PAGES = {
            "/", "/strace/full", "/metrics", "/config", "/constants", "/jvm", "/environment", "/log"};

    private static final int DEFAULT_TIMEOUT_S = 60;

    private final HttpClient2 httpClient;

    public ResourceListener(HttpClient2 httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * @param credentials the caller's, for the audit in the log
     * @param timeoutS the time each page may take, in seconds; null for the default
     */
    public ServiceDump createServiceDump(RPC.UserCredentials credentials,
            DIRREGISTRY.ServiceDescription service, String clusterUuid, Integer timeoutS)
            throws IOException {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Service dump of %s (%s) requested by %s",
                service.getServiceUuid(), service.getHostname(), credentials.getUsername());
        // A null, zero or negative timeout means 60 seconds. It applies to each page separately.
        int timeout = timeoutS == null || timeoutS <= 0 ? DEFAULT_TIMEOUT_S : timeoutS;
        File file;
        try (DumpArchive archive = new DumpArchive("service-dump-" + service.getServiceUuid() + "-")) {
            file = archive.getFile();
            archive.add("service.txt", service.toString());
            for (String page : DUMPED_PAGES) {
                // Entry names: "/" becomes "status.html" and "/strace/full" becomes
                // "strace_full.html".
                String name = page.equals("/") ? "status" : page.substring(1).replace('/', '_');
                try {
                    archive.add(name + ".html", fetch(service, page, timeout));
                } catch (IOException e) {
                    archive.add(name + ".error.txt", e.toString());
                }
            }
        }
        // This runs after the try, so the archive is closed before it is uploaded. No upload is
        // reported as 0.
        Integer code = DumpArchive.upload(file, clusterUuid);
        return new ServiceDump(file, code == null ? 0 : code);
    }

    private byte[] fetch(DIRREGISTRY.ServiceDescription service, String page, int timeoutS)
            throws IOException {
        DIRDATAMODEL.NetworkEndpoint endpoint = service.getStatusServer();
        // The scheme follows the protocol the service registered for its status server. Anything
        // but HTTPS means plain HTTP.
        String scheme = endpoint.getProtocol() == DIRDATAMODEL.NetworkEndpoint.Protocol.HTTPS
                ? "https" : "http";
        try {
            ContentResponse response = httpClient.getClient()
                    .newRequest(scheme + "://" + endpoint.getIpAddress() + ":" + endpoint.getPort() + page)
                    .timeout(timeoutS, TimeUnit.SECONDS)
                    // The status server takes its token as the password of any user.
                    .headers(headers -> headers.put(HttpHeader.AUTHORIZATION, "Basic "
                            + Base64.getEncoder().encodeToString(("admin:" + service.getStatusServerToken())
                                    .getBytes(StandardCharsets.UTF_8))))
                    .send();
            // Any status other than 200, redirects included, counts as a failure of this page.
            if (response.getStatus() != 200) {
                throw new IOException("HTTP status " + response.getStatus() + " for " + page);
            }
            return response.getContent();
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            throw new IOException("Could not fetch " + page + ": " + e, e);
        }
    }
}
