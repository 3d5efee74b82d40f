/*
 * Keeps a Lucene index of the file metadata of one volume, fed by replication log batches, and
 * turns queries into the ids of matching files. onLogBatch hands each entry to indexLogEntry, and
 * only update entries change the index. Each of their records, in either of two index layouts, is
 * decoded into a document keyed by file id, which replaces any earlier document with that id.
 * Checkpoint entries also commit the writer. search refreshes a SearcherManager built on the same
 * IndexWriter, so documents added since the last commit are searchable too. The index lives on
 * disk under indexPath/volumeUuid or in a memory directory.
 */
package com.peldavik.metadata.lucene;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.index.IndexIds;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.ReplicaAddLogEntry;
import com.peldavik.b.f.log.ReplicaRemoveLogEntry;
import com.peldavik.b.f.log.SetComparatorLogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.b.f.replica.LogEntryListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocValuesFieldExistsQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexer implements LogEntryListener {

    /**
     * One query parser instance serves every indexer in the process.
     */
    private static final FileQueryParser queryParser = new FileQueryParser();

    private final String volumeUuid;

    private final IndexWriter indexWriter;
    private final SearcherManager searcherManager;

    private LuceneIndexer(Directory directory, String volumeUuid) throws IOException {
        this.volumeUuid = volumeUuid;
        IndexWriterConfig iwc = new IndexWriterConfig();
        // CREATE_OR_APPEND opens an index already in the directory and keeps its documents, or
        // creates a new one if none exists.
        iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);

        this.indexWriter = new IndexWriter(directory, iwc);
        // Built from the writer, the SearcherManager opens near-real-time readers that see
        // documents the writer has added but not yet committed; null selects the default searcher
        // factory.
        this.searcherManager = new SearcherManager(indexWriter, null);
    }

    public static LuceneIndexer openOnDisk(String indexPath, String volumeUuid) throws IOException {
        // Each volume gets its own subdirectory named by its uuid under indexPath.
        File indexDir = new File(indexPath, volumeUuid);
        Path indexFile = Paths.get(indexDir.getAbsolutePath());
        FSDirectory luceneIndexFolder = FSDirectory.open(indexFile);
        LuceneIndexer indexWriter = new LuceneIndexer(luceneIndexFolder, volumeUuid);
        Logging.logMessage(Logging.LEVEL_DEBUG, LuceneIndexer.class,"Created index writer for %s with path: %s", volumeUuid, indexFile.toString());
        return indexWriter;
    }

    public static LuceneIndexer openInMemory(String volumeUuid) throws IOException {
        ByteBuffersDirectory luceneIndexFolder = new ByteBuffersDirectory();
        LuceneIndexer indexWriter = new LuceneIndexer(luceneIndexFolder, volumeUuid);
        Logging.logMessage(Logging.LEVEL_DEBUG, LuceneIndexer.class,"Created index writer for %s in memory", volumeUuid);
        return indexWriter;
    }

    public void close() {
        assert indexWriter != null : "Tried to close indexWriter that was null";
        try {
            // By Lucene's default, closing the IndexWriter commits pending changes; a failure here
            // is only logged.
            this.indexWriter.close();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Error closing LuceneIndex for %s. Reason: %s", volumeUuid, e.getMessage());
        }
    }

    public LogEntryListener asIndexer() {
        return this;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    boolean refreshIfNeeded() throws IOException {
        // Returns true when a new searcher was opened, false when the current one was already up
        // to date.
        return searcherManager.maybeRefresh();
    }

    public List<Long> search(String queryString, int maxResultCount) throws IOException, QueryNodeException {
        // The refresh makes documents added since the last search visible to the searcher acquired
        // next.
        searcherManager.maybeRefresh();
        IndexSearcher searcher = searcherManager.acquire();

        List<Long> result;
        try {
            Query nameQuery = queryParser.parse(queryString);
            BooleanQuery.Builder boolQuery = new BooleanQuery.Builder();
            // The parsed query decides which documents match. Documents carrying
            // deletedAtSnapshotVersion doc values are excluded, and the SHOULD clause only adds to
            // the score without changing what matches.
            boolQuery.add(nameQuery, BooleanClause.Occur.MUST);
            boolQuery.add(new DocValuesFieldExistsQuery("deletedAtSnapshotVersion"), BooleanClause.Occur.MUST_NOT);
            boolQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD);

            TopDocs hits = searcher.search(boolQuery.build(), maxResultCount);
            // The capacity comes from totalHits, which may exceed maxResultCount; the loop below
            // adds at most maxResultCount ids, one per returned hit.
            result = new ArrayList<>((int) hits.totalHits.value);
            for (ScoreDoc scoreDoc : hits.scoreDocs) {
                Document document = searcher.doc(scoreDoc.doc);
                // The id comes from the stored "id" field, since the point field of the same name
                // cannot be read back from a hit.
                long fileId = Long.parseLong(document.get("id"));
                result.add(fileId);
            }
        } finally {
            // Releasing in finally returns the searcher reference even when parsing or searching
            // throws.
            searcherManager.release(searcher);
        }

        return result;
    }

    @Override
    public void onLogBatch(LogBatch logBatch) {
        // A failing entry is logged and the loop goes on with the next entry in the batch.
        for (LogEntry logEntry : logBatch.getRecords()) {
            try {
                indexLogEntry(logEntry);
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "LuceneIndexer for %s failed to handle logEntry. Reason: %s",
                        logBatch.getDbName(), e.getMessage());
            }
        }
    }

    @Override
    public void onError(String dbName, RPCHeader.ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "LuceneIndexer for %s failed to handle logEntry. Reason: %s",
                dbName, error);
    }

    /**
     * Converts a LogEntry into useful index actions. This either means indexing of file metadata (FMD) or not, depending on what kind of thing the passed LogEntry represents.
     * @param entry The LogEntry we wish to index.
     */
    void indexLogEntry(LogEntry entry) throws ErrorResponseException {
        assert indexWriter != null : "Can't handle a LogEntry before lucene index was created/opened";

        // Only UpdateLogEntry produces index changes; the other listed kinds are logged as
        // warnings, and any other kind passes silently.
        if (entry instanceof UpdateLogEntry) {
            indexFileEntries((UpdateLogEntry) entry);
        } else if (entry instanceof EpochChangeEntry) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpectaclty encountered EpochChangeLogEntry");
        } else if (entry instanceof ReplicaAddLogEntry) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpectaclty encountered ReplicaAddLogEntry");
        } else if (entry instanceof ReplicaRemoveLogEntry) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpectaclty encountered ReplicaRemoveLogEntry");
        } else if (entry instanceof SetComparatorLogEntry) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpectaclty encountered SetComparatorLogEntry");
        }
    }

    @SneakyThrows
    private void indexFileEntries(UpdateLogEntry entry) {
        List<Document> documents = Lists.newArrayList();
        for (IndexRecord2 record : entry.getRecords().getEntries()) {
            MRCDATAMODEL.FileMetadata fmd = null;
            ByteString filename = null;
            long pid = 0L;
            try {
                // In the first layout the value is a DirectoryTreeIndexEntry and the parent id and
                // name come from the record key. The second layout's FileIdIndexEntry supplies the
                // first name and the first parent id. Records of other index ids leave fmd null
                // and are skipped.
                if (IndexIds.isFirstLayoutKind(record.getIndexId())) {
                    MRCDATAMODEL.DirectoryTreeIndexEntry entry1 = MRCDATAMODEL.DirectoryTreeIndexEntry.parseFrom(record.getValue());
                    if (entry1.hasMetadata()) {
                        fmd = entry1.getMetadata();
                    }
                    pid = DirectoryTreeKeys.parentIdOf(record.getKey());
                    filename = DirectoryTreeKeys.nameOf(record.getKey());
                } else if (IndexIds.isSecondLayoutKind(record.getIndexId())) {
                    MRCDATAMODEL.FileIdIndexEntry entry2 = MRCDATAMODEL.FileIdIndexEntry.parseFrom(record.getValue());
                    if (entry2.hasMetadata()) {
                        fmd = entry2.getMetadata();
                    }
                    filename = entry2.getFileName(0);
                    pid = entry2.getParentId(0);
                }
            } catch (InvalidProtocolBufferException e) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
            }
            // Only records with metadata, a name and POSIX attributes become documents, because
            // the document is built from those attributes.
            if (fmd != null && filename != null && fmd.hasPosixAttrs()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "queued file %s with pid %d for indexing", filename, pid);
                Document luceneDoc = buildDocument(fmd, pid, filename);
                documents.add(luceneDoc);
            }
        }

        try {
            // Each document replaces any earlier document with the same file id; an IO failure
            // drops the remaining documents and is only logged.
            for (Document document : documents) {
                // getField returns the first "id" field, which is the StoredField holding the
                // file's POSIX id.
                long fileId = document.getField("id").numericValue().longValue();
                // The delete comes before the add because a delete applies to documents added
                // before it; in the other order the new document would be deleted too.
                indexWriter.deleteDocuments(LongPoint.newExactQuery("id", fileId));
                indexWriter.addDocument(document);
            }
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "indexed %d files", documents.size());
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to add documents to lucene index %s duo to IOException: %s", volumeUuid, e);
        }

        // The writer commits only on checkpoint entries, so between checkpoints added documents
        // are searchable but not yet durable. The commit is tried even when adding documents
        // failed.
        if (entry.isCheckpoint()) {
            try {
                indexWriter.commit();
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Created commit for lucene index %s", volumeUuid);
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to create commit for lucene index %s duo to IOException: %s", volumeUuid, e);
            }
        }
    }

    /**
     * Metadata attributes are indexed as point fields for exact and range queries, and names,
     * owner and group as untokenized strings. Only id and pid are stored, so they are the only
     * values a hit can return.
     */
    private Document buildDocument(MRCDATAMODEL.FileMetadata fmd, long pid, ByteString filename) {
        MRCDATAMODEL.PosixAttributes posixAttrs = fmd.getPosixAttrs();
        Document luceneDoc = new Document();
        luceneDoc.add(new StringField("fileName", filename.toStringUtf8(), Store.NO));
        luceneDoc.add(new StoredField("id", posixAttrs.getId()));
        luceneDoc.add(new LongPoint("id", posixAttrs.getId()));
        luceneDoc.add(new StringField("owner", posixAttrs.getOwner(), Store.NO));
        luceneDoc.add(new StringField("group", posixAttrs.getGroup(), Store.NO));
        luceneDoc.add(new IntPoint("mode", posixAttrs.getMode()));
        luceneDoc.add(new LongPoint("atime", posixAttrs.getAtime()));
        luceneDoc.add(new LongPoint("ctime", posixAttrs.getCtime()));
        luceneDoc.add(new LongPoint("mtime", posixAttrs.getMtime()));
        luceneDoc.add(new LongPoint("nlinks", posixAttrs.getNlinks()));
        luceneDoc.add(new LongPoint("crtime", posixAttrs.getCrtime()));
        luceneDoc.add(new StoredField("pid", pid));
        luceneDoc.add(new LongPoint("pid", pid));

        // search's MUST_NOT clause tests for the presence of this doc-values field.
        if (fmd.hasDeletedAtSnapshotVersion()) {
            luceneDoc.add(new SortedNumericDocValuesField("deletedAtSnapshotVersion", fmd.getDeletedAtSnapshotVersion()));
        }

        // size and allocated_bytes are added only when set, so range queries on them never match
        // documents without them.
        if (posixAttrs.hasSize()) {
            luceneDoc.add(new LongPoint("size", posixAttrs.getSize()));
        }
        if (posixAttrs.hasAllocatedBytes()) {
            luceneDoc.add(new LongPoint("allocated_bytes", posixAttrs.getAllocatedBytes()));
        }
        return luceneDoc;
    }

    @Override
    public String getIdentifier() {
        // Every instance returns the same identifier, whatever its volume.
        return "LuceneIndexer";
    }
}
