package com.peldavik.b.f.log;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.IntValueParser;
import com.peldavik.proto.LongValueParser;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.collect.Lists;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.DiscardUnknownFieldsParser;
import com.google.protobuf.Parser;
import com.google.protobuf.TextFormat;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.foundation.Checksums;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.SerializedMessageBuilder;
import com.peldavik.util.Codec;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Represents a single log entry.
 *
 */
public abstract class LogEntry implements Comparable {

    /**
     * Counted each time checkFrameSize rejects a frame above MAX_FRAME_SIZE, both when payloads
     * are pre-serialized and when an LSN buffer is appended.
     */
    private static final Counter3 frameSizeTooLargeCounter = new Counter3("/db/update/frame_size_too_large", Metrics.MetricDescription.Unit.NO_UNIT,
            "Counter for update log entry rejects because of a too large frame size.");

    /**
     * Upper bucket bounds in bytes. Frames may grow to MAX_FRAME_SIZE (8 MiB), so everything above
     * 512 KiB falls into the last bucket.
     */
    private static long[] frameSizeBuckets = {0,
        16, 32, 64, 128, 256, 512,
        1024, 4 * 1024, 8 * 1024, 16 * 1024, 32 * 1024, 64 * 1024, 128 * 1024, 512 * 1024};
    private static final Histogram serializedFrameSizes
            = new Histogram("/db/log/serialized_log_entry_frame_sizes",
                    "Sizes of serialized log entry frames", frameSizeBuckets, Metrics.MetricDescription.Unit.NO_UNIT);

    /**
     * Unknown fields are dropped while parsing, so records carrying fields this code does not know
     * still deserialize.
     */
    private static final Parser logEntryParser = DiscardUnknownFieldsParser.wrap(DBDATAMODEL.LogEntry.parser());

    /**
     * Reads field 1, then its nested field 1, straight from the encoded bytes, so readLsn gets the
     * epoch without parsing the whole message.
     */
    private static final IntValueParser.GetValue epochParser = new IntValueParser.GetValue(true, 1, 1);

    /**
     * Reads field 2 straight from the encoded bytes. readLsn treats a missing value (-1) as a
     * corrupt record.
     */
    private static final LongValueParser.GetValue sequenceNoParser = new LongValueParser.GetValue(true, 2);

    protected LogSequenceNumber lsn;
    /** LSN of the entry in the database where it was originally created. */
    protected LogSequenceNumber sourceLsn;
    /**
     * True when the source LSN has been initialized, false otherwise. Note:
     * source LSN can be null even if this property is true.
     */
    protected boolean sourceLsnAssigned;
    /** UUID of the database the log record belongs to, if specified. */
    protected String databaseId;

    /**
     * NO_DEVICE_ID (-1) means "not set". In that case field 12 is not written and describe()
     * leaves the device out.
     */
    protected final long primaryDeviceId;

    /** For an entry which is serialized or deserializable. */
    protected List serializedBuffers;

    /**
     * Lifecycle: messageBuilder, then payloadBuffers, then serializedBuffers. Once a later stage
     * exists, prepareMessage and preSerializePayload return at once, and free() releases only the
     * latest stage present.
     */
    protected SerializedMessageBuilder messageBuilder;
    /**
     * Includes the LSN buffer appended by assignLsn. buildFrame places these buffers between the
     * header and the footer.
     */
    protected List payloadBuffers;

    /**
     * Stores the size of the log entry after the serialization. Is accurate
     * only if the log entry is going to be serialized.
     */
    protected int serializedSize;

    /**
     * Mask for the frame length in the frame header. The upper bits hold flags.
     */
    private static final int FRAME_LENGTH_MASK = 16777215;
    /** The maximum log entry frame size. */
    public static final int MAX_FRAME_SIZE = 8388608;

    /**
     * Flag in the frame header marking a checksum computed with the native CRC.
     */
    private static final int CRC_NATIVE_FLAG = 16777216;

    /** Whether new frames use the native CRC. */
    static boolean useNativeCrc = true;
    /**
     * Length word plus CRC word at the front of a frame. A further INT_SIZE length word closes the
     * frame.
     */
    protected static final int HEADER_LENGTH = 2 * Integer.BYTES;
    protected static final int INT_SIZE = Integer.BYTES;
    /**
     * Room for the length-delimited field 1 holding the encoded LSN.
     */
    static final int LSN_BUFFER_SIZE = 32;

