/*
 * Writes at most one cluster support dump at a time on a background thread, as a zip of registry,
 * volume, health manager, alert, certificate, task and label data fetched with the requesting
 * user's delegated credentials, then uploads it for the support ticket. startAsyncSupportDump
 * resets the state and submits the job, and the job ends in finish. finish records the archive and
 * upload code only if that dump's id is still current and its status still GENERATING. Every
 * shared field is read and written under this object's lock.
 */
package com.peldavik.api.supportdump;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.Message;
import com.peldavik.api.ExportableLabelsFilter;
import com.peldavik.api.ManagementSession;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The support dump of the cluster: one at a time, written in the background with the requesting
 * user's credentials. It holds the registry's view of services, devices and volumes, the health
 * manager's state, active alerts, certificate records (no keys), maintenance tasks and the labels
 * that may leave the cluster; with a support ticket it is uploaded (see {@link DumpArchive}).
 */
public class DeviceListener {

    /**
     * One worker thread, so a submitted job never runs alongside another; being a daemon, it does
     * not keep the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("support-dump-%d").setDaemon(true).build());

    /**
     * Start time in milliseconds of the latest dump; finish compares its own id with it to tell a
     * superseded job.
     */
    private long supportDumpId;
    private MGMTAPI.GetSupportDumpStatusResponse.Status status =
            MGMTAPI.GetSupportDumpStatusResponse.Status.NOT_FOUND;
    private Integer supportTicketId;
    private Integer s3UploadResponseCode;
    private File dumpFile;
    private Future<?> running;

    /** False, and nothing is started, while another dump is being written. */
    public synchronized boolean startAsyncSupportDump(ManagementSession session,
            RPC.UserCredentials credentials, DIRREGISTRYServiceClient registryClient,
            DIRVOLUMESServiceClient volumesClient, DIRBUCKETSServiceClient bucketsClient,
            HEALTHMANAGERServiceClient healthManagerClient,
            CONFIGURATIONServiceClient configurationClient,
            AUTOMATIONServiceClient automationClient, CERTIFICATEServiceClient certificateClient,
            MAINTENANCEAPIServiceClient maintenanceClient, ExportableLabelsFilter labelsFilter,
            String clusterUuid, Integer ticketId) {
        // The GENERATING status is what keeps dumps to one at a time; DONE and NOT_FOUND both
        // allow a new start.
        if (status == MGMTAPI.GetSupportDumpStatusResponse.Status.GENERATING) {
            return false;
        }
        // The previous finished archive is deleted before its fields are overwritten, so it is not
        // left behind in the temporary directory.
        deleteDump();
        final long id = System.currentTimeMillis();
        supportDumpId = id;
        supportTicketId = ticketId;
        s3UploadResponseCode = null;
        status = MGMTAPI.GetSupportDumpStatusResponse.Status.GENERATING;
        running = executor.submit(() -> {
            File file = null;
            // Every RPC in this scope acts as the requesting user, and the archive is closed,
            // which completes the zip, before finish uploads it.
            try (RpcControl.Scope scope = RpcControl.withDelegation(credentials);
                    DumpArchive archive = new DumpArchive("support-dump-" + id + "-")) {
                file = archive.getFile();
                archive.add("cluster.txt", "cluster uuid: " + clusterUuid + "\nrelease: "
                        + session.getReleaseVersion() + "\nrequested by: " + credentials.getUsername()
                        + "\nsupport ticket: " + ticketId + "\n");
                // Each section catches its own failure, so an unreachable service leaves a "Not
                // available" entry and the remaining sections are still written.
                section(archive, "services.txt", () -> registryClient.getServices(
                        DIRREGISTRY.GetServicesRequest.getDefaultInstance()));
                section(archive, "devices.txt", () -> registryClient.getStorageDevices(
                        DIRREGISTRY.GetStorageDevicesRequest.getDefaultInstance()));
                section(archive, "volumes.txt", () -> volumesClient.getVolumes(
                        DIRVOLUMES.GetVolumesRequest.getDefaultInstance()));
                section(archive, "health_manager.txt", () -> healthManagerClient.getHealthManagerStatus(
                        HEALTHMANAGER.GetHealthManagerStatusRequest.getDefaultInstance()));
                section(archive, "alerts.txt", () -> automationClient.getActiveAlerts(
                        AUTOMATION.GetActiveAlertsRequest.getDefaultInstance()));
                section(archive, "certificates.txt", () -> certificateClient.listCertificates(
                        CERTIFICATE.ListCertificatesRequest.getDefaultInstance()));
                section(archive, "tasks.txt", () -> maintenanceClient.getTasks(
                        MAINTENANCEAPI.GetTasksRequest.getDefaultInstance()));
                StringBuilder labels = new StringBuilder();
                // Each label goes on its own line in protobuf text form.
                for (Message label : labelsFilter.getExportableLabels()) {
                    labels.append(label).append('\n');
                }
                archive.add("labels.txt", labels.toString());
            } catch (IOException | RuntimeException e) {
                // file keeps whatever value it had when the failure happened, so finish may still
                // record an archive that was only partly written.
                Logging.logMessage(Logging.LEVEL_ERROR, DeviceListener.class, "Support dump %d failed: %s", id, e);
            }
            finish(id, file, ticketId);
        });
        return true;
    }

