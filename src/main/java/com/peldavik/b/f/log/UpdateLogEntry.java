/*
 * Log entry carrying a batch of index record updates, optional extra records and a checkpoint
 * flag. It is built either from a BatchUpdate on the write side or decoded from a
 * DBDATAMODEL.LogEntry proto through buildRecords. Serialization runs in two steps:
 * addPayloadField builds an UpdateLogRecord into a SerializedMessageBuilder exactly once, and
 * appendRecord may add further record fields to it. prepareMessageFields then turns the builder
 * into a ByteString and adds it as field 4 of the outer message. clearSubclassState frees the
 * builder, and it also runs when that conversion fails.
 */
package com.peldavik.b.f.log;

import com.google.protobuf.ByteString;
import com.peldavik.database2.DatabaseSnapshot;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database.transaction.BatchKey;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.SerializedMessageBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateLogEntry extends LogEntry {
  /**
   * Caps describe output; because of the post-increment check, up to 16 records are printed before
   * the suppression note.
   */
  private static final int MAX_SHOWN_RECORDS = 15;

  private final BatchUpdate records;
  private final boolean checkpoint;

  /**
   * Null until the first addExtraRecord call, and the decoding constructor never sets it, so
   * readers must handle null.
   */
  private List extraRecords;
  /**
   * Set only on checkpoint entries, which is asserted, and handed out once by takePendingCallback.
   */
  private Callback pendingCallback;
  /**
   * Null until setSnapshot is called; setSnapshot asserts a non-null value.
   */
  private DatabaseSnapshot position;

  /**
   * Created only by addPayloadField; appendRecord and prepareMessageFields assert that it exists.
   */
  private SerializedMessageBuilder payloadBuilder;
  private ByteString payload;

  public UpdateLogEntry(String dbName, long query, BatchUpdate records, boolean checkpoint) {
    this(dbName, query, records, checkpoint, null);
  }

  public UpdateLogEntry(String dbName, BatchUpdate records, boolean checkpoint) {
    // -1 is the query value used when the caller supplies none.
    this(dbName, -1L, records, checkpoint, null);
  }

  public UpdateLogEntry(String dbName, BatchUpdate records) {
    this(dbName, -1L, records, false, null);
  }

  private UpdateLogEntry(String dbName, long query, BatchUpdate records, boolean checkpoint,
    List extraRecords) {
    super(dbName, query);
    this.records = records;
    this.checkpoint = checkpoint;
    this.extraRecords = extraRecords;
  }

  protected UpdateLogEntry(DBDATAMODEL.LogEntry entry) {
    super(entry);
    DBDATAMODEL.UpdateLogRecord updateRecord = entry.getUpdateRecord();
    this.records = buildRecords(updateRecord);
    this.checkpoint = updateRecord.getCheckpoint();
  }

  private static BatchUpdate buildRecords(DBDATAMODEL.UpdateLogRecord updateRecord) {
    final BatchUpdate batch = new BatchUpdate();
    for (DBDATAMODEL.Record record : updateRecord.getRecordsList()) {
      // A record without a value is passed on as a null value; the fourth argument is always null
      // here.
      batch.writeEntries(record.getIndexNo(), record.getKey().toByteArray(),
        record.hasValue() ? record.getValue().toByteArray() : null, null,
        record.getRecordAnnotationList());
    }
    return batch;
  }

  public BatchUpdate getRecords() {
    return records;
  }

  /**
   * Adds an extra record that is serialized after the update records.
   */
  public void addExtraRecord(IndexRecord2 rec) {
    if (extraRecords == null) {
      extraRecords = new ArrayList();
    }
    extraRecords.add(rec);
  }

  public List getExtraRecords() {
    return extraRecords;
  }

  /**
   * Returns true if a checkpoint is to be created at this entry.
   */
  public boolean isCheckpoint() {
    return checkpoint;
  }

  public void setReplicationCallback(Callback callback) {
    assert checkpoint;
    this.pendingCallback = callback;
  }

  public Callback takePendingCallback() {
    // Returns the callback and clears it, so a second call returns null.
    assert pendingCallback == null || checkpoint;
    Callback res = pendingCallback;
    pendingCallback = null;
    return res;
  }

  public DatabaseSnapshot getPosition() {
    return position;
  }

  public void setSnapshot(DatabaseSnapshot position) {
    assert position != null;
    this.position = position;
  }

  @Override
  public LogEntryType getEntryType() {
    return LogEntryType.UPDATE;
  }

  @Override
  public boolean isIncomplete() {
    // Only checkpoint entries count as complete.
    return !checkpoint;
  }

  @Override
  public String describe() {
    final StringBuilder result = new StringBuilder();

    result.append(super.describe());
    result.append(", createCheckpoint: ");
    result.append(checkpoint);

    result.append(", update: ");

    // A null batch is printed as "null".
    if (records == null) {
      result.append(records);
    } else {
      int suppressedCount = 0;
      for (Object o : records.getEntries()) {
        IndexRecord2 r = (IndexRecord2) o;

        result.append("[ ");
        result.append(new BatchKey(r.getIndexId(), r.getKey()));
        result.append(" -> ");
        // Values longer than 10 bytes are shown only by length, e.g. a 32-byte value prints as
        // "32b"; shorter or null values print through Arrays.toString.
        if ((r.getValue() != null) && (r.getValue().length > 10)) {
          result.append(r.getValue().length + "b");
        } else {
          result.append(Arrays.toString(r.getValue()));
        }
        result.append(" ] ");
        // With 20 entries, the check is true on the 16th one (count 15 before the increment, 16
        // after), so 16 records print, followed by "further 4 records suppressed".
        if (suppressedCount++ == MAX_SHOWN_RECORDS) {
          result.append("(further " + (records.getEntries().size() - suppressedCount) + " records suppressed)");
          break;
        }
      }
    }
    return result.toString();
  }

  public String toString() {
    // Unlike describe, this prints the whole batch through its own toString, with no cap.
    return super.toString() + ", createCheckpoint: " + checkpoint + ", update: " + records;
  }

  @Override
  protected void addPayloadField() {
    DBDATAMODEL.UpdateLogRecord.Builder builder = DBDATAMODEL.UpdateLogRecord.newBuilder()
      .setCheckpoint(checkpoint);

    if (records != null) {
      for (Object o : records.getEntries()) {
        IndexRecord2 r = (IndexRecord2) o;

        builder.addRecords(r.toProto());
      }

      // Extra records are written after the batch records, and only inside the non-null records
      // branch.
      if (extraRecords != null) {
        for (Object o : extraRecords) {
          IndexRecord2 r = (IndexRecord2) o;
          assert r.getKey() != null : "Missing key: " + r;
          builder.addRecords(r.toProto());
        }
      }
    }

    // The assertion runs after the proto is built but before the builder is replaced, so a second
    // call trips it rather than leaking the first builder.
    assert payloadBuilder == null : "Must not repeatedly call preparePayload.";
    payloadBuilder = new SerializedMessageBuilder(new ReusableBufferOutputStream());
    payloadBuilder.addFields(builder.build());
  }

  public void appendRecord(DBDATAMODEL.Record record) throws IOException {
    assert payloadBuilder != null : "Missing call to toPreparedPayload.";
    // Adds the record as field 1 to the already-started payload, so it follows everything
    // addPayloadField wrote.
    payloadBuilder.addField(1, record);
  }

  @Override
  public void prepareMessageFields() throws IOException {
    // payloadBuffers and serializedBuffers come from LogEntry; if any of the three is set, the
    // message fields are kept as they are.
    if (payload != null || payloadBuffers != null || serializedBuffers != null) {
      // Fields already set.
      return;
    }

    assert payloadBuilder != null : "Missing call to preparePayload.";
    try {
      payload = payloadBuilder.toByteString();
      messageBuilder.addField(4, payload);
    } catch (IOException e) {
      // Frees the builder and drops the payload before rethrowing, so a failed entry keeps no
      // half-built serialization state.
      clearSubclassState();
      throw e;
    }
  }

  @Override
  protected void clearSubclassState() {
    if (payloadBuilder != null) {
      // Frees the builder's buffer before the reference is dropped.
      payloadBuilder.free();
    }
    payloadBuilder = null;
    payload = null;
  }
}