    public static final String TRUNCATE_TYPE = "truncate";
    public static long NO_DEVICE_ID = -1;

    protected LogEntry(String databaseUuid, long primaryDeviceId)
    {
        this.databaseId = databaseUuid;
        this.primaryDeviceId = primaryDeviceId;
        messageBuilder = null;
        serializedBuffers = null;
        serializedSize = 0;
    }

    protected LogEntry(DBDATAMODEL.LogEntry logEntry)
    {
        databaseId = null;
        primaryDeviceId = logEntry.hasPrimaryDeviceId()
                ? logEntry.getPrimaryDeviceId() : NO_DEVICE_ID;
        messageBuilder = null;
        serializedBuffers = null;
        serializedSize = 0;

        lsn = new LogSequenceNumber(logEntry.getLogSequenceNumber().getEpochNo(),
                logEntry.getLogSequenceNumber().getSequenceNo());
        if (logEntry.hasSourceLogSequenceNumber()) {
            sourceLsnAssigned = true;
            sourceLsn = new LogSequenceNumber(logEntry.getSourceLogSequenceNumber().getEpochNo(),
                    logEntry.getSourceLogSequenceNumber().getSequenceNo());
        }
    }

    /**
     * Returns the type of this log entry.
     */
    public abstract LogEntryType getEntryType();

    /**
     * Sets the log sequence number. This is called from the database.
     */
    public synchronized void setLsn(LogSequenceNumber lsn)
    {
        // Changing the LSN after serialization would leave the frame holding the old LSN.
        assert (serializedBuffers == null) : "Cannot set an LSN on log entry "
                + this + ", which has already been serialized.";
        this.lsn = lsn;
    }

    /**
     * Appends field 1 to payloads that were already serialized, so the message need not be built
     * again. Protobuf accepts the field after the others.
     */
    @SneakyThrows
    public synchronized void assignLsn(LogSequenceNumber lsn)
    {
        assert (serializedBuffers == null) : "Cannot set an LSN on log entry "
                + this + ", which has already been serialized.";
        // preSerializePayload must have run first. The LSN is added as an extra payload buffer.
        assert payloadBuffers != null;
        assert (this.lsn == null || this.lsn.equals(lsn)) :
                "An LSN has already been assigned to log record " + this + " != " + lsn;

        this.lsn = lsn;
        ReusableBuffer lsnBuffer = BufferPool.allocate(LSN_BUFFER_SIZE);
        // Once the buffer is in payloadBuffers, the entry owns it. The finally block frees it only
        // if it was never added.
        boolean bufferAdded = false;

        CodedOutputStream lsnOut = CodedOutputStream.newInstance(lsnBuffer.getBuffer());
        try {
            lsnOut.writeMessage(1, lsn.toProto());
            lsnOut.flush();
            lsnBuffer.flip();
            payloadBuffers.add(lsnBuffer);
            bufferAdded = true;
            // Account for the new buffer. Adjust the size.
            serializedSize += lsnBuffer.remaining();
            // This can throw after the buffer has been added. The entry then still owns the
            // buffer, and serializedSize already counts it.
            checkFrameSize(serializedSize);
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
        } finally {
            if (!bufferAdded)
                BufferPool.free(lsnBuffer);
        }
    }

    /**
     * Returns the log sequence number.
     */
    public LogSequenceNumber getLsn() { return lsn; }

    /** True when this entry lies after the given position. */
    public boolean isAfter(LogSequenceNumber other) { return lsn.compareWith(other) > 0; }

    /**
     * Sets the source log sequence number.
     */
    public void setSourceLsn(LogSequenceNumber sourceLsn)
    {
        // The source LSN goes into the message only at build time, so it must be set before any
        // LSN is.
        assert (lsn == null);
        sourceLsnAssigned = true;
        this.sourceLsn = sourceLsn;
    }

    /**
     * Returns the log sequence number in the database where this record was originally created.
     */
    public LogSequenceNumber getSourceLsn() { return sourceLsn; }

