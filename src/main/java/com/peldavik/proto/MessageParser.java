package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads chosen fields of a serialized message without parsing all of it: the fields are queried
 * first (each by its path of field numbers, outer message to inner), then parse() reads the message
 * once and fills the returned values. Fields not queried are skipped.
 */
public class MessageParser {

    /** Whether the queried field occurred in the message. */
    public interface HasTag {
        boolean hasResult();
    }

    public interface BoolValue extends HasTag {
        boolean getBoolValue();
    }

    public interface ByteStringValue extends HasTag {
        /** @return the bytes, or an empty ByteString if the field is absent */
        ByteString getByteStringValue();
    }

    public interface IntValue extends HasTag {
        int getIntValue();
    }

    public interface LongValue extends HasTag {
        long getLongValue();
    }

    public interface RepeatedValue extends HasTag {
        Collection getValues();
    }

    private final CodedInputStream in;
    private final List<FieldParser> fields = new ArrayList<>();
    private final Map<Integer, MessageParser> nested = new HashMap<>();

    private MessageParser(CodedInputStream in) {
        this.in = in;
    }

    /** The buffer's position and limit are left as they are. */
    public static MessageParser createForSerializedProtoMessage(ByteBuffer buffer) {
        return new MessageParser(CodedInputStream.newInstance(buffer));
    }

    public LongValue addLongQuery(int... path) {
        return add(path, new LongFieldParser(last(path), null));
    }

    public IntValue addIntQuery(int... path) {
        return add(path, new IntFieldParser(last(path), null));
    }

    public BoolValue addBoolQuery(int... path) {
        return add(path, new BoolFieldParser(last(path), null));
    }

    public ByteStringValue addByteStringQuery(int... path) {
        return add(path, new ByteStringFieldParser(last(path), null));
    }

    /** For a field of message type, whose presence alone is asked. */
    public HasTag addHasMessageQuery(int... path) {
        return add(path, new MarkerFieldParser(last(path), null, false));
    }

    private static int last(int[] path) {
        // An empty path has no last element and throws ArrayIndexOutOfBoundsException.
        return path[path.length - 1];
    }

    private <T extends FieldParser> T add(int[] path, T parser) {
        MessageParser node = this;
        for (int i = 0; i < path.length - 1; i++) {
            // Every path entry but the last is the number of a nested message field, and queries
            // that share a prefix share one child. Example: paths (3, 1) and (3, 2) both land in
            // the child for field 3. Children get no stream of their own; parseFields hands them
            // the parent's.
            node = node.nested.computeIfAbsent(path[i], n -> new MessageParser(null));
        }
        node.fields.add(parser);
        return parser;
    }

    /** Reads the message and fills the values of all queries made so far. */
    public void parse() throws IOException {
        // The stream is read to its end, so queries added after parse() stay unfilled even if it
        // is called again.
        parseFields(in);
    }

    private void parseFields(CodedInputStream stream) throws IOException {
        while (true) {
            int tag = stream.readTag();
            // readTag() gives 0 at the end of the input or of the current pushed limit, which ends
            // this message level.
            if (tag == 0) {
                return;
            }
            // A field may be asked for its presence and for fields inside it at once.
            FieldParser valueParser = null;
            for (FieldParser p : fields) {
                if (p.matchesTag(ProtoHelper.fieldTag(tag))) {
                    if (p.isPresenceOnly()) {
                        p.parseValue(stream);
                    } else if (valueParser == null) {
                        // Only the first matching value query is filled. A second query for the
                        // same field gets nothing.
                        valueParser = p;
                    }
                }
            }
            MessageParser child = nested.get(WireFormat.getTagFieldNumber(tag));
            // A value query on a field wins over nested queries under the same number, which then
            // stay unfilled.
            if (valueParser != null) {
                valueParser.parseValue(stream);
            } else if (child != null && WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                // The limit bounds the child to the embedded message's length, so its tag-0 stop
                // falls at the message end. popLimit then restores the outer bound.
                int oldLimit = stream.pushLimit(stream.readRawVarint32());
                child.parseFields(stream);
                stream.popLimit(oldLimit);
            } else {
                stream.skipField(tag);
            }
        }
    }
}
