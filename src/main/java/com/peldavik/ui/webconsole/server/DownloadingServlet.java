/*
 * Serves file downloads to logged-in web console users over GET only. doGet finds the UserSession
 * in the existing HTTP session, makes the user's credentials the RPC delegation for the whole
 * request, and dispatches on the request parameter. The request goes to one of three kinds of
 * output: a support dump file copied to the response, plain-text error items for one task or its
 * subtasks, or CSV reports streamed by a query object that writes straight into the response
 * output stream. Failures set a status before throwing, the shared catch sends that status as an
 * error, and the output stream is always closed at the end.
 */
package com.peldavik.ui.webconsole.server;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.api.ManagementSession;
import com.peldavik.common.queryengine.FileErrorListQuery;
import com.peldavik.common.queryengine.FileFailureDomainListQuery;
import com.peldavik.common.queryengine.QueryQueue;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.ui.webconsole.shared.DownloadURL;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * This servlet is used for downloading support dumps, task error item lists and file reports to a user's
 * file system, according to the specification in DownloadURL.
 *
 */
public class DownloadingServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Formats the current time as year, month and day, a hyphen, then 24-hour hour, minute and
     * second, so the generated file names sort in time order.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * How often, in milliseconds, the request thread checks whether a report query has finished
     * writing.
     */
    private static final long QUERY_CHECK_PERIOD_MS = 500;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST gets a 400 response and no download.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request for download only responds to GET requests");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Passing false means no new session is created, so a request without an existing session
        // falls through to the 401 branch.
        HttpSession currSession = request.getSession(false);
        UserSession userSession;
        // The UserSession is assigned inside the condition, so the 401 branch covers both a
        // missing session and a session with no console user attached.
        if (currSession != null && (userSession = (UserSession) currSession.getAttribute(XssuiServiceImpl.USER_SESSION_ATTR)) != null) {
            // RPC calls made inside this block carry the logged-in user's credentials, and the
            // delegation ends when the scope closes.
            try (RpcControl.Scope closeable = RpcControl.withDelegation(userSession.getAuthenticatedUser().getUserCredentials())) {
                // The status is set before throwing because the catch below reuses
                // response.getStatus() as the error code.
                if (Strings.isNullOrEmpty(request.getParameter(DownloadURL.Query.REQUEST.getValue()))) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    throw new ServletException("Bad request: Request parameter is missing");
                }
                ManagementSession managementSession = userSession.getMgmtSession();
                // The value is upper-cased before the enum lookup, so "task" and "TASK" both
                // match. An unknown name throws IllegalArgumentException, which the catch below
                // handles.
                switch (DownloadURL.RequestType.valueOf(request.getParameter(DownloadURL.Query.REQUEST.getValue()).toUpperCase())) {
                    case SUPPORT_DUMP:
                        // For support dumps the TARGET parameter carries the numeric dump id.
                        // Long.parseLong also throws NumberFormatException on a null value, so a
                        // missing id is reported the same way as a malformed one.
                        String unparsed = request.getParameter(DownloadURL.Query.TARGET.getValue());
                        try {
                            long dumpId = Long.parseLong(unparsed);
                            processSupportRequest(managementSession, dumpId, response);
                        } catch (NumberFormatException ex) {
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            throw new ServletException("Bad request: dump id should be given as an integer");
                        }
                        break;
                    case TASK:
                        processTaskRequest(managementSession, response, request);
                        break;
                    case DOWNLOAD_FILE_ERROR_LIST_FOR_VOLUME:
                        String volumeUuidString = request.getParameter(DownloadURL.Query.UUID.getValue());
                        if (Strings.isNullOrEmpty(volumeUuidString)) {
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            throw new ServletException("Bad request: volume uuid parameter is missing");
                        }

                        // Headers must be set before anything is written, because the query writes
                        // CSV rows into the same stream.
                        response.setHeader("Content-Disposition", "attachment; filename=file-error-report-volume-"
                                + volumeUuidString + "-" + LocalDateTime.now().format(DATE_FORMAT) + ".csv");
                        response.setContentType("application/x-download");
                        // The volume id is passed and the tenant slot is left null, so the query
                        // lists file errors for this volume only.
                        FileErrorListQuery fileErrorListQuery = new FileErrorListQuery(userSession.getMgmtSession().getChannelFactory(),
                                new QueryQueue(), volumeUuidString, null, response.getOutputStream());
                        // Flushing commits the status and headers before the query starts writing.
                        // After this point the response status can no longer change.
                        response.getOutputStream().flush();
                        // runQuery only starts the work. The polling loop keeps doGet from
                        // reaching the finally block, which closes the output stream, until the
                        // query reports it is finished.
                        fileErrorListQuery.runQuery();
                        while (!fileErrorListQuery.isFinished()) {
                            Thread.sleep(QUERY_CHECK_PERIOD_MS);
                        }
                        break;
                    case DOWNLOAD_FILE_LIST_FOR_VOLUME_BY_FAILURE_DOMAIN:
                        String volumeUuidForListString = request.getParameter(DownloadURL.Query.UUID.getValue());
                        String failureDomainString = request.getParameter(DownloadURL.Query.TARGET.getValue());
                        if (Strings.isNullOrEmpty(volumeUuidForListString)) {
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            throw new ServletException("Bad request: volume uuid parameter is missing");
                        }
                        // An absent failure domain is passed on as null. Any value given must name
                        // a MGMTAPI.FailureDomainType after upper-casing, or the request fails
                        // before any header is written.
                        if (!Strings.isNullOrEmpty(failureDomainString)) {
                            failureDomainString = failureDomainString.toUpperCase();
                            try {
                                MGMTAPI.FailureDomainType.valueOf(failureDomainString);
                            } catch (Exception e) {
                                throw new ServletException("Bad request: invalid failure domain type parameter: " + failureDomainString);
                            }
                        }

                        // A null failure domain appears as DISK in the file name only; the query
                        // itself still receives null. An empty parameter skips validation and
                        // stays empty, so only an absent parameter produces the DISK label.
                        response.setHeader("Content-Disposition", "attachment; filename=file-failure-domain-report-volume-"
                                + volumeUuidForListString + "-fd-" + (failureDomainString == null ? "DISK" : failureDomainString) + "-"
                                + LocalDateTime.now().format(DATE_FORMAT) + ".csv");
                        response.setContentType("application/x-download");
                        // The argument order mirrors the error-list query: volume id, then a null
                        // tenant, then the validated domain and the output stream.
                        FileFailureDomainListQuery fileFailureDomainListQuery = new FileFailureDomainListQuery(userSession.getMgmtSession().getChannelFactory(),
                                new QueryQueue(), volumeUuidForListString, null, failureDomainString, response.getOutputStream());
                        response.getOutputStream().flush();
                        fileFailureDomainListQuery.runQuery();
                        while (!fileFailureDomainListQuery.isFinished()) {
                            Thread.sleep(QUERY_CHECK_PERIOD_MS);
                        }
                        break;
                    case DOWNLOAD_FILE_ERROR_LIST_FOR_TENANT:
                        String tenantIdString = request.getParameter(DownloadURL.Query.UUID.getValue());
                        if (Strings.isNullOrEmpty(tenantIdString)) {
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            throw new ServletException("Bad request: tenant ID parameter is missing");
                        }

                        response.setHeader("Content-Disposition", "attachment; filename=file-error-report-tenant-" + tenantIdString + "-"
                                + LocalDateTime.now().format(DATE_FORMAT) + ".csv");
                        response.setContentType("application/x-download");
                        FileErrorListQuery fileErrorListQueryForTenant = new FileErrorListQuery(userSession.getMgmtSession().getChannelFactory(),
                                new QueryQueue(), null, tenantIdString, response.getOutputStream());
                        response.getOutputStream().flush();
                        fileErrorListQueryForTenant.runQuery();
                        while (!fileErrorListQueryForTenant.isFinished()) {
                            Thread.sleep(QUERY_CHECK_PERIOD_MS);
                        }
                        break;
                    case DOWNLOAD_FILE_LIST_FOR_TENANT_BY_FAILURE_DOMAIN:
                        String tenantIdForListString = request.getParameter(DownloadURL.Query.UUID.getValue());
                        // This reuses the failureDomainString variable declared in the earlier
                        // case, since all cases of a switch share one scope.
                        failureDomainString = request.getParameter(DownloadURL.Query.TARGET.getValue());
                        if (Strings.isNullOrEmpty(tenantIdForListString)) {
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            throw new ServletException("Bad request: tenant ID parameter is missing");
                        }
                        if (!Strings.isNullOrEmpty(failureDomainString)) {
                            failureDomainString = failureDomainString.toUpperCase();
                            try {
                                MGMTAPI.FailureDomainType.valueOf(failureDomainString);
                            } catch (Exception e) {
                                throw new ServletException("Bad request: invalid failure domain type parameter: " + failureDomainString);
                            }
                        }

                        response.setHeader("Content-Disposition", "attachment; filename=file-failure-domain-report-tenant-"
                                + tenantIdForListString + "-fd-" + (failureDomainString == null ? "DISK" : failureDomainString) + "-"
                                + LocalDateTime.now().format(DATE_FORMAT) + ".csv");
                        response.setContentType("application/x-download");
                        // Here the volume slot is null and the tenant id is filled, which scopes
                        // the report to the tenant.
                        FileFailureDomainListQuery fileFailureDomainListQueryForTenant = new FileFailureDomainListQuery(userSession.getMgmtSession().getChannelFactory(),
                                new QueryQueue(), null, tenantIdForListString, failureDomainString, response.getOutputStream());
                        response.getOutputStream().flush();
                        fileFailureDomainListQueryForTenant.runQuery();
                        while (!fileFailureDomainListQueryForTenant.isFinished()) {
                            Thread.sleep(QUERY_CHECK_PERIOD_MS);
                        }
                        break;
                    case DOWNLOAD_FILE_ERROR_LIST_FOR_DEVICE:
                        long deviceId;
                        try {
                            // Device ids must be numeric. A missing parameter also fails parseLong
                            // and becomes a 400.
                            deviceId = Long.parseLong(request.getParameter(DownloadURL.Query.UUID.getValue()));
                        } catch (NumberFormatException e) {
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            throw new ServletException("Bad request: invalid device ID parameter");
                        }

                        response.setHeader("Content-Disposition", "attachment; filename=file-error-report-device-" + deviceId + "-"
                                + LocalDateTime.now().format(DATE_FORMAT) + ".csv");
                        response.setContentType("application/x-download");
                        FileErrorListQuery fileErrorListQueryForDevice = new FileErrorListQuery(userSession.getMgmtSession().getChannelFactory(),
                                new QueryQueue(), deviceId, response.getOutputStream());
                        response.getOutputStream().flush();
                        fileErrorListQueryForDevice.runQuery();
                        while (!fileErrorListQueryForDevice.isFinished()) {
                            Thread.sleep(QUERY_CHECK_PERIOD_MS);
                        }
                        break;
                    default:
                        // Only reached for a RequestType constant that has no case above.
                        throw new IllegalStateException("Unknown request type: "
                                + request.getParameter(DownloadURL.Query.REQUEST.getValue()));
                }
            } catch (Exception e) {
                // RPC failures are logged as a message only, while other exceptions are logged
                // with their full stack trace.
                if (e instanceof PBRPCException) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, e.getMessage());
                } else {
                    Logging.logError(Logging.LEVEL_WARN, this, e);
                }

                // The error code is whatever status was set just before the throw. The message is
                // the exception's own text.
                response.sendError(response.getStatus(), e.getMessage());
            } finally {
                // Runs on success and on failure alike, closing the stream that the query writers
                // and the task text were written to.
                response.getOutputStream().close();
            }
        } else {
            // Reached when there is no session or the session holds no console user.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized: Please make sure you are logged in into "
                    + "the Peldavik Webconsole.");
        }
    }

    /**
     * Looks up either one task or all children of a supertask, renders their error items as text,
     * and sends the result as a .txt attachment. Validation failures set a status and throw
     * ServletException to doGet. IOException is logged here and not rethrown.
     */
    private void processTaskRequest(ManagementSession mgmtSession, HttpServletResponse response, HttpServletRequest request) throws ServletException {
        if (Strings.isNullOrEmpty(request.getParameter(DownloadURL.Query.UUID.getValue()))) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new ServletException("Bad request: Download was requested for illegal task ID "
                    + request.getParameter(DownloadURL.Query.UUID.getValue()));
        }

        // TARGET selects whether the id names a single subtask or a parent whose children are
        // fetched; its upper-cased value must match a TaskTargetType constant.
        DownloadURL.TaskTargetType targetType = DownloadURL.TaskTargetType.valueOf(request.getParameter(DownloadURL.Query.TARGET.getValue()).toUpperCase());
        //The task uuid can contain a '+' which would be dropped and replaced by a ' ' in the passed string if not repaired.
        String taskId = request.getParameter(DownloadURL.Query.UUID.getValue()).replaceAll(" ", "+");
        MGMTAPI.GetTaskListRequest.Builder req = MGMTAPI.GetTaskListRequest.newBuilder();
        // For supertasks the id goes into the parent-task filter, so the reply holds its subtasks.
        // Otherwise the id is sent as a one-element task-id list.
        if (targetType == DownloadURL.TaskTargetType.SUPERTASK_ERROR_ITEMS) {
            req.setByParentTaskId(taskId);
        } else {
            req.addAllTaskId(Lists.newArrayList(taskId));
        }
        try {
            List<MGMTAPI.TaskInfo> taskInfos = mgmtSession.getTasks(req.build());
            // A null or empty reply means there is nothing to render, and it is reported as a
            // server error rather than an empty file.
            if (taskInfos == null || taskInfos.isEmpty()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw new IllegalStateException("No data could be retrieved for requested task " + taskId);
            }
            String dataText = "";
            switch (targetType) {
                case SUBTASK_ERROR_ITEMS:
                    // Only the first returned task is rendered, matching the single id that was
                    // requested.
                    dataText = getTextWithErrorItems(taskInfos.get(0));
                    break;
                case SUPERTASK_ERROR_ITEMS:
                    // Each subtask's text is appended in reply order. Subtasks with no error
                    // details add an empty string, so they leave no trace in the file.
                    for (MGMTAPI.TaskInfo info : taskInfos) {
                        dataText = dataText.concat(getTextWithErrorItems(info));
                    }
                    break;
                default:
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    throw new IllegalStateException("Unknown task target type: "
                            + DownloadURL.TaskTargetType.valueOf(
                                    request.getParameter(DownloadURL.Query.TARGET.getValue()).toUpperCase()));
            }
            // The length header counts bytes of the UTF-8 encoding, not characters; for example,
            // "é" is one character but two bytes.
            byte[] content = dataText.getBytes("UTF-8");
            // The file name is the raw TARGET parameter joined directly to the timestamp with no
            // separator, followed by .txt.
            response.setHeader("Content-Disposition", "attachment; filename="
                    + request.getParameter(DownloadURL.Query.TARGET.getValue()) + LocalDateTime.now().format(DATE_FORMAT) + ".txt");
            response.setContentType("application/x-download");
            response.setContentLength(content.length);
            response.getOutputStream().write(content);
        } catch (IOException e) {
            Logging.logError(Logging.LEVEL_WARN, this, e);
        }
    }

    private void processSupportRequest(ManagementSession mgmtSession, long dumpId, HttpServletResponse response)
            throws IOException, ServletException {
        // The management session resolves the dump id to a local file. A null result or a file
        // that does not exist leads to a 404.
        File file = mgmtSession.getSupportDumpFile(dumpId);
        if (file != null && file.exists()) {
            // The servlet container guesses the MIME type from the file name. Unknown types fall
            // back to generic binary.
            String mime = getServletContext().getMimeType(file.getPath());
            if (mime == null) {
                mime = "application/octet-stream";
            }

            response.setContentType(mime);
            response.setContentLength((int) file.length());
            // The dump's own file name is quoted in the header so that names containing spaces
            // survive.
            response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", file.getName()));

            // The file is copied in 4096-byte chunks, writing only the bytesRead filled by each
            // read, so the final short chunk is not padded.
            FileInputStream inputStream = new FileInputStream(file);
            ServletOutputStream outStream = response.getOutputStream();
            try {
                // Copy the file to the response output stream
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                }
            } finally {
                // Both streams are closed even if a read or write throws; doGet's finally later
                // closes the output stream again.
                inputStream.close();
                outStream.close();
            }
        } else {
            // Setting 404 before throwing lets doGet's catch report that status.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            throw new ServletException("File not found: Support dump for given id is not found");
        }
    }

    /**
     * Renders one task's error details as text, returning an empty string when the task has none.
     * The output is a Task-ID line, then for each detail a description framed by dashed lines with
     * one item per line, then two blank lines to separate it from the next task.
     */
    private static String getTextWithErrorItems(MGMTAPI.TaskInfo taskInfo) {
        String resultTxt = "";
        if (taskInfo.getErrorDetailsCount() > 0) {
            resultTxt = "Task-ID: " + taskInfo.getTaskId() + "\n";
            for (MGMTAPI.TaskInfo.ErrorDetails details : taskInfo.getErrorDetailsList()) {
                String tableHeader = "\n-------------------------------------------------------------\n"
                        + details.getDescription()
                        + "\n-------------------------------------------------------------\n";
                resultTxt = resultTxt.concat(generateText(tableHeader, details.getItemList()));
            }
            //add trailing linefeeds to separate the text of consecutive tasks
            resultTxt = resultTxt.concat("\n\n");
        }
        return resultTxt;
    }

    /**
     * Appends each item and a newline to the header. For example, header "H" with items ["a", "b"]
     * yields "Ha\nb\n". A null or empty list returns the header alone.
     */
    private static String generateText(String headerText, List<String> items) {
        String text = headerText;
        if (items != null && !items.isEmpty()) {
            for (String item : items) {
                text += item + "\n";
            }
        }
        return text;
    }
}
