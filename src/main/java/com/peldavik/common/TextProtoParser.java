/*
 * Parses text-format protobuf messages of one fixed type, taken from the prototype passed in,
 * either singly or as several records from one string or file. readRecords reads a UTF-8 file and
 * passes its content to splitRecords, which cuts it at headline lines of the form 'name {' and
 * parses each record body with parse.
 */
package com.peldavik.common;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Parses protobuf messages in text format. */
public class TextProtoParser {

  private final Message defaultInstance;

  public TextProtoParser(Message defaultInstance) {
    // Only the type of the argument is kept, so fields set on it never appear in parsed results.
    this.defaultInstance = defaultInstance.getDefaultInstanceForType();
  }

  public Message parse(String str) throws IOException {
    Message.Builder messageBuilder = defaultInstance.toBuilder();
    // Merging into a builder from the empty instance leaves missing fields at their defaults;
    // malformed text throws TextFormat.ParseException, which is an IOException.
    TextFormat.getParser().merge(str, messageBuilder);
    return messageBuilder.build();
  }

  public List splitRecords(String s, String headlineName) throws IOException {
    List result = new ArrayList<>();
    String headline = headlineName + " {";
    int objectStart = -1;
    boolean active = false;
    try (BufferedReader r = new BufferedReader(new StringReader(s))) {
      String line;
      StringBuilder sb = new StringBuilder();
      while ((line = r.readLine()) != null) {
        if (line.equals(headline)) {
          if (sb.length() > 0) {
            // objectStart marks where the last '}' line begins, so the substring drops that
            // closing brace: lines 'rec {', 'a: 1', '}' leave sb as 'a: 1\n}\n' with objectStart
            // 5, and parse receives 'a: 1\n'.
            result.add(parse(sb.substring(0, objectStart)));
            sb.setLength(0);
            objectStart = -1;
          }
          active = true;
        } else if (line.equals("}")) {
          // Each '}' line moves the marker, so only the last closing brace before the next
          // headline is cut off; inner braces stay in the record text.
          objectStart = sb.length();
          sb.append(line + "\n");
        } else if (active) {
          sb.append(line + "\n");
        }
      }

      // A final record is parsed only when a '}' line followed some body text; an objectStart of 0
      // or -1 adds nothing.
      if (objectStart > 0) {
        result.add(parse(sb.substring(0, objectStart)));
      }
    }
    return result;
  }

  public List readRecords(String fileName, String headlineName) throws IOException {
    String s = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
    return splitRecords(s, headlineName);
  }
}
