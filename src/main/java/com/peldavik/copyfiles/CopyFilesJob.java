/*
 * Drives an S3 listing as a loop of callbacks: start calls listPage, whose S3BucketListingTask
 * reports through PageCallback to handlePage, which feeds accepted objects to onEntry and calls
 * listPage again with the next token until none is left. Two sorted key sets, guarded by the job's
 * monitor, link the listing to updateCursor: handlePage adds each handed-out key to inProgress,
 * and updateCursor moves it to finished and derives the resume key. describeProgress reads the
 * same state under that monitor.
 */
package com.peldavik.copyfiles;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.ByteString;
import com.peldavik.copy.ListingPage;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.copy.S3BucketListingTask;
import com.peldavik.copy.S3ObjectEntry;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.maintenance.ContinuationCursor;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.RPC.UserCredentials;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the objects of an S3 bucket page by page (after the key a resumed task stopped at) and
 * hands each object the job's filters accept to the entry callback as a {@link FileEntry}; null
 * marks the end of the listing. Keeps the resume position: the last key below every object still
 * in progress.
 */
public class CopyFilesJob {
    private final HttpClient2 httpClient;
    private final RetryDispatcher dispatcher;
    private final UserCredentials credentials;
    private final AccessContext accessContext;
    private final COPYWORKER.CopyLocationS3Bucket bucket;
    private final List<Filter> filters;
    private final String prefix;
    private final String startAfter;
    private final boolean doNotFailOnModifiedFiles;
    private final Callback onEntry;

    /**
     * Keys handed to onEntry whose updateCursor call has not yet arrived, kept sorted so the
     * smallest is at hand.
     */
    private final TreeSet<String> inProgress = new TreeSet<>();
    /**
     * Done keys above the last stored cursor position; keys at or below it are dropped in
     * updateCursor.
     */
    private final TreeSet<String> finished = new TreeSet<>();
    /**
     * Counts every listed object, accepted or not; only describeProgress reads it and
     * lastListedKey.
     */
    private long listedObjects;
    private String lastListedKey;

    public CopyFilesJob(HttpClient2 httpClient, RetryDispatcher dispatcher, UserCredentials credentials,
            AccessContext accessContext, String bucketUrl, String accessKeyId, String accessKeySecret,
            List<Filter> filters, String prefix, String startAfter, boolean doNotFailOnModifiedFiles,
            Callback onEntry) {
        this.httpClient = httpClient;
        this.dispatcher = dispatcher;
        this.credentials = credentials;
        this.accessContext = accessContext;
        // The bucket message is built once here and handed to every page's listing task.
        this.bucket = COPYWORKER.CopyLocationS3Bucket.newBuilder()
                .setUrl(bucketUrl)
                .setAccessKeyId(accessKeyId)
                .setAccessKeySecret(accessKeySecret)
                .build();
        this.filters = filters;
        this.prefix = prefix;
        this.startAfter = startAfter;
        this.doNotFailOnModifiedFiles = doNotFailOnModifiedFiles;
        this.onEntry = onEntry;
    }

    public void start() {
        listPage(null);
    }

    final void listPage(String continuationToken) {
        // list-type=2 selects the S3 ListObjectsV2 form of the listing request.
        StringBuilder query = new StringBuilder("list-type=2");
        if (prefix != null && !prefix.isEmpty()) {
            query.append("&prefix=").append(encode(prefix));
        }
        // A continuation token takes precedence, so start-after is only sent on the first page;
        // later pages go on from the token.
        if (continuationToken != null) {
            query.append("&continuation-token=").append(encode(continuationToken));
        } else if (startAfter != null && !startAfter.isEmpty()) {
            query.append("&start-after=").append(encode(startAfter));
        }
        // The page or error comes back through PageCallback, which calls handlePage or fails
        // onEntry.
        new S3BucketListingTask(dispatcher, null, httpClient, accessContext,
                ByteString.copyFromUtf8(bucket.getUrl()), bucket, query.toString(), null,
                new PageCallback(this))
                .run();
    }