    /** One entry: the response in text form, or why it could not be fetched. */
    private static void section(DumpArchive archive, String name, Callable<Message> fetch)
            throws IOException {
        String text;
        try {
            // Protobuf's toString gives the message in text format.
            text = fetch.call().toString();
        } catch (Exception e) {
            // The Callable may throw checked exceptions, so everything is caught here and turned
            // into the entry's text.
            text = "Not available: " + e + "\n";
        }
        archive.add(name, text);
    }

    private void finish(long id, File file, Integer ticketId) {
        // The upload runs outside the lock, so status queries are answered during the HTTP PUT;
        // there is no upload when no archive was created.
        Integer uploadCode = file == null ? null : DumpArchive.upload(file, ticketId);
        synchronized (this) {
            // A different id means a newer dump was started, and a status other than GENERATING
            // means cancel ran; either way this job's archive is discarded.
            if (id != supportDumpId || status != MGMTAPI.GetSupportDumpStatusResponse.Status.GENERATING) {
                // Cancelled meanwhile.
                if (file != null) {
                    file.delete();
                }
                return;
            }
            dumpFile = file;
            s3UploadResponseCode = uploadCode;
            // NOT_FOUND when creating the archive failed, so no file was ever made.
            status = file == null ? MGMTAPI.GetSupportDumpStatusResponse.Status.NOT_FOUND
                    : MGMTAPI.GetSupportDumpStatusResponse.Status.DONE;
        }
    }

    public synchronized long getSupportDumpId() {
        return supportDumpId;
    }

    public synchronized MGMTAPI.GetSupportDumpStatusResponse.Status getSupportDumpStatus() {
        return status;
    }

    public synchronized Integer getSupportTicketId() {
        return supportTicketId;
    }

    public synchronized Integer getS3UploadResponseCode() {
        return s3UploadResponseCode;
    }

    /** Stops the dump being written, or drops the one written. */
    public synchronized void cancel() {
        if (running != null) {
            // cancel(true) interrupts the worker, but the job still reaches finish, which finds
            // NOT_FOUND and deletes its own file.
            running.cancel(true);
        }
        deleteDump();
        status = MGMTAPI.GetSupportDumpStatusResponse.Status.NOT_FOUND;
    }

    /** The finished dump with this id, or null. */
    public synchronized File getSupportDumpFile(long dumpId) {
        // An old id, or a dump that is not DONE, gives null even if a file exists.
        return dumpId == supportDumpId && status == MGMTAPI.GetSupportDumpStatusResponse.Status.DONE
                ? dumpFile : null;
    }

    /**
     * Both callers hold the lock, so the file cannot be replaced between the check and the delete.
     */
    private void deleteDump() {
        if (dumpFile != null) {
            dumpFile.delete();
            dumpFile = null;
        }
    }
}