    /**
     * Sets the database UUID.
     */
    public void setDatabaseId(String databaseUuid) {
        this.databaseId = databaseUuid;
    }

    /**
     * Returns the database id.
     */
    public String getDatabaseId() {
        return databaseId;
    }

    /**
     * Several frame buffers are copied into one pooled buffer, and the originals are returned to
     * the pool. Later calls then get a view of that single buffer without copying again.
     */
    public ReusableBuffer getMergedBuffer() {
        if (serializedBuffers == null) {
            buildFrame();
        }
        // Returns a view, so the stored buffer stays owned by this entry.
        if (serializedBuffers.size() == 1) {
            return ((ReusableBuffer) serializedBuffers.get(0)).createViewBuffer();
        }

        ReusableBuffer buffer = BufferPool.allocate(serializedSize);
        for (ReusableBuffer serializedBuffer : (List<ReusableBuffer>) serializedBuffers) {
            buffer.put(serializedBuffer);
            BufferPool.free(serializedBuffer);
        }
        buffer.flip();
        assert buffer.limit() == serializedSize;


        // Replaces the freed list so that free() releases only the merged buffer.
        serializedBuffers = Lists.newArrayList(buffer);
        return buffer.createViewBuffer();
    }

    /**
     * Serializes the log entry. An LSN must have been assigned before.
     */
    public void serialize() throws IOException {
        assert (lsn != null) : "Cannot serialize log record " + this + " w/o having assigned an LSN before.";

        if (serializedBuffers == null) {
            buildFrame();
        }
    }

    /**
     * Returns a value indicating whether the serialized frame of this entry is present.
     */
    public boolean isSerialized() {
        return serializedBuffers != null;
    }

    /**
     * Returns buffers containing a serialized representation of the log entry, if serialized entries are available.
     */
    public List getBufferViews() {
        assert(serializedBuffers != null);
        return createViewBuffers(serializedBuffers);
    }


    /**
     * Reads the frame length of the log entry frame at the given position of the buffer.
     */
    public static int readFrameLength(ByteBuffer buffer, int position)
    {
        // The upper bits carry flags such as CRC_NATIVE_FLAG. The mask keeps the low 24 bits.
        return (buffer.getInt(position) & FRAME_LENGTH_MASK);
    }

    /**
     * Deserializes only the LSN from the log entry frame in the given buffer.
     */
    @SneakyThrows
    public static LogSequenceNumber readLsn(ReusableBuffer buffer, int position)
    {
        checkBounds(buffer, position, INT_SIZE);
        // Bounds are checked twice: first that the length word can be read, then that the whole
        // frame fits.
        int totalSize = (buffer.getBuffer().getInt(position) & FRAME_LENGTH_MASK);
        checkBounds(buffer, position, totalSize);
        ReusableBuffer entry = buffer.createViewBuffer();

        try {
            entry.position(position);
            entry.limit(position + totalSize);
            int encodedSize = validateFrame(entry);
            int size = (encodedSize & FRAME_LENGTH_MASK);
            int crc = readChecksum(entry);
            // The CRC covers only the payload, meaning everything between the 8-byte header and
            // the 4-byte footer.
            ByteBuffer data = buffer.getBuffer().duplicate();
            data.position(position + HEADER_LENGTH);
            data.limit(position + totalSize - INT_SIZE);

            // The flag records which CRC algorithm the writer used, so frames from either setting
            // can be read.
            int calculatedCrc = ((encodedSize & CRC_NATIVE_FLAG) != 0)
                ? NativeCrc.compute(data)
                : Checksums.crcOf(data);

            if (crc != calculatedCrc) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Log record has invalid checksum: frame length="
                        + size + ", stored checksum=" + crc + ", calculated checksum=" + calculatedCrc + ".");
            }

