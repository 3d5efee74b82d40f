/*
 * Holds one field's decoding state: its number, a tag precomputed from that number, and typed
 * slots for the parsed result. Subclasses read a value in parseValue and set resultSet. Callers
 * use matchesTag to pick the parser for an incoming tag, then read results through the
 * MessageParser value interfaces.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.peldavik.proto.MessageParser.BoolValue;
import com.peldavik.proto.MessageParser.ByteStringValue;
import com.peldavik.proto.MessageParser.IntValue;
import com.peldavik.proto.MessageParser.LongValue;
import com.peldavik.proto.MessageParser.RepeatedValue;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

abstract class FieldParser
  implements BoolValue, ByteStringValue, IntValue, LongValue, RepeatedValue {

  final int fieldNumber;
  final int wireTag;
  final Collection sink;
  final boolean repeated;
  protected boolean resultSet;
  ByteString byteStringValue;
  int intValue;
  long longValue;
  boolean boolValue;
  Collection values;

  FieldParser(int fieldNumber, Collection values) {
    // A non-null collection makes the field repeated; values then receives every parsed element.
    repeated = values != null;
    this.fieldNumber = fieldNumber;
    this.wireTag = ProtoHelper.toWireTypedTag(fieldNumber);;

    this.values = values;
    // sink is always empty here; only the three-argument constructor supplies one.
    this.sink = Collections.emptyList();
    this.byteStringValue = ByteString.EMPTY;

  }
  /**
   * values is left null on this path, so getValues returns null.
   */
  FieldParser(int fieldNumber, Collection sink, boolean repeated) {
    this.repeated = repeated;
    this.fieldNumber = fieldNumber;
    this.wireTag = ProtoHelper.toWireTypedTag(fieldNumber);;

    this.sink = sink;
    this.byteStringValue = ByteString.EMPTY;
  }

  // Reads one value; returns true when the field is not repeated.
  abstract boolean parseValue(CodedInputStream inStream) throws IOException;

  boolean isPresenceOnly() {
    return false;
  }
  boolean matchesTag(int tag) {
    return tag == wireTag;
  }

  @Override
  public boolean hasResult() {
    return resultSet;
  }

  @Override
  public boolean getBoolValue() {
    return boolValue;
  }

  @Override
  public int getIntValue() {
    return intValue;
  }

  @Override
  public long getLongValue() {
    return longValue;
  }

  @Override
  public ByteString getByteStringValue() {
    return byteStringValue;
  }

  @Override
  public Collection getValues() {
    // Checked only when assertions are enabled; otherwise a non-repeated parser just returns
    // values unchecked.
    assert repeated;
    return values;
  }
}