    /** Hands on the accepted objects of a page, then lists the next page or ends the listing. */
    final void handlePage(ListingPage page) {
        // One timestamp per page, so every object of the page is aged against the same moment.
        long nowS = Clock.currentTimeSeconds();
        for (S3ObjectEntry object : page.objects) {
            listedObjects++;
            lastListedKey = object.key;
            if (!accept(object, nowS)) {
                continue;
            }
            // The key is recorded before onEntry runs, so an updateCursor call caused by that
            // entry already finds it in progress.
            synchronized (this) {
                inProgress.add(object.key);
            }
            onEntry.onSuccess(new FileEntry(object.key, object.size, object.lastModified));
        }
        if (page.nextToken != null) {
            listPage(page.nextToken);
        } else {
            // Null tells the entry callback that the listing has ended.
            onEntry.onSuccess(null);
        }
    }

    /** Objects have no access time: LAST_ACCESS_AGE_S compares their modification age. */
    private boolean accept(S3ObjectEntry object, long nowS) {
        for (Filter filter : filters) {
            long value;
            switch (filter.getType()) {
                case LAST_ACCESS_AGE_S:
                case LAST_MODIFICATION_AGE_S:
                    // lastModified is in milliseconds; for example nowS 1000 and lastModified
                    // 400000 give an age of 600 seconds.
                    value = nowS - object.lastModified / 1000;
                    break;
                case CURRENT_FILE_SIZE:
                    value = object.size;
                    break;
                default:
                    // An unknown filter type throws out of handlePage, which stops the listing of
                    // this page.
                    throw new UnsupportedOperationException("Unknown type: " + filter);
            }
            // Filters are combined with AND: the first one that rejects the value rejects the
            // object.
            if (!FileLister.compare(value, filter.getValue(), filter.getOperator())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the object as done and moves the cursor to the last key below every object still in
     * progress, so a restarted task lists on after it.
     */
    public synchronized void updateCursor(FileEntry entry, ContinuationCursor cursor) {
        String key = entry.getObjectName().toStringUtf8();
        inProgress.remove(key);
        finished.add(key);
        // The resume key is the largest finished key below the smallest key in progress; for
        // example inProgress {c, e} and finished {a, b, d} give b, while with nothing in progress
        // the largest finished key is taken, and no finished key below the first in progress gives
        // null, leaving the cursor as it was.
        String safeKey = inProgress.isEmpty() ? finished.last() : finished.lower(inProgress.first());
        if (safeKey != null) {
            cursor.setPayload(ByteString.copyFromUtf8(safeKey));
            // Keys up to and including the stored key are covered by the cursor, so they are
            // removed and finished only holds keys above it.
            finished.headSet(safeKey, true).clear();
        }
    }

    public synchronized String describeProgress(boolean detailed) {
        String result = "Listed objects: " + listedObjects + ", in progress: " + inProgress.size() + "<br>\n";
        if (detailed) {
            // Keys come from the bucket listing, so they are HTML-escaped before going into the
            // markup.
            result += "Last listed key: " + escapeHtml(lastListedKey) + "<br>\n";
            for (String key : inProgress) {
                result += escapeHtml(key) + "<br>\n";
            }
        }
        return result;
    }

    private static String escapeHtml(String value) {
        return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
    }

    /**
     * UTF-8 is always supported by the platform, so the checked exception is only rethrown for
     * form.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Receives one parsed listing page. */
    static class PageCallback extends Callback<ListingPage, ErrorResponse> {
        final CopyFilesJob job;

        PageCallback(CopyFilesJob job) {
            this.job = job;
        }

        @Override
        public void handle(ListingPage page) {
            job.handlePage(page);
        }

        @Override
        public void onError(ErrorResponse error) {
            // A failed page ends the listing by failing the entry callback; no further page is
            // requested.
            job.onEntry.onFailure(error);
        }
    }
}