            // The CRC computation may have moved the position, so it is reset to the start of the
            // payload.
            data.position(position + HEADER_LENGTH);
            CodedInputStream in = CodedInputStream.newInstance(data);
            int epochNo = epochParser.getValue(in, -1);
            long sequenceNo = sequenceNoParser.getValue(in, -1L);
            // A negative value means the parser found no such field.
            if (epochNo < 0 || sequenceNo < 0) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                        "Corrupt log record without LSN or with invalid LSN: (%d, %d)",
                        epochNo, sequenceNo);
            }

            return new LogSequenceNumber(epochNo, sequenceNo);
        } catch (IOException | IllegalArgumentException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "could not deserialize log entry: " + Codec.describe(e));
        } finally {
            BufferPool.free(entry);
        }
    }

    /**
     * Parses and checks one frame at the given position and builds the matching subclass. On
     * success the returned entry owns the view buffer holding the frame.
     */
    @SneakyThrows
    public static LogEntry deserialize(ReusableBuffer buffer, int position, ReplicaFactory replicaFactory)
            throws ErrorResponseException, InvalidEntryException
    {
        checkBounds(buffer, position, INT_SIZE);
        int totalSize = (buffer.getBuffer().getInt(position) & FRAME_LENGTH_MASK);
        checkBounds(buffer, position, totalSize);
        ReusableBuffer entry = buffer.createViewBuffer();
        boolean success = false;
        try {
            entry.position(position);
            entry.limit(position + totalSize);
            int encodedSize = validateFrame(entry);
            int size = (encodedSize & FRAME_LENGTH_MASK);
            int crc = readChecksum(entry);
            ByteBuffer data = buffer.getBuffer().duplicate();
            data.position(position + HEADER_LENGTH);
            data.limit(position + totalSize - INT_SIZE);

            int calculatedCrc = ((encodedSize & CRC_NATIVE_FLAG) != 0)
                ? NativeCrc.compute(data)
                : Checksums.crcOf(data);

            if (crc != calculatedCrc) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Log record has invalid checksum: frame length="
                        + size + ", stored checksum=" + crc + ", calculated checksum=" + calculatedCrc + ".");
            }

            data.position(position + HEADER_LENGTH);
            // The CRC step may have consumed the view, so its position is reset before parsing.
            DBDATAMODEL.LogEntry logEntry = (DBDATAMODEL.LogEntry)logEntryParser.parseFrom(data);

            LogEntry result;
            // The first record field present decides the subclass, in this order.
            if (logEntry.hasDbCreationRecord()) {
                result = new DatabaseCreateEntry(logEntry, replicaFactory);
            } else if (logEntry.hasDbDeletionRecord()) {
                result = new DatabaseDeleteEntry(logEntry);
            } else if (logEntry.hasUpdateRecord()) {
                result = new UpdateLogEntry(logEntry);
            } else if (logEntry.hasEpochChangeRecord()) {
                result = new EpochChangeEntry(logEntry);
            } else if (logEntry.hasReplicaAddRecord()) {
                result = new ReplicaAddLogEntry(logEntry, replicaFactory);
            } else if (logEntry.hasReplicaRemoveRecord()) {
                result = new ReplicaRemoveLogEntry(logEntry, replicaFactory);
            } else if (logEntry.hasSetComparatorLogRecord()) {
                result = new SetComparatorLogEntry(logEntry);
            } else {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "unknown log entry type at %d (length: %d, checksum: %d): %s",
                        position, totalSize, crc, TextFormat.shortDebugString(logEntry));
            }

            // Stores the frame length without its flag bits as the serialized size.
            result.setSerializedBuffers(Lists.newArrayList(entry), size);
            success = true;
            return result;
        } catch (IOException | IllegalArgumentException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "could not deserialize log entry: " + Codec.describe(e));
        } finally {
            // Frees the view on every failure, including an unknown record type.
            if (!success)
                BufferPool.free(entry);
        }
    }

    /**
     * Sets the serialized buffers.
     */
    private void setSerializedBuffers(List buffers, int size)
    {
        serializedBuffers = buffers;
        serializedSize = size;
    }

    /**
     * Returns the serialized size. A valid serialized entry must be present.
     */
    public int getSerializedSize()
    {
        assert (serializedBuffers != null);
        return serializedSize;
    }

    /**
     * Frees all buffers associated with any serialized data.
     */
    public void free() {
        // Subclass state is cleared first. Only the most advanced buffer stage is freed, because
        // each stage takes over the buffers of the one before.
        clearSubclassState();

        if (serializedBuffers != null) {
            BufferPool.free(serializedBuffers);
        } else if (payloadBuffers != null) {
            BufferPool.free(payloadBuffers);
        } else if (messageBuilder != null) {
            messageBuilder.free();
        }

        serializedSize = 0;
        serializedBuffers = null;
        payloadBuffers = null;
        messageBuilder = null;
    }

    protected void clearSubclassState() {
    }

     /** Returns a value indicating whether this is the initial replication log entry. */
    public boolean isInitialEntry()
    {
        LogSequenceNumber lsn = getLsn();
        // Epoch 0, sequence 1 marks the initial entry. Throws if no LSN has been assigned.
        if (lsn.getEpochNo() == 0 && lsn.getSequenceNo() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a value indicating whether this entry contains changes up to, and including, the specified LSN. If the LSN of this entry is immediately
     * after the specified LSN, it returns true. If it is not after it, or it is the same, it returns false. If the specified LSN is {@code null}, it
     * compares with the lowest possible LSN.
     */
    public boolean isUpToLsn(LogSequenceNumber lsn)
    {
        if (lsn == null)
            lsn = LogSequenceNumber.ZERO;
        return getLsn().isImmediatelyAfter(lsn);
    }

    /**
     * Returns a value indicating whether this entry contains changes up to, and including, the specified source LSN. If the source LSN of this entry is
     * immediately after the specified LSN, it returns true. If it is not after it, or it is the same, it returns false. If the specified LSN is {@code null},
     * it compares with the lowest possible LSN.
     */
    public boolean isUpToSourceLsn(LogSequenceNumber lsn)
    {
        if (lsn == null)
            lsn = LogSequenceNumber.ZERO;
        // An entry with no source LSN always counts as up to date.
        return (this.sourceLsn == null ||
                this.sourceLsn.isImmediatelyAfter(lsn));
    }

    /**
     * Returns a value indicating whether this entry changes contain changes up to, and including, the specified LSN.
     */
    public boolean isAtOrBeforeLsn(LogSequenceNumber lsn) {
        return this.lsn.compareWith(lsn) <= 0;
    }

     /** Returns a value indicating whether this entry changes contain changes up to, and including, the specified source LSN. */
    public boolean isSourceAtOrBeforeLsn(LogSequenceNumber lsn)
    {
        if (lsn == null)
            lsn = LogSequenceNumber.ZERO;
        // Throws NullPointerException if no source LSN is set. A null argument is treated as ZERO.
        return this.sourceLsn.compareWith(lsn) <= 0;
    }

    /**
     * Returns a value indicating whether the source LSN has been
     * assigned/initialized for the entry.
     */
    public boolean isSourceLsnAssigned() {
        return sourceLsnAssigned;
    }

    /**
     * Returns a value indicating whether this entry is incomplete.
     */
    public boolean isIncomplete() {
        // by default, no log entries support this.
        return false;
    }

    public String describe() {
        return getEntryType() + "/" + databaseId + "/"
                + (primaryDeviceId != NO_DEVICE_ID ? (primaryDeviceId + "/") : "")
                + (lsn != null ? lsn : "LSN_NOT_ASSIGNED_YET")
                + (sourceLsn != null ? "/" + sourceLsn : "");
    }

    /**
     * Returns a string representation of this log entry.
     */
    @Override
    public String toString()
    {
        return describe();
    }

    public int compareLsn(LogEntry logEntry) {
        return getLsn().compareWith(logEntry.getLsn());
    }

    /**
     * Builds the frame for the log entry.
     *
     * Structure: len(4byte) crc(4byte) payload len(4byte). Both lengths carry the size of the whole frame,
     * the header length also carries the native CRC flag. The CRC is calculated over the payload.
     */
    @SneakyThrows
    private void buildFrame() {
        boolean success = false;
        List frameBuffers = Lists.newArrayList();
        ReusableBuffer headerBuf = null;
        ReusableBuffer footerBuf = null;
        try {
            prepareMessage();
            prepareMessageFields();
            preSerializePayload();

            // Any bit above the 24-bit mask would clash with the flag bits.
            int size = serializedSize & FRAME_LENGTH_MASK;
            if (size != serializedSize) {
                throw new IOException("LogEntry too large " + serializedSize);
            }
            if (useNativeCrc) {
                size |= CRC_NATIVE_FLAG;
            }

            // set size (at front)
            headerBuf = BufferPool.allocate(HEADER_LENGTH);
            // Only the length is written here. The CRC slot is filled after the payload checksum
            // has been computed.
            headerBuf.putInt(size);
            frameBuffers.add(headerBuf);

            // add all payload buffers
            for (ReusableBuffer b : (List<ReusableBuffer>)payloadBuffers) {
                frameBuffers.add(b);
            }

            // set size (at back)
            footerBuf = BufferPool.allocate(INT_SIZE);
            footerBuf.putInt(size);
            footerBuf.flip();
            frameBuffers.add(footerBuf);

            // calculate the crc
            int crc = 0;
            if (useNativeCrc) {
                for (final ReusableBuffer buffer : (List<ReusableBuffer>) payloadBuffers) {
                    // NativeCrc.update consumes the buffer, so its position is restored. Otherwise
                    // the frame would be written out empty.
                    final int oldpos = buffer.position();
                    crc = NativeCrc.update(crc, buffer.getBuffer());
                    buffer.position(oldpos);
                }
            } else {
                crc = Checksums.crcOfBuffers(payloadBuffers);
            }

            headerBuf.position(INT_SIZE);
            headerBuf.putInt(crc);
            headerBuf.flip();

            this.serializedBuffers = frameBuffers;
            success = true;
        } finally {
            if (!success) {
                // clean up
                if (headerBuf != null) {
                    BufferPool.free(headerBuf);
                }
                if (footerBuf != null) {
                    BufferPool.free(footerBuf);
                }
                // On failure, free() also releases the payload buffers and the builder, so the
                // entry loses its prepared data.
                free();
            }
        }
    }

    /**
     * Builds the protobuf message, but does not yet serialize its
     * payload to a set of buffers. Normally, this needs not to
     * be called manually, as it is implicitly called whenever
     * another operation with the message happens (like, serializing
     * it, or retrieving its serialized size).
     * This method can be used to explicitly pre-cache the protobuf
     * if needed.
     */
    public void prepareMessage() throws IOException {
        // Returns at once if any stage already exists. This keeps the message from being built
        // twice.
        if (messageBuilder != null || payloadBuffers != null || serializedBuffers != null) {
            return;
        }
        messageBuilder = new SerializedMessageBuilder(new ReusableBufferOutputStream());

        LogSequenceNumber lsn = getLsn();
        if (lsn != null) {
            // The field numbers here (1, 10, 12) must match the DBDATAMODEL.LogEntry schema.
            messageBuilder.addField(1, lsn.toProto());
        }

        if (sourceLsn != null) {
            messageBuilder.addField(10, sourceLsn.toProto());
        }

        if (primaryDeviceId != NO_DEVICE_ID) {
            messageBuilder.addField(12, primaryDeviceId);
        }

        addPayloadField();
    }

    /**
     * Builds the payload field of the log entry.
     */
    protected abstract void addPayloadField();

    /**
     * Hook for subclasses that add further fields of {@link DBDATAMODEL.LogEntry} before the buffers are serialized.
     */
    public void prepareMessageFields()
            throws IOException
    {
        // do nothing
    }

    /**
     * Uses the internal {@link #messageBuilder} to generate a set of buffers representing the message's payload.
     * Only after this call {@link #serializedSize} contains the correct size of the operation.
     */
    public void preSerializePayload() throws IOException {
        if (payloadBuffers != null || serializedBuffers != null) {
            return;
        }
        assert (messageBuilder != null) : "Missing call to preSerializePayload.";
        try {
            messageBuilder.flush();
            payloadBuffers = messageBuilder.getBuffersAsList();
            // 4 bytes for each length field, 4 bytes for CRC. -> 3 * INT_SIZE.
            serializedSize = 3 * INT_SIZE;
            for (ReusableBuffer buffer : (List<ReusableBuffer>)payloadBuffers) {
                buffer.flip();
                serializedSize += buffer.limit();
            }
            checkFrameSize(serializedSize);
            // Only frames that pass the size check are recorded.
            serializedFrameSizes.record(serializedSize);
        } catch (IOException e) {
            free();
            throw e;
        }
    }

    /** Asserts that an LSN was assigned. */
    public void checkLsnAssigned() throws ErrorResponseException {
        assert lsn != null : this;
    }

    /**
     * Serializes the message using the internal {@link SerializedMessageBuilder}.
     * Calling {@link #prepareMessage()} and {@link #prepareMessageFields()} before this
     * is optional.
     */
    DBDATAMODEL.LogEntry toProto() throws IOException {
        prepareMessage();
        prepareMessageFields();
        // Builds the message if needed and reparses its bytes into the generated proto.
        return DBDATAMODEL.LogEntry.parseFrom(messageBuilder.toByteString());
    }

    private static int validateFrame(ReusableBuffer buffer) throws InvalidEntryException, ErrorResponseException {
        int offset = buffer.position();
        // The frame must fill the buffer exactly. A shorter buffer is reported as
        // InvalidEntryException, a longer one as IO_ERROR.
        int remaining = buffer.remaining();
        if (remaining < INT_SIZE) {
            throw new InvalidEntryException("log entry buffer too small (size = " + remaining + " bytes)");
        }
        int encodedSize = buffer.getBuffer().getInt(offset);
        int firstLen = (encodedSize & FRAME_LENGTH_MASK);
        if (remaining < firstLen) {
            throw new InvalidEntryException("invalid log entry frame size: log entry buffer too small (size = " + remaining
                    + " bytes, size indicated in header = " + firstLen + " bytes)");
        } else if (remaining > firstLen) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "invalid log entry frame size: log entry buffer too large (size = " + remaining
                    + " bytes, size indicated in header = " + firstLen + " bytes)");
        }

        // The footer is read at the limit, which matches the header length only when the frame
        // fills the buffer exactly.
        int secondLen = buffer.getBuffer().getInt(buffer.limit() - INT_SIZE);
        secondLen = secondLen & FRAME_LENGTH_MASK;

        if (firstLen != secondLen) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "invalid log entry frame: length entries do not match (initial = "
                    + firstLen + ", final = " + secondLen + ")");
        }
        return encodedSize;
    }

    private static int readChecksum(ReusableBuffer buffer) throws InvalidEntryException {
        checkBounds(buffer, buffer.position(), HEADER_LENGTH);
        return buffer.getBuffer().getInt(buffer.position() + HEADER_LENGTH - INT_SIZE);
    }

    private static List createViewBuffers(List buffers) {
        List result = Lists.newArrayList();
        for (ReusableBuffer buffer : (List<ReusableBuffer>) buffers) {
            result.add(buffer.createViewBuffer());
        }
        return result;
    }

    private static void checkBounds(ReusableBuffer buffer, int position, int length) throws InvalidEntryException {
        // Uses int arithmetic, so a huge length could overflow.
        if (position + length > buffer.limit()) {
            throw new InvalidEntryException("cannot deserialize log entry because buffer does not contain sufficient data (buffer=" + buffer + ", offset=" + position + ", length=" + length);
        }
    }

    /**
     * The size of a whole frame, including the header and the footer.
     */
    private void checkFrameSize(long frameSize) throws IOException {
        if (frameSize > MAX_FRAME_SIZE) {
            frameSizeTooLargeCounter.increment();
            throw new IOException("Frame size " + frameSize + " exceeds maximum of " + MAX_FRAME_SIZE + " for log entry: " + describe());
        }
    }

    /**
     * Returns true if a primary device ID has been assigned to the log record.
     */
    public boolean hasPrimaryDeviceId() {
        return primaryDeviceId != NO_DEVICE_ID;
    }

    /** Returns the primary device ID of the entry, or -1 if the log entry does not contain any device ID. */
    public long getPrimaryDeviceId() {
        assert hasPrimaryDeviceId() : this;
        return primaryDeviceId;
    }

    /**
     * Returns a value indicating whether the entry references a position in the log file, and getLogOffset returns a value.
     */
    public boolean hasLogOffset() {
        return false;
    }

    /**
     * Returns the current offset of this entry in the log, or -1 if the value has not been set yet. Only meaningful for records that only reside in the
     * log.
     */
    public long getLogOffset() {
        assert false : "!hasLogOffset";
        return -1;
    }

    @Override
    public int compareTo(Object o)
    {
        return compareLsn((LogEntry)o);
    }
}
